/*
 * Builds a button that exports the current record. It uses the template named in `FieldConfig1`,
 * looked up in the cache, or the definition's default item export template when the name is empty
 * or resolves to 0. When no positive template ID results, no button is added and the earlier
 * markup stays.
 */
package dk.p2e.blanket.form.fields.button;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.util.Parser;

public class FieldExportTemplate extends FieldButtonAction {

    public FieldExportTemplate() {
    }

    @Override
    public void initializeAction(Command c, Security s) {
        int templateID = Parser.isEmpty(FieldConfig1) ? 0 : c.cache.getTemplateID(c.SagID, FieldConfig1, c.getConnection());
        if (templateID == 0)
            templateID = c.getDefinition().defaultItemExportTemplateID;
        
        if (templateID > 0) {
            // For example, `SagID` 3, `DataID` 9 and template 4 give
            // "?SagID=3&DataID=9&command=export&Template=4".
            String action = "?SagID=" + c.SagID + "&DataID=" + c.DataID + "&command=export&Template=" + templateID;
            String button = ElementCommand.wrapCodeunitButton(DisplayName, action);
            addButtonCode(button);
        }
        
    }
}
