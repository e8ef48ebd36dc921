package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.util.XmlHelper;

import java.util.Hashtable;

/**
 * Read-only item page for the search indexing session: the resume as title and each visible field
 * as a heading with its shown value (links included, so the crawler can go on), without menus,
 * scripts, template or logging. Nothing is created or saved.
 */
public class FormViewSingleSearch extends FormViewSingle {

    @Override
    public StringBuilder showForm(Command command, Security security, Hashtable parameters) {
        initialize(command, security, parameters);
        // With no field readable, permission is denied and no data is read.
        if (!fields.anyFieldsLoaded) return handleExceptionSecurity(command.language.ErrorPermissionDenied);
        try {
            collectData(false);
        } catch (Exception e) {
            return handleException(e, command.language.ErrorReadingItem);
        }

        StringBuilder out = new StringBuilder(20000);
        // The resume is plain text and is encoded; field output below is rendered HTML and goes in
        // as is, which keeps its links.
        out.append("<h1>").append(XmlHelper.encodeXML(getResume())).append("</h1>\n");
        for (int i = 0; i < fields.size(); i++) {
            Field field = (Field) fields.elementAt(i);
            // Hidden, system and dependency-excluded fields stay out, matching what the item page
            // shows.
            if (!field.showField || field.hideField || field.isSystem || !field.dependencyTest(true)) continue;
            try {
                field.renderItem();
                out.append("<h2>").append(XmlHelper.encodeXML(field.getDisplayName())).append("</h2>\n");
                out.append("<div>").append(field.output).append("</div>\n");
            } catch (Exception e) {
                // A field that cannot render is left out of the index.
            }
        }
        // Marks the output as an export, so it is sent without the page around it.
        command.flagExport = true;
        return out;
    }
}
