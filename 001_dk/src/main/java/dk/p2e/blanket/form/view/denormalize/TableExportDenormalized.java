/*
 * Loads a nested table's rows for a list of parent records and lays them out as one wide line per
 * parent DataID. setListOfDataID supplies the IDs for getWhereClause. The helper calls the
 * inherited showTable and then renderTable. renderTable fills lineCells with a header line under
 * key 0 and each row's cells under its parent DataID. The getters return those cells as HTML
 * fragments.
 */
package dk.p2e.blanket.form.view.denormalize;

import dk.p2e.blanket.form.fields.Factory;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.view.FormTable;
import dk.p2e.util.Parser;

public class TableExportDenormalized extends FormTable {

    /**
     * Parent IDs for getWhereClause; null until setListOfDataID runs.
     */
    StringBuilder listOfParentDataID;

    public void setListOfDataID(Field f) {

        listOfParentDataID = new StringBuilder("0");
        int lines = f.getNumberOfValueLines();
        for (int i = 0; i < lines; i++) {
            // numeric only, as the list is placed directly in the SQL where clause
            listOfParentDataID.append(",").append(Parser.getInteger(f.getItemValue(i)));
        }
    }

    @Override
    protected void addSystemFields() {
        tablefields.add(Factory.SystemFieldFactory(command, "Parent", "DataID", 1000));
        // With one system column, the loops over tablefields start at index 1, and index 0 holds
        // the DataID keys.
        systemColumns = 1;
    }

    @Override
    protected String getSortOrder() {
        // Sorting by parent and then SortOrder reads each parent's rows in their own order, so
        // cells are appended to a line in that order.
        return nestedtablename + ".DataID, " + nestedtablename + ".SortOrder";
    }

    @Override
    protected String getWhereClause() {
        // Selects every row of the listed parents; with IDs 12 and 15 this is DataID IN (0,12,15).
        return nestedtablename + ".DataID IN (" + listOfParentDataID.toString() + ")";
    }

    lineContainer lineCells = new lineContainer();

    public void renderTable() throws Exception {

        // headers go on line 0
        for (int i = systemColumns; i < tablefields.size(); i++) {

            Field field = (Field) tablefields.elementAt(i);
            // Unlike the subform export, every non-system column gets a header and a cell.
            lineCells.addItems(0, field.getFieldNameDisplay());
        }

        Field keys = (Field) tablefields.elementAt(0);
        int numberOfLines = keys.getNumberOfValueLines();
        for (int itemNr = 0; itemNr < numberOfLines; itemNr++) {
            // Rows with the same DataID append to one line, so a parent's second row continues
            // after its first row's cells.
            int lineItemDataID = Parser.getInteger(keys.getItemValue(itemNr));

            command.listRowNumber = itemNr;

            for (int i = systemColumns; i < tablefields.size(); i++) {

                Field field = (Field) tablefields.elementAt(i);

                // evaluate dependency
                if (field.dependencyTest(false, itemNr)) {
                    lineCells.addItems(lineItemDataID, field.renderTableItem(itemNr));
                } else {
                    // keep an empty cell so later cells stay under their own headers
                    lineCells.addItems(lineItemDataID, "");
                }

            }
        }
    }

    public String getLineItemsHeadersDenomalized() {
        return lineCells.getLineHeaders("<th>", "</th>");
    }

    public String getLineItemsContentDenomalized(int DataID) {
        return lineCells.getLineItems(DataID, "<td>", "</td>");
    }
}
