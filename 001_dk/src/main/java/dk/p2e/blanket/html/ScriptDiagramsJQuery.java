/*
 * Builds HTML fragments that embed jqPlot charts. Most builders emit script tags for the plugins
 * they need, then a JavaScript array named data<id> wrapped around the caller's StringBuilder,
 * then a document-ready handler that calls a tsDiagram* render function and tsDiagramPngExport,
 * then the div containers. The numeric id ties together data<id>, chart<id>, chart<id>resizer and
 * chart<id>options, so each chart on one page needs its own id. Only getDiagram and getGauge load
 * the core jqPlot script, so the other fragments rely on it already being on the page.
 */
package dk.p2e.blanket.html;

import dk.p2e.blanket.form.objects.Style;
import dk.p2e.util.Parser;

public class ScriptDiagramsJQuery {

	/**
	 * Fixed 900x500 attributes used by the candle, scatter, Pareto and timeline builders;
	 * getStyle(900, 500) produces the same string.
	 */
	public static String STYLE_DEFAULT = "class='jqplot-target' style='width: 900px; height: 500px;'";

	/**
	 * Returns the shared page head: the jqPlot core, its adapter script, the category axis plugin
	 * and ScriptDiagrams.canvasFixCode.
	 */
	public static String getDiagram() {
		StringBuilder out = new StringBuilder();
		out.append("<script type='text/javascript' src='script/jquery.jqplot.min.js'></script>\n");
		out.append("<script type='text/javascript' src='script/jquery.jqplot.tsadapter.js'></script>\n");
		out.append("<script type='text/javascript' src='script/plugins/jqplot.categoryAxisRenderer.min.js'></script>\n");
		out.append(ScriptDiagrams.canvasFixCode);
		return out.toString();
	}

	/**
	 * Emits a candlestick chart with the plugins for OHLC bars, date axes, rotated tick labels,
	 * highlighting and point labels.
	 */
	public static String getDiagramCandle(int id, StringBuilder data, String vAxisTitle, String hAxisTitle, String title) {
		String dataId = "data" + id;
		String chartId = "chart" + id;
		String chartResizeId = chartId + "resizer";
		StringBuilder s = new StringBuilder("");
		s.append("<script type='text/javascript' src='script/plugins/jqplot.ohlcRenderer.min.js'></script>\n");
		s.append("<script type='text/javascript' src='script/plugins/jqplot.barRenderer.min.js'></script>\n");
		s.append("<script type='text/javascript' src='script/plugins/jqplot.dateAxisRenderer.min.js'></script>\n");
		s.append("<script type='text/javascript' src='script/plugins/jqplot.canvasTextRenderer.min.js'></script>\n");
		s.append("<script type='text/javascript' src='script/plugins/jqplot.canvasAxisTickRenderer.min.js'></script>\n");
		s.append("<script type='text/javascript' src='script/plugins/jqplot.highlighter.min.js'></script>\n");
		s.append("<script type='text/javascript' src='script/plugins/jqplot.pointLabels.min.js'></script>\n");
		s.append("<script type='text/javascript'>\n");
		// Open data declaration
		s.append("var data" + id + " = [\n");
		s.append(data);
		// Close data declaration
		s.append("];\n");
		// Render chart
		s.append("jQuery(document).ready(function($){ \n");
		s.append("tsDiagramRenderCandlestick('" + chartId + "'," + dataId + ",true);\n");
		s.append("tsDiagramPngExport('" + chartId + "');\n");
		s.append("});\n");
		s.append("</script>\n");
		// Parser.isEmpty skips the header for an empty title as well as a null one, whereas
		// getDiagramCore checks only for null.
		if (!Parser.isEmpty(title)) {
			s.append(ScriptDiagrams.getHeader(title));
		}
		s.append("<div id='" + chartResizeId + "'>");
		s.append("<div id='" + chartId + "' " + STYLE_DEFAULT + "></div>\n");
		s.append("</div>\n");
		return s.toString();
	}

