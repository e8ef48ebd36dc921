package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementContent;

/**
 * Render a list of lines in the HTML type SYSTEM-LIST
 */
public class FormViewListSystem extends FormViewList {



    /** Constructor, call super(..) **/
    public FormViewListSystem(Command c, Security s) {
        super(c, s);
    }

    @Override
    protected void addExtraFields() {
        super.addExtraFields();
    }

    /**
     * Render datatable header, but only columns where user has access.
     * @return An HTML header <TR>...</TR> line
     */
    @Override
    protected String renderDataTableHeader() {
        StringBuilder header = new StringBuilder();

        // The DataID header is always written first, whatever the field flags are.
        header.append(ElementContent.wrapTableCellHeader("DataID"));

        for (int col = 0; col < fields.size(); col++) {
            Field field = (Field) fields.get(col);
            // A column header is only written when the field is shown, allowed in lists and marked
            // as a list field.
            if (field.showField && field.isInLists && field.listField) {
                header.append(ElementContent.wrapTableCellHeader(field.FieldName));
            }
            else if (col > 0) {
                // A field that fails the check is switched off so the row rendering skips it too.
                // Column 0 is left unchanged.
                field.listField = false;
            }
        }

        return header.toString();
    }

}
