/*
 * Builds a SubformExportDenormalized from the parent keys and field name, then serves its header
 * cells and per-parent line cells.
 */
package dk.p2e.blanket.form.view.denormalize;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;

import java.util.Hashtable;

public class SubformExportDenormalizedHelper {
    SubformExportDenormalized table;
    boolean isLoaded = false;

    public void showTable(Command command, Security security, String parentFieldName, Field parentKeys) {
        if (!isLoaded) {
            try {
                table = new SubformExportDenormalized(command, security);
                // Both values are set before showList, because the where-clause and extra-field
                // hooks read them.
                table.setListOfDataID(parentKeys);
                table.setParentFieldName(parentFieldName);
                // display
                table.showList(new Hashtable());
            } catch (Exception e) {
                // Failures are only printed, so the getters need a table from a showTable call
                // that succeeded.
                e.printStackTrace();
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