	/**
	 * Maps a ScriptDiagrams chart constant to the name of the JavaScript render function used for
	 * the first draw. Both bar constants yield tsDiagramRenderCols, and any other value yields an
	 * empty string.
	 */
	public static String translateContent(int diagramType) {
		switch (diagramType) {
		case ScriptDiagrams.CHART_PIE:
			return "tsDiagramRenderPie";
		case ScriptDiagrams.CHART_BAR_ROWS:
			return "tsDiagramRenderCols";
		case ScriptDiagrams.CHART_BAR_COLS:
			return "tsDiagramRenderCols";
		case ScriptDiagrams.CHART_LINE:
			return "tsDiagramRenderLine";
		case ScriptDiagrams.CHART_AREA:
			return "tsDiagramRenderArea";
		default:
			return "";
		}
	}

	static Style defaultIcons = new Style();

	/**
	 * Builds a style argument for getDiagramCore. For example, getStyle(400, 300) gives
	 * class='jqplot-target' style='width: 400px; height: 300px;'.
	 */
	public static String getStyle(int width, int height) {
		return "class='jqplot-target' style='width: " + width + "px; height: " + height + "px;'";
	}

	/**
	 * Escapes text for use inside a single-quoted JavaScript string within a script block.
	 */
	private static String escapeJs(String value) {
		// A null value stays null, and callers that concatenate it then write the text null into
		// the JavaScript string.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so that the backslashes added by the later replacements
		// are not doubled again. Turning < into \x3C keeps a value containing </script> from
		// ending the script block. For example, O'Brien becomes O\'Brien.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n").replace("<", "\\x3C");
	}

	/**
	 * Emits a switchable chart: the first draw uses the function picked by diagramType, and the
	 * option links below redraw the same data array into the same div with a different function.
	 * The style string is written into the chart div unchanged.
	 */
	public static String getDiagramCore(int id, StringBuilder data, boolean singleDimension, boolean showNoLegend, String title, int diagramType, String style) {
		String chartFunction = translateContent(diagramType);
		String dataId = "data" + id;
		String chartId = "chart" + id;
		String chartResizeId = chartId + "resizer";
		String chartOptionId = chartId + "options";
		// Shared by the first render call and every option link. For id 3 it reads
		// ('chart3',data3,false);.
		String functionParams = "('" + chartId + "'," + dataId + ",false);";
		StringBuilder out = new StringBuilder();
		out.append("<script type='text/javascript' src='script/plugins/jqplot.pieRenderer.min.js'></script>\n");
		out.append("<script type='text/javascript' src='script/plugins/jqplot.barRenderer.min.js'></script>\n");
		out.append("<script type='text/javascript' src='script/plugins/jqplot.canvasTextRenderer.min.js'></script>\n");
		out.append("<script type='text/javascript'>\n");
		// Open data declaration
		out.append("var " + dataId + " = [\n");
		out.append(data);
		// Close data declaration
		out.append("];\n");
		// Render chart
		out.append("jQuery(document).ready(function($){ \n");
		// With CHART_LINE and id 3, this writes tsDiagramRenderLine('chart3',data3,false);.
		out.append(chartFunction).append(functionParams).append("\n");
		out.append("tsDiagramPngExport('" + chartId + "');\n");
		out.append("});\n");
		out.append("</script>\n");
		// An empty, non-null title still produces a header.
		if (title != null) {
			out.append(ScriptDiagrams.getHeader(title));
		}
		out.append("<div id='" + chartResizeId + "'>");
		out.append("<div id='" + chartId + "' " + style + "></div>\n");
		out.append("</div>\n");
		// Render options
		out.append("<div id=\"" + chartOptionId + "\">\n");
		// The pie option is offered only when singleDimension is true.
		if (singleDimension) {
			// The onclick attribute is double-quoted, so the single quotes inside functionParams
			// nest without escaping. The trailing return false stops the empty href from reloading
			// the page.
			out.append("<a href='' onclick=\"javascript:tsDiagramRenderPie").append(functionParams).append("return false;\">");
			out.append("<img src='icons/list/chart_pie.png'></a>\n");
		}
		out.append("<a href='' onclick=\"javascript:tsDiagramRenderCols").append(functionParams).append("return false;\">");
		out.append("<img src='icons/list/chart_bar_cols.png'></a>\n");

		// This link calls tsDiagramRenderRows, a name that translateContent never returns, so rows
		// can be chosen here but not as the initial type.
		out.append("<a href='' onclick=\"javascript:tsDiagramRenderRows").append(functionParams).append("return false;\">");
		out.append("<img src='icons/list/chart_bar_rows.png'></a>\n");

		out.append("<a href='' onclick=\"javascript:tsDiagramRenderArea").append(functionParams).append("return false;\">");
		out.append("<img src='icons/list/chart_curve.png'></a>\n");

		out.append("<a href='' onclick=\"javascript:tsDiagramRenderLine").append(functionParams).append("return false;\">");
		out.append("<img src='icons/list/chart_line.png'></a>\n");
		out.append("</div>\n");
		// Done
		return out.toString();
	}

