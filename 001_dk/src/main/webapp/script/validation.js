/*
 * The edit and new page's form script (loaded by html/ScriptElements.jsValidator after the
 * validation* texts and icons): the field checks the designer set (validate, shown in the span
 * <id>_ICON and checked again by the save buttons), dependencies, stale formulas, nested lookups,
 * the unsaved-change guard, autosave, the values the field scripts read and write, and the item
 * menu's delete.
 */
var valuesChanged = false;
var tsAutosaveMinutes = 0;
var tsValidation = {};       // field id -> message of its failed check ('' when it passes)
var tsSubmitRefused = false; // the last prepareSubmitForm found errors

function tsPageForm() {
	var page = document.getElementById('LanlaRexPage');
	var forms = (page || document).getElementsByTagName('form');
	return forms.length ? forms[0] : null;
}

/** Runs once the page is loaded: the unsaved-change guard and the save buttons' check */
function pageReady() {
	var form = tsPageForm();
	if (!form) return;
	var onsubmit = form.onsubmit;
	form.onsubmit = function() {
		if (tsSubmitRefused) {
			tsSubmitRefused = false;
			return false;
		}
		valuesChanged = false;
		return onsubmit ? onsubmit.apply(this, arguments) : true;
	};
	window.onbeforeunload = function() {
		if (valuesChanged) return validationIgnoreChange;
	};
}

function flagValuesChanged() {
	valuesChanged = true;
	if (typeof genericOnChange == 'function') genericOnChange();
}

function tsNumber(v) {
	v = ('' + v).replace(/\s/g, '').replace(',', '.');
	return (v == '' || isNaN(v)) ? NaN : parseFloat(v);
}

/** A date as the pages write it (d/m/yyyy, d-m-yyyy or yyyy-mm-dd), or null */
function tsDate(v) {
	var m = /^(\d{4})-(\d{1,2})-(\d{1,2})/.exec(v);
	if (m) return new Date(m[1], m[2] - 1, m[3]);
	m = /^(\d{1,2})[\/.-](\d{1,2})[\/.-](\d{2,4})$/.exec(v);
	if (!m) return null;
	var year = m[3].length == 2 ? 2000 + parseInt(m[3], 10) : parseInt(m[3], 10);
	var d = new Date(year, m[2] - 1, m[1]);
	return (d.getMonth() == m[2] - 1) ? d : null;
}

/**
 * Checks a field as the server's Validator does: empty, the regular expression, then the limits
 * (text: its length; number: its value; date: its year when a limit is above 1900, else its days
 * from today). Marks <id>_ICON and returns true when the value passes.
 */
function validate(id, type, min, max, regex, allowEmpty) {
	var input = document.getElementById(id);
	if (!input) return true;
	var value = input.value, message = '', test = value.length, kind = validationText;
	if (value.replace(/\s/g, '') == '') {
		if (!allowEmpty) message = validationEmpty;
	} else if (regex != '' && !new RegExp('^(?:' + regex + ')$').test(value)) {
		message = validationTxtViolate;
	} else if (type == 'email' && !/^[^@\s]+@[^@\s]+$/.test(value)) {
		message = validationTxtViolate;
	} else if (type == 'number') {
		test = tsNumber(value);
		kind = validationNums;
		if (isNaN(test)) message = validationTxtViolate;
	} else if (type == 'date') {
		var date = tsDate(value);
		kind = validationDate;
		if (!date) message = validationTxtViolate;
		else if (parseFloat(min) > 1900 || parseFloat(max) > 1900) test = date.getFullYear();
		else test = Math.round((date.getTime() - new Date().getTime()) / 86400000);
	} else if (type == 'time' && !/^\d{1,2}[:.]\d{2}(:\d{2})?$/.test(value)) {
		message = validationTxtViolate;
	}
	if (message == '' && value != '' && type != 'time') {
		if (max !== '' && test > parseFloat(max)) message = validationMaxViolate + kind + ' (' + max + ')';
		else if (min !== '' && test < parseFloat(min)) message = validationMinViolate + kind + ' (' + min + ')';
	}
	tsValidation[id] = message;
	var icon = document.getElementById(id + '_ICON');
	if (icon) {
		icon.innerHTML = message == '' ? validationIconTrue : validationIconFalse;
		icon.title = message;
	}
	return message == '';
}

