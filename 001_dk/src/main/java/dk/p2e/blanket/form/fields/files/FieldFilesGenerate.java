/*
 * Reads a template ID from FieldConfig1 during initialize. In edit mode it shows the file list
 * followed by a generate-file link instead of an upload widget, and the link is left out when
 * c.flagNoLinks is set. saveOutput stores output whenever the field is shown, not only when it is
 * editable.
 */
package dk.p2e.blanket.form.fields.files;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.util.Parser;

public class FieldFilesGenerate extends FieldFiles {

    int TemplateID = 0;

    @Override
    public void initialize(Command c, Security s){
        super.initialize(c,s);

        TemplateID = Parser.getInteger(this.FieldConfig1);
        Parser.getBoolean(this.FieldConfig2);
    }

    @Override
    public String renderItemShow(){
        return super.renderItemShow();
    }

    @Override
    public String renderItemEdit(){
        String link = this.c.flagNoLinks==false && this.editField ? ElementCommand.generateFile(c,FeltID,TemplateID) : "";
        return super.renderItemShow() + link;
    }

    @Override
    public void saveOutput(StringBuilder result) {
        if (this.showField)
            this.saveOutputImplementation(result);
    }
}
