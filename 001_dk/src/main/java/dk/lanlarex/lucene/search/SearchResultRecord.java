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
		return fixText(title) + " <i>" +DataID+"</i>";
	}
	
	private String fixText(String s) {
		return s.replace("\"","");
	}
}
