package dk.p2e.blanket.form.view.denormalize;

import java.util.Enumeration;
import java.util.Hashtable;

public class lineContainer {
    Hashtable<Integer, lineItemContainer> lineSublines = new Hashtable<Integer, lineItemContainer>();
    lineItemContainer currentLineItemContainer;

    public void addItems(int DataID, String content) {
        if (lineSublines.containsKey(DataID)) {
            currentLineItemContainer = lineSublines.get(DataID);
        } else {
            currentLineItemContainer = new lineItemContainer();
            lineSublines.put(DataID, currentLineItemContainer);
        }
        currentLineItemContainer.addItem(content);
    }

    /**
     * The header line counts too, so the result is at least the number of headers.
     */
    public int getMaxNumberOfLines() {
        int maxCount = 0;
        Enumeration<lineItemContainer> all = lineSublines.elements();
        while (all.hasMoreElements()) {
            lineItemContainer countThis = all.nextElement();
            maxCount = Math.max(maxCount, countThis.getItemCount());
        }
        return maxCount;
    }

    /**
     * Cached width, where zero means not yet computed; items added after the first getter call do
     * not change the padding.
     */
    int maxNumberLines = 0;
    private void ensureMaximumNumberOfLines() {
        if (maxNumberLines == 0) {
            maxNumberLines = getMaxNumberOfLines();
        }
    }

    public String getLineItems(int DataID, String cellHeader, String cellFooter) {
        ensureMaximumNumberOfLines();
        StringBuilder s = new StringBuilder();
        int itemsProcessed = 0;
        if (lineSublines.containsKey(DataID)) {
            lineItemContainer sel = lineSublines.get(DataID);
            itemsProcessed = sel.getItemCount();
            s.append(sel.getItems(cellHeader, "", cellFooter));
        }
        // pad with empty cells up to the widest line
        for (int i = itemsProcessed; i < maxNumberLines; i++) {
            // A parent with 3 cells, when the widest line has 6, gets 3 of these after its own
            // cells.
            s.append(cellHeader).append("&nbsp;").append(cellFooter);
        }
        // strip the outermost cell header and footer
        String all = s.toString();
        // The caller supplies the outer tags; for example, "<td>a</td><td>b</td>" comes back as
        // "a</td><td>b".
        return all.substring(cellHeader.length(), all.length() - cellFooter.length());
    }

    public String getLineHeaders(String cellHeader, String cellFooter) {
        ensureMaximumNumberOfLines();
        lineItemContainer headers = lineSublines.get(0);
        int headerCount = headers.getItemCount();
        // Integer division gives the number of numbered header copies: headers Name and Qty with
        // width 6 give Name 1, Qty 1, Name 2, Qty 2, Name 3, Qty 3, and width 5 gives only two
        // copies.
        int repeatTimes = maxNumberLines / headerCount;
        StringBuilder s = new StringBuilder();
        for (int r = 1; r <= repeatTimes; r++) {
            s.append(headers.getItems(cellHeader, " " + r, cellFooter));
        }
        String all = s.toString();
        // Outer tags are stripped as in getLineItems.
        return all.substring(cellHeader.length(), all.length() - cellFooter.length());
    }

}
