/*
 * Drag.init(handle, root): dragging the handle (a window's header row) moves the root element
 * (the window), as html/ElementWindow.java sets up its windows.
 */
var Drag = {
	init: function(handle, root) {
		if (!handle || !root) return;
		root.tsDraggable = true;
		handle.style.cursor = 'move';
		handle.onmousedown = function(e) {
			e = e || window.event;
			var target = e.target || e.srcElement;
			if (target.tagName == 'A' || target.tagName == 'IMG') return true;   // the close link
			var startX = e.clientX, startY = e.clientY;
			var left = parseInt(root.style.left, 10) || 0, top = parseInt(root.style.top, 10) || 0;
			if (!root.style.position || root.style.position == 'static') root.style.position = 'relative';
			document.onmousemove = function(m) {
				m = m || window.event;
				root.style.left = (left + m.clientX - startX) + 'px';
				root.style.top = (top + m.clientY - startY) + 'px';
				return false;
			};
			document.onmouseup = function() {
				document.onmousemove = null;
				document.onmouseup = null;
			};
			return false;
		};
	}
};
