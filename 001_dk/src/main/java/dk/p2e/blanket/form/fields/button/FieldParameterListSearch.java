/*
 * Builds a button whose script opens the list view of the definition named in `FieldConfig1` in a
 * new window. The view is queried by one numbered query per non-blank line of `FieldConfig2`, each
 * taking its value from a field on the current page. The script is registered as a shared
 * function, and the button only calls it.
 */
package dk.p2e.blanket.form.fields.button;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.util.Parser;

import java.util.Vector;

/**
 * FieldConfig1 - Definition
 * FieldConfig2 - Fields
 * 
 */
public class FieldParameterListSearch extends FieldButtonAction {
    
    public FieldParameterListSearch() {
    }
    
    @Override
    public void initializeAction(Command c, Security s) {
        String functionName = FieldName + "_action";
        Definition d = c.getDefinition(FieldConfig1);
        String baseurl = "main?command=list&SagID=" + d.FORMID;
        String fields = FieldConfig2;
        
        // Set on every build, since the generated script depends on page functions such as
        // `getValue`.
        c.requireScriptValidation = true;
        
        String script = buildScript(baseurl, fields);
        
        c.getSharedContent().addFunctionCode(functionName, script);
        String button = ElementCommand.wrapCodeunitButtonScript(DisplayName, FieldName, functionName+"();return false;");
        addButtonCode(button);
    }
    
    /**
     * Query numbers start at 1 and follow the order of the config lines, so reordering lines
     * renumbers the query slots.
     */
    private static String buildScript( String baseurl, String fields ) {
        StringBuilder action = new StringBuilder();
        action.append("var url = '").append(baseurl).append("';\n");

        Vector<String> fieldNames = getListOfParameters(fields);
        for(int i=0;i<fieldNames.size();i++) {
            String fieldName = fieldNames.get(i).trim();
            String fieldNameSource = fieldName;
            String fieldNameTarget = fieldName;
            // A line "Src Dst" reads `DATA_Src` on the page and queries field Dst. A line without
            // a space uses the same name for both.
            if(fieldName.contains(" ")) {
                String s[] = fieldName.split(" ");
                fieldNameSource = s[0].trim();
                fieldNameTarget = s[1].trim();
            }
            // For the first line "Src Dst" this emits `&QUERY_FIELD_1=Dst`, `&QUERY_OPERATOR_1=1`
            // and `&QUERY_VALUE_1=` followed by `encodeURIComponent(getValue('DATA_Src'))`.
            action.append("url = url + '&QUERY_FIELD_").append(i+1).append("=").append(fieldNameTarget).append("';\n");
            action.append("url = url + '&QUERY_OPERATOR_").append(i+1).append("=1';\n");
            action.append("url = url + '&QUERY_VALUE_").append(i+1).append("=' + encodeURIComponent(getValue('DATA_").append(fieldNameSource).append("'));\n");
        }
        action.append("url = url + '&QUERY_NEW=1';\n");
        
        action.append("window.open( url );\n")
              .append("return false;\n");
        return action.toString();
    }
    
    
    /**
     * Splits on "\n" and drops lines that are blank after trimming. It keeps the remaining lines
     * untrimmed, because `buildScript` trims them.
     */
    private static Vector getListOfParameters( String config ) {
        Vector v = new Vector();
        String parts[] = config.split("\n");
        for( int i=0;i<parts.length;i++) {
            String name = parts[i];
            if(Parser.isEmpty(name.trim())) continue;
            v.add(name);
        }
        return v;
    }
    
    /**
     * Prints the script for a single line with a space, which traces to source HMMM and target
     * OHHHH.
     */
    public static void main( String args[] ) {
        System.out.println( buildScript( "main?command=list&SagID=1", "HMMM OHHHH" ) );
    }
}
