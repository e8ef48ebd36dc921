package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.server.ServletURL;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.util.XmlHelper;

import java.util.Hashtable;

/**
 * Builds a Selenium IDE test case (HTML table format) for the form: open the item (edit, or
 * create when DataID is 0), check that every editable field is there, type the values given as
 * request parameters under the field's input name (e.g. DATA_Name=...), save, and check that no
 * error is shown. The test case is returned as a downloadable html file.
 */
public class FormViewSingleSelenium extends FormViewSingle {

    @Override
    public StringBuilder showForm(Command command, Security security, Hashtable parameters) {
        initialize(command, security, parameters);
        if (!fields.anyFieldsLoaded) return handleExceptionSecurity(command.language.ErrorPermissionDenied);

        // The solution name becomes the test case title.
        String name = getSolutionName();
        // Plain '&' here: the cells are XML-encoded when written.
        String url = ServletURL.getServerMainUrl() + (command.DataID > 0
                ? ElementCommand.getDataEditRAW(SagID, command.DataID)
                : ElementCommand.paramSagStart(SagID) + "&" + HttpNames.COMMAND + "=" + HttpNames.COMMAND_NEW);

        StringBuilder steps = new StringBuilder();
        addStep(steps, "open", url, "");
        for (int i = 0; i < fields.size(); i++) {
            Field field = (Field) fields.elementAt(i);
            // Only fields a user can type into get steps; calculated fields are left out.
            if (!field.showField || !field.editField || field.hideField || field.isSystem || field.isTypeCalculated) continue;
            // The locator depends on the field's input name being equal to getFieldName().
            String locator = "name=" + field.getFieldName();
            addStep(steps, "verifyElementPresent", locator, "");
            // Parameters may be null. A value is looked up under the same name as the input.
            Object value = parameters == null ? null : parameters.get(field.getFieldName());
            // Presence is always checked; typing only happens for fields with a given value.
            if (value != null) addStep(steps, "type", locator, value.toString());
        }
        // The test expects the save button to have the name "save".
        addStep(steps, "clickAndWait", "name=save", "");
        addStep(steps, "assertAlertNotPresent", "", "");
        // LIST_ERROR may hold several class names; "a b" becomes "css=div.a.b", a div with both
        // classes.
        addStep(steps, "assertElementNotPresent", "css=div." + StyleNames.LIST_ERROR.trim().replace(' ', '.'), "");

        // Encoded once here because the title goes into both the title element and the table head.
        String title = XmlHelper.encodeXML(name);
        StringBuilder out = new StringBuilder(4000);
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            .append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n")
            .append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\">\n")
            .append("<head profile=\"http://selenium-ide.openqa.org/profiles/test-case\">\n")
            .append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n")
            .append("<link rel=\"selenium.base\" href=\"").append(XmlHelper.encodeXML(ServletURL.getServerMainUrl())).append("\" />\n")
            .append("<title>").append(title).append("</title>\n</head>\n<body>\n")
            .append("<table cellpadding=\"1\" cellspacing=\"1\" border=\"1\">\n")
            .append("<thead><tr><td rowspan=\"1\" colspan=\"3\">").append(title).append("</td></tr></thead>\n<tbody>\n")
            .append(steps)
            .append("</tbody>\n</table>\n</body>\n</html>\n");

        // Raw output (no page header or footer), sent as a file.
        command.flagExport = true;
        command.itemExportXML = true;
        command.flagFileResponse = true;
        command.responseFileExtension = "html";
        return out;
    }

    /**
     * The action is written without encoding; only the fixed step names above are passed.
     */
    private static void addStep(StringBuilder steps, String action, String target, String value) {
        steps.append("<tr>\n\t<td>").append(action).append("</td>\n\t<td>").append(XmlHelper.encodeXML(target))
            .append("</td>\n\t<td>").append(XmlHelper.encodeXML(value)).append("</td>\n</tr>\n");
    }
}
