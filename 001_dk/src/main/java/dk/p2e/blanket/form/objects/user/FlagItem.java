/*
 * Renders one flag row as an HTML div whose colour class comes from the flag type number and whose
 * click opens the flag editor for its SagID and DataID pair. The comment text is HTML-escaped
 * before newlines become br tags, so a character such as < in the comment shows as text.
 */
package dk.p2e.blanket.form.objects.user;

import dk.p2e.blanket.html.StyleNames;

import java.io.Serializable;

public class FlagItem implements Serializable {
	int ID;
	int SagID;
	int DataID;
	int flagColor;
	String comment;
	boolean doNotify;

	public StringBuilder render() {
		final StringBuilder content = new StringBuilder("");
		// A row without a comment returns an empty builder and adds nothing to its list.
		if (comment == null) {
			return content;
		}
		content.append("<div class='").append(StyleNames.FLAG_ITEM).append(" flagColor").append(flagColor).append("'").append(getOnclick()).append(">").append("<p class='").append(StyleNames.FLAG_ITEM_CONTENT)
				.append("'>").append(escapeHtml(comment).replace("\n", "<br>")).append("</p>").append("</div>");
		return content;
	}

	/**
	 * Maps the five HTML-special characters to entities, e.g. a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;.
	 */
	private static String escapeHtml(final String text) {
		final StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	private String getOnclick() {
		// Both ids are ints, so the URL holds only digits and fixed text inside the onclick
		// attribute.
		final String url = "AreaFlagEdit.do?SagID=" + SagID + "&DataID=" + DataID;
		return " onclick=\"javascript:openWindowUrl('Personal','" + url + "');return false;\"";
	}

	private String getNotify() {
		if (doNotify) {
			return "<p class='" + StyleNames.FLAG_ITEM_OPTIONS + "'><img src='Yes.png' alt='Alert active'/></p>";
		}
		return "";
	}

}
