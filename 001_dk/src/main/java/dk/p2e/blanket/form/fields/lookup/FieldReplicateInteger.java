/*
 * Copies a value into the form and shows it as a right-aligned integer, refetching on each render;
 * posted input is ignored because updateValue only refetches and reports true.
 */
package dk.p2e.blanket.form.fields.lookup;

import dk.p2e.util.FormatNumber;

public class FieldReplicateInteger extends FieldReplicate{
    public FieldReplicateInteger()
    { 
        isValueSelect = true;
        isValueVirtual = false;
        isValueSilent = true;
        isTypeNumber = true;
        isSearchable = true;
        isComparable = true;
        isAlignRight = true;
        guiStandardContentWidth = 5;
    }
    
    @Override
    public String renderItemShow()
    {
        fetchValueAndUpdate();
        if ( error ) return getErrorMessage();
        // Formatted the same way in export mode too, unlike the decimal copy, which exports raw
        // text.
        String out = FormatNumber.formatInteger(FieldValue, true, c.language.LocaleKommaSeperator);
        // The update marker is added only when links are on.
        if ( c.flagNoLinks ) return out;
        else return out+markUpdatedValue();
    }
    
     @Override
    public boolean updateValue(String newValue)
    {
        fetchValueAndUpdate();
        return true;
    }
    
}
