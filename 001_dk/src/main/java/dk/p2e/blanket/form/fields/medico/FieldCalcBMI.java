/*
 * Calculated field holding weight divided by height squared, with height taken from the field
 * named by FieldConfig1 and divided by 100, and weight taken from the field named by FieldConfig2.
 * updateValuesFromParameter computes it from those fields' current values, while
 * getSqlUpdateDefinitions does the same for the whole table in SQL. The display adds a category
 * label chosen by thresholds, and FieldConfig3 can replace the four labels.
 */
package dk.p2e.blanket.form.fields.medico;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.QuickSearchList;
import dk.p2e.blanket.form.fields.QuickSearchListFactory;
import dk.p2e.blanket.form.fields.special.FieldCalc;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.FormatNumber;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.util.Hashtable;

public class FieldCalcBMI extends FieldCalc
{
    public FieldCalcBMI()
    { 
        isTypeText = false;
        isTypeNumber = true;
        isComparable = true;
        isSearchable = true;
        isQuickFilter = true;
    }

    @Override
       public String renderItemSearchField(int i)
       {
           return ElementInput.htmlInput(HttpNames.QUERY_VALUE_PREFIX+i, "");
       }
    
    /**
     * Cleared in initialize when FieldConfig3 does not hold exactly four labels.
     */
    boolean displayCategory = true;
    
    @Override
    public void initialize(Command c, Security s)
    { 
        super.initialize(c, s);
        if ( FieldConfig3 != null )
        {
            // Split on single spaces, e.g. "low ok high very" gives four labels, while "a b  c d"
            // with a double space gives five tokens and turns the label off.
            String[] categoryKandidates = FieldConfig3.trim().split(" ");
            if ( categoryKandidates.length == 4 )
            {
                // A null FieldConfig3 keeps the default labels and leaves the label shown.
                defaultText = categoryKandidates;
            }
            else
            {   // disable category text unless exactly four space-separated tokens are given
                displayCategory = false;
            }
        }
    }
    
  
    @Override
    public String renderItemShow()
    {       
           double bmiValue = 0.0d;
           bmiValue = Parser.getDouble(FieldValue);
           // Zero or negative values show N/A.
           if ( bmiValue > 0.0 )
           { 
               // The stored text is shown as is, followed by the category in parentheses when
               // labels are on.
               return ""+FieldValue+getCategory(bmiValue);
           }
           else
           {
               return "N/A";
           }
    }
    
   
    private String getCategory(double bmiValue)
    {
        return displayCategory?" ("+getBmiCategory(bmiValue)+")":"";
    }
    
    @Override
    public int updateValuesFromParameter(Hashtable values) 
    {
        try
        {
            // Find height
            double height = 0;
            Field fHeight = c.fields.getElementByFieldName(FieldConfig1);
            // A missing field leaves height at 0; e.g. 180 becomes 1.8.
            if ( fHeight != null ) height = Parser.getDouble(fHeight.getFieldValue())/100;
            // Find weight
            double weight = 0;
            Field fWeight = c.fields.getElementByFieldName(FieldConfig2);
            if ( fWeight != null ) weight = Parser.getDouble(fWeight.getFieldValue())*1.0;
            // Calculate BMI
            double bmi = 0.0;
            // A missing field or a non-positive input leaves the stored value unchanged.
            if ( height > 0 && weight > 0 )
            {
               bmi = weight/(height*height); 
               // Rounded to two decimals; e.g. 75 / (1.8 * 1.8) = 23.148... becomes 23.15.
               bmi = Math.round(bmi*100) / 100.0; 
               updateValue(""+bmi);
            }
        }
        catch (Exception e)
        {   
            // Any exception stores null.
            updateValue(null);
        }
        return 0;
    }
    
    
    String[] defaultText = { "underweight", "normal", "overweight", "obese" };
    /**
     * Lower bound for each label, matched by index with defaultText.
     */
    double[] categories = { 0, 18.5, 25, 30 };
    
    /**
     * Returns the label of the highest bound not above bmi; e.g. 22 passes 0 and 18.5, stops at 25
     * and returns defaultText[1]; 30 or more returns defaultText[3], and a negative value returns
     * defaultText[0].
     */
    public String getBmiCategory(double bmi)
    {
        String result = defaultText[0];
        for (int i=0; i<4; i++)
        {
            if ( bmi < categories[i] ) return result;
            result = defaultText[i];
        }
        return defaultText[3];
    }
    
    @Override
    public String renderItemExport()
    {
        boolean komma = c.isResponseSpreadsheet();
        // Export leaves out the category and gives two decimals, using the decimal comma only for
        // spreadsheet responses.
        return FormatNumber.formatDecimal(FieldValue,2, false, komma);
    }
    
    @Override
    public String getSqlUpdateDefinitions()
    {   
        // The same formula in SQL for every row; ROUND without a digit count gives whole numbers,
        // whereas updateValuesFromParameter keeps two decimals.
        String h = "("+FieldConfig1+"/100)";
        String w = FieldConfig2;
        String b = w+"/("+h+"*"+h+")";
        return "UPDATE "+c.tablename+" SET "+FieldName+" = ROUND("+b+");";
    }
    
    @Override
    public QuickSearchList getQuicksearch(Security s, Connection conn, Language l, int SagID)
    {
         // Quick search uses the shared numeric variable list for this column.
         return QuickSearchListFactory.getNumberVariable(this, l, SagID, FieldName);
    }
 
}
