/*
 * Stand-in for jquery.fn.gantt, the jQuery Gantt chart plugin that form/view/FormViewGantChart
 * (command gant) loads as script/jquery.fn.gantt.js; no registry serves it. Only the call the page
 * makes: $(".gantt").gantt({source, navigate, waitText, onItemClick, itemsPerPage}), source being
 * [{name, values: [{from: "/Date(ms)/", to: "/Date(ms)/", label, customClass, dataObj}]}].
 * Draws one row a record, a scale from the first to the last date (in days, or weeks or months
 * for long spans), and each record's span as a bar (a day at least) that calls onItemClick(dataObj); itemsPerPage rows a page, with
 * buttons for the other pages. Styles: theme/jquery.fn.gantt.css.
 */
(function($) {
	var DAY = 86400000;

	function time(value) {
		var m = /\/Date\((-?\d+)\)\//.exec(value);
		return m ? parseInt(m[1], 10) : new Date(value).getTime();
	}

	function day(ms) {
		var d = new Date(ms);
		return new Date(d.getFullYear(), d.getMonth(), d.getDate()).getTime();
	}

	function render(element, settings, page) {
		var source = settings.source, first = Infinity, last = -Infinity;
		for (var i = 0; i < source.length; i++) {
			for (var v = 0; v < source[i].values.length; v++) {
				first = Math.min(first, day(time(source[i].values[v].from)));
				last = Math.max(last, day(time(source[i].values[v].to)));
			}
		}
		var days = source.length ? Math.round((last - first) / DAY) + 1 : 0;
		var unit = days > 700 ? 30 : days > 100 ? 7 : 1, columns = Math.ceil(days / unit);
		var pages = Math.max(1, Math.ceil(source.length / settings.itemsPerPage));
		var chart = $("<div class='fn-gantt'></div>");
		var scale = $("<div class='row header'><div class='leftPanel'></div><div class='dataPanel'></div></div>");
		for (var d = 0; d < columns; d++) {
			var date = new Date(first + d * unit * DAY);
			scale.find('.dataPanel').append($("<div class='day'></div>").text(unit == 30 ? (date.getMonth() + 1) + '/' + date.getFullYear() : date.getDate() + '/' + (date.getMonth() + 1)));
		}
		chart.append(scale);
		var rows = source.slice(page * settings.itemsPerPage, (page + 1) * settings.itemsPerPage);
		$.each(rows, function(r, row) {
			var line = $("<div class='row'><div class='leftPanel'></div><div class='dataPanel'></div></div>");
			line.find('.leftPanel').text(row.name);
			$.each(row.values, function(b, value) {
				var from = day(time(value.from)), to = day(time(value.to));
				var bar = $("<div class='bar'></div>").addClass(value.customClass || '').text(value.label || '')
					.css({ left: (Math.round((from - first) / DAY) / unit * 2) + 'em', width: ((Math.round((to - from) / DAY) + 1) / unit * 2) + 'em' })
					.attr('title', value.label || '')
					.on('click', function() { if (settings.onItemClick) settings.onItemClick(value.dataObj); });
				line.find('.dataPanel').append(bar);
			});
			chart.append(line);
		});
		chart.find('.dataPanel').css('width', (columns * 2) + 'em');
		if (pages > 1) {
			var nav = $("<div class='navigate'></div>");
			$("<button type='button'>&lsaquo;</button>").prop('disabled', page == 0).on('click', function() { render(element, settings, page - 1); }).appendTo(nav);
			$("<span class='page-number'></span>").text((page + 1) + ' / ' + pages).appendTo(nav);
			$("<button type='button'>&rsaquo;</button>").prop('disabled', page == pages - 1).on('click', function() { render(element, settings, page + 1); }).appendTo(nav);
			chart.append(nav);
		}
		element.empty().append(chart);
	}

	$.fn.gantt = function(options) {
		var settings = $.extend({ source: [], itemsPerPage: 10, onItemClick: null }, options);
		return this.each(function() {
			render($(this), settings, 0);
		});
	};
})(jQuery);
