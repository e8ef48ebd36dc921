/*
 * Renderer subclass that tracks which JavaScript libraries it has already written to the output.
 * getLibrary returns an HTML script tag the first time a library path is requested and an empty
 * string on every later request. Charts that ask for the same library therefore emit only one tag
 * per builder instance.
 */
package dk.p2e.blanket.html.diagrams;

import java.util.HashSet;

@Deprecated

public class DiagramBuilderJQueryPlot extends DiagramBuilder {

	/**
	 * Library paths this instance has already emitted. They are compared by exact string equality,
	 * so "lib.js" and "./lib.js" count as different libraries.
	 */
	HashSet<String> includedLibraries = new HashSet<>();

	/**
	 * Return js-script-tag including the named library, if it has not been
	 * included already
	 *
	 * @param library
	 * @return
	 */
	protected String getLibrary(String library) {
		// Example: getLibrary("plot.js") first returns a script tag with src="plot.js" and a
		// trailing newline; a second call with "plot.js" returns "".
		if (includedLibraries.contains(library)) {
			return "";
		} else {
			includedLibraries.add(library);
			return "<script type=\"text/javascript\" src=\"" + library + "\"></script>\n";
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
