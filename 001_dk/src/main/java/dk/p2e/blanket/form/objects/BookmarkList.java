/*
 * Keeps a session's recent bookmarks, at most 20 and oldest first, together with the last
 * SagID/DataID pair added, and renders them newest first as HTML.
 */
package dk.p2e.blanket.form.objects;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.html.ElementContent;

import java.io.Serializable;
import java.util.Vector;

/**
 * List of bookmarks.
 */
public class BookmarkList implements Serializable {

	Vector bookmarks = new Vector();

	public boolean isEmpty() {
		return bookmarks.isEmpty();
	}

	int lastSagID = 0;
	int lastDataID = 0;
	
	public void addItem(Command command, String resume) {

		//remove earlier bookmark with same content
		for (int i = 0; i < bookmarks.size(); i++ ) {
			BookmarkItem bi = (BookmarkItem) bookmarks.get(i);
			// Any earlier bookmark for the same pair is dropped, so the item appears only once, at
			// the end of the list.
			if (bi.DataID == command.DataID && bi.SagID == command.SagID) {
				bookmarks.remove(i);
			}
		}

		//add new bookmark
		BookmarkItem current = new BookmarkItem(command, resume);	
		bookmarks.add(current);

		//max 20 bookmarks
		if (bookmarks.size() > 20) {
			// When a 21st entry arrives, the oldest one at index 0 is evicted, which keeps the
			// list at 20.
			bookmarks.removeElementAt(0);
		}
		
		//save
		lastSagID = command.SagID;
		lastDataID = command.DataID;
	}
	
	public int getLastSagID() {
		return lastSagID;
	}
	public int getLastDataID() {
		return lastDataID;
	}

	public String getLinkList() {

		StringBuilder list = new StringBuilder();
		// Walks from the end of the list, so the newest bookmark is shown first.
		for (int i = bookmarks.size(); i > 0; i--) {
			BookmarkItem node = (BookmarkItem) bookmarks.get(i-1);
			list.append("<li>" + node.getLink() + " </li>");
		}
		return "<ul>" + list.toString() + "</ul>";

	}

	public String getLinkList(int SagID) {

		StringBuilder list = new StringBuilder();
		for (int i = bookmarks.size(); i > 0; i--) {
			BookmarkItem node = (BookmarkItem) bookmarks.get(i - 1);
			if (SagID == node.SagID) {		//only for one class, specified by SagID
				list.append(node.getLinkSimple() + "<br/>");
			}
		}
		// Every matching entry adds at least "<br/>", so no match gives an empty string instead of
		// an empty description block.
		if (list.length() > 1) {
			return ElementContent.MASTER_DESCRIPTION_start + list.toString() + ElementContent.MASTER_DESCRIPTION_end;
		}
		else {
			return "";
		}

	}

}
