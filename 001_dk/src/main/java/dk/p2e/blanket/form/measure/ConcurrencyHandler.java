/*
 * Tracks which users recently asked to edit a given SagID/DataID pair, keeping one ConcurrencyItem
 * per pair for as long as the handler lives.
 */
package dk.p2e.blanket.form.measure;

import dk.p2e.objects.CompositeKey;

import java.util.Hashtable;

public class ConcurrencyHandler {

	private Hashtable items = new Hashtable();

	public boolean isBeingEdited(int UserID, int SagID, int DataID) {
		CompositeKey key = new CompositeKey(SagID, DataID);
		if (items.containsKey(key)) {
			ConcurrencyItem item = (ConcurrencyItem) items.get(key);
			return item.inUse(UserID);
		}
		else {
			// The first request for a pair registers its user and reports no conflict.
			ConcurrencyItem newItem= new ConcurrencyItem(UserID, SagID, DataID);
			items.put(key, newItem);
			return false;
		}
	}

}
