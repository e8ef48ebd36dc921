/*
 * Exports a subform's rows for a set of parent records as one wide HTML line per parent. The
 * helper sets the parent ID list and the parent field name and then calls showList. The overridden
 * hooks use those values to add a Parent system column, restrict the SQL to the listed parents and
 * choose which fields are listed. renderDataTable collects cells into lineCells, keyed by the
 * value of the first field, and the two getters return the header cells and one parent's content
 * cells.
 */
package dk.p2e.blanket.form.view.denormalize;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Factory;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.view.FormViewList;
import dk.p2e.util.Parser;

import java.util.Hashtable;

public class SubformExportDenormalized extends FormViewList {

    /**
     * Comma-separated parent IDs for the IN clause; it is null until setListOfDataID runs, so that
     * call must come before the where clause is built.
     */
    StringBuilder listOfParentDataID;

    public SubformExportDenormalized(Command _command, Security _security) {
        super(_command, _security);
    }

    public void setListOfDataID(Field f) {

        // Starting with 0 keeps the IN list valid when the field has no values; values 12 and 15
        // give "0,12,15".
        listOfParentDataID = new StringBuilder("0");
        int lines = f.getNumberOfValueLines();
        for (int i = 0; i < lines; i++) {
            // numeric only, as the list is placed directly in the SQL where clause
            listOfParentDataID.append(",").append(Parser.getInteger(f.getItemValue(i)));
        }
    }

    String parentFieldName = "";

    public void setParentFieldName(String pfn) {
        parentFieldName = pfn;
    }

    @Override
    protected void addExtraFields() {
        Field id = Factory.SystemFieldFactory(command, "Parent", parentFieldName, 1000);
        id.doInitialize(command, security);
        fields.add(id);
        // Every field before this index is a system field, so the display and render loops start
        // here.
        systemFieldCount = fields.size();
    }

    @Override
    protected void appendAdditionalWhereCriterions(StringBuilder sqlWhere) {
        sqlWhere.append(" AND ").append(parentFieldName).append(" IN (").append(listOfParentDataID.toString()).append(")");
    }

    @Override
    protected void handleFieldsToDisplay(Hashtable parameters) {
        for (int i = systemFieldCount; i < fields.size(); i++) {
            Field field = (Field) fields.get(i);
            // Only subform fields are listed; every other non-system field is hidden.
            field.listField = field.isSubforms;
        }
        Field primary = (Field) fields.elementAt(0);
        // The first field supplies the line keys read in renderDataTable, so it is always listed.
        primary.listField = true;
    }

    @Override
    public StringBuilder buildPage() {
        // The rendered cells stay in lineCells for the getters; the returned builder is empty.
        renderDataTable();
        return new StringBuilder();
    }

    lineContainer lineCells = new lineContainer();

    @Override
    public StringBuilder renderDataTable() {
        // headers go on line 0
        for (int i = systemFieldCount; i < fields.size(); i++) {
            Field field = (Field) fields.elementAt(i);
            if (field.listField) {
                lineCells.addItems(0, field.getFieldNameDisplay());
            }
        }

        Field keys = (Field) fields.elementAt(0);
        int numberOfLines = keys.getNumberOfValueLines();
        for (int itemNr = 0; itemNr < numberOfLines; itemNr++) {

            // Rows sharing this key add to the same line, so several subform rows of one parent
            // end up side by side.
            int lineItemDataID = Parser.getInteger(keys.getItemValue(itemNr));

            command.listRowNumber = itemNr;

            for (int i = systemFieldCount; i < fields.size(); i++) {

                Field field = (Field) fields.elementAt(i);
                if (field.listField) {
                    // evaluate dependency
                    if (field.dependencyTest(false, itemNr)) {
                        lineCells.addItems(lineItemDataID, field.renderTableItem(itemNr));
                    } else {
                        // An empty cell keeps later cells under their own headers.
                        lineCells.addItems(lineItemDataID, "");
                    }
                }
            }
        }

        return new StringBuilder("");
    }

    public String getLineItemsHeadersDenomalized() {
        return lineCells.getLineHeaders("<th>", "</th>");
    }

    public String getLineItemsContentDenomalized(int DataID) {
        return lineCells.getLineItems(DataID, "<td>", "</td>");
    }
}
