/*
 * The form's page tabs (html/ElementContent.wrapPageSelector): ShowPage(id) shows the fields of
 * page id alone (tbody#PAGE_<id>; '' shows all), marks its tab #PageSelector_<id> and keeps the
 * page in the hidden DATA_STATE_PAGE, so that the saved form opens on it again. The part on no
 * page (tbody#PAGE_0, with no class: the save buttons) stays. addSection makes a page a section
 * with a title that opens and closes it (the form's section style).
 */
function tsMarkPageTab(id) {
	var tabs = document.getElementsByTagName('*');
	for (var i = 0; i < tabs.length; i++) {
		if (tabs[i].id && tabs[i].id.indexOf('PageSelector_') == 0) {
			var selected = tabs[i].id == 'PageSelector_' + id || tabs[i].id == 'PageSelector_' + id + 'Left' || tabs[i].id == 'PageSelector_' + id + 'Right';
			tabs[i].className = tabs[i].className.replace(/ ?pageSelected/g, '') + (selected ? ' pageSelected' : '');
		}
	}
}

function initializePageselectorStyles() {
	var state = document.getElementById('DATA_STATE_PAGE');
	var page = state ? state.value : '';
	tsMarkPageTab(page);
	if (page != '') {
		// the form's pages follow the selector: show the kept page once they are there
		var show = function() { ShowPage(page); };
		if (window.jQuery) jQuery(show); else window.setTimeout(show, 0);
	}
}

function ShowPage(id) {
	var bodies = document.getElementsByTagName('tbody');
	for (var i = 0; i < bodies.length; i++) {
		if (bodies[i].className.indexOf('PAGE_') == 0) {
			bodies[i].style.display = (id == '' || bodies[i].id == 'PAGE_' + id) ? '' : 'none';
		}
	}
	tsMarkPageTab(id);
	var state = document.getElementById('DATA_STATE_PAGE');
	if (state) state.value = id;
}

function addSection(tbodyId, title, closed) {
	var body = document.getElementById(tbodyId);
	if (!body) return;
	var head = document.createElement('tbody');
	head.innerHTML = "<tr><th colspan='2' class='formSectionTitle'><a href=''>" + title + "</a></th></tr>";
	head.getElementsByTagName('a')[0].onclick = function() {
		body.style.display = body.style.display == 'none' ? '' : 'none';
		return false;
	};
	body.parentNode.insertBefore(head, body);
	if (closed) body.style.display = 'none';
}
