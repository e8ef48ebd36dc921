/*
 * Builds chart markup by forwarding each call to ScriptDiagramsGoogle or ScriptDiagramsJQuery. It
 * reads Policy.useGoogleChart again on every call, so the loader from getDiagram and the chart
 * snippets for one page need to be produced under the same setting. The numbered CHART_* codes are
 * the backend-neutral chart types handed to getDiagramCore. The pie, bar, column, line and area
 * wrappers only set its legend and header-row flags and the default style. fixData and
 * transposeData reshape the JavaScript row-array text that callers pass in as data.
 */
package dk.p2e.blanket.html;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.objects.Style;

/**
 * This class creates diagrams for JS diagrammes. This includes the get*()
 * methods as well as code-snippets for inclusion with the web page. It is
 * intended as a facade, using ScriptDiagramsGoogle or ScriptDiagramsJQuery
 * depending on the Policy construct.
 */

public class ScriptDiagrams {	

	public static String STYLE_PIVOT = "class='googlechartPivot' style='width: 900px; height: 500px;'";
	
	/**
	 * Backend-neutral chart type codes passed as diagramType; the Google side turns them into
	 * constructor names in translateContent, where 2 becomes ColumnChart and 3 becomes BarChart.
	 */
	public static final int CHART_PIE       = 1;
	public static final int CHART_BAR_ROWS  = 2;
	public static final int CHART_BAR_COLS  = 3;
	public static final int CHART_LINE      = 4;
	public static final int CHART_AREA      = 5;
	public static final int CHART_TABLE     = 0;
	
	/**
	 * The IE8 canvas script include sits inside an Internet Explorer conditional comment, so only
	 * IE 8 loads it; the Google loader appends this after its own script tags.
	 */
	public static final String canvasFixCode = 
			"<!--[if IE 8]>"+ScriptElements.javaScriptSrc(ScriptElementsImport.IE8CANVAS)+"<![endif]-->\n";

	/**
	 * Emitted once per page before any chart snippet, because the Google chart snippets call
	 * google.setOnLoadCallback and google.visualization from the script it loads.
	 */
	public static String getDiagram() {
		return Policy.useGoogleChart ? ScriptDiagramsGoogle.getDiagram() : ScriptDiagramsJQuery.getDiagram();
	}
	
	public static String getDiagramCandle(int id, StringBuilder data, String vAxisTitle, String hAxisTitle, String title) {
		return Policy.useGoogleChart ? ScriptDiagramsGoogle.getDiagramCandle(id,data,vAxisTitle,hAxisTitle,title) 
									: ScriptDiagramsJQuery.getDiagramCandle(id,data,vAxisTitle,hAxisTitle,title);
	}
	
	static Style defaultIcons = new Style();	

	public static String getStyle() {
		return Policy.useGoogleChart ? ScriptDiagramsGoogle.STYLE_DEFAULT : ScriptDiagramsJQuery.STYLE_DEFAULT;
	}
	
	public static String getStyle(int width, int height) {
		return Policy.useGoogleChart ?
					ScriptDiagramsGoogle.getStyle(width, height) :
					ScriptDiagramsJQuery.getStyle(width, height);
	}
	
	
	public static String getHeader(String s) {
		return "<h3 class='tsDiagramHeader'>"+s+"</h3>";
	}

	/**
	 * singleDimension reaches the Google backend as dataNoHeader, where true makes
	 * arrayToDataTable treat the first row as data rather than column labels.
	 */
	public static String getDiagramCore(int id, StringBuilder data, boolean singleDimension, boolean showNoLegend, String title, int diagramType, String style) {
		return Policy.useGoogleChart ? 
					ScriptDiagramsGoogle.getDiagramCore(id, data, singleDimension, showNoLegend, title, diagramType, style) : 
					ScriptDiagramsJQuery.getDiagramCore(id, data, singleDimension, showNoLegend, title, diagramType, style);
	}
	
	/**
	 * Pie is the only one of these three-argument wrappers that keeps the legend: showNoLegend is
	 * false here and true for bar, column, line and area, and all of them treat the first row as
	 * data.
	 */
	public static String getDiagramPie(int id, StringBuilder data, String title) {
		return getDiagramCore(id, data, true, false, title, CHART_PIE, getStyle());
	}

	public static String getDiagramBar(int id, StringBuilder data, String title) {
		return getDiagramCore(id, data, true, true, title, CHART_BAR_ROWS, getStyle());
	}

	public static String getDiagramBar(int id, StringBuilder data, boolean dataNoHeader, boolean showNoLegend, String title) {
		return getDiagramCore(id, data, dataNoHeader, showNoLegend, title, CHART_BAR_ROWS, getStyle());
	}

	public static String getDiagramColumn(int id, StringBuilder data, String title) {
		return getDiagramCore(id, data, true, true, title, CHART_BAR_COLS, getStyle());
	}

	public static String getDiagramLine(int id, StringBuilder data, String title) {
		return getDiagramCore(id, data, true, true, title, CHART_LINE, getStyle());
	}

