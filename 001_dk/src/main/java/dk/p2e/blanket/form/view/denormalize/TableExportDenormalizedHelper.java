/*
 * Loads and renders a TableExportDenormalized for a set of parent keys, then serves its header
 * cells and per-parent line cells.
 */
package dk.p2e.blanket.form.view.denormalize;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;

public class TableExportDenormalizedHelper {
    TableExportDenormalized table;
    boolean isLoaded = false;

    public void showTable(Command command, Security security, int parentFeltID, String parentFieldName, Field parentKeys) {
        if (!isLoaded) {
            try {
                table = new TableExportDenormalized();
                // This must come before showTable, because the where clause reads the ID list.
                table.setListOfDataID(parentKeys);
                table.showTable(command, security, parentFeltID, parentFieldName, command.getConnection(), false, false);
                // display
                table.renderTable();
            } catch (Exception e) {
                // Any load or render failure reaches the caller as an unchecked exception.
                throw new RuntimeException("Could not load denormalized table", e);
            }
        }
    }

    public String getHeaderDenormalized() {
        return table.getLineItemsHeadersDenomalized();
    }

    public String getLinesDenormalized(int DataID) {
        return table.getLineItemsContentDenomalized(DataID);
    }
}
