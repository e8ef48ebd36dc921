/*
 * The charts of html/ScriptDiagramsJQuery drawn with jqPlot. The pages' data:
 * - pie, columns, rows, area, line: rows ['label', value], or a header row
 *   ['name', 'series 1', 'series 2', ...] and then rows ['label', value 1, value 2, ...];
 * - candlestick: rows ['label', min, mean - sd, mean + sd, max];
 * - scatter: a header row ['x name', 'y name'], then rows [x, y];
 * - pareto: [[group, amount], ...] and [[percent, cumulative percent], ...];
 * - timeline: a header row ['Date', 'series', ...], then rows ['yyyy-mm-dd', count, ...].
 * tsDiagramPngExport adds a link that saves the drawn chart as a PNG image.
 */
var tsPlots = {};

/** Labels, series names and series values of the pages' table form */
function tsDiagramTable(data) {
	var table = { labels: [], names: [], series: [] }, rows = data, columns;
	if (rows.length && typeof rows[0][1] == 'string') {
		table.names = rows[0].slice(1);
		rows = rows.slice(1);
	}
	columns = rows.length ? rows[0].length - 1 : 0;
	for (var s = 0; s < columns; s++) table.series.push([]);
	for (var r = 0; r < rows.length; r++) {
		table.labels.push('' + rows[r][0]);
		for (var c = 0; c < columns; c++) table.series[c].push(parseFloat(rows[r][c + 1]) || 0);
	}
	return table;
}

function tsDiagramPlot(chartId, series, options) {
	jQuery('#' + chartId).empty();
	tsPlots[chartId] = jQuery.jqplot(chartId, series, options);
	return tsPlots[chartId];
}

function tsDiagramLegend(table) {
	var names = [];
	for (var i = 0; i < table.names.length; i++) names.push({ label: table.names[i] });
	return { legend: names.length > 1 ? { show: true, placement: 'outsideGrid' } : { show: false }, series: names };
}

/** Columns (vertical bars), rows (horizontal bars), area or line over the labels */
function tsDiagramRenderXY(chartId, data, kind) {
	var table = tsDiagramTable(data), horizontal = kind == 'rows', options = tsDiagramLegend(table);
	var labels = { renderer: jQuery.jqplot.CategoryAxisRenderer, ticks: table.labels };
	options.seriesDefaults = kind == 'line' || kind == 'area'
		? { fill: kind == 'area', showMarker: kind == 'line' }
		: { renderer: jQuery.jqplot.BarRenderer, rendererOptions: { barDirection: horizontal ? 'horizontal' : 'vertical' } };
	options.axes = horizontal ? { yaxis: labels, xaxis: { min: 0 } } : { xaxis: labels, yaxis: { min: kind == 'line' ? null : 0 } };
	return tsDiagramPlot(chartId, table.series, options);
}

function tsDiagramRenderPie(chartId, data, candle) {
	var table = tsDiagramTable(data), slices = [];
	for (var i = 0; i < table.labels.length; i++) slices.push([table.labels[i], table.series[0][i]]);
	return tsDiagramPlot(chartId, [slices], {
		seriesDefaults: { renderer: jQuery.jqplot.PieRenderer, rendererOptions: { showDataLabels: true } },
		legend: { show: true, location: 'e' }
	});
}

function tsDiagramRenderCols(chartId, data, candle) { return tsDiagramRenderXY(chartId, data, 'cols'); }
function tsDiagramRenderRows(chartId, data, candle) { return tsDiagramRenderXY(chartId, data, 'rows'); }
function tsDiagramRenderArea(chartId, data, candle) { return tsDiagramRenderXY(chartId, data, 'area'); }
function tsDiagramRenderLine(chartId, data, candle) { return tsDiagramRenderXY(chartId, data, 'line'); }

/** Each label's range: a candle from mean - sd to mean + sd, with whiskers to min and max */
function tsDiagramRenderCandlestick(chartId, data, candle) {
	var table = tsDiagramTable(data), points = [];
	for (var i = 0; i < table.labels.length; i++) {
		var min = table.series[0][i], low = table.series[1][i], high = table.series[2][i], max = table.series[3][i];
		points.push([i + 1, low, max, min, high]);   // open, high, low, close
	}
	return tsDiagramPlot(chartId, [points], {
		seriesDefaults: { renderer: jQuery.jqplot.OHLCRenderer, rendererOptions: { candleStick: candle } },
		axes: { xaxis: { renderer: jQuery.jqplot.CategoryAxisRenderer, ticks: table.labels } }
	});
}

function tsDiagramRenderScatter(chartId, data, vTitle, hTitle) {
	var points = [];
	for (var i = 0; i < data.length; i++) {
		if (typeof data[i][0] == 'number' && typeof data[i][1] == 'number') points.push([data[i][0], data[i][1]]);
	}
	return tsDiagramPlot(chartId, [points], {
		seriesDefaults: { showLine: false, markerOptions: { size: 7 } },
		axes: { xaxis: { label: hTitle, labelRenderer: jQuery.jqplot.CanvasAxisLabelRenderer },
		        yaxis: { label: vTitle, labelRenderer: jQuery.jqplot.CanvasAxisLabelRenderer } }
	});
}

/** Bars of the groups' amounts, largest first, with the cumulative percent as a line on a second axis */
function tsDiagramRenderPareto(chartId, data, vTitle, hTitle) {
	var groups = [], amounts = [], percents = [];
	for (var i = 0; i < data[0].length; i++) {
		groups.push('' + data[0][i][0]);
		amounts.push(data[0][i][1]);
		percents.push(data[1][i][1]);
	}
	return tsDiagramPlot(chartId, [amounts, percents], {
		series: [{ renderer: jQuery.jqplot.BarRenderer, label: vTitle }, { yaxis: 'y2axis', label: '%' }],
		axes: { xaxis: { renderer: jQuery.jqplot.CategoryAxisRenderer, ticks: groups, label: hTitle },
		        yaxis: { min: 0 }, y2axis: { min: 0, max: 100 } }
	});
}

/** The series over the dates, zoomed by dragging; the element <chartId>reset shows all again */
function tsDiagramRenderTimeline(chartId, data) {
	var table = tsDiagramTable(data), series = [];
	for (var s = 0; s < table.series.length; s++) {
		var line = [];
		for (var i = 0; i < table.labels.length; i++) line.push([table.labels[i], table.series[s][i]]);
		series.push(line);
	}
	var options = tsDiagramLegend(table);
	options.axes = { xaxis: { renderer: jQuery.jqplot.DateAxisRenderer, tickOptions: { formatString: '%Y-%m-%d' } }, yaxis: { min: 0 } };
	options.cursor = { show: true, zoom: true, showTooltip: false };
	var plot = tsDiagramPlot(chartId, series, options);
	jQuery('#' + chartId + 'reset').css('cursor', 'pointer').off('click').on('click', function() { plot.resetZoom(); });
	return plot;
}

function tsDiagramPngExport(chartId) {
	var link = jQuery("<a href='#' class='tsDiagramPng' download='" + chartId + ".png'>PNG</a>");
	link.on('click', function() {
		this.href = jQuery('#' + chartId).jqplotToImageStr({});
	});
	jQuery('#' + chartId + 'resizer').after(link);
}
