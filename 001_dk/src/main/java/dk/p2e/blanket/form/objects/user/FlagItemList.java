/*
 * Holds the flags of one SagID and DataID pair and wraps their rendered HTML, in insertion order,
 * in a single flagList div.
 */
package dk.p2e.blanket.form.objects.user;

import java.io.Serializable;
import java.util.Vector;

public class FlagItemList implements Serializable {
	Vector<FlagItem> itemList = new Vector<FlagItem>();

	public void addItem(final FlagItem f) {
		itemList.add(f);
	}

	public String render() {
		final StringBuilder content = new StringBuilder();
		content.append("<div id='flagList' class='flagList'>");
		for (int i = 0; i < itemList.size(); i++) {
			// Items with a null comment contribute nothing between the div tags.
			content.append(itemList.get(i).render());
		}
		content.append("</div>");
		return content.toString();
	}

}
