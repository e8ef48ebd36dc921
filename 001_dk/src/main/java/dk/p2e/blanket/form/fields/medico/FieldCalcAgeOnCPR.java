/*
 * Calculated field that derives an age from a date-coded string held in the field named by
 * FieldConfig1, taken at the date held in the field named by FieldConfig2. FieldConfig3 picks the
 * unit (years, months, days, or years plus months), and adding 10 asks for two decimals. The age
 * is computed on posting by updateValuesFromParameter, or for the whole table by the SQL from
 * getSqlUpdateDefinitions. With no FieldConfig2, no stored value is used: renderItemShow
 * recomputes the age against FormatDatetime.get() each time.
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
import dk.p2e.util.FormatDatetime;
import dk.p2e.util.FormatNumber;
import dk.p2e.util.Parser;
import dk.p2e.util.ParserDate;

import java.sql.Connection;
import java.util.Hashtable;

public class FieldCalcAgeOnCPR extends FieldCalc
{
    public FieldCalcAgeOnCPR()
    { 
        isTypeText = false;
        isTypeNumber = true;
        isComparable = true;
        isSearchable = true;
        isAlignRight = true;
        isQuickFilter = true;
    }
    
    /**
     * Set when FieldConfig2 is empty; makes renderItemShow and renderItemExport recompute the age.
     */
    boolean currentDayMode = false;
    /**
     * 0 truncates the shown age to whole units, and 2 formats it with two decimals.
     */
    int decimalPrecision = 0;
    /**
     * Set for unit 3; renderItemShow then splits a month count into years and months.
     */
    boolean mixedMode = false;
    
    public static final int TYPE_YEARS = 0;
    public static final int TYPE_MONTHS = 1;
    public static final int TYPE_DAYS = 2;
    public static final int TYPE_MIXED = 3;
    
    @Override
    public void initialize(Command c, Security s)
    { 
        // Codes 10 to 13 select the same unit as 0 to 3 with two decimals; e.g. 11 gives months
        // with decimals. A code above 13 keeps two decimals but matches no case, so years stays
        // the divisor and the suffix stays empty.
        int ageTypeID = Parser.getInteger(FieldConfig3);
        if (ageTypeID>9) {
            decimalPrecision = 2;
            ageTypeID -= 10;
        }
        
        // Divisors are average days per unit: 365.25 for a year, and 30.4375 (365.25 / 12) for a
        // month.
        ageType = 365.25;
        switch (ageTypeID)
        {
            case TYPE_YEARS: ageType = 365.25; agePostfix = c.language.TimeYears; break;
            case TYPE_MONTHS: ageType = 30.4375; agePostfix = c.language.TimeMonths;; break;
            case TYPE_DAYS: ageType = 1; agePostfix = c.language.TimeDays;; break;
            // Mixed mode counts months and has no suffix, because renderItemShow writes both unit
            // names itself.
            case TYPE_MIXED: ageType = 30.4375; agePostfix = ""; mixedMode = true;; break;
        }
        super.initialize(c, s);
        
        if ( Parser.isEmpty(FieldConfig2) )
        {
            currentDayMode = true;
            if ( c.listMode ) isSearchable = false;
        }
    }
    
    @Override
    public String renderItemShow()
    { 
        // The unit suffix is left out of plain (no-links) output.
        String ext = c.flagNoLinks ? "" :  " "+agePostfix;
        if ( currentDayMode )
        {
            try
            {
                // If no field has the name in FieldConfig1, the exception is printed and the
                // previously held FieldValue is rendered.
                String cpr = c.fields.getElementByFieldName(FieldConfig1).FieldValue;
                // An invalid source renders blank rather than the old value.
                if ( isCprInvalid(cpr) ) return "";
                FieldValue = ""+ParserDate.getAgeOnDateFromUserDateAndCPR(FormatDatetime.get(), cpr, ageType);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
        }
        if ( Parser.isEmpty(FieldValue) ) return "";
        if ( mixedMode )
        {
            // The month count is truncated and then split; e.g. 27.9 months gives 27, which shows
            // as 2 years and 3 months.
            int ageNum = Parser.getInteger(truncateAge(FieldValue));
            int m = ageNum % 12;
            int y = (ageNum-m)/12;
            return y+" "+c.language.TimeYears+" "+c.language.TimeSeperator+" "+m+" "+c.language.TimeMonths;
        }
        // Precision 0 cuts at the first dot without rounding, e.g. 41.98 shows 41; otherwise two
        // decimals are formatted with the language's separator.
        String age = decimalPrecision==0?truncateAge(FieldValue): FormatNumber.formatDecimal(FieldValue, decimalPrecision, false, c.language.LocaleKommaSeperator);
        return age + ext;
    }

    private String truncateAge(String value)
    {
        // Keeps only the text before the first dot; text with no dot is returned whole.
        if ( value.equals("") ) return "";
        else return value.split("\\.")[0];
    }
    
    private boolean isCprInvalid(String cpr)
    {
        // A null value, an empty value, or one starting with six zeros counts as invalid.
        if ( cpr == null ) return true;
        if ( cpr.equals("") ) return true;
        if ( cpr.startsWith("000000") ) return true;
        return false;
    }
    
    @Override
    public String renderItemSearchField(int i)
    {
        // The search input carries the unit suffix, so values are entered in that unit.
        return ElementInput.htmlInput(HttpNames.QUERY_VALUE_PREFIX+i, "")+" "+agePostfix;
    }
    
    /**
     * Days per unit, used as the divisor on both the Java and the SQL path; set in initialize.
     */
    double ageType = 365.25; 
    String agePostfix = ""; 
    
    @Override
    public int updateValuesFromParameter(Hashtable values) 
    {
        try
        {
            // Get CPR
            String cpr = null;
            // A posted value under DATA_PREFIX plus the field name wins; otherwise the field's
            // current value in c.fields is used.
            String paramCPR = HttpNames.DATA_PREFIX+FieldConfig1;
            if ( values.containsKey(paramCPR) )
            {   
               cpr = (String) values.get(paramCPR);
            }
            else
            {
            	try
            	{
            		Field f = c.fields.getElementByFieldName(FieldConfig1);
                	cpr = f.FieldValue;
            	}
            	catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // Get date
            String date = null;
            String paramDate = HttpNames.DATA_PREFIX+FieldConfig2;
            if ( values.containsKey(paramDate) )
            {   
               date = (String) values.get(paramDate);
            }
            else
            {
            	try
            	{
            		Field f = c.fields.getElementByFieldName(FieldConfig2);
                	date = f.FieldValue;
            	}
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            	
            }		
            // Validate CPR
            if ( isCprInvalid(cpr) )
            {   // do not calculate
                // An invalid source clears the stored value.
                updateValue("");
            }
            else
            {
                // Calculate age
                double yearDiff = 0; 
                // With a valid source but no date found, nothing is updated and the old value
                // stays.
                if ( cpr != null && date != null )
                {
                    yearDiff = ParserDate.getAgeOnDateFromUserDateAndCPR(date, cpr, ageType);
                    // Stored unrounded; truncation or formatting happens only on display.
                    updateValue(""+yearDiff);
                }
             
            }
        }
        catch (Exception e)
        {   
            // Any exception during the calculation stores null.
            updateValue(null);
        }
        return 0;
    }
    
    @Override
    public String renderItemExport()
    {
        if ( currentDayMode )
        {
            // Called only to recompute FieldValue; the returned text is discarded.
            renderItemShow();
        }
        boolean komma = c.isResponseSpreadsheet();
        // Export always uses two decimals whatever decimalPrecision is, and uses the decimal comma
        // only for spreadsheet responses.
        return FormatNumber.formatDecimal(FieldValue,2, false, komma);
    }
    
    @Override
    public String getSqlUpdateDefinitions()
    {
        // Current-date mode has no stored reference date, so no update statement is produced.
        if ( Parser.isEmpty(FieldConfig2) ) return null;
        // The source is read as day in characters 1-2, month in 3-4 and two-digit year in 5-6.
        String y = "SUBSTRING("+FieldConfig1+",5,2)";
        String m = "SUBSTRING("+FieldConfig1+",3,2)";
        String d = "SUBSTRING("+FieldConfig1+",1,2)";
        String yN = "CAST("+y+" AS SIGNED)";
        String yB = "CAST( SUBSTRING("+FieldConfig1+",8,1) AS SIGNED)";
        // The century comes from character 8 and the two-digit year: digits 0-3 give 1900; 4 and 9
        // give 2000 below 37, else 1900; 5-8 give 2000 below 58, else 1800. E.g. year 45 with
        // digit 7 gives 2045, and with digit 3 gives 1945.
        String yH = 
        "CASE WHEN "+yB+" < 4 THEN 1900 "+
        "WHEN "+yB+" = 4 THEN IF("+yN+"<37,2000,1900)  "+
        "WHEN "+yB+" BETWEEN 5 AND 8 THEN IF("+yN+"<58,2000,1800) "+
        "WHEN "+yB+" = 9 THEN IF("+yN+"<37,2000,1900) "+
        "END";
        String yFix = "("+yH+" + "+yN+")";
        // Builds year-month-day text for DATE(); month and day keep their two-digit form.
        String cDate = "DATE( CONCAT(''," +yFix+ ",'-'," +m+ ",'-'" + "," +d+ ") )";
        
        String yDate = FieldConfig2;
        
        // The day difference divided by ageType gives the age in the chosen unit; e.g. 3652 days
        // over 365.25 is about 9.9986 years.
        String ageF = "DATEDIFF("+yDate+","+cDate+") / "+ageType;
        // dag 00 giver NULL
        String ageS = "IF( "+d+">0, "+ageF+", NULL )";
        
        // Has no WHERE clause, so it updates every row of the table.
        return "UPDATE "+c.tablename+" SET "+FieldName+" = "+ageS+";";
    }
  
    /**
     * Builds a field with sample settings and prints the SQL from getSqlUpdateDefinitions without
     * running it.
     */
    public static void main(String[] args) 
    { 
        FieldCalcAgeOnCPR f = new FieldCalcAgeOnCPR();
        f.FieldName = "AGEONCPR";
        f.FieldConfig1 = "CPR";
        f.FieldConfig2 = "DATE";
        
        Command c = new Command(0);
        c.tablename = "data_testcprfelter";
        
        f.c = c;
        
        String s = f.getSqlUpdateDefinitions();
        System.out.println(s);
    }
    
    @Override
    public QuickSearchList getQuicksearch(Security s, Connection conn, Language l, int SagID)
    {
         // Quick search uses the shared numeric variable list for this column.
         return QuickSearchListFactory.getNumberVariable(this, l, SagID, FieldName);
    }    
}
