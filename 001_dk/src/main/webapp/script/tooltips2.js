/* setTooltip(id, text) as tooltips.js, shown by jQuery UI's tooltip (Policy.guiDialogAdvanced) */
function setTooltip(id, text) {
	if (text == null || text == 'null') return;
	jQuery('#' + id).attr('title', text).tooltip();
}