	/**
	 * Emits a scatter chart with axis label plugins. The two axis titles pass through escapeJs
	 * because they sit inside single-quoted JavaScript string arguments. The options div is left
	 * empty.
	 */
	public static String getDiagramScatter(int id, StringBuilder data, String vAxisTitle, String hAxisTitle) {
		String dataId = "data" + id;
		String chartId = "chart" + id;
		String chartResizeId = chartId + "resizer";
		String chartOptionId = chartId + "options";
		StringBuilder out = new StringBuilder();
		out.append("<script type='text/javascript' src='script/plugins/jqplot.canvasTextRenderer.min.js'></script>\n");
		out.append("<script type='text/javascript' src='script/plugins/jqplot.canvasAxisLabelRenderer.min.js'></script>\n");
		out.append("<script type='text/javascript'>\n");
		// Open data declaration
		out.append("var " + dataId + " = [\n");
		out.append(data);
		// Close data declaration
		out.append("];\n");
		// Render chart
		out.append("jQuery(document).ready(function($){ \n");
		out.append("tsDiagramRenderScatter('" + chartId + "'," + dataId + ",'" + escapeJs(vAxisTitle) + "','" + escapeJs(hAxisTitle) + "');\n");
		out.append("tsDiagramPngExport('" + chartId + "');\n");
		out.append("});\n");
		out.append("</script>\n");
		// Render controls
		out.append("<div id='" + chartResizeId + "'>");
		out.append("<div id='" + chartId + "' " + STYLE_DEFAULT + "></div>\n");
		out.append("</div>\n");
		// Render options
		out.append("<div id=\"" + chartOptionId + "\"></div>\n");
		// Done
		return out.toString();
	}

	/**
	 * Emits a Pareto chart using only the bar renderer plugin, with its axis titles escaped the
	 * same way as in the scatter chart.
	 */
	public static String getDiagramPareto(int id, StringBuilder data, String vAxisTitle, String hAxisTitle) {
		String dataId = "data" + id;
		String chartId = "chart" + id;
		String chartResizeId = chartId + "resizer";
		String chartOptionId = chartId + "options";
		StringBuilder out = new StringBuilder();
		out.append("<script type='text/javascript' src='script/plugins/jqplot.barRenderer.min.js'></script>\n");
		out.append("<script type='text/javascript'>\n");
		// Open data declaration
		out.append("var " + dataId + " = [\n");
		out.append(data);
		// Close data declaration
		out.append("];\n");
		// Render chart
		out.append("jQuery(document).ready(function($){ \n");
		out.append("tsDiagramRenderPareto('" + chartId + "'," + dataId + ",'" + escapeJs(vAxisTitle) + "','" + escapeJs(hAxisTitle) + "');\n");
		out.append("tsDiagramPngExport('" + chartId + "');\n");
		out.append("});\n");
		out.append("</script>\n");
		// Render controls
		out.append("<div id='" + chartResizeId + "'>");
		out.append("<div id='" + chartId + "' " + STYLE_DEFAULT + "></div>\n");
		out.append("</div>\n");
		// Render options
		out.append("<div id=\"" + chartOptionId + "\"></div>\n");
		// Done
		return out.toString();
	}

