/*
 * Virtual, calculated field that holds a script from FieldConfig1 and stores no value of its own.
 * During template rendering it hands the script to the shared on-change code and removes its own
 * placeholder. On submit it loads every form field's value into a ScriptingBuilder, evaluates the
 * script once, and pushes values that changed back through each field's updateValue. main runs a
 * sample script outside any form.
 */
package dk.p2e.blanket.form.fields.special;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.template.TemplateParser;

import java.util.Hashtable;

public class FieldJavaScripting extends Field {

    /**
     * Set from FieldConfig1 in initialize; null before that.
     */
    String jsScript;

    public FieldJavaScripting() {
        isValueVirtual = true;
        isValueSelect = false;
        isTypeCalculated = true;
        isValueSilent = true;
        isSearchable = false;
        isGroupable = false;
        isHeatmap = false;
        isQuickFilter = false;
    }

    @Override
    public void initialize(Command c, Security s)
    {
        // Base initialization runs before the configuration is read.
        super.initialize(c, s);
        jsScript = FieldConfig1;
    }

    @Override
    public void parseTemplateForItem(Security s, TemplateParser template)
    {
        // The script joins the shared on-change code, and the placeholder is deleted so the field
        // itself renders nothing.
        c.getSharedContent().addOnChangeCode(jsScript);
        template.deleteField(FieldName);
    }

    @Override
    public void parseTemplateHidden(TemplateParser template)
    {
        // Hidden rendering removes the placeholder as well.
        template.deleteField( FieldName );
    }

    @Override
    public int updateValuesFromParameter(Hashtable values)
    {
        try {
            ScriptingBuilder  script = new ScriptingBuilder( jsScript );
            // First pass: every field in c.fields gives its current value to the script by
            // FieldName.
            for( int i=0; i < c.fields.size(); i++ ) {
                Field f = (Field) c.fields.elementAt(i);
                script.setValue(f.FieldName, f.getFieldValue() );
            }
            script.evaulate();

            for( int i=0; i < c.fields.size(); i++ ) {
                Field f = (Field) c.fields.elementAt(i);
                String oldValue = f.getFieldValue();
                String newValue = script.getValue(f.FieldName);
                // Values are compared as strings, and only differing ones go through updateValue,
                // which each field may still reject. For example, FieldComplexComment ignores
                // empty input.
                if( !oldValue.equals(newValue) ) {
                    f.updateValue(newValue);
                }
            }
        }
        catch( Exception e ) {
            // Any exception prints a message and returns 1; success returns 0.
            System.out.println("Oooops error"+ e.getMessage());
            return 1;
        }
        return 0;
    }

    /**
     * Evaluates a sample script and prints the resulting values.
     */
    public static void main( String[] args)
    {
        try {
            long start = System.currentTimeMillis();
            // Sample script: sets f2 to one of two strings depending on whether f1 plus one
            // exceeds 100, sets test to 20, and calls a recursive fib on it.
            String jsScript = "var a = getValue('f1') + 1; if( a > 100 )setValue('f2','nixen'); else setValue('f2','bixen'); setValue('test',20);fib( getValue('test') ); function fib(n) {  if(n <= 1) return n;   return fib(n-1) + fib(n-2); };";
            ScriptingBuilder  s = new ScriptingBuilder( jsScript );
            s.setValue("test","10");
            s.setValue("changes","");
            s.setValue("f1","1");
            s.setValue("f2","0");
            // The evaluation result is printed with the elapsed milliseconds and the final values
            // of test, changes and f2.
            String result = s.evaulate();
            System.out.println( "in "+( System.currentTimeMillis() - start ) +"ms");
            System.out.println( result );
            System.out.println( s.getValue("test") );
            System.out.println( s.getValue("changes") );
            System.out.println( s.getValue("f2") );
        }
        catch( Exception e ) {
            System.out.println("Oooops error"+ e.getMessage());
        }
    }
}
