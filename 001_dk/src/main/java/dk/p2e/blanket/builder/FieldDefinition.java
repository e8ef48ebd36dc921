/*
 * Holds one builder field type as read from the datatype table: its ID, name, SQL column type, a
 * case-insensitive match expression, its test order and a compatibility type ID. testPattern
 * checks a sample value against that expression.
 */
package dk.p2e.blanket.builder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FieldDefinition
{
    public int FieldTypeID = 0;
    public String FieldName;
    public String sqlDatatype;
    public Pattern pattern;
    public int orderMatch = 0;
    public int CompabilityFieldTypeID = 0;
    
    public FieldDefinition(int FieldTypeID, String FieldName, String sqlDataType, String regexMatch, int orderMatch, int CompabilityFieldTypeID)
    {
        this.FieldTypeID = FieldTypeID;
        this.FieldName = FieldName;
        this.sqlDatatype = sqlDataType;
        // Compiled once per definition so every test reuses it; an invalid expression throws
        // PatternSyntaxException from this constructor.
        this.pattern = Pattern.compile(regexMatch, Pattern.CASE_INSENSITIVE);
        this.orderMatch = orderMatch;
        
        this.CompabilityFieldTypeID = CompabilityFieldTypeID;
    }
    
    public boolean testPattern(String testvalue)
    {
        // matches() requires the whole value to match, not just a part; e.g. the expression \d+
        // accepts "42" but rejects "42 kg".
        Matcher matcher = pattern.matcher(testvalue);
        
        if (matcher.matches())
        {
            return true;
        }
        
        return false;
    }
    
    @Override
    public String toString()
    {
        return "Type " + FieldTypeID + " '" + FieldName + "' uses '" + sqlDatatype + "' and validates on '" + pattern + "'";
    }
}
