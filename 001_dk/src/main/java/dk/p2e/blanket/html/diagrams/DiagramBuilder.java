/*
 * Abstract base for chart renderers. Each of its nine abstract methods turns a DiagramData plus a
 * vertical and a horizontal axis title into a String for one chart type, and the subclasses in
 * this package fill them in.
 */
package dk.p2e.blanket.html.diagrams;

/**
 * Abstract superclass for diagram building
 */
@Deprecated
public abstract class DiagramBuilder {

	/**
	 * Per-instance counter that starts at zero; DiagramBuilderGoogle.getDiagramHeader adds one on
	 * every call.
	 */
	int diagramCount = 0;

	abstract String getDiagramPie(DiagramData data, String vAxisTitle, String hAxisTitle);

	abstract String getDiagramBarRows(DiagramData data, String vAxisTitle, String hAxisTitle);

	abstract String getDiagramBarCols(DiagramData data, String vAxisTitle, String hAxisTitle);

	abstract String getDiagramLine(DiagramData data, String vAxisTitle, String hAxisTitle);

	abstract String getDiagramArea(DiagramData data, String vAxisTitle, String hAxisTitle);

	abstract String getDiagramScatter(DiagramData data, String vAxisTitle, String hAxisTitle);

	abstract String getDiagramGauge(DiagramData data, String vAxisTitle, String hAxisTitle);

	abstract String getDiagramTimeline(DiagramData data, String vAxisTitle, String hAxisTitle);

	abstract String getDiagramPareto(DiagramData data, String vAxisTitle, String hAxisTitle);

}
