/*
 * Lookup over the formvariant table whose chosen variant hides other fields of the form.
 * deactivateFields finds every field listed for some variant of the form's SagID but not for the
 * chosen VariantID, and turns off its display and editing. This runs when a value is set and again
 * when a new value is posted. A posted value that needs a database write also sets itemEditAgain.
 */
package dk.p2e.blanket.form.fields.lookup;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.QuickSearchList;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class FieldVariant extends FieldLookup
{

    public FieldVariant()
    {
        lookupTablename = "formvariant";
        lookupKeyName = "VariantID";
        lookupValueExpression = "Variant";
    }

    
    @Override
    public void initialize(Command c, Security s)
    {
        // Limits the choices to active variants of this field's FeltID; setLookupWhere is
        // overridden to do nothing so this filter is kept.
        lookupWhere = "FeltID="+FeltID+" AND IsActive=1";
    }
    
    @Override
    protected void setLookupWhere(Security s)
    {
       // do not change lookupWhere (!) 
    }
    
    @Override   
    public QuickSearchList getQuicksearch(Security s, Connection conn, Language l, int SagID)
    {
        // Quick search filters by FeltID alone, so inactive variants are included too.
        lookupWhere = " WHERE FeltID="+FeltID;
        return super.getQuicksearch(s, conn,l, SagID);
    }
    
    @Override
    public boolean retrieveKeyValues()
    {   
	// Key values are retrieved only while editing, and only if this field is editable.
	return ( c.itemEdit && editField );
    }
    

    @Override
    public boolean updateValue(String newValue)
    {   
	// Fields are hidden from the posted value before the base update runs.
	deactivateFields(c, newValue);
	
        boolean result = super.updateValue(newValue);
       
        // A posted value that needs a database write asks for another edit pass.
        if ( needsDatabaseUpdate ) c.itemEditAgain = true;
        
        return result;
    }
    
   
    @Override
    public void setFieldValue(String value)
    {
	super.setFieldValue(value);
	if ( !c.itemEdit ) 
	value = DbConnection.dLookup(FieldName, c.tablename, "DataID="+c.DataID, c.getConnection());
	// Visibility follows the variant stored in the database row with the current DataID, not the
	// value passed in.
	deactivateFields(c, DbConnection.dLookup(FieldName, c.tablename, "DataID="+c.DataID, c.getConnection()));	
	
    }
    
    
    private void deactivateFields(Command c, String value) 
    {	
    	int VariantID = Parser.getInteger(value);
		// Selects fields listed for any variant of this SagID but not for the chosen one; e.g. if
		// variant 1 lists fields 5 and 6 and variant 2 lists 6 and 7, choosing 1 hides 7. Fields
		// listed for no variant are not touched.
		String sql = "SELECT DISTINCT FeltID FROM formvariantfield "
			+ " WHERE SagID = ?"
			+ " AND FeltID NOT IN " 
			+ " (SELECT FeltID FROM formvariantfield WHERE SagID = ? AND VariantID = ?)";
		
		ResultSet rs = null;
		try {
            PreparedStatement ps = c.getConnection().prepareStatement(sql);
            ps.setInt(1, c.SagID);
            ps.setInt(2, c.SagID);
            ps.setInt(3, VariantID);
            rs = ps.executeQuery();
            while (rs.next()) {
            	int fieldID = rs.getInt(1);
            	Field f = c.fields.getElementByFieldId(fieldID);
            	// Each selected field is both hidden and made read-only.
            	f.showField = false;
            	f.editField = false;
            }
        } catch (SQLException ex) {
            // On a failure, fields already handled stay hidden and the rest keep their state.
            ex.printStackTrace();
            return;
        }
		finally
	   	{
			DbClose.close(rs);
	   	}    	
    }

    @Override
    public String renderItemEdit()
    {
        // Built from the current lookupWhere, so the box lists key and name pairs from
        // formvariant.
        String sql = "SELECT "+lookupKeyName+", "+lookupValueExpression+" FROM "+lookupTablename+" WHERE "+lookupWhere;
        return getSelectBox(getFieldName(), FieldValue, sql, true);
    }
    
}
