/*
 * Holds one hit's IDs and title, and formats them as a console line, a show-page link and an HTML
 * snippet for the search list.
 */
package dk.lanlarex.lucene.search;

public class SearchResultRecord {
	int SagID;
	int DataID;
	String title;
	
	String getLink() {
		return "main?command=show&SagID="+SagID+"&DataID="+DataID;
	}

	String getText() {
		return fixText(title) + " (" +SagID+"@"+DataID+")";
	}
	
	String getAjaxLine() {
		return escapeHtml(fixText(title)) + " <i>" +DataID+"</i>";
	}
	
	/**
	 * Removes double quotes so a title cannot end the quoted string written by renderScriptList.
	 */
	private String fixText(String s) {
		return s.replace("\"","");
	}
	
	private String escapeHtml(String s) {
		return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;")
				.replace("\\","&#92;").replace("\r"," ").replace("\n"," ");
	}
}
