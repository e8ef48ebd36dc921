/*
 * A file field's upload (html/ElementCommand.fileUploadLink): the upload page of
 * window['uploadUrl_<field>'] in a frame in #startUpload_<field>, which calls parent.uploadStarted,
 * parent.uploadFinished and parent.uploadRestoreFocus; the progress in #progressBar_<field>
 * (texts uploadStart/Progress/Complete and the icon uploadSteps, set inline before this file).
 * deleteFile marks a listed file for deletion on save.
 */
var tsUploadSignals = {};

function uploadInitialize(fieldId, signalId) {
	if (signalId) tsUploadSignals[fieldId] = signalId;
	document.getElementById('progressBar_' + fieldId).innerHTML = '';
	document.getElementById('startUpload_' + fieldId).innerHTML = uploadStart +
		"<br/><iframe src='" + window['uploadUrl_' + fieldId] + "' width='100%' height='170' frameborder='0'></iframe>";
}

function uploadStarted(fieldId) {
	document.getElementById('progressBar_' + fieldId).innerHTML = uploadSteps + ' ' + uploadProgress;
}

function uploadFinished(fieldId) {
	var signal = document.getElementById(tsUploadSignals[fieldId]);
	if (signal) signal.value = 1;
	if (typeof flagValuesChanged == 'function') flagValuesChanged();
	uploadInitialize(fieldId);
	document.getElementById('progressBar_' + fieldId).innerHTML = uploadComplete;
}

function uploadRestoreFocus() {
	window.focus();
}

function deleteFile(inputId, fileId, isRow) {
	var input = document.getElementById(inputId);
	input.value = input.value == '' ? fileId : input.value + ',' + fileId;
	var line = document.getElementById(inputId + '_' + fileId);
	if (line) line.style.display = 'none';
	if (typeof flagValuesChanged == 'function') flagValuesChanged();
}
