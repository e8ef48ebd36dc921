/*
 * Renders a list as an XML document instead of HTML: one root element named after the form's
 * system name, one child element per row, and one element per visible field. The constructor wires
 * the command, security, connection and form definition directly and shares its field list with
 * the command. buildPage emits the document only when there are rows. renderDataTable walks the
 * rows using the first field as the id column and updates the command's current DataID and row
 * number before each row's fields render.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.util.Parser;
import dk.p2e.util.RestFragmentsWADL;

/**
 * Show a list in a WADL compatible XML way
 */
public class FormViewListXML extends FormViewList {

    public FormViewListXML(Command _command, Security _security) {
        command = _command;
        security = _security;
        // The command and this view then hold the same fields list, so fields added here are also
        // seen through command.fields.
        command.fields = fields; // share fields with Command
        conn = command.getConnection();
        SagID = command.SagID;
        formProperties = command.getDefinition(SagID);
    }

    @Override
    public StringBuilder buildPage() {
        StringBuilder page = new StringBuilder(20000);

        if (datasetLength > 0) {
            page.append(renderDataTable());
        }

        return page;
    }

    @Override
    protected StringBuilder renderDataTable() {
        StringBuilder out = new StringBuilder(20000);
        Field idColumn = (Field) fields.get(0);
        // The row count comes from the first field, which is the DataID column, so it must hold
        // one value line per row.
        int rows = idColumn.getNumberOfValueLines();

        // Start document
        out.append(RestFragmentsWADL.xmlHeaderUTF8);
        out.append(getDocumentHeader());

        for (int row = 0; row < rows; row++) {
            // Setting DataID and listRowNumber on the shared command before rendering gives each
            // field's renderTableItem the current row's context.
            command.DataID = Parser.getInteger(idColumn.getItemValue(row));
            command.listRowNumber = row;

            // With FORMSYSTEMNAME Orders, each row becomes an element named Orders plus
            // LISTITEM_POSTFIX, nested inside the Orders plus LIST_POSTFIX root.
            String name = command.getDefinition().FORMSYSTEMNAME + RestFragmentsWADL.LISTITEM_POSTFIX;
            out.append("<").append(name).append(">");

            // DataID
            out.append("<DataID>").append(command.DataID).append("</DataID>");

            // Display items
            StringBuilder lines = new StringBuilder();
            for (int col = 0; col < fields.size(); col++) {
                Field field = (Field) fields.get(col);

                // Fields with showField false are left out; if rendering a cell throws, that
                // field's element is skipped and the row continues.
                if (field.showField) {
                    try {
                        String cell = field.renderTableItem(row);
                        lines.append("<").append(field.FieldName).append(">");
                        lines.append(cell);
                        lines.append("</").append(field.FieldName).append(">");
                    } catch (Exception eee) {

                    }
                }
            }

            out.append(lines.toString());

            // Closing
            out.append("</").append(name).append(">");
        }

        // Resets the command's DataID after the loop so the last row's id does not stay on the
        // shared command.
        command.DataID = 0;

        out.append(getDocumentFooter());

        return out;
    }

    protected String getDocumentHeader() {
        return "<" + command.getDefinition().FORMSYSTEMNAME + RestFragmentsWADL.LIST_POSTFIX + ">";
    }

    protected String getDocumentFooter() {
        return "</" + command.getDefinition().FORMSYSTEMNAME + RestFragmentsWADL.LIST_POSTFIX + ">";
    }
}
