/*
 * Stand-in for nicEdit, the rich-text editor that html/ElementInput.htmlRtfEditor attaches to
 * an HTML text field (editor/nicEdit.js); no registry serves it. Only the calls the pages make:
 *   var e = new nicEditor({fullPanel, iconsPath}).panelInstance(id);
 *   e.addEvent('blur', fn);  e.instanceById(id).getContent();
 * The textarea is replaced by an editable area with a small button bar (bold, italic, underline,
 * lists, link, remove formatting) working through the browser's editing commands; the textarea
 * keeps the area's HTML on every change, so the form sends it.
 */
function nicEditor(options) {
	this.options = options || {};
	this.instances = {};
	this.events = {};
}

nicEditor.prototype.panelInstance = function(id) {
	var editor = this, textarea = document.getElementById(id);
	var box = document.createElement('div'), bar = document.createElement('div'), area = document.createElement('div');
	box.className = 'nicEdit';
	box.style.width = textarea.style.width || (textarea.offsetWidth + 'px');
	box.style.border = '1px solid #ccc';
	bar.className = 'nicEdit-panel';
	bar.style.borderBottom = '1px solid #ccc';
	area.className = 'nicEdit-main';
	area.contentEditable = 'true';
	area.style.minHeight = textarea.style.height || (textarea.offsetHeight + 'px');
	area.style.padding = '4px';
	area.innerHTML = textarea.value;
	var buttons = [['bold', '<b>B</b>'], ['italic', '<i>I</i>'], ['underline', '<u>U</u>'],
		['insertorderedlist', '1.'], ['insertunorderedlist', '&bull;'], ['createlink', 'link'], ['removeformat', '&times;']];
	for (var i = 0; i < buttons.length; i++) {
		var button = document.createElement('button');
		button.type = 'button';
		button.innerHTML = buttons[i][1];
		button.setAttribute('data-command', buttons[i][0]);
		button.onmousedown = function() { return false; };   // keeps the selection in the area
		button.onclick = function() {
			var command = this.getAttribute('data-command');
			var value = command == 'createlink' ? prompt('URL', 'http://') : null;
			if (command != 'createlink' || value) document.execCommand(command, false, value);
			sync();
			return false;
		};
		bar.appendChild(button);
	}
	var sync = function() { textarea.value = area.innerHTML; };
	area.oninput = area.onkeyup = sync;
	area.onblur = function() {
		sync();
		var handlers = editor.events.blur || [];
		for (var h = 0; h < handlers.length; h++) handlers[h]();
	};
	box.appendChild(bar);
	box.appendChild(area);
	textarea.parentNode.insertBefore(box, textarea);
	textarea.style.display = 'none';
	if (textarea.form && textarea.form.addEventListener) textarea.form.addEventListener('submit', sync, false);
	this.instances[id] = { getContent: function() { return area.innerHTML; }, elm: area };
	return this;
};

nicEditor.prototype.addEvent = function(name, handler) {
	(this.events[name] = this.events[name] || []).push(handler);
	return this;
};

nicEditor.prototype.instanceById = function(id) {
	return this.instances[id];
};