	/**
	 * Builds a standalone meter gauge that loads the jqPlot core itself, with its id formed from
	 * postfix rather than a numeric id.
	 */
	public static String getGauge(String postfix, String title, int value, int valueWarning, int valueError) {
		// The scale reaches the larger of the value and the error level plus half the warning
		// level, cast down to an int. For example, value 40, warning 60 and error 80 give 80 + 30
		// = 110, so the bands are green to 60, yellow to 80 and red to 110. A value of 150 would
		// raise the maximum to 150.
		int maxChartValue = (int) Math.max(value, valueError + valueWarning * 0.5);
		String chartId = "gauge" + postfix;
		StringBuilder out = new StringBuilder();
		out.append("\n\n");
		out.append("<script type='text/javascript' src='script/jquery.jqplot.min.js'></script>\n");
		out.append("<script type='text/javascript' src='script/plugins/jqplot.meterGaugeRenderer.min.js'></script>\n");
		out.append("<script type='text/javascript'>\n");
		out.append("jQuery(document).ready(function($){ \n");
		// The value is wrapped as [[value]], a single series with one point. The plot is assigned
		// to the global plot3, so with several gauges on a page it refers to the last one drawn.
		out.append("plot3 = $.jqplot('" + chartId + "',[[" + value + "]],{\n");
		out.append("seriesDefaults: {\n");
		out.append("renderer: $.jqplot.MeterGaugeRenderer,\n");
		out.append("rendererOptions: {\n");
		out.append("label: '" + escapeJs(title) + "',\n");
		out.append("min: 0,\n");
		out.append("max: " + maxChartValue + ",\n");
		out.append("intervals:[" + valueWarning + "," + valueError + "," + maxChartValue + "],\n");
		out.append("intervalColors:['#66cc66', '#E7E658', '#cc6666']\n");
		out.append("}}});\n");
		out.append("});\n");
		out.append("</script>\n");
		out.append("<div id='" + chartId + "' style='width: 250px; height: 150px;'></div>\n");
		out.append("\n\n");
		return out.toString();
	}

	/**
	 * Emits a date-axis timeline with the cursor plugin.
	 */
	public static String getDiagramTimeLine(int id, StringBuilder data, String title) {
		String dataId = "data" + id;
		String chartId = "chart" + id;
		String chartResizeId = chartId + "resizer";
		String chartNoZoomId = chartId + "reset";
		StringBuilder out = new StringBuilder();
		out.append("<script type='text/javascript' src='script/plugins/jqplot.dateAxisRenderer.min.js'></script>\n");
		out.append("<script type='text/javascript' src='script/plugins/jqplot.cursor.min.js'></script>\n");
		out.append("<script type='text/javascript'>\n");
		// Open data declaration
		out.append("var " + dataId + " = [\n");
		out.append(data);
		// Close data declaration
		out.append("];\n");
		// Render chart
		out.append("jQuery(document).ready(function($){ \n");
		out.append("tsDiagramRenderTimeline('" + chartId + "'," + dataId + ");\n");
		out.append("tsDiagramPngExport('" + chartId + "');\n");
		out.append("});\n");
		out.append("</script>\n");
		// Render controls
		out.append("<div id='" + chartResizeId + "'>");
		out.append("<div id='" + chartId + "' " + STYLE_DEFAULT + "></div>\n");
		out.append("</div>\n");
		// Render option
		out.append("<div id=\"" + chartNoZoomId + "\">");
		out.append("<img src='icons/list/arrow_out.png'>");
		out.append("</div>\n");
		// Done
		return out.toString();
	}

}