/** The operators of form/handler/EvaluateExpression (1 equals ... 10 not in list) */
function tsTest(observed, operator, criterion) {
	var a = tsNumber(observed), b = tsNumber(criterion);
	var numbers = !isNaN(a) && !isNaN(b);
	switch (operator) {
		case 1: return numbers ? a == b : observed == criterion;
		case 2: return !(numbers ? a == b : observed == criterion);
		case 3: return observed.replace(/\s/g, '') == '';
		case 4: return numbers ? a > b : observed > criterion;
		case 5: return !(numbers ? a > b : observed > criterion);
		case 6: return observed.indexOf(criterion) > -1;
		case 7: return observed.indexOf(criterion) == 0;
		case 8: return observed.length >= criterion.length && observed.substring(observed.length - criterion.length) == criterion;
		case 9: return (' ' + criterion + ' ').indexOf(' ' + observed + ' ') > -1;
		case 10: return (' ' + criterion + ' ').indexOf(' ' + observed + ' ') == -1;
	}
	return false;
}

/** Shows the target field (its label, value and notes) when the tested field meets the condition */
function dependency(testId, value, targetId, operator) {
	var show = tsTest(getValue(testId), operator, value);
	var parts = ['NB_', 'VB_', 'HB_'];
	for (var i = 0; i < parts.length; i++) {
		var part = document.getElementById(parts[i] + targetId);
		if (part) part.style.display = show ? '' : 'none';
	}
	var target = document.getElementById('VB_' + targetId);
	for (var row = target; row; row = row.parentNode) {
		if (row.tagName == 'TR') {
			row.style.display = show ? '' : 'none';
			break;
		}
	}
}

/** A calculated field whose inputs changed: marked as waiting for the update */
function deprecate(id) {
	var show = document.getElementById(id + '_SHOW') || document.getElementById(id + '_ICON');
	if (show) {
		show.title = validationDeprecate;
		show.style.textDecoration = 'line-through';
	}
}

/** The child select keeps the options of the chosen master ('text @<master>@'), without the marker */
function lookupBuilder(fromId, toId) {
	var to = document.getElementById(toId);
	if (!to) return;
	if (!to.tsOptions) {
		to.tsOptions = [];
		for (var i = 0; i < to.options.length; i++) to.tsOptions.push([to.options[i].value, to.options[i].text]);
	}
	var marker = ' @' + getValue(fromId) + '@', selected = to.value;
	to.options.length = 0;
	for (var j = 0; j < to.tsOptions.length; j++) {
		var value = to.tsOptions[j][0], text = to.tsOptions[j][1];
		var end = text.length - marker.length;
		if (value == '' || (end >= 0 && text.substring(end) == marker)) {
			var option = new Option(value == '' ? text : text.substring(0, end), value);
			option.selected = (value == selected);
			to.options[to.options.length] = option;
		}
	}
}

/**
 * Before the form is sent: the checks again; on errors an alert with errorText and the fields'
 * messages, and the form is not sent (false; pageReady's guard also holds back the send of the
 * buttons that don't return this).
 */
function prepareSubmitForm(errorText) {
	var errors = '';
	for (var id in tsValidation) {
		if (typeof window['validate_' + id] == 'function') window['validate_' + id]();
		if (tsValidation[id] != '') {
			var label = document.getElementById('NB_' + id);
			errors += '\n' + (label ? label.innerHTML.replace(/<[^>]*>/g, '') : id) + ': ' + tsValidation[id];
		}
	}
	tsSubmitRefused = errors != '';
	if (tsSubmitRefused) {
		alert(errorText + errors);
		return false;
	}
	valuesChanged = false;
	return true;
}

