/*
 * Holds the hits of one Elasticsearch reply as records, built by parsing its JSON body.
 * SearchHandler narrows the list to allowed DataIDs and Search renders it as an array of escaped
 * display strings.
 */
package dk.lanlarex.lucene.search;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class SearchResult {

	ArrayList<SearchResultRecord> records = new ArrayList<>();

	public SearchResult(String jsonString) throws ParseException {
		JSONParser parser = new JSONParser();
		JSONObject json = (JSONObject) parser.parse(jsonString);
		JSONObject hits = (JSONObject)json.get("hits");
		// A reply without a hits.hits array throws instead of giving an empty list.
		JSONArray hitsArray = (JSONArray)hits.get("hits");
		Iterator<JSONObject> iterator = hitsArray.iterator();
		while (iterator.hasNext()) {
			SearchResultRecord r = new SearchResultRecord();
			// The record is added before its fields are read. If a parse fails, that ID and any ID
			// after it stay 0 while the record remains in the list.
			records.add(r);
			JSONObject hit = iterator.next();
			JSONObject values = (JSONObject) hit.get("_source");
			r.title = (String) values.get("title");
			try {
				r.SagID = Integer.parseInt((String) values.get("SagID"));
				r.DataID = Integer.parseInt((String) values.get("DataID"));
			} catch (Exception exrr) {
				// integer convert
			}
		}
	}
	void printAll() {
		for (int i = 0; i < records.size(); i++) {
			SearchResultRecord s = records.get(i);
			System.out.println(s.getText());
			System.out.println(s.getLink());	
		}
		System.out.println(getIdList());
	}
	/**
	 * Example: DataIDs 7 and 12 give "(7,12)"; no records give "()".
	 */
	String getIdList() {
		StringBuilder s = new StringBuilder();
		s.append("(");
		for (int i = 0; i < records.size(); i++) {
			SearchResultRecord srr = records.get(i);
			s.append(srr.DataID);
			if (i < records.size()-1) {
				s.append(",");
			}
		}
		s.append(")");
		return s.toString();
	}
	
	/**
	 * Keeps the original order and drops any record whose DataID is not in the set.
	 */
	void filterResults(HashSet<Integer> listAllowId) {
		ArrayList<SearchResultRecord> recordsFiltered = new ArrayList<>();
		for (int i = 0; i < records.size(); i++) {
			SearchResultRecord srr = records.get(i);
			if (listAllowId.contains(srr.DataID)) {
				recordsFiltered.add(srr);
			}
		}
		records = recordsFiltered;
	}
	
	/**
	 * Example: two records give "[\n\"a <i>7</i>\",\n\"b <i>12</i>\"\n]"; no records give
	 * "[\n\n]".
	 */
	public String renderScriptList() {
		StringBuilder s = new StringBuilder();
		s.append("[\n");
		for (int i = 0; i < records.size(); i++) {
			SearchResultRecord srr = records.get(i);
			s.append("\""+srr.getAjaxLine()+"\"");
			if (i < records.size()-1) {
				s.append(",\n");
			}
		}
		s.append("\n]");
		return s.toString();
	}
}
