/*
 * Puts a navigation button in the form's shared button area when a record is shown in item mode,
 * instead of rendering a normal field. The constructor marks it as a virtual value that is neither
 * searched nor offered as a select. initialize builds the target link from FieldConfig1, fills in
 * any missing request parameters from the current command, and passes the link to the shared
 * content. It then hides the field, so the button is its only output.
 */
package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.util.Parser;

public class FieldContentButton extends Field
{
	public FieldContentButton()
    {
    	super();
    	isSearchable = false;
    	isValueVirtual = true;
    	isValueSelect = false;
    } 

    @Override
    public void initialize(Command c, Security s)
    {
        // The parent setup runs first, so showField holds its normal visibility before the
        // FieldConfig2 option narrows it.
        super.initialize(c, s);
        if(c.itemMode)
        {
            int showOption = Parser.getInteger(FieldConfig2);
            // FieldConfig2 = 1 shows the button only while editing, and 2 shows it only while
            // viewing. Any other value leaves showField as the parent set it.
            switch(showOption)
            {
                case 1: showField = c.itemEdit; break;
                case 2: showField = !c.itemEdit; break;
            }
            if(showField)
            {
                String link = FieldConfig1;
                if(link == null)
                {
                    link = "";
                }
                // These checks look for substrings anywhere in the link, so a configured parameter
                // such as DataID is never added twice. For example, FieldConfig1 "x=1" with SagID
                // 5 and DataID 7 becomes "main?x=1&command=show&SagID=5&DataID=7".
                if(!link.contains("?"))
                {
                    link = "main?"+link;
                }
                if(!link.contains("command"))
                {
                    link += "&command=show";
                }
                if(!link.contains("SagID"))
                {
                    link += "&SagID="+c.SagID;
                }
                if(!link.contains("DataID"))
                {
                    link += "&DataID="+c.DataID;
                }
                // FieldConfig3 is passed to the wrapper as an extra argument only when it is set.
                String button = (FieldConfig3 == null) ? ElementCommand.wrapCodeunitButton(getDisplayName(),link) : ElementCommand.wrapCodeunitButton(getDisplayName(),link,FieldConfig3);
                c.getSharedContent().addButtonCode(button);
                // The field is hidden after its button is added, so it does not also render as a
                // form row.
                showField = false;
            }
        }
    }
}
