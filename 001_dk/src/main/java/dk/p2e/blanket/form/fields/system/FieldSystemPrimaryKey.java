/*
 * Renders a record's key as show and edit links instead of a raw value. The constructor hides it
 * and keeps it out of search, quick filter and grouping. initialize then either removes it from
 * lists when links are disabled or makes it visible with a blank header. The list view reuses the
 * show view, and the header offers a column selector and a natural sort link.
 */
package dk.p2e.blanket.form.fields.system;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.util.Parser;

public class FieldSystemPrimaryKey extends Field {

    public FieldSystemPrimaryKey() {
        editField = false;
        showField = false;
        isSearchable = false;
        isQuickFilter = false;
        isGroupable = false;

    }
    Security security;

    @Override
    public void initialize(Command c, Security s) {
        security = s;
        if (c.flagNoLinks) {
            isInLists = false;
        } else {
            DisplayName = "&nbsp;";
            showField = true;
        }
    }

    @Override
    public String renderItemShow() {
        int DataID = Parser.getInteger(FieldValue);
        int SagID = c.SagID;

        // In an inline table under impersonation, a sub-interface token is added for each rendered
        // record; if such tokens are not allowed, the cell stays empty.
        if (security.isImpersonation() && c.flagInlineTable) {
            if (!security.allowSubInterfaceTokens()) {
                return "";
            }
            security.addSubInterfaceToken(SagID, DataID);
        }
        // Checks run in order: stepping gives a popup edit link, a search session gives only a
        // show link, and otherwise show and edit links are joined.
        if(c.flagStepping && Policy.subformContinueStepping) {
            return ElementCommand.getDataEditLinkListPopupStepping(c.style.ButtonEdit, SagID, DataID);
        }
        if (c.flagSearchSession) { // Needs continuation search link
            return ElementCommand.getDataShowLinkList(c.style.ButtonShow, SagID, DataID,c.flagInclude);
        }
        return ElementCommand.getDataShowLinkList(c.style.ButtonShow, SagID, DataID,c.flagInclude)
                + ElementCommand.getDataEditLinkList(c.style.ButtonEdit, SagID, DataID,c.flagInclude);
    }

    @Override
    public String renderItemList() {

        return renderItemShow();
    }

    @Override
    public String renderHeaderSortLink() {
        String style = StyleNames.BUTTON_SMALL;
        // The key column header carries the column selector and a natural-sort link rather than a
        // plain title.
        return ElementCommand.getColumnSelector(c, style) // Select columns to be displayed
                + " " +ElementCommand.sortLink(c.SagID, FieldName, c.style.ButtonNaturalSorting, style);
    }
}
