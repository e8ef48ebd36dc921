package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * List of subtable rows with links rewritten to this view. Subclasses must set commandLinkReplace
 * before output, since String.replace throws NullPointerException on null.
 */
public abstract class FormViewListSubtable extends FormViewList
{	
	// Command links should point to this table instead of command.tablename
	String mainWhere="";
	String mainParameterList="";
	/**
	 * buildMenu appends "&" when searching, so "command=list" does not match a longer command name
	 * that starts with it.
	 */
	String commandLinkSearch=HttpNames.COMMAND + "=" + HttpNames.COMMAND_LIST;	// no trailing &
	String commandLinkReplace=null;
	
	public FormViewListSubtable(Command _command, Security _security) 
	{
		super(_command, _security);
	}
	
	/**
	 * prepareTableSession must run before buildListQuery. It saves the main table's where and
	 * parameters, then swaps listQuery to the subtable query.
	 */
	public StringBuilder showList(Hashtable parameters)
	{	createFields();
		initializeFields();
		
		prepareTableSession();
		
		// If this is specified, another view of sub table data is used
		buildListQuery(parameters);
		
		try
		{	collectDataList();
		}
		catch (Exception e)
		{	// Notify
			EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Error collecting data for list", this, e, security.getUserID());
			return new StringBuilder(ElementContent.wrapErrorMessage("Error collecting list data"));
		}
		
		return buildPage();
	}
		
	protected abstract void createFields();
	
	// Subclasses have data collection restrictions
	protected abstract void collectDataList() throws Exception;

	// Help restrict access in subtables
	public String getWhereSecurityMasterRecords(String subtable, String fieldFilter)
	{	String masterFilter=security.getAllowedRecordsSQL(command.getDefinition(command.SagID), conn);
	
		// An empty filter returns fieldFilter unchanged. Otherwise subtable rows are limited to
		// master records the user may see. masterFilter follows "1=1 ", so it carries its own
		// leading AND.
		if (masterFilter.equals(""))
		{	return fieldFilter;
		} 
		else
		{	return fieldFilter + " AND " + subtable + ".DataID IN (SELECT DataID FROM " + command.tablename + " WHERE 1=1 " + masterFilter + ")";
		}
	}
	
	/**
	 * listOrder is appended directly after the where clause, so it must bring its own leading
	 * space.
	 */
	protected void collectDataListPopulateFields(String sqlSelect, String sqlFrom, String sqlWhere, String listOrder, String listLimit) throws Exception
	{	String sql="SELECT " + sqlSelect + " FROM " + sqlFrom + 
				" WHERE " + sqlWhere + 
				listOrder + " " + 
				listLimit; 
	
		Systemout.printsql(sql);
		
		ResultSet rs=null;
		Statement stmt=null;
	
		// Fill fields with values
		try 
		{	stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
		
			int rowsFound=0;
			
			while (rs.next()) 
			{	rowsFound++;
		
				for (int i=0; i<fields.size(); i++) 
				{	Field c = (Field)fields.elementAt(i);
					// Each field reads the column named by its FieldName, so the select must
					// return one column per field.
					c.addItemValue(rs.getString(c.FieldName));
				}
			} 
		
			datasetLength=rowsFound;
		} 
		catch (Exception e) 
		{	e.printStackTrace();
			throw e;
		} 
		finally 
		{	DbClose.close(rs);
			DbClose.close(stmt);
		}
	
		// Overwrites the fetched row count with the full count over the same FROM and WHERE
		// without the limit, for paging. parseInt throws if the lookup is not numeric.
		String tmp = DbConnection.dLookup(DbConnection.DB_COUNT_ALL, sqlFrom, sqlWhere, command.getConnection());
		datasetLength = Integer.parseInt(tmp);
	}
	
	// Make sure fields have command and security set
	protected void initializeFields()
	{	// Layout fields for this view
		Enumeration fieldEnumeration = fields.elements();
		while (fieldEnumeration.hasMoreElements()) 
		{	Field f=(Field)fieldEnumeration.nextElement();
			f.doInitialize(command, security);
		}
	}
	
	protected void prepareTableSession()
	{	// Save where and want to change to subtable
		// Toggling between main table and subtable wouldn't work because many needed values are changed when loading the page
		mainWhere=command.getWhereList();
		// Called before listQuery is swapped, so it captures the main table's parameters.
		mainParameterList=super.buildQueryItems();
		
		command.listQuery=command.subtableQuery;
	}
	
	// Replace these when writing output
	public String buildMenu()
	{	return super.buildMenu().replace(commandLinkSearch + "&", commandLinkReplace + "&");
	}

	public String buildPagerBar()
	{	return super.buildPagerBar().replace(commandLinkSearch, commandLinkReplace);
	}

	public String buildQueryItems()
	{	StringBuilder parameters=new StringBuilder();
		// Add main parameters
		parameters.append(mainParameterList);
		// Substitute in subtable parameter list
		parameters.append(super.buildQueryItems().replace(commandLinkSearch, commandLinkReplace));
		// Main parameters come first, then the subtable's with command links rewritten.
		return parameters.toString();
	}
	
	protected String renderDataTableHeader()
	{	return super.renderDataTableHeader().replace(commandLinkSearch, commandLinkReplace);
	}
}
