package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

/**
 * Text field holding a unique code, generated as a random UUID when left blank.
 */
public class FieldUniqueIdentity extends FieldText
{
	public FieldUniqueIdentity()
	{
		isTypeText=true;
		isGroupable=false;
		guiStandardContentWidth=20;
		maxContentLength=80;
	}
	
	boolean allowEdit=false;
	
	public String renderItemEdit()
	{
		// When edits are not allowed, the value is kept in a hidden input so it is posted back
		// unchanged.
		if (allowEdit) return super.renderItemEdit();
		else return ElementInput.htmlHidden(getFieldName(),getFieldValue())+super.renderItemShow();
	}
	public String renderItemSearchField(int i)
	{
		// The edit input is reused for search by renaming its data parameter to the numbered query
		// parameter.
		return super.renderItemEdit().replaceAll(HttpNames.DATA_PREFIX+FieldName,HttpNames.QUERY_VALUE_PREFIX+i);
	}
	public void setFieldValue(String value)
	{
		// We should never really get the value - but if we do - never mind!
		super.setFieldValue(value);
		// An empty stored value is marked silent so the missing code is not reported.
		if(Parser.isEmpty(FieldValue)) isValueSilent=true;		
	}
	public boolean updateValue(String newValue)
	{
		// Nice things to remember: If we are blank, we should get a value - otherwise do nothing
		if (Parser.isEmpty(newValue))
		{
			// A blank input never clears an existing code; a code is generated only when none is
			// stored yet.
			if(Parser.isEmpty(FieldValue))
			{
				// Allright - now we want to generate a new unique code
				FieldValue=UUID.randomUUID().toString();
				needsDatabaseUpdate=true;
			}
			return true;
		}
		else
		{
			// We got somewhat - better be unique! - unless the value is allready set (should not happen!)
			if (FieldValue.equals(newValue)) return true;
			else if (validateValue(newValue))
			{
				FieldValue=newValue;
				needsDatabaseUpdate=true;
				return true;
			}
		}
		return false;
	}
	protected boolean validateValue(String newValue)
	{
		// Pass the value as a statement parameter
		int exists=countExisting(newValue);
		if (exists>0) return false;
		else return super.validateValue(newValue);
	}
	private int countExisting(String value)
	{
		Connection conn=c.getConnection();
		PreparedStatement ps=null;
		ResultSet rs=null;
		try
		{
			// Only the value is bound as a parameter; the table and column names are inserted into
			// the SQL text.
			ps=conn.prepareStatement("SELECT COUNT(*) FROM "+c.tablename+" WHERE "+FieldName+"=?");
			ps.setString(1, value);
			rs=ps.executeQuery();
			if (rs.next()) return rs.getInt(1);
			return 0;
		}
		catch (SQLException e)
		{
			// A database error counts as no match, so the value is then treated as unique.
			return 0;
		}
		finally
		{
			try { if (rs!=null) rs.close(); } catch (SQLException e) { }
			try { if (ps!=null) ps.close(); } catch (SQLException e) { }
		}
	}
}
