/*
 * windowhelper.js's functions on jQuery UI dialogs (Policy.guiDialogAdvanced): the page's
 * #Window content shown as a dialog, and createJqueryDialog(id) for the windows of
 * html/ElementWindow.createWindowJquery.
 */
var tsOpenWindowWidth = 800, tsOpenWindowHeight = 600;

function tsWindowShow(title, html) {
	var content = jQuery('#WindowContent').html(html);
	return content.dialog({ title: jQuery('<div/>').html(title).text(), width: 'auto', close: function() { content.html(''); } });
}

function openWindowUrl(title, url) {
	tsWindowShow(title, "<iframe src='" + url + "' width='" + tsOpenWindowWidth + "' height='" + tsOpenWindowHeight + "' frameborder='0'></iframe>");
}

function openWindowContent(title, html) {
	tsWindowShow(title, html);
}

function loadWindowUrl(title, url) {
	jQuery.get(url, function(html) { tsWindowShow(title, html); }, 'html');
}

function loadWindowUrlInPlace(title, url, anchor) {
	jQuery.get(url, function(html) { tsWindowShow(title, html).dialog('option', 'position', { my: 'left top', at: 'left bottom', of: anchor }); }, 'html');
}

function closeWindow() {
	jQuery('#WindowContent').dialog('close');
}

function createJqueryDialog(id) {
	jQuery('#' + id).dialog({ width: 'auto' });
}

function tsPreference(parameter) {
	jQuery.get('preference?' + parameter, function() { document.location.reload(); });
}
function useMenuSimple() { tsPreference('setMenuLevel=1'); }
function useMenuAdvanced() { tsPreference('setMenuLevel=2'); }
function useMenuStyle(name) { tsPreference('setMenuLayout=' + encodeURIComponent(name)); }

function helpTableShow() {
	jQuery('span.formhelp').toggle();
}

function SafeAddOnload(fn) {
	jQuery(window).on('load', fn);
}
