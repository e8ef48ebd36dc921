/*
 * Holds one comment with its author and timestamp and renders it as two table rows. The first row
 * shows the user and a short formatted time, and the second shows the comment text.
 */
package dk.p2e.blanket.form.fields.special;

import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.util.ParserDate;

public class SharedCommentItem {
	String Comment;
	String Timestamp;
	String User;

	public String toString() {
		String fTimestamp = ParserDate.timestampToFormattedShort( Timestamp );
		return
			ElementContent.wrapTableLine(
				"<span class='"+StyleNames.FIELD_COMMENT_USER+"'>" + escapeHtml(User) + "</span>" + " " +
				"<span class='"+StyleNames.FIELD_COMMENT_TIME+"'>" + fTimestamp + "</span>"
			) +
			ElementContent.wrapTableLine(
				"<span class='"+StyleNames.FIELD_COMMENT_TEXT+"'>" + escapeHtml(Comment) + "</span>"
			);
	}

	/**
	 * Replaces the five HTML-special characters with entities, so "a<b" becomes "a&lt;b". A null
	 * input stays null.
	 */
	private static String escapeHtml(String text) {
		if( text==null ) return null;
		StringBuilder sb = new StringBuilder(text.length());
		for( int i=0; i<text.length(); i++ ) {
			char ch = text.charAt(i);
			switch( ch ) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}
