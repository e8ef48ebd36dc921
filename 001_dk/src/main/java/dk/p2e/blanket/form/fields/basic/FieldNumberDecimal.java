/*
 * Decimal number field that stores a plain number string and formats it per locale. Display uses
 * FieldConfig2 decimal places (default 2), while editing shows up to precisionMax digits. Input is
 * parsed by FormatNumber.parseNumber, then checked with Double.parseDouble before the parent
 * validator runs. updateValue skips the database write when the numeric value is unchanged.
 */
package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.QuickSearchList;
import dk.p2e.blanket.form.fields.QuickSearchListFactory;
import dk.p2e.blanket.form.fields.Validator;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.util.FormatNumber;
import dk.p2e.util.Parser;

import java.sql.Connection;

public class FieldNumberDecimal extends FieldNumber
{
	public FieldNumberDecimal()
    {
		super();
        this.validator.setType(Validator.VALIDATION_TYPE_DECIMAL);
        isTypeNumber = true;
        isComparable = true;
        isGroupable = false;
        isAlignRight = true;
        guiStandardContentWidth = 10;
    }

    /**
     * Display precision is used only in renderItemShow. Export always uses 2 decimals, and editing
     * uses precisionMax.
     */
    int precision = 2;
    static int precisionMax = 6;

    @Override
    public String getTypeXSD()
    {
        return "decimal";
    }

    @Override
    public void initialize(Command c, Security s)
    {
    	// The parent initialize runs first, so the unit postfix and bound styling from FieldNumber
    	// also apply here.
    	super.initialize(c,s);
    	if(Parser.isInteger(FieldConfig2))
    	{
    		precision = Parser.getInteger(FieldConfig2);
    	}
    }

    @Override
    public String renderItemShow()
    {
    	String out = FormatNumber.formatDecimal(FieldValue,precision,true,c.language.LocaleKommaSeperator);
    	if(c.flagNoLinks)
    	{
    		return out;
    	}
    	else
    	{
            return markupBounds(out);
    	}
    }

    @Override
    public String renderItemEdit()
    {
        // Editing uses precisionMax so stored digits beyond the display precision are kept when
        // the form is saved again.
        String value = FormatNumber.formatDecimal(FieldValue,precisionMax,false,c.language.LocaleKommaSeperator);

        boolean hasUnit = !Parser.isEmpty(valuePostfix);
        String unit = hasUnit ? ElementContent.wrapInputAddon(valuePostfix) : "";
        String fieldContent = ElementInput.htmlInput(getFieldName(),value,guiStandardContentWidth,true)+unit;
        // The input and its unit addon are wrapped in an input-group div only when a unit exists
        // and no validation is active.
        return (!validator.anyValidate && hasUnit) ? "<div class=\"input-group\">"+fieldContent+"</div>" : fieldContent;
    }

    @Override
    public String renderItemExport()
    {
    	boolean komma = c.useKommaDecimalSeperator();
        boolean group = c.useThousandSeperator(Policy.exportThousandSeperator);
        // Separators follow the command's export settings: grouping uses
        // Policy.exportThousandSeperator and the decimal mark uses the comma preference.
        return FormatNumber.formatDecimal(FieldValue,2,group,komma);
    }

    @Override
    public String translateInputValue(String newValue)
    {
        return FormatNumber.parseNumber(newValue);
    }

    @Override
    public boolean validateValue(String newValue)
    {
        // An empty value skips the number check and is left to the parent validator.
        if(newValue.equals(""))
        {
            return super.validateValue(newValue);
        }
        try
        {
          Double.parseDouble(newValue);
          return super.validateValue(newValue);
        }
        catch(NumberFormatException ex)
        {
          return false;
        }
    }

    @Override
    public boolean updateValue(String newValue)
    {
        // Numeric comparison alone would treat a change between empty and zero as no change. This
        // flag forces a write whenever exactly one of the old and the new raw values is empty.
        boolean emptyToZero = (FieldValue.isEmpty() != newValue.isEmpty());
        double oldDouble = Parser.getDouble(FieldValue);
        boolean result = super.updateValue(newValue);
        double newDouble = Parser.getDouble(FieldValue);
        // Equal numbers suppress the write. For example, "2.50" updated with "2.5" gives the same
        // double, so needsDatabaseUpdate becomes false.
        if(oldDouble == newDouble && !emptyToZero)
        {
            needsDatabaseUpdate = false;
        }
        return result;        
    }

    @Override
    public QuickSearchList getQuicksearch(Security s,Connection conn,Language l,int SagID)
    {
        return QuickSearchListFactory.getNumberVariable(this,l,SagID,FieldName);
    }
}
