/*
 * Turns a table of plain request parameters into numbered query entries: each name not in the
 * ignore set becomes a QUERY_FIELD_n, QUERY_OPERATOR_n and QUERY_VALUE_n triple, with an operator
 * code taken from a trailing marker on the name. The ignore set is a static field filled on first
 * use, and main prints the result for a small sample.
 */
package dk.p2e.blanket.html;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

public class HttpNamesTranslate {

	public static Hashtable translateParameterListToQueryValues(Hashtable params) {
		HashSet<String> ignoreList = getIgnoreList();

		Hashtable<String,String> translated = new Hashtable<String,String>();
		// Numbering starts at 1 and advances only for kept parameters, so the numbers have no
		// gaps; their order follows Hashtable key enumeration, not insertion order.
		int n = 1;
		Enumeration keyValues = params.keys();
		while (keyValues.hasMoreElements()) {
			String k = (String) keyValues.nextElement();
			String v = (String) params.get(k);
			if (!ignoreList.contains(k)) {
				// Operator "1" applies when there is no marker; only one trailing character is
				// checked and removed, for example "ONE<" gives field "ONE" with operator "5".
				String operator = "1";
				
				// A trailing '!', '<' or '>' on the name selects the query operator
				if (k.endsWith("!")) {
					k = stripExtension(k);
					operator = "4";
				} else if (k.endsWith("<")) {
					k = stripExtension(k);
					operator = "5";
				} else if (k.endsWith(">")) {
					k = stripExtension(k);
					operator = "6";
				}
				
				translated.put(HttpNames.QUERY_FIELD_PREFIX + n, k);
				translated.put(HttpNames.QUERY_OPERATOR_PREFIX + n, operator);
				translated.put(HttpNames.QUERY_VALUE_PREFIX + n, v);
				n++;
			}
		}
		return translated;
	}
	
	private static String stripExtension(String name) {
		return name.substring(0, name.length() - 1);
	}
	
	static HashSet<String> ignoreList = new HashSet<String>();
	
	private static HashSet getIgnoreList() {
		if (ignoreList.isEmpty()) {
			ignoreList.add(HttpNames.LOOKUP_VALUE);
		}
		return ignoreList;
	}
	
	public static void main(String args[]) {
		Hashtable sampleParameters = new Hashtable();
		sampleParameters.put("DARTH", "vader");
		sampleParameters.put("ONE<", "two");
		
		Hashtable queryValues = translateParameterListToQueryValues(sampleParameters);
		
		Enumeration keyValues = queryValues.keys();
		while (keyValues.hasMoreElements()) {
			String k = (String) keyValues.nextElement();
			String v = (String) queryValues.get(k);
			System.out.println(k + ": " + v);				
		}
	}
}
