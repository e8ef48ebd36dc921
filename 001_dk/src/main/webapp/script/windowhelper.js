/*
 * The page's window (#Window with #WindowTitle and #WindowContent, html/ElementWindow.java) and
 * the menu's page-wide helpers: a url in a frame, html, or a url's answer shown in that window;
 * the menu level and layout preferences; the help texts. Sizes: tsOpenWindowWidth/Height, set
 * inline after this file (Policy.windowDefaultWidth/Height).
 */
var tsOpenWindowWidth = 800, tsOpenWindowHeight = 600;

function tsWindowShow(title, html) {
	var win = document.getElementById('Window');
	document.getElementById('WindowTitle').innerHTML = title;
	var content = document.getElementById('WindowContent');
	if (window.jQuery) jQuery(content).html(html); else content.innerHTML = html;  // jQuery runs the answer's scripts
	win.style.display = 'block';
	if (window.Drag && !win.tsDraggable) Drag.init(document.getElementById('WindowHeader'), win);
	return win;
}

function openWindowUrl(title, url) {
	tsWindowShow(title, "<iframe src='" + url + "' width='" + tsOpenWindowWidth + "' height='" + tsOpenWindowHeight + "' frameborder='0'></iframe>");
}

function openWindowContent(title, html) {
	tsWindowShow(title, html);
}

function tsGet(url, done) {
	var request = new XMLHttpRequest();
	request.open('GET', url, true);
	request.onreadystatechange = function() {
		if (request.readyState == 4) done(request.responseText);
	};
	request.send(null);
}

function loadWindowUrl(title, url) {
	tsGet(url, function(html) { tsWindowShow(title, html); });
}

function loadWindowUrlInPlace(title, url, anchor) {
	tsGet(url, function(html) {
		var win = tsWindowShow(title, html);
		win.style.position = 'absolute';
		win.style.left = findPosX(anchor) + 'px';
		win.style.top = (findPosY(anchor) + anchor.offsetHeight) + 'px';
	});
}

function closeWindow() {
	var win = document.getElementById('Window');
	win.style.display = 'none';
	document.getElementById('WindowContent').innerHTML = '';
}

function tsPreference(parameter) {
	tsGet('preference?' + parameter, function() { document.location.reload(); });
}
function useMenuSimple() { tsPreference('setMenuLevel=1'); }
function useMenuAdvanced() { tsPreference('setMenuLevel=2'); }
function useMenuStyle(name) { tsPreference('setMenuLayout=' + encodeURIComponent(name)); }

/** Shows or hides the fields' help texts (span.formhelp) */
function helpTableShow() {
	var spans = document.getElementsByTagName('span');
	for (var i = 0; i < spans.length; i++) {
		if ((' ' + spans[i].className + ' ').indexOf(' formhelp ') > -1) {
			spans[i].style.display = (spans[i].style.display == 'inline') ? 'none' : 'inline';
		}
	}
}

/** Runs fn on load after the handlers set before it (pages without jQuery) */
function SafeAddOnload(fn) {
	var before = window.onload;
	window.onload = function() {
		if (before) before();
		fn();
	};
}
