/*
 * Percentage field that stores a fraction and shows it times 100 with a "%" suffix. For example, a
 * stored "0.125" shows as 12.5%. Input is parsed by the decimal parser and divided by 100, so
 * typing 12.5 stores 0.125. XML export returns the stored fraction unchanged.
 */
package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.util.FormatNumber;
import dk.p2e.util.Parser;

public class FieldNumberDecimalPercent extends FieldNumberDecimal
{
    public FieldNumberDecimalPercent()
    {
        super();
        isAlignRight = true;
        guiStandardContentWidth = 5;
        // FieldNumber.initialize replaces this "%" with " " plus FieldConfig3 when FieldConfig3 is
        // set.
        valuePostfix = "%";
        isGroupable = false;
    }

    @Override
    public String renderItemShow()
    {
        if(c.itemExportXML)
        {
            // XML export returns the raw fraction, with no scaling or suffix.
            return FieldValue;
        }
        else
        {
            String value = "";
            if(!FieldValue.equals(""))
            {
                // The value is scaled and rounded to two decimals of a percent. For example,
                // 0.12345 gives Math.round(1234.5) = 1235, then 12.35.
                value = ""+(Math.round(10000*Double.parseDouble(FieldValue))/100.0);
                value = FormatNumber.formatDecimal(value,4,false,c.language.LocaleKommaSeperator);
            }
            return value+valuePostfix;
        }
    }

    @Override
    public String renderItemEdit()
    {
        String value = "";
        if(!FieldValue.equals(""))
        {
            value = ""+(Math.round(10000*Double.parseDouble(FieldValue))/100.0);
            value = FormatNumber.formatDecimal(value,4,false,c.language.LocaleKommaSeperator);
        }
        // Marks the field as an input group, because an addon span follows the input.
        isInputGroup = true;
        return ElementInput.htmlInput(getFieldName(),value,guiStandardContentWidth,true)+"<span class='"+ StyleNames.FORM_INPUT_ADDON+"'>"+valuePostfix+"</span>";
    }

    @Override
    public String translateInputValue(String newValue)
    {
        newValue = super.translateInputValue(newValue);
        try
        {
            double percent = Parser.getDouble(newValue);
            // The percent is divided by 100 to store a fraction. If getDouble throws, the stored
            // value becomes empty.
            newValue = ""+(percent/100.0);
            return newValue;
        }
        catch(Exception e)
        {
            return "";
        }
    }
}
