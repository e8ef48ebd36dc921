package dk.p2e.blanket.form.view;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.blanket.codeunit.CodeunitFormeventsFactory;
import dk.p2e.blanket.database.DbTranslateHelper;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.ErrorUnknown;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.form.template.TemplateParser;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.logging.EventHandler;

import java.sql.Connection;
import java.util.Hashtable;

/**
 * Base form view holding the field list, request command, security context and connection shared
 * by the concrete views.
 */
public class FormView
{
	public int SagID;
	// Contains database fields and nested form members
	public FieldCollection fields = new FieldCollection();
	Definition formProperties;
	final static String fieldNameREVISION = "Revision";
	final static String fieldNameSTATUS = "StatusID";
	/**
	 * Built once at class load from DATA_PREFIX and the status field name.
	 */
	static String parameterNameSTATUS = HttpNames.DATA_PREFIX+fieldNameSTATUS;
	
	CodeunitFormevents formCodeunit;
	boolean formCodeunitActive = false;

	TemplateParser output;
	
	public Command command;
	public Security security;
	public Connection conn;
	
	public boolean isRedirect;
	public String urlRedirect;
	
	String collectDataSqlFROM = "";
	
	static final int MAX_QUERY_JOINS = 50;

	public FormView()
	{
		
	}
	
	public String getSolutionName()
	{
		return formProperties.getDisplayName(this.command.getLanguageID());
	}
	
	public String getHeaderTitle()
	{
		return ElementContent.wrapTableHeader( getSolutionName() );
	}
	
	public String getHeaderTitle(String subpart)
	{
		return ElementContent.wrapTableHeader(command.SagID, getSolutionName(),subpart);
	}

	// Builds the SELECT with LEFT JOINs for the selected fields
	protected String collectDataSql(boolean allFields)
	{
		String dataTableName = command.tablename;
		int joinCount = 0;
		String sPart = null;
		String jPart = null;
	
		
		StringBuilder fieldSql = new StringBuilder();
		// Resume is always the first column, so every later part can safely start with ", ".
		fieldSql.append(dataTableName).append(".Resume");
		//TODO CodeReview: avoid selecting fields not shown 
		StringBuilder joinsSql = new StringBuilder();
		for (int i=0; i < fields.size(); i++)
		{	
			Field field = (Field) fields.elementAt(i);
			try
			{
				// Every field is initialised, even those not selected.
				field.doInitialize(command,security);
				//TODO SECURITY: could not check permissions as some field evals depend on paramaters, they are checked elsewere
				if (allFields || field.listField || field.isSystem) // all items in this list
				{
					if (field.isValueSelect)
					{
						sPart = field.getSelectSQL(dataTableName);
						jPart = field.getJoinSQL(dataTableName);
						
						if (jPart.isEmpty() == false)
						{
							// Only fields that need a join count toward the limit. The 51st such
							// field and every later one are turned into subselects, keeping the
							// query below MySQL's 61-table join cap.
							if (++joinCount > MAX_QUERY_JOINS) // the maximum number of JOINS allowed in a query (could be any below 61 in mysql)
							{
								sPart = DbTranslateHelper.convertToSubselect(sPart, jPart);
								jPart = ""; // NB do not use null - it is easier to concatenate without brainer checks
							}
						}
						
						//TODO BUG: if a field has a nested data it will be selected twice as extra FeltValueX field inserted in the original list. These should be selected in a seperate query 
						fieldSql.append(", ").append(sPart);
						joinsSql.append(jPart).append(" ");
					}

				}
			} 
			catch(Exception e) 
			{
				// A failing field is hidden and dropped from the list, and the loop continues with
				// the next one. This also covers getJoinSQL returning null.
				field.showField = false;
				field.listField = false;
				EventHandler.addEventSolutionFieldError(command, field,e, security.getUserID());
			}	
			
		}
			
	//TODO CodeReview: cache this if fields not changed SQL 
		collectDataSqlFROM = dataTableName + " " + joinsSql.toString().trim();
		// Also kept in collectDataSqlFROM as a side effect of building the query.
		System.out.println("SELECT "+fieldSql.toString().trim() +" FROM "+collectDataSqlFROM);
		return "SELECT "+fieldSql.toString().trim() +" FROM "+collectDataSqlFROM;
	}
	
	
	/**
	 * The codeunit is active only when the definition names one and the factory returns an
	 * instance. Otherwise formCodeunitActive stays false.
	 */
	protected void loadCodeunit(Hashtable parameters)
	{
		if (formProperties!=null)
		{
			String codeunitName = formProperties.CODEUNIT;
			if (codeunitName != null)
			{
				//LATER: make update below depend on if underlying codeunit fields have updated
				formCodeunit = CodeunitFormeventsFactory.getCodeunitFormevents(codeunitName);
				if (formCodeunit != null) 
				{
					formCodeunitActive = true;
					// The codeunit receives this view's live field collection, not a snapshot.
					formCodeunit.initialize(command,security,fields,parameters);
				}
			}
		}
	}
	
	protected StringBuilder handleException(Exception ex, String message)
	{
		EventHandler.addEventSolutionError(message, command, this, ex, security.getUserID());
		return getErrorPage(ex, message);
	}
	
	protected StringBuilder handleExceptionSecurity(String message)
	{
		// Only the user id and SagID are logged. The message itself goes only to the page.
		EventHandler.addEventPermissionDenied(security.getUserID(),"SagID="+command.SagID);
		return getErrorPage(new Exception(message), message);
	}
	
	protected StringBuilder getErrorPage(Exception ex, String message)
	{
		// With the advanced view off, only the exception message is shown.
		if (Policy.errorAdvancedView)
			return ErrorUnknown.getPageContent(command,security,ex,message);
		else
			return new StringBuilder(ElementContent.wrapErrorMessage(ex.getMessage()));
	}
	
}
