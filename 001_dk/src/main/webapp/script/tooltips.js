/*
 * setTooltip(id, text): the menu item id gets the text as its tooltip. Called by
 * script/tooltips_<language>.js, which form/objects/Language.java writes at start from the menu*
 * texts of the language table; both load at the end of the page, after the menu.
 */
function setTooltip(id, text) {
	var item = document.getElementById(id);
	if (item && text != null && text != 'null') item.title = text;
}
