/*
 * A sub-table's lines on the edit page (form/template/TemplateParserHTM, form/view/FormTable):
 * rows <field>_LINE_<n> in tbody#<table>, each with the system columns ID (DATA_ID_...) and
 * SortOrder (DATA_SortOrder_...) first. New lines are copies of the empty line NEW1 as NEW2,
 * NEW3...; a deleted line sends its ID negated; moving renumbers SortOrder.
 */
function tsLineInput(row, prefix) {
	var inputs = row.getElementsByTagName('input');
	for (var i = 0; i < inputs.length; i++) {
		if (inputs[i].name.indexOf(prefix) == 0) return inputs[i];
	}
	return null;
}

function tsLines(tableId) {
	var rows = document.getElementById(tableId).rows, lines = [];
	for (var i = 0; i < rows.length; i++) {
		if (rows[i].id.indexOf('_LINE_') > 0) lines.push(rows[i]);
	}
	return lines;
}

function tsRenumberLines(tableId) {
	var lines = tsLines(tableId), number = 1;
	for (var i = 0; i < lines.length; i++) {
		var sort = tsLineInput(lines[i], 'DATA_SortOrder_');
		if (sort && lines[i].style.display != 'none') sort.value = number++;
	}
	if (typeof flagValuesChanged == 'function') flagValuesChanged();
}

function copyNewLine(lastLineId, tableId) {
	var template = document.getElementById(lastLineId), lines = tsLines(tableId), next = 1;
	for (var i = 0; i < lines.length; i++) {
		var m = /NEW(\d+)/.exec(lines[i].innerHTML);
		if (m) next = Math.max(next, parseInt(m[1], 10) + 1);
	}
	var line = template.cloneNode(true);
	line.id = lastLineId.replace(/_LINE_\d+$/, '_LINE_') + (lines.length + 1);
	line.innerHTML = line.innerHTML.replace(/NEW\d+/g, 'NEW' + next);
	line.style.display = '';
	template.parentNode.appendChild(line);
	tsRenumberLines(tableId);
}

function deleteLine(lineId, tableId) {
	var line = document.getElementById(lineId), id = tsLineInput(line, 'DATA_ID_');
	if (id && parseInt(id.value, 10) > 0) id.value = -parseInt(id.value, 10);
	line.style.display = 'none';
	tsRenumberLines(tableId);
}

function moveLineUp(lineId, tableId) {
	var line = document.getElementById(lineId), lines = tsLines(tableId);
	for (var i = 1; i < lines.length; i++) {
		if (lines[i] == line) line.parentNode.insertBefore(line, lines[i - 1]);
	}
	tsRenumberLines(tableId);
}

function moveLineDown(lineId, tableId) {
	var line = document.getElementById(lineId), lines = tsLines(tableId);
	for (var i = 0; i < lines.length - 1; i++) {
		if (lines[i] == line) line.parentNode.insertBefore(lines[i + 1], line);
	}
	tsRenumberLines(tableId);
}

/** The ID and SortOrder columns are sent, not shown */
function hideSpecialColumns(tableId) {
	var rows = document.getElementById(tableId).rows;
	for (var i = 0; i < rows.length; i++) {
		for (var c = 0; c < 2 && c < rows[i].cells.length; c++) rows[i].cells[c].style.display = 'none';
	}
}
