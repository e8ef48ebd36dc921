/*
 * A lookup field whose value is derived, not chosen by the user: updateValue reads the field named
 * in FieldConfig1 and picks from formfieldcategory, for this FeltID, the category whose
 * IntervalStartValue is the highest not above that value. initialize copies visibility and
 * editability from the source field and does not call FieldLookup.initialize, so FieldConfig3 has
 * no effect here. Edit renders as show, and retrieveKeyValues returning false makes generated SQL
 * join the lookup table and select the Category text.
 */
package dk.p2e.blanket.form.fields.lookup;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class FieldCategory extends FieldLookup
{
    public FieldCategory()
    {
        super();
        lookupTablename = "formfieldcategory";
        lookupKeyName = "CategoryID";
        lookupValueExpression = "Category";
    }

    public void initialize( Command c, Security s )
    {
        // The value is computed, so it goes in a silent input rather than a visible control.
        isValueSilent = true;

        if( c.fields != null )
        {
            Field categoryField = c.fields.getElementByFieldName( FieldConfig1 );
            if( categoryField != null )
            {
                showField = categoryField.showField;
                editField = categoryField.editField;
            }
        }
        setLookupWhere( s );
    }

    protected void setLookupWhere( Security s )
    {
        // Replaces the default "WHERE 1=1" so only categories defined for this field's own FeltID
        // are offered.
        lookupWhere = "WHERE FeltID = "+ FeltID;
    }

    public String renderItemEdit()
    {
        return renderItemShow();
    }

    public boolean retrieveKeyValues() {
        // With false, getJoinSQL and getSelectSQL always join formfieldcategory and select
        // Category under the field name, even in edit.
        return false;
    }

    public boolean updateValue( String newValue )
    {
        Field categoryField = c.fields.getElementByFieldName(FieldConfig1);
        String categoryFieldValue = categoryField.FieldValue;
        // A date-like value becomes its year: "2015-06-01" gives testYear "2015", which is above
        // 1900, so "2015" is compared.
        if( categoryFieldValue != null && categoryFieldValue.indexOf("-") > -1 && categoryFieldValue.length() >= 4 ) {
            String testYear = categoryFieldValue.substring(0,4);
            if( Parser.getInteger(testYear) > 1900 ) {
                categoryFieldValue = testYear;
            }
        }

        ResultSet rs = null;
        try
        {
            // Takes the highest start not above the value: with starts 2000, 2010 and 2020 and
            // value 2015, the 2010 row wins; a value below every start gives null.
            String sql = "SELECT CategoryID FROM formfieldcategory WHERE FeltID="+FeltID +" AND IntervalStartValue <= ? "+
                    "ORDER BY IntervalStartValue DESC";
            PreparedStatement ps = c.getConnection().prepareStatement(sql);
            ps.setString(1, categoryFieldValue);
            rs = ps.executeQuery();
            if( rs.next() ) {
                newValue = ""+rs.getInt("CategoryID");
            } else {
                newValue = null;
            }
        }
        catch( Exception e )
        {
            newValue = null;
            e.printStackTrace();
        }
        finally
        {
            DbClose.close(rs);
        }
        // The incoming newValue is discarded; the computed CategoryID, or null, is what gets
        // stored.
        return super.updateValue(newValue);

    }
}
