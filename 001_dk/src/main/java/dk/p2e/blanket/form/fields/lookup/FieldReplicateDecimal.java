/*
 * Copies a value into the form instead of taking user input, and shows it as a right-aligned
 * number with two decimals. Each render and each update refetches the value through the inherited
 * fetchValueAndUpdate. The fetch override cancels the pending database write when the old and new
 * text parse to the same number.
 */
package dk.p2e.blanket.form.fields.lookup;

import dk.p2e.util.FormatNumber;
import dk.p2e.util.Parser;

public class FieldReplicateDecimal extends FieldReplicate{
    public FieldReplicateDecimal()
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
        // Export output keeps the raw stored text; other output gets two decimals with the
        // language's decimal separator.
        String out = ( c.flagExport ? FieldValue : FormatNumber.formatDecimal(FieldValue, 2, true, c.language.LocaleKommaSeperator));
        if ( c.flagNoLinks ) return out;
        return out + markUpdatedValue();
    }
    
    @Override
    public void fetchValueAndUpdate() {
        // Kald super; spring databaseopdateringen over hvis den numeriske værdi er uændret
        double oldFieldValue = Parser.getDouble(FieldValue);
        super.fetchValueAndUpdate();
        if (!error & needsDatabaseUpdate)
        {
            if (oldFieldValue == Parser.getDouble(FieldValue))
                {
                needsDatabaseUpdate = false;
                }
        }
    }

    @Override
    public boolean updateValue(String newValue)
    {
        // newValue is ignored: the value only ever comes from the fetch, and true is returned even
        // when the fetch set error.
        fetchValueAndUpdate();
        return true;
    }
    
}
