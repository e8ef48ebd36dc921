/*
 * Generates HTML and inline JavaScript for Google Charts, with getDiagram loading the library once
 * per page. The candlestick, core, 2D bar, scatter and timeline methods each declare a global
 * tsDiagramData<id>, fill it through google.visualization.arrayToDataTable inside a draw function
 * registered with google.setOnLoadCallback, and then emit the div chart_<id> that the function
 * draws into. Because of this, ids must be unique on a page. getDiagramCore also adds selector
 * links that redraw the same global data as another chart type. The core, 2D bar, scatter and
 * timeline charts register a ready listener that points the export link at the chart image. Option
 * text is assembled from shared static fragments and Policy.diagramColorTextAxis.
 */
package dk.p2e.blanket.html;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.objects.Style;
import dk.p2e.util.Parser;

/**
 * This class creates diagrams for JS diagrammes using Googles Javascript diagram engine.
 * This includes the get*() methods as well as code-snippets for inclusion with the web page.
  */

public class ScriptDiagramsGoogle {	

	/**
	 * Default chart div attributes at 900 by 500 pixels; getStyle builds the same attribute with a
	 * caller-given size.
	 */
	public static String STYLE_DEFAULT = "class='googlechart' style='width: 900px; height: 500px;'";
	public static String STYLE_PIVOT   = "class='googlechartPivot' style='width: 900px; height: 500px;'"; 
		
	/**
	 * Constructor names appended after 'google.visualization.' in the generated scripts.
	 */
	public static final String CHART_PIE       = "PieChart";
	public static final String CHART_BAR_ROWS  = "BarChart";
	public static final String CHART_BAR_COLS  = "ColumnChart";
	public static final String CHART_LINE      = "LineChart";
	public static final String CHART_AREA      = "AreaChart";
	public static final String CHART_TABLE     = "Table";

	// Maps the generic diagram type numbers to Google chart constructor names
	public static String translateContent(int diagramType) {
		// Codes 2 and 3 cross over: CHART_BAR_ROWS yields ColumnChart and CHART_BAR_COLS yields
		// BarChart. Any other code yields an empty string, so no constructor name reaches the
		// script.
		switch (diagramType) {
		case ScriptDiagrams.CHART_PIE:      return CHART_PIE;       // 1
		case ScriptDiagrams.CHART_BAR_ROWS: return CHART_BAR_COLS;  // 2
		case ScriptDiagrams.CHART_BAR_COLS: return CHART_BAR_ROWS;  // 3
		case ScriptDiagrams.CHART_LINE:     return CHART_LINE;      // 4
		case ScriptDiagrams.CHART_AREA:     return CHART_AREA;      // 5
		case ScriptDiagrams.CHART_TABLE:    return CHART_TABLE;     // 0
		default: return "";
		}		
	}

	/**
	 * Loads jsapi and then the corechart and table packages, so the constructors used by the chart
	 * snippets exist when their onload callbacks run.
	 */
	public static String getDiagram() {
		StringBuilder out = new StringBuilder();
		out.append("<script type='text/javascript' src='https://www.google.com/jsapi'></script>\n").
			append("<script type='text/javascript'>google.load('visualization', '1', {packages: ['corechart']});</script>\n").
			append("<script type='text/javascript'>google.load('visualization', '1', {packages:['table']});;</script>\n").
			append(ScriptDiagrams.canvasFixCode);
		return out.toString();
	}
	
	/**
	 * Passing true to arrayToDataTable makes the first row data rather than labels, and the legend
	 * is hidden. The header is written only when Parser.isEmpty returns false for the title,
	 * between the script and the div chart_<id>.
	 */
	public static String getDiagramCandle(int id, StringBuilder data, String vAxisTitle, String hAxisTitle, String title) {
		StringBuilder out = new StringBuilder();
		out.append("<script type='text/javascript'>\n").
		    append("var tsDiagramData"+id+";\n").
			append("function drawVisualization() {\n").
			append("  tsDiagramData"+id+" = google.visualization.arrayToDataTable([\n").
			append(data).
			append("  ], true);\n").
			append("  var options = {backgroundColor: 'transparent',hAxis:{title:'"+hAxisTitle+"',textStyle:{color:'"+Policy.diagramColorTextAxis+"'}},vAxis:{title:'"+vAxisTitle+"',textStyle:{color:'"+Policy.diagramColorTextAxis+"'}}"+ hideLegend +"};\n").
			append("  var chart = new google.visualization.CandlestickChart(document.getElementById('chart_"+id+"'));\n").
			append("  chart.draw(tsDiagramData"+id+", options);\n").
			append("}\n").
	        append("google.setOnLoadCallback(drawVisualization);\n").
	        append("</script>\n");
		if (!Parser.isEmpty(title))
		   out.append(ScriptDiagrams.getHeader(title));
		out.append("<div id='chart_"+id+"' "+STYLE_DEFAULT+"></div>\n");
		return out.toString();
	}

