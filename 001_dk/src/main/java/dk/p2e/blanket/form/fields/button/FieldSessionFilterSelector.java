/*
 * Renders a drop-down filter on item pages whose choice persists in a session variable and filters
 * subform list fields. `initialize` loads the options from `FieldConfig2`. `initializeAction` then
 * picks the value and places the select in the shared content. `injectQueryParameters` passes that
 * value to the subforms. This order matters because the filter reads the `filterValue` set by
 * `initializeAction`.
 */
package dk.p2e.blanket.form.fields.button;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.relation.FieldSubformList;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.util.Parser;

import java.util.Vector;

public class FieldSessionFilterSelector extends Field {
    
    String selectorVariable = "";
    
    /**
     * Both lists are filled with the same trimmed option lines, one list serving as values and the
     * other as labels.
     */
    Vector<String> keys = new Vector<String>();
    Vector<String> elements = new Vector<String>();

    public FieldSessionFilterSelector() {
        isValueVirtual = true;
        isValueSelect = false;
    }

    @Override
    public void initialize(Command c, Security s) {
        //FieldConfig1 Session Variable
        //FieldConfig2 OptionList
        //FieldConfig3 SubformTableID.FieldName
        showField = false;
        // The field is never shown or edited in place; its output reaches the page only through
        // the shared content.
        editField = false;
        if(!c.flagExport && !c.listMode) {
            selectorVariable = FieldConfig1;
            String keysParts[] = FieldConfig2.split("\n");
            for( int i=0; i<keysParts.length;i++ ) {
                keys.add(keysParts[i].trim());
                elements.add(keysParts[i].trim());
            }
            initializeAction(c, s);
            injectQueryParameters(c,s);
        }
    }

    
    String filterValue = ""; 
    
    protected void initializeAction(Command c, Security s) {
        String funcName = FieldName + "_onChangeAction";
        // On change, the script cuts the current `DATA_` parameter, its separator and everything
        // after it from the URL, then appends the new value, which reloads the page. For example,
        // "...&x=1&DATA_F=a&y=2" becomes "...&x=1&DATA_F=b".
        String funcCode = 
            new StringBuilder()
            .append( "var name = 'DATA_").append(FieldName).append("'; ")
            .append( "var url=document.location.href; ")
            .append( "if(url.indexOf(name)>1) url = url.substring(0,url.indexOf(name)-1); ")
            .append( "document.location.href = url + '&'+name+'='+getValue(name);")
            .toString();
        // The value is chosen in this order: a request value only if it is one of the options,
        // then the session value, then `FieldDefault`, then the first option. `keys` is never
        // empty here because `split` always returns at least one part.
        if(c.requestParameters.containsKey("DATA_"+FieldName) && keys.contains(c.requestParameters.get("DATA_"+FieldName))) {
            filterValue = (String)c.requestParameters.get("DATA_"+FieldName);
        } else if(s.sessionValues.hasSessionValue(selectorVariable)) {
            filterValue = s.sessionValues.getSessionString(selectorVariable);
        } else {
            filterValue = Parser.isEmpty(FieldDefault) ? keys.get(0) : FieldDefault;
        }
        
        // Written back every time, so the next request without a parameter keeps the same choice.
        s.sessionValues.setSessionString(selectorVariable, filterValue);
        
        // The `onchange` handler is added by text replacement on the rendered "<select" tag.
        String select = ElementInput.renderSelectBox("DATA_" + FieldName, filterValue, this.keys, this.elements).replace("<select", "<select onchange=\""+funcCode+"\" ");
        String fieldLabel = "<span class='input-group-addon'>"+getFieldNameDisplay()+"</span>";
        select = "<div class='"+StyleNames.MENU_FILTER+"'><div class='input-group'>"+fieldLabel+select+"</div></div>";
        
        c.getSharedContent().addButtonCode(select);
        c.getSharedContent().addFunctionCode(funcName, funcCode);
    }

    protected void injectQueryParameters(Command c, Security s) {
        String subtables[] = FieldConfig3.split("\n");
        // Without a dot, `FieldConfig3` is one filter field applied to every field that casts to
        // `FieldSubformList`. The cast fails for other fields, and they are skipped.
        if(!FieldConfig3.contains(".")) {
            for(int i=0;i<c.fields.size();i++ ) {
                try {
                    FieldSubformList list = (FieldSubformList)c.fields.elementAt(i);
                    list.addFilter(FieldConfig3, filterValue);
                } catch(Exception ignore) {}
            }
        } else {
            // With dots, each line "SubformField.FilterField" targets one subform. Lines whose
            // lookup, cast or split fails are skipped silently.
            for( int i = 0; i < subtables.length; i++ ) {
                try {
                    String parts[] = subtables[i].split("\\.");
                    FieldSubformList list = (FieldSubformList)c.fields.getElementByFieldName(parts[0]);
                    list.addFilter(parts[1], filterValue);
                } catch(Exception ignore) {}
            }
        }        
    }
}
