/*
 * Builds a button whose script opens the URL template in `FieldConfig1` in a new window.
 * "[DataID]" is filled in on the server. Every other "[Name]" becomes the URL-encoded page value
 * of `DATA_Name`, and "[+]" becomes a space only when the parameter before it is not empty.
 */
package dk.p2e.blanket.form.fields.button;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ElementCommand;

import java.util.Vector;

/**
 * Opens the URL in FieldConfig1, where each [FieldName] is replaced by the value of that field.
 * 
 */
public class FieldParameterLookup extends FieldButtonAction {
    
    
    public FieldParameterLookup() {
    }
    
    @Override
    public void initializeAction(Command c, Security s) {
        String functionName = FieldName + "_action";
        String urlTemplate = FieldConfig1;
        // Replaced before scanning for placeholders, so "[DataID]" never turns into a script
        // parameter.
        urlTemplate = FieldConfig1.replace("[DataID]", ""+c.DataID);
        c.requireScriptValidation = true;
        String action = buildScript(urlTemplate); 

        c.getSharedContent().addFunctionCode(functionName, action);
        String button = ElementCommand.wrapCodeunitButtonScript(DisplayName, FieldName, functionName+"();return false;");
        addButtonCode(button);
    }
    
    /**
     * Parameters are numbered from 0 in the order the placeholders appear. Each placeholder is
     * replaced by '+paramN+' so it splices into the single-quoted URL literal.
     */
    private static String buildScript( String url ) {
        StringBuilder action = new StringBuilder();
        Vector<String> fieldNames = getListOfParameters(url);
        for(int i=0;i<fieldNames.size();i++) {
            String fieldName = fieldNames.get(i);
            if(!fieldName.equals("+")) {
                action.append("var param").append(i).append(" = encodeURIComponent( getValue('DATA_").append(fieldName).append("') );\n");
            } else {
                action.append("var param").append(i).append(" = ( param").append(i-1).append(".length>0 ) ? ' ' : '';\n");
            }
            // `String.replace` swaps every occurrence, so a name used twice is spliced in as the
            // lower parameter number.
            url = url.replace("["+fieldName+"]", "'+param"+i+"+'");
        }
        action.append("var url = '").append(url).append("';\n");
        
        action.append("window.open( url );\n")
              .append("return false;\n");
        return action.toString();
    }
    
    /**
     * Takes the text after each "[" up to the next "]" and skips whatever precedes the first "[".
     * For example, "a[X]b[Y]" yields X and Y.
     */
    private static Vector getListOfParameters( String url ) {
        Vector v = new Vector();
        String parts[] = url.split("\\[");
        for( int i=1;i<parts.length;i++) {
            String name = parts[i].split("\\]")[0];
            v.add(name);
        }
        return v;
    }
    
    /**
     * Traces to param0 HELLO, param1 as a space when HELLO is not empty, param2 MY and param3
     * WORLD.
     */
    public static void main( String args[] ) {
        System.out.println(
                buildScript("http://lookup.example?q=[HELLO][+][MY]&w=[WORLD]&nogetandet")
            );
    }
}