	/**
	 * Supplies the icon markup for the selector links and the export link.
	 */
	static Style defaultIcons = new Style();
	
	/**
	 * Each link redraws the global tsDiagramData<id> into chart_<id> with another constructor. Pie
	 * and BarChart get inline options. Column, line and area reuse the global
	 * tsDiagramOptions<id>, which is assigned only when the core draw function runs.
	 */
	private static StringBuilder simpleDiagramVariants(int id) {
		StringBuilder out = new StringBuilder();
		out.append("<div class='chartSelector btn-group' id='chartSelector"+id+"'>\n").
			append(getVariantScript(id, CHART_PIE,       defaultIcons.ChartPie,     "{backgroundColor: 'transparent',"+chartArea    + getLegend() +"}")).
			append(getVariantScript(id, CHART_BAR_ROWS,  defaultIcons.ChartBarRows, "{backgroundColor: 'transparent',"+chartAreaRows + hideLegend + getAxisColor()+"}")).
			append(getVariantScript(id, CHART_BAR_COLS,  defaultIcons.ChartBarCols, "tsDiagramOptions"+id)).				
			append(getVariantScript(id, CHART_LINE,      defaultIcons.ChartLine,    "tsDiagramOptions"+id)).	
			append(getVariantScript(id, CHART_AREA,      defaultIcons.ChartArea,    "tsDiagramOptions"+id)).
			append(getVariantScript(id, CHART_TABLE,     defaultIcons.ChartTable,   "'{showRowNumber:false;}'")).
			append(getExportTag()).
			append("</div>\n");
		return out;
	}
	
	/**
	 * The link id is the constant chartExport and is not derived from a chart id, so every ready
	 * listener on a page looks up the same id.
	 */
	private static String getExportTag() {
		return "<a id='chartExport' class='btn btn-default' href='' download>"+defaultIcons.FieldFileGenerate+"</a>\n";
	}
	
	// Points the export link at the chart image once the chart is drawn
	private static String getExportCode() {
		// getImageURI needs a drawn chart, so the href is set in the ready listener, which is
		// added before draw is called.
		return 
			"google.visualization.events.addListener(chart, 'ready', function () { \n" +					
			"document.getElementById('chartExport').href = chart.getImageURI(); \n}); \n";
	}
	
	/**
	 * The inline onclick creates a new chart object on chart_<id>, rewires the export link to it
	 * and draws tsDiagramData<id> with the given options text. Returning false stops the empty
	 * href from reloading the page.
	 */
	private static String getVariantScript(int id, String chartConstructor, String chartIcon, String options) {
		return new StringBuilder().
			append("<a href='' class='").append(StyleNames.CHART_BUTTON).append("' ").
			append("onclick=\"javscript: ").
			append("var chart = new google.visualization.").append(chartConstructor).append("(document.getElementById('chart_").append(id).append("')); ").
			append(getExportCode()).
			append("chart.draw(tsDiagramData").append(id).append(",").append(options).append("); ").
			append("return false; ").
			append("\">").append(chartIcon).append("</a>").
			toString();
	}
	
	/**
	 * For example, getStyle(600, 300) gives width 600px and height 300px.
	 */
	public static String getStyle(int width, int height) {
		return "class='googlechart' style='width: " + width + "px; height: " + height + "px;'";
	}
	
	/**
	 * Fragments spliced into generated JavaScript object literals; hideLegend, getLegend and
	 * getAxisColor start with a comma because they follow another property.
	 */
	private static String chartArea     = "chartArea:{top:20,left:50}";
	private static String chartAreaRows = "chartArea:{top:20}";
	private static String hideLegend = ",legend:{position:'none'}";
	
	private static String getLegend() {
		return     ",legend:{textStyle:{color:'"+Policy.diagramColorTextAxis+"'}}";
	}
		
	private static String getAxisColor() {
		return ",hAxis:{textStyle:{color:'"+Policy.diagramColorTextAxis+"'}},vAxis:{textStyle:{color:'"+Policy.diagramColorTextAxis+"'}}";
	}
	
