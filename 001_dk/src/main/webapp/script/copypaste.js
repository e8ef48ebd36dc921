/*
 * The item menu's copy and paste (Policy.doItemMenuCopyPaste): the form's DATA_* values are kept
 * in the browser (localStorage) and put into another record's form.
 */
function tsFormValueCopy(message) {
	var values = {}, form = tsPageForm();
	for (var i = 0; i < form.elements.length; i++) {
		var e = form.elements[i];
		if (e.name.indexOf('DATA_') == 0 && e.type != 'hidden' && e.type != 'file' && e.name != 'DATA_StatusID') {
			values[e.name] = e.type == 'checkbox' ? e.checked : e.value;
		}
	}
	localStorage.setItem('tsFormValues', JSON.stringify(values));
	alert(message);
}

function tsFormValuePaste(message) {
	var values = JSON.parse(localStorage.getItem('tsFormValues') || '{}'), form = tsPageForm();
	for (var name in values) {
		var e = form.elements[name];
		if (!e || e.type == 'hidden') continue;
		if (e.type == 'checkbox') e.checked = values[name]; else e.value = values[name];
	}
	flagValuesChanged();
	alert(message);
}
