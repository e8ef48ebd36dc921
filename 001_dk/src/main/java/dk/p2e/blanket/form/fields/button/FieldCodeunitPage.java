/*
 * Builds a codeunit form button from the parameters "&command=" plus `FieldConfig1`, followed by
 * "&" and `FieldConfig2` when that is not empty. For example, "run" and "x=1" give
 * "&command=run&x=1".
 */
package dk.p2e.blanket.form.fields.button;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.util.Parser;

public class FieldCodeunitPage extends FieldButtonAction {

    public FieldCodeunitPage() {
    }

    @Override
    protected void initializeAction(Command c, Security s) {
        String parameters = "&command=" + FieldConfig1;
        if (!Parser.isEmpty(FieldConfig2)) {
            parameters += "&" + FieldConfig2;
        }
        String button = ElementCommand.getCodeunitFormButtonFreeform(c, DisplayName, parameters);
        addButtonCode(button);
    }
}
