/*
 * Collects chart labels and rows of values and renders them as JavaScript array literal text.
 * Labels are wrapped in single quotes when added, while row values are emitted exactly as given,
 * so numbers stay unquoted.
 */
package dk.p2e.blanket.html.diagrams;

import java.util.ArrayList;

@Deprecated

public class DiagramData {

	ArrayList<String> labels = new ArrayList<>();
	ArrayList<DiagramDataLine> datalines = new ArrayList<>();

	public DiagramData() {
	}

	public DiagramData addLabel(String l) {
		labels.add("'" + l + "'");
		return this;
	}

	public DiagramData addLines(String[] l) {
		datalines.add(new DiagramDataLine(l));
		return this;
	}

	/**
	 * Joins the entries with commas inside brackets and ends with a newline; an empty list yields
	 * "[]" plus a newline.
	 */
	private static StringBuilder getJsArray(ArrayList<String> data) {
		StringBuilder s = new StringBuilder();
		s.append("[");
		for (int i = 0; i < data.size(); i++) {
			s.append(data.get(i));
			if (i < data.size() - 1) {
				s.append(",");
			}
		}
		s.append("]\n");
		return s;
	}

	public StringBuilder getHeaderJsArray() {
		return getJsArray(labels);
	}

	public StringBuilder getDatalinesJsArray() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < datalines.size(); i++) {
			s.append(getJsArray(datalines.get(i).getDatapoints()));
			if (i < datalines.size() - 1) {
				s.append(",");
			}
		}
		return s;
	}

	/**
	 * With labels Hello and World and rows {123,456} and {789,000}, as in main, this gives
	 * ['Hello','World'], a newline, a comma, [123,456], a newline, a comma, [789,000] and a
	 * newline.
	 */
	public StringBuilder getHeaderAndDataLinesJsArray() {
		StringBuilder s = new StringBuilder();
		s.append(getHeaderJsArray());
		s.append(",");
		s.append(getDatalinesJsArray());
		return s;
	}

	public static void main(String[] args) {
		String[] data1 = {"123","456"};
		String[] data2 = {"789","000"};
		DiagramData d = new DiagramData();
		d.addLabel("Hello").addLabel("World");
		d.addLines(data1);
		d.addLines(data2);

		System.out.println(d.getHeaderJsArray());
		System.out.println("--------------");
		System.out.println(d.getDatalinesJsArray());
		System.out.println("--------------");
		System.out.println(d.getHeaderAndDataLinesJsArray());

	}

}