/** Autosave (tsAutosaveMinutes): counts down, then saves and opens the record again for editing */
function tsAutosave() {
	var left = tsAutosaveMinutes * 60;
	var counter = document.createElement('div');
	counter.className = 'tsAutosave';
	var form = tsPageForm();
	if (!form || left <= 0) return;
	form.insertBefore(counter, form.firstChild);
	setInterval(function() {
		left--;
		counter.innerHTML = left <= 60 ? validationAutosaveIn + ' ' + left + ' ' + validationSeconds : '';
		if (left == 0) {
			document.getElementById('DATA_UPDATE_ACTION').value = 2;
			valuesChanged = false;
			form.submit();
		}
	}, 1000);
}

function getValue(id) {
	var input = document.getElementById(id);
	if (!input) return '';
	if (input.type == 'checkbox') return input.checked ? '1' : '0';
	return input.value;
}

function setValue(id, value) {
	var input = document.getElementById(id);
	if (input.type == 'checkbox') input.checked = (value == 1 || value === true);
	else input.value = value;
}

/** The field's value as a number (decimal comma or point); 0 when empty */
function getDecimal(id) {
	var value = getValue(id);
	return value.replace(/\s/g, '') == '' ? 0 : tsNumber(value);
}

/** A calculated value: shown in <id>_SHOW, kept in the input <id>, then the field's own check */
function setDynamicValue(id, value) {
	var text = (typeof value == 'number') ? (isNaN(value) ? '' : '' + Math.round(value * 1000000) / 1000000) : value;
	var show = document.getElementById(id + '_SHOW');
	if (show) {
		show.innerHTML = text;
		show.style.textDecoration = '';
	}
	var input = document.getElementById(id);
	if (input) input.value = text;
	if (typeof window['validate_' + id] == 'function') window['validate_' + id]();
}

function submitAll() {
	var form = tsPageForm();
	if (prepareSubmitForm(validationError)) form.submit();
}

/** ddmmyy or ddmmyyyy typed without separators becomes dd/mm/yy(yy) */
function fixDateDMY(id) {
	var input = document.getElementById(id);
	if (/^\d{6}$|^\d{8}$/.test(input.value)) {
		input.value = input.value.substring(0, 2) + '/' + input.value.substring(2, 4) + '/' + input.value.substring(4);
	}
}

/** The item menu's delete: after the confirm the record is saved in the deleted status, back to the list */
function tsFormDeleteRecord(confirmText, statusId) {
	if (!confirm(confirmText)) return;
	var status = document.getElementById('DATA_StatusID');
	var form = status ? status.form : tsPageForm();
	if (!status) {
		status = document.createElement('input');
		status.type = 'hidden';
		status.name = 'DATA_StatusID';
		form.appendChild(status);
	}
	status.value = statusId;
	if (status.value != statusId) status.options[status.options.length] = new Option('', statusId, true, true);
	document.getElementById('DATA_UPDATE_ACTION').value = 0;
	valuesChanged = false;
	form.submit();
}

/* The phone, mail and web links beside a field use the value typed in it */
function clickFieldPhone(link, id) {
	link.href = 'tel:' + getValue(id);
}

function clickFieldEmail(link, id) {
	link.href = 'mailto:' + getValue(id);
}

function clickFieldUrl(link, id) {
	var url = getValue(id);
	window.open(url.indexOf('://') > -1 ? url : 'http://' + url);
}

/*
 * A checkbox collection (form/fields/medico/FieldCheckboxCollection): boxes <id>_1..n, their
 * states as a string of 0 and 1 in <id>_dbvalue, the number of ticked boxes in <id>.
 */
function checkboxCollectionSetup(id) {
	var states = document.getElementById(id + '_dbvalue').value;
	for (var i = 1; document.getElementById(id + '_' + i); i++) {
		document.getElementById(id + '_' + i).checked = states.charAt(i - 1) == '1';
	}
}

function checkboxCollectionToggle(id) {
	var states = '', count = 0;
	for (var i = 1; document.getElementById(id + '_' + i); i++) {
		var ticked = document.getElementById(id + '_' + i).checked;
		states += ticked ? '1' : '0';
		if (ticked) count++;
	}
	document.getElementById(id + '_dbvalue').value = states;
	document.getElementById(id).value = count;
	flagValuesChanged();
}
