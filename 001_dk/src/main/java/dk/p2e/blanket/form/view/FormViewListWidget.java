package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ScriptElements;

/**
 * Show a list in a widget type window.
 */
public class FormViewListWidget extends FormViewList {

    public FormViewListWidget(Command _command, Security _security) {
        super(_command,_security);
    }

    @Override
    public StringBuilder buildPage() {
        // The initial capacity of 20000 only avoids early reallocations while the page is built.
        StringBuilder page = new StringBuilder(20000);

        // With no rows, only an error message is returned and no table is rendered.
        if (datasetLength > 0) {
            page.append(renderDataTable());
            page.append(command.getStatusStyle());

            // insert head script
            if (datasetLength == 0) {
                page.insert(0, ScriptElements.jsImports(command));
            }
        } else {
            page.append(ElementContent.wrapErrorMessage(command.language.ErrorNoLinesFound));
        }

        return page;
    }

    /**
     * Render datatable header, but only columns where user has access.
     *
     * @return An HTML header <TR>...</TR> line
     */
    @Override
    protected String renderDataTableHeader() {
        StringBuilder header = new StringBuilder();

        for (int col = 0; col < fields.size(); col++) {
            Field field = (Field) fields.get(col);

            // Special case for listfield is only rendered, if it's in a list!
            if (field.showField && field.isInLists && field.listField) {
                // isInLists is per user while listField is global, so the global flag is reset on
                // every render.
                field.listField = true; // isInList is personal, listField is global
            } else field.listField = false;

            if (field.listField) header.append(ElementContent.wrapTableCellHeader(field.getFieldNameDisplay()));
        }
        return header.toString();
    }
}
