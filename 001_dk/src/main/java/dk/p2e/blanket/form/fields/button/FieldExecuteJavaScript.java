/*
 * Wraps the script text in `FieldConfig1` as a named JavaScript action function, registers it with
 * the shared content and builds a button that calls it with `DataID` and the button element. For
 * editable fields the function is registered on every call. In list mode it is registered once per
 * instance, as tracked by `isFirst`.
 */
package dk.p2e.blanket.form.fields.button;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.util.Parser;

public class FieldExecuteJavaScript extends FieldButtonAction {

    public FieldExecuteJavaScript() {
    }

    @Override
    public void initializeAction(Command c, Security s) {
        String functionName = FieldName + "_action";
        boolean doDisplay = false;
        if (editField) {
            doDisplay = true;

            if (!c.itemEdit) {
                c.requireScriptValidation = true;
            }
            StringBuilder script = getScript();

            // A `FieldConfig2` value of 1 makes the function call `submitAll()` after the
            // configured script.
            int submitFlag = Parser.getInteger(FieldConfig2);
            if (submitFlag == 1) {
                if (editField) {
                    script.append("\n").append("submitAll();");
                }
            }

            c.getSharedContent().addFunctionActionCode(functionName, script.toString());
        } else if (c.listMode){
            doDisplay = true;
            if(isFirst) {
                isFirst = false;
                c.getSharedContent().addFunctionActionCode(functionName, getScript().toString());
            }
        }
        if(doDisplay) {
            StringBuilder buttonCode = new StringBuilder();
            // With `FieldName` "btn" and `DataID` 7 the click code is "btn_action(7,this); return
            // false; ".
            buttonCode.append(functionName + "(" + c.DataID + ",this); ");
            buttonCode.append("return false; ");
            String button = ElementCommand.wrapCodeunitButtonScript(DisplayName, FieldName, buttonCode.toString());
            addButtonCode(button);
        }
    }

    /**
     * True until the first list-mode build, so list rows do not register the same function
     * repeatedly.
     */
    boolean isFirst = true;

    /**
     * Indents every line of `FieldConfig1` by two spaces inside the function body.
     */
    public StringBuilder getScript() {
        StringBuilder script = new StringBuilder();
        script.append("  ");
        script.append(FieldConfig1.replace("\n", "\n  "));
        return script;
    }
}
