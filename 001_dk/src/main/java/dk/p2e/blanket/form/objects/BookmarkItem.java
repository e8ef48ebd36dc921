/*
 * Records one visited SagID/DataID pair with its form name, its resume text and its edit or show
 * mode, and renders it as an HTML link back to the main servlet.
 */
package dk.p2e.blanket.form.objects;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.html.HttpNames;

import java.io.Serializable;

/**
 * An item in the bookmarklist 
 */
public class BookmarkItem implements Serializable {

	String typeName = "";
	String itemName = "";
	boolean isEditMode = false;

	int SagID = 0;
	int DataID = 0;

	long timestamp	= 0;

	public BookmarkItem(Command c, String resume) {
		this.typeName = c.getDefinition(c.SagID).FORMNAME;
		// Quotes are stripped from the resume before it is stored; escapeHtml handles the
		// remaining special characters when a link is built.
		this.itemName = resume.replace("\"", "").replace("'", "");
		this.isEditMode = c.itemEdit;
		this.SagID = c.SagID;
		this.DataID = c.DataID;
		this.timestamp = System.currentTimeMillis();
	}

	public String getLink() {

		// The stored edit flag picks the command, so a bookmark reopens the item in the mode it
		// had when it was added.
		String command = (isEditMode ? HttpNames.COMMAND_EDIT : HttpNames.COMMAND_SHOW);
		String url = HttpNames.SERVLET_MAIN + "?SagID=" + SagID + "&DataID=" + DataID + "&command=" + command;

		return "<a href=\'" + url + "\'>" + escapeHtml(itemName) + " [" + typeName + "]</a>";
	}

	public String getLinkSimple() {

		String command = (isEditMode ? HttpNames.COMMAND_EDIT : HttpNames.COMMAND_SHOW);
		String url = HttpNames.SERVLET_MAIN + "?SagID=" + SagID + "&DataID=" + DataID + "&command=" + command;

		return "<a href=\'" + url + "\'>" + escapeHtml(itemName) + "</a>";
	}

	/**
	 * Replaces the five HTML-special characters with entities, so a&b<c becomes a&amp;b&lt;c;
	 * every other character passes through unchanged.
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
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