	/**
	 * Emits the globals tsDiagramData<id> and tsDiagramOptions<id>, then a draw function named
	 * tsDraw plus constructor plus id, registered with setOnLoadCallback. For example, a pie with
	 * id 7 gets tsDrawPieChart7. The optional header, the div chart_<id> with the given style, and
	 * the selector links follow.
	 */
	public static String getDiagramCore(int id, StringBuilder data, boolean dataNoHeader, boolean showNoLegend, 
										String title, int diagramType, String style) {
		     String chartConstructor = translateContent(diagramType);
		     // ', true' tells arrayToDataTable that the first row is data rather than column
		     // labels.
		     String option           = dataNoHeader ? ", true" : "";   		
		     String legend           = showNoLegend ? hideLegend : getLegend();
		     // The narrower chartAreaRows applies only to BarChart, that is, diagram type
		     // CHART_BAR_COLS after translateContent.
		     String dimensions       = chartConstructor.equals(CHART_BAR_ROWS) ? chartAreaRows : chartArea;   		
   			StringBuilder out = new StringBuilder();
    		out.append("<script type='text/javascript'>\n").
    			append("var tsDiagramData"+id+";\n").
    			append("var tsDiagramOptions"+id+";\n").
    			append("function tsDraw"+chartConstructor+id+"() {\n").
    			append("  tsDiagramData"+id+" = google.visualization.arrayToDataTable([\n").
    			append(data.toString().replace("\r", "")).    // carriage returns stripped from the data
    			append("  ]"+option+");\n").  
    			append("  tsDiagramOptions"+id+" = {backgroundColor: 'transparent',"+dimensions+legend+getAxisColor()+"};\n").
    			append("  var chart = new google.visualization."+chartConstructor+"(document.getElementById('chart_"+id+"'));\n").
    			append(getExportCode()).
    			append("  chart.draw(tsDiagramData"+id+", tsDiagramOptions"+id+");\n").
    			append("}\n").
    		    append("google.setOnLoadCallback(tsDraw"+chartConstructor+id+");\n").
        		append("</script>\n");
    		// Only null skips the header; an empty title still produces an empty heading element.
    		if (title != null)
        		out.append(ScriptDiagrams.getHeader(title));
    		out.append("<div id='chart_"+id+"' "+style+"></div>\n").
    		    append(simpleDiagramVariants(id));
		return out.toString();
	}
		
	/**
	 * Column chart whose data keeps its header row, with a horizontal axis title and the pivot
	 * style. The header is always written between the script and the div, and the export link
	 * follows the div.
	 */
	public static String getDiagramBar2D(int id, StringBuilder data, String title, String hAxisTitle) {
		StringBuilder out = new StringBuilder();
		out.append("<script type='text/javascript'>\n").
			append("var tsDiagramData"+id+";\n").
			append("function drawBar2D_"+id+"() {\n").
			append("  tsDiagramData"+id+" = google.visualization.arrayToDataTable([\n").
			append(data).
			append("  ]);\n").
			append("  var options = {backgroundColor: 'transparent',hAxis:{title:'"+hAxisTitle+"',textStyle:{color:'"+Policy.diagramColorTextAxis+"'}},"+chartArea+"};\n").
			append("  var chart = new google.visualization.ColumnChart(document.getElementById('chart_"+id+"'));\n").
			append(getExportCode()).
			append("  chart.draw(tsDiagramData"+id+", options);\n").
			append("}\n").
	        append("google.setOnLoadCallback(drawBar2D_"+id+");\n").
	        append("</script>\n").
		    append(ScriptDiagrams.getHeader(title)).
	        append("<div id='chart_"+id+"' "+STYLE_PIVOT+"></div>\n").
	        append(getExportTag());
		return out.toString();
	}
	
	/**
	 * Unlike the core chart, this writes no header and no selector links, only the export link.
	 */
	public static String getDiagramScatter(int id, StringBuilder data, String vAxisTitle, String hAxisTitle) {
		StringBuilder out = new StringBuilder();
		out.append("<script type='text/javascript'>\n").
		    append("var tsDiagramData"+id+";\n").
			append("function drawScatter_"+id+"() {\n").
			append("  tsDiagramData"+id+" = google.visualization.arrayToDataTable([\n").
			append(data).
			append("  ]);\n").
			append("  var options = {backgroundColor: 'transparent',vAxis:{title:'"+vAxisTitle+"',textStyle:{color:'"+Policy.diagramColorTextAxis+"'}},hAxis:{title:'"+hAxisTitle+"',textStyle:{color:'"+Policy.diagramColorTextAxis+"'}},"+chartArea+"};\n").		
			append("  var chart = new google.visualization.ScatterChart(document.getElementById('chart_"+id+"'));\n").
			append(getExportCode()).
			append("  chart.draw(tsDiagramData"+id+", options);\n").
			append("}\n").
	        append("google.setOnLoadCallback(drawScatter_"+id+");\n").
	        append("</script>\n").
			append("<div id='chart_"+id+"' "+STYLE_DEFAULT+"></div>\n").
		    append(getExportTag());
		return out.toString();
	}

	/**
	 * Returns a message string in place of chart markup.
	 */
	public static String getDiagramPareto(int id, StringBuilder data, String vAxisTitle, String hAxisTitle) {
		return "Sorry this feature in Google charts is not yet implemented - please use JQPlot";
	}
	
