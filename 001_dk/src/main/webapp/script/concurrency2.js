/*
 * An open record's time measure and concurrency check (html/ScriptElements.buildMeasureTime):
 * timedInitialize(url, doMeasure, live) posts to url (the timespent servlet, with its token) the
 * seconds since the last post: secActive (with the user typing, clicking or moving the mouse) and
 * secTotal, every 30 seconds and when the form is sent. The answer OTHER means that another user
 * has the record open: a warning is shown once.
 */
var tsMeasure = { url: null, active: 0, total: 0, lastActivity: 0, warned: false };

function tsMeasurePost(synchronous) {
	var m = tsMeasure, request = new XMLHttpRequest();
	var body = 'secActive=' + m.active + '&secTotal=' + m.total;
	m.active = 0;
	m.total = 0;
	request.open('POST', m.url, !synchronous);
	request.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
	request.onreadystatechange = function() {
		if (request.readyState == 4 && request.responseText.indexOf('OTHER') > -1 && !m.warned) {
			m.warned = true;
			alert('Another user has this record open');
		}
	};
	request.send(body);
}

function timedInitialize(url, doMeasure, live) {
	var m = tsMeasure;
	m.url = url;
	m.lastActivity = new Date().getTime();
	var activity = function() { m.lastActivity = new Date().getTime(); };
	document.onkeydown = document.onmousedown = document.onmousemove = activity;
	setInterval(function() {
		m.total++;
		if (new Date().getTime() - m.lastActivity < 60000) m.active++;
		if (m.total % 30 == 0) tsMeasurePost(false);
	}, 1000);
	// the seconds since the last post go before the form, which stores the measure with the record
	var forms = document.getElementsByTagName('form');
	for (var i = 0; i < forms.length; i++) {
		if (forms[i].addEventListener) forms[i].addEventListener('submit', function() { if (doMeasure) tsMeasurePost(true); }, false);
	}
}
