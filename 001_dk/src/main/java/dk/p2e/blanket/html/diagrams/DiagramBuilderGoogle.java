/*
 * Renderer subclass whose getDiagramHeader returns the script text from ScriptDiagrams.getDiagram
 * only once per instance, so several charts built by the same builder share a single header. Each
 * call also adds one to the inherited diagramCount, so the count equals the number of header
 * requests rather than the number of headers returned.
 */
package dk.p2e.blanket.html.diagrams;

import dk.p2e.blanket.html.ScriptDiagrams;

/**
 * Implementation using google diagram API
 */

@Deprecated
public class DiagramBuilderGoogle extends DiagramBuilder {

	/**
	 * Set on the first getDiagramHeader call and never cleared by this class, so one instance
	 * emits the header at most once.
	 */
	boolean headerAdded = false;

	/**
	 * Return header on first call
	 * @return
	 */

	public String getDiagramHeader() {
		// The count rises even when the header is suppressed: three calls leave diagramCount at 3,
		// but only the first returns script text.
		diagramCount++;
		if (headerAdded) {
			return "";
		} else {
			headerAdded = true;
			return ScriptDiagrams.getDiagram();
		}
	}

	@Override
	String getDiagramPie(DiagramData data, String vAxisTitle, String hAxisTitle) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	String getDiagramBarRows(DiagramData data, String vAxisTitle, String hAxisTitle) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	String getDiagramBarCols(DiagramData data, String vAxisTitle, String hAxisTitle) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	String getDiagramLine(DiagramData data, String vAxisTitle, String hAxisTitle) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	String getDiagramArea(DiagramData data, String vAxisTitle, String hAxisTitle) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	String getDiagramScatter(DiagramData data, String vAxisTitle, String hAxisTitle) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	String getDiagramGauge(DiagramData data, String vAxisTitle, String hAxisTitle) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	String getDiagramTimeline(DiagramData data, String vAxisTitle, String hAxisTitle) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	String getDiagramPareto(DiagramData data, String vAxisTitle, String hAxisTitle) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
