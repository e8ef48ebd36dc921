/*
 * Holds one line's cell strings in insertion order and wraps each in the given tags.
 */
package dk.p2e.blanket.form.view.denormalize;

import java.util.Vector;

public class lineItemContainer {
    Vector<String> items = new Vector<String>();

    public void addItem(String content) {
        items.add(content);
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * The suffix goes after each item inside its tags, so Qty with " 2" becomes <th>Qty 2</th>.
     */
    public String getItems(String cellHeader, String append, String cellFooter) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            s.append(cellHeader);
            s.append(items.get(i)).append(append);
            s.append(cellFooter);
        }
        return s.toString();
    }
}