	public static String getDiagramArea(int id, StringBuilder data, String title) {
		return getDiagramCore(id, data, true, true, title, CHART_AREA, getStyle());
	}
	
	/**
	 * Under Google a dedicated ColumnChart with a horizontal axis title is drawn; otherwise the
	 * core row bar is used with a header row and a legend, and hAxisTitle is not passed on.
	 */
	public static String getDiagramBar2D(int id, StringBuilder data, String title, String hAxisTitle) {
		return Policy.useGoogleChart ?
					ScriptDiagramsGoogle.getDiagramBar2D(id, data, title, hAxisTitle) :
					getDiagramCore(id, data, false, false, title, CHART_BAR_ROWS, getStyle());
	}

	public static String getDiagramScatter(int id, StringBuilder data, String vAxisTitle, String hAxisTitle) {
		return Policy.useGoogleChart ?
					ScriptDiagramsGoogle.getDiagramScatter(id, data, vAxisTitle, hAxisTitle) :
					ScriptDiagramsJQuery.getDiagramScatter(id, data, vAxisTitle, hAxisTitle);
	}	

	public static String getDiagramPareto(int id, StringBuilder data, String vAxisTitle, String hAxisTitle) {
		return Policy.useGoogleChart ?
					ScriptDiagramsGoogle.getDiagramPareto(id, data, vAxisTitle, hAxisTitle) :
					ScriptDiagramsJQuery.getDiagramPareto(id, data, vAxisTitle, hAxisTitle);
	}

	/**
	 * Passes an empty postfix, so the generated function and div names carry no suffix; a page
	 * with several gauges needs the overload that takes idPostfix.
	 */
	public static String getGauge(String title, int value, int valueWarning, int valueError) {
		return Policy.useGoogleChart ? 
					ScriptDiagramsGoogle.getGauge("", title, value, valueWarning, valueError) :
					ScriptDiagramsJQuery.getGauge("", title, value, valueWarning, valueError);
	}

	/**
	 * Creates a gauge. The passed idPostfix is a technical name used to
	 * distinguish the diagram from other diagrams on the page.
	 */
	public static String getGauge(String idPostfix, String title, int value, int valueWarning, int valueError) {
		return Policy.useGoogleChart ?
					ScriptDiagramsGoogle.getGauge(idPostfix, title, value, valueWarning, valueError) :
					ScriptDiagramsJQuery.getGauge(idPostfix, title, value, valueWarning, valueError);
	}

	public static String getDiagramTimeLine(int id, StringBuilder data, String vAxisTitle) {
		return Policy.useGoogleChart ?
					ScriptDiagramsGoogle.getDiagramTimeLine(id, data, vAxisTitle) :
					ScriptDiagramsJQuery.getDiagramTimeLine(id, data, vAxisTitle);
	}	
	
	/**
	 * Creates interactive runcharts using googles JS diagram module. Only available with Google diagrams.
	 */
	public static String getRunchartInteractive(int solutionId, StringBuilder data, StringBuilder idList, String title, 
																String namePeriod, String nameSeries, String nameAverage) {
		// Without Google charts this returns a message string instead of chart markup.
		return Policy.useGoogleChart ?
				ScriptDiagramsGoogle.getRunchartInteractive(solutionId, data, idList, title, namePeriod, nameSeries, nameAverage) : 
				"BOOM! You stepped on an unimplemented feature. Please use Google digrams.";
	}
	
	/**
	 * Removes all CR and LF characters, then breaks the line after each row by turning ',],' into
	 * '],\n'. For example, '[x,1,],[y,2,],' becomes '[x,1],\n[y,2],\n'. Only rows that close with
	 * ',],' are rewritten.
	 */
	public static StringBuilder fixData(StringBuilder chartX) {
		String fixChartX = chartX.toString().replace("\n", "").replace("\r", "").replace(",],", "],\n");
		return new StringBuilder(fixChartX);
	}

	/**
	 * Swaps rows and columns of row-array text laid out one row per line, as fixData produces.
	 * Brackets are stripped and the column count comes from the first line; split drops the empty
	 * cell after a row's final comma. Cells must hold no commas or brackets, and no line may have
	 * more cells than the first. Example: '[a,b],\n[c,d],\n' builds 'a,c,' and 'b,d,', wrapped as
	 * '[a,c,],[b,d,],' and then passed through fixData to give '[a,c],\n[b,d],\n'.
	 */
	public static StringBuilder transposeData(StringBuilder chartX) {
		String s = chartX.toString().replace("[", "").replace("]", "");
		String[] lines = s.split("\n");
		String[] trans = new String[lines[0].split(",").length];
		for (int t = 0; t < trans.length; t++)
			trans[t] = "";
		
		for (int l = 0; l < lines.length; l++) {				
			String[] cells = lines[l].split(",");
			for (int c = 0; c < cells.length; c++) 				 
				trans[c] = trans[c] + cells[c] + ",";
			
		}
		StringBuilder result = new StringBuilder();
		for (int r = 0; r < trans.length; r++) 
			result.append("[").append(trans[r]).append("],");
		
		return fixData(result);
	}
}
