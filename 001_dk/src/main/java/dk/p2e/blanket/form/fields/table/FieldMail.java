package dk.p2e.blanket.form.fields.table;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.DbStructure;
import dk.p2e.blanket.database.DbStructureNaming;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Factory;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.basic.FieldTextEmail;
import dk.p2e.blanket.form.server.ServletURL;
import dk.p2e.blanket.form.view.FormTableMail;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.util.FormatDatetime;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Mail field: a table field listing mails related to the item
 * (Subject, To/CC, From, Date, attachments).<br>
 * <br>
 * Default values: isValueSelect=false, isValueUpdateField=false, isInLists=true, isSearchable=true, isComparable=false, isGroupable=false
 *  
 */
public class FieldMail extends FieldTable
{

	/**
	 * Tablefields is to be used for displaying field relationships
	 */
	FieldCollection tablefields;


	public FieldMail()
	{
		isValueSelect			= false;
		isValueUpdateField 		= false;	
		isInLists 				= true;
		isSearchable 			= true;
		isComparable 			= false;
		isGroupable 			= false;
	}
	
	String additionalMailto 	= "";
	String mailTable			= "";
	@Override
	public void initialize(Command c, Security s)
	{
		editField  = false;
		
		String mailPrefix			= DbStructureNaming.fixEmailName(c.getDefinition(c.SagID).FORMNAME);
		// FieldConfig2 0 gives CC, any other number BCC; FieldConfig3 non-zero adds a body line
		// linking back to the item.
		String copy 				= (Parser.getInteger(FieldConfig2)==0)?"CC":"BCC";
		String text 				= (Parser.getInteger(FieldConfig3)==0)?"":"&BODY=%0ALink til emnet er%0A"+ServletURL.getServerMainUrl()+"?command=show%26SagID=" + c.SagID + "%26DataID="+c.DataID;
		// Builds the mailto query, e.g. "?CC=prefix.SagID.FeltID.DataID@domain", so incoming mail
		// can be matched to this field and item.
		additionalMailto			= "?"+copy+"="+mailPrefix+"."+c.SagID+"."+this.FeltID+"."+c.DataID+"@"+Policy.mailDomain+text;
		// build the table after the mailto is set, so the mail fields get it
		createMailTable(s);
		if(c.itemEdit)
		{
			tableFooter 			= "<a class='" + StyleNames.BUTTON_SMALL + "' href='mailto:" + additionalMailto + "'>"+c.language.FieldMailSend+"</a>" ;
		}
		//field is a typefield if listMode
		if(c.listMode)
		{
			isValueSelect = true;
		}
		//set table for table field update table
		mailTable	= c.tablename+DbNames.MAILLIST_POSTFIX;
	}
	
	private void createMailTable(Security s)
	{
		createFieldCollection();
		table 						= new FormTableMail();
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
		isLoaded = true;		
	}

	/**
	 * Gives last date from table as dd/mm/yy hh:mm
	 */
	@Override
	public String renderItemList()
	{
		if(FieldValue.length()>0)
		{
			// The value is the latest MailDate from getSelectSQL; it is empty when there are no
			// mails.
			return FormatDatetime.getDisplayFormatted(FieldValue, "dd/MM/yy HH:mm");
		}
		else
		{
			return "";
		}
	}
	
	@Override
	public String renderItemSearchField(int i)
	{
		return "";
	}
	@Override
	public String renderItemSearchOperator(int i)
	{
		return "";
	}
	
	
	/**
	 * Get the datetime of the last mail
	 */
   	@Override
	public String getSelectSQL(String tablename)
	{
		// A correlated subquery that gives the newest mail date for this field and row.
		return "(SELECT MAX(MailDate) FROM "+mailTable+" WHERE FeltID="+this.FeltID+" AND "+mailTable+".DataID="+c.tablename+".DataID)"+ " AS " + FieldName;
	}

	@Override
	public String getSortingSQL()
	{
		return "("+FieldName+")";
	}	
	/**
	 * Creates a field collection for rendering the table
	 */
	public void createFieldCollection()
	{
		tablefields = new FieldCollection();
		//primaryKey null if command links are not to be shown
		if( !c.flagNoLinks && !c.itemExportFile )
		{
			// Factory type 161 must produce a FieldMailPrimaryKey, or this cast throws.
			FieldMailPrimaryKey idLink = (FieldMailPrimaryKey)Factory.SystemFieldFactory(c, "&nbsp;", "ID", Factory.FIELDTYPE_MAIL_PRIMARYKEY); 
			idLink.parentFieldID = this.FeltID;//uses this field for command links
			tablefields.add(idLink);
		}
		//SUBJ
		tablefields.add(Factory.TaskFieldFactory(c, c.language.FieldMailSubj, "MailSubj" , Factory.FIELDTYPE_TEXT , this.editField));
		//TO or CC
		FieldTextEmail tocc = (FieldTextEmail)Factory.TaskFieldFactory(c, c.language.FieldMailToCC, "MailToCC" , Factory.FIELDTYPE_EMAIL , this.editField);
		tocc.additionalMailto	= additionalMailto;
		tablefields.add(tocc);
		//FROM
		FieldTextEmail from = (FieldTextEmail)Factory.TaskFieldFactory(c, c.language.FieldMailFrom, "MailFrom" , Factory.FIELDTYPE_EMAIL , this.editField);
		from.additionalMailto	= additionalMailto;
		tablefields.add(from);
		//Date
		tablefields.add(Factory.TaskFieldFactory(c, c.language.FieldMailDate, "MailDate", Factory.FIELDTYPE_DATETIME , this.editField));
		//FILES: field for visible attatchments list
		Field attm = Factory.TaskFieldFactory(c, "A", "MailFile", Factory.FIELDTYPE_MAIL_ATTACHMENT, this.editField);
		tablefields.add(attm);
	}	

	

	
	public void createRelatedTable(String datatablename, Connection conn) throws SQLException
	{
		try
		{
			DbStructure.executeCreateTableMail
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
