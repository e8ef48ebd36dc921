/*
 * Holds one row of data point strings copied from the given array; getDatapoints returns the live
 * list itself.
 */
package dk.p2e.blanket.html.diagrams;

import java.util.ArrayList;

@Deprecated

public class DiagramDataLine {
	ArrayList<String> datapoint = new ArrayList<>();

	public DiagramDataLine(String[] points) {
		for (int i = 0; i < points.length; i++) {
			datapoint.add(points[i]);
		}
	}

	public ArrayList<String> getDatapoints() {
		return datapoint;
	}
}
