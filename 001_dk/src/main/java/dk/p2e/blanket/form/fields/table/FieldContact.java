package dk.p2e.blanket.form.fields.table;

import dk.p2e.blanket.database.DbStructure;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Factory;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.view.FormTableContact;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * Contact field: a table field with preset contact fields
 * (Name, Phone, Mobile, Email, Notes).<br>
 * <br>
 * Default values: isValueUpdateField=true, isInLists=true, isSearchable=true, isComparable=true, isAlignRight=true, isValueSelect=true
 * <br>
 * Options are set in fieldconfig3<br>
 * @see      	AbstractPrimaryKey
 *   
 */
public class FieldContact extends FieldTable
{

	//OPTIONS
	public static String OPTION_HideEmail			= "HideEmail"; 
	public static String OPTION_HidePhone			= "HidePhone"; 
	public static String OPTION_HideMobile			= "HideMobile"; 
	public static String OPTION_UseAddress			= "UseAddress"; 
	public static String OPTION_UseNotes			= "UseNotes"; 
	
	public FieldContact()
	{
		isValueUpdateField	= true;
		isInLists 			= true;
		isSearchable 		= true;
		isComparable 		= true;
		isAlignRight		= true;
		isValueSelect		= true;
		
	}

	/**
	 * Tablefields is to be used for displaying field relationships
	 */
	FieldCollection tablefields;

	
	/**
	 * The contact table is only built outside list mode.
	 */
	public boolean allowDisplay()
	{
		if(	c.listMode ){ return false;}
		else{ return true;}
	}

	
	@Override
	public void initialize(Command c, Security s)
	{
		allowButtons = false;
		
		//MAKE RELATED TABLE
		if(allowDisplay())
		{
			// The table is rebuilt only on first load or after an update, so repeated initialize
			// calls reuse it.
			if( !isLoaded || hasBeenUpdated)
			{
				displayHistory 	= !Parser.doesContain(FieldConfig3, OPTION_DisableHistory) ;
				if( Parser.doesContain(FieldConfig3, OPTION_DisableCreate) )
				{
					allowNewLines	= false;
				}
				createContactTable(s);
			}
		}
		//HANDLE empty tables
		if(c.itemEdit)
		{
			// Item edit needs the script table handler so that tables with no lines still work.
			c.requireScriptTableHandler	= true;
		}
	}

	/**
	 * Make table - isLoaded will be set on exit
	 */
	private void createContactTable(Security s)
	{
		createFieldCollection();
		table 						= new FormTableContact();
		table.setFieldCollection(tablefields);
		table.showTable
				(
				c
				,s
				,FeltID
				, FieldName
				,c.getConnection()
				,this.allowNewLines
				,displayHistory
				);
		// Set only after showTable returns, so a failure there leaves the table marked unloaded.
		isLoaded = true;
	}
	

	public void createFieldCollection()
	{
		tablefields = new FieldCollection();
		//primaryKey null if command links are not to be shown
		if( !c.flagNoLinks && !c.itemExportFile )
		{
			// Factory type 131 must produce a FieldContactPrimaryKey, or this cast throws.
			FieldContactPrimaryKey idLink = (FieldContactPrimaryKey)Factory.SystemFieldFactory(c, "&nbsp;", "ID", Factory.FIELDTYPE_NAME_PRIMARYKEY); 
			idLink.parentFieldID = this.FeltID;//uses this field for command links
			tablefields.add(idLink);
		}
		Field field = null;
		// The name column is always present; updateValuesFromParameter looks it up by
		// "ContactName".
		field = Factory.TaskFieldFactory(c, c.language.ContactName, "ContactName", Factory.FIELDTYPE_TEXT , this.editField);
			tablefields.add(field);
		//PHONE
		if(!Parser.doesContain(FieldConfig3, OPTION_HidePhone))
		{
			field = Factory.TaskFieldFactory(c, c.language.ContactPhone, "ContactPhone", Factory.FIELDTYPE_PHONE , this.editField);
			tablefields.add(field);
		}
		//MOBILE
		if(!Parser.doesContain(FieldConfig3, OPTION_HideMobile))
		{
			field = Factory.TaskFieldFactory(c, c.language.ContactMobile, "ContactMobile", Factory.FIELDTYPE_PHONE , this.editField);
			tablefields.add(field);
		}
		//EMAIL
		if(!Parser.doesContain(FieldConfig3, OPTION_HideEmail))
		{
			field = Factory.TaskFieldFactory(c, c.language.ContactEmail, "ContactEmail", Factory.FIELDTYPE_EMAIL , this.editField);
			tablefields.add(field);
		}
		//NOTES
		if(Parser.doesContain(FieldConfig3, OPTION_UseNotes))
		{
			field = Factory.TaskFieldFactory(c, c.language.ContactNotes, "ContactNotes", Factory.FIELDTYPE_TEXT , this.editField);
			tablefields.add(field);
		}
	}
	
	/**
	 * Update all lines in the table.
	 * <br>
	 * If the number of lines changes, the FieldValue is updated to the new count
	 * and the field is marked for database update.
	 * <br>
	 */
	@Override
	public int updateValuesFromParameter(Hashtable values)
	{
		//Old number of lines =  fieldvalue
		int contactCountOld = Parser.getInteger(FieldValue);
		
		// Stays 0 when the update fails, and a failure still changes FieldValue to 0 if the old
		// count was non-zero.
		int contactCountNew = 0;
		//update all lines in table structure
		int updateResult = super.updateValuesFromParameter(values);
		//Get the new number of lines if no errors
		if(updateResult==0)
		{
			// Needs tablefields from initialize; without it this throws a NullPointerException.
			Field name 			= tablefields.getElementByFieldName("ContactName");
			contactCountNew 		= name.getNumberOfValueLines();
			//an empty name on the last line is the blank new line - not counted
			String lastContactName = name.getItemValue(contactCountNew-1);
			// With zero lines the index is -1 here, so getItemValue receives -1.
			if(Parser.isEmpty(lastContactName)){ contactCountNew--; }
		}
		
		//if number of lines update FV and NeedsdatabaseUpdate to update the value
		if(contactCountNew!=contactCountOld)
		{
			// The stored value is the line count, e.g. 3 filled lines plus a blank one gives "3".
			FieldValue = ""+contactCountNew;
			needsDatabaseUpdate = true;
		}
		return updateResult;
	}
	

	private void createRelatedTable(String datatablename, Connection conn) throws SQLException
	{
		try
		{
			DbStructure.executeCreateTableContact
			(
				datatablename
				,conn
			);
		}
		catch(java.sql.SQLException ex)
		{
			//For now, ignore this error
			String error = datatablename+" for "+c.tablename+" not created";
		}

	}
	
	@Override
	public String executeFieldDefinitionCreate() throws SQLException
	{
	  // The related table is created before the value column definition is run.
	  createRelatedTable(c.tablename, c.getConnection());
	  return super.executeFieldDefinitionCreateTableValue();
	}

	
	@Override
	public String executeFieldDefinitionUpdate(String fieldDefinition) throws SQLException
	{
		createRelatedTable(c.tablename, c.getConnection());
		return super.executeFieldDefinitionUpdateTableValue(fieldDefinition);
	}	
	
}