	/**
	 * Loads jsapi and the gauge package itself, and the postfix keeps the function
	 * drawChart<postfix> and the div chart<postfix>_div apart per gauge. The scale top is the
	 * larger of value and valueError plus half of valueWarning, truncated to int. For value 40,
	 * valueWarning 51 and valueError 80 that is 105.5, giving 105: green runs 0 to 51, yellow 51
	 * to 80 and red 80 to 105. A value of 150 would lift the top to 150.
	 */
	public static String getGauge(String postfix, String title, int value, int valueWarning, int valueError) {
		// upper end of the gauge scale
		int maxChartValue = (int)Math.max(value, valueError + valueWarning*0.5);
		StringBuilder s = new StringBuilder(""); 		
 		s.append(" <script type='text/javascript' src='https://www.google.com/jsapi'></script>\n").
 		append(" <script type='text/javascript'>\n").
    	  		append(" google.load('visualization', '1', {packages:['gauge']});\n").
    	  		append(" google.setOnLoadCallback(drawChart"+postfix+");\n").
    	  		append(" function drawChart"+postfix+"() {\n").
    	  		append(" var data = google.visualization.arrayToDataTable([\n").  
    	  	    append(" ['Label', 'Value'],\n").
    	  		append(" ['"+title+"', "+value+"],\n").
    	  		append(" ]);\n").
    	  		append("\n").
    	  		append(" var options = {\n").
    	  		append(" width: 120, height: 120,\n").
    	  		append(" redFrom: "+valueError+", redTo: "+maxChartValue+",\n").
    	  		append(" yellowFrom:"+valueWarning+", yellowTo: "+valueError+",\n").
    	  		append(" greenFrom: 0, greenTo: "+valueWarning+",\n").
    	  		append(" min: 0, max: "+maxChartValue+",\n").
    	  		append(" minorTicks: 5\n").
    	  		append(" };\n").
    	  		append("\n").
    	  		append(" var chart"+postfix+" = new google.visualization.Gauge(document.getElementById('chart"+postfix+"_div'));\n").
    	  		append(" chart"+postfix+".draw(data, options);\n").
    	  		append(" }\n").
 		append(" </script>\n").		
 		append("<div id='chart"+postfix+"_div'></div>");
		return s.toString();
	}
	
	/**
	 * Line chart with a vertical axis title only; the data keeps its header row because no second
	 * argument reaches arrayToDataTable.
	 */
	public static String getDiagramTimeLine(int id, StringBuilder data, String vAxisTitle) {
		StringBuilder out = new StringBuilder();
		out.append("<script type='text/javascript'>\n").
		    append("var tsDiagramData"+id+";\n").
			append("function drawTimeLine_"+id+"() {\n").
			append("  tsDiagramData"+id+" = google.visualization.arrayToDataTable([\n").
			append(data).
			append("  ]);\n").
			append("  var options = {backgroundColor: 'transparent',vAxis:{title:'"+vAxisTitle+"',textStyle:{color:'"+Policy.diagramColorTextAxis+"'}},"+chartArea+"};\n").		
			append("  var chart = new google.visualization.LineChart(document.getElementById('chart_"+id+"'));\n").
			append(getExportCode()).
			append("  chart.draw(tsDiagramData"+id+", options);\n").
			append("}\n").
	        append("google.setOnLoadCallback(drawTimeLine_"+id+");\n").
	        append("</script>\n"). 
			append("<div id='chart_"+id+"' "+STYLE_DEFAULT+"></div>\n").
		    append(getExportTag());
		return out.toString();
	}	
	
	/**
	 * Creates interactive runcharts using googles JS diagram module. The data is handed to
	 * script/interactiveRunchart.js, which draws the chart.
	 */
	public static String getRunchartInteractive(int solutionId, StringBuilder data, StringBuilder idList, String title, 
																String namePeriod, String nameSeries, String nameAverage) {
			// Only publishes page globals for script/interactiveRunchart.js: the three display
			// names, solutionId, rawData and rawDataID. That script tag comes last so the globals
			// exist when it runs. The div id is the constant interactiveRunchart.
			StringBuilder out = new StringBuilder();
			out.
			append("<script type='text/javascript'>\n").
			append("var periodName  = '"+namePeriod+"';\n").
			append("var seriesName  = '"+nameSeries+"';\n").
			append("var averageName = '"+nameAverage+"';\n").
			append("var solutionId = "+solutionId+";\n").
			append("var rawData = [\n").
			append(data).
			append("  ];\n").
			append("var rawDataID = [\n").
			append(idList).
			append("  ];\n").
			append("</script>\n").		
			append(ScriptDiagrams.getHeader(title)).
	        append("<div id='interactiveRunchart' "+STYLE_DEFAULT+"></div>\n").
			append("<script type='text/javascript' src='script/interactiveRunchart.js'></script>\n");
		return out.toString();
	}
	
}
