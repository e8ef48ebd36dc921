/*
 * Turns the active fields of one form into a Mondrian cube schema in XML. execute stores the
 * command, reads the form's field rows, and dispatches each by type ID to an add method that
 * appends a Dimension or Measure fragment to one of two builders. It then adds default audit and
 * Status dimensions, and getConsolidatedResults wraps the fragments in a Cube element. The add,
 * title, link and result methods are protected so a subclass can collect something else from the
 * same walk.
 */
package dk.p2e.blanket.olap.generate;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.util.DbClose;

import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Generates a Mondrian cube schema from the active fields of a form.
 * Numeric fields become measures, list, date, user and relation fields become dimensions.
 * 
 */
public class BuildSchemaCube extends CodeunitPagecontent
{
	// StringBuilders used to build parts of the schema
	StringBuilder schemaDimensions = new StringBuilder();
	/**
	 * Measure elements are kept apart from dimensions so getConsolidatedResults can place them
	 * after the fixed Count measure.
	 */
	StringBuilder schemaMeasures = new StringBuilder();
	boolean renderToHtml = true;
	/**
	 * These are the thirteen type IDs that have dimension cases in execute's switch.
	 * getFieldTypeFilterClauseDimension wraps them as FeltTypeID IN (...) on the form field table
	 * for use in a WHERE clause.
	 */
	static final String validDimensions = "13,18,25,20,1010,1011,201,60,61,63,1020,1021,1050";

	public BuildSchemaCube()
	{
		displaySimpleMenu = false;
	}
	
	public BuildSchemaCube(boolean renderToHtml)
	{
		this.renderToHtml = renderToHtml;
	}

	static String getFieldTypeFilterClauseDimension()
	{
		return new StringBuilder().append(DbNames.FORMFELT).append(".FeltTypeID IN (").append(validDimensions).append(")").toString();
	}

	@Override
	public String execute(Command c, Security user, Hashtable parameters)
	{
		// c must be stored before any add method runs, since the five-argument addDimension reads
		// c.SagID, and getConsolidatedResults and getCubeName read c's table name and definition.
		this.c = c;
		HashSet<String> fieldsProcessed = new HashSet<String>();
		String fieldSelect = "SELECT FeltID,FeltNavn,FeltSystemNavn,FeltTypeID,Configuration1,Configuration2,Configuration3 FROM " + DbNames.FORMFELT 
				+ " WHERE SagID=" + c.SagID + " AND IsActive=1";
		ResultSet rs = null;
		try
		{
			rs = c.getConnection().createStatement().executeQuery(fieldSelect);
			while (rs.next())
			{
				int fieldID = rs.getInt("FeltID");
				int dataType = rs.getInt("FeltTypeID");
				// Display names are escaped with MondrianEncoder.escapeHTML before they enter XML
				// attributes; system names and configuration strings go in unchanged.
				String displayName = MondrianEncoder.escapeHTML(rs.getString("FeltNavn"));
				String systemName = rs.getString("FeltSystemNavn");
				String config1 = rs.getString("Configuration1");
				String config2 = rs.getString("Configuration2");
				switch (dataType)
				{
				case 10:
					// Number <double>
				case 11:
					// Money <double>
				case 12:
					// Percent <double>
				case 14:
					// Number as barcode <double>
				case 81:
					// Points <double>
				case 2053:
					addMeasure(displayName, systemName);
					break;
				case 13:
					// Yes/No <bit>
					addDimensionEnumeration(displayName, systemName, "0\n1", "No\nYes");
					break;
				case 18:
					// Custom list <string>
					addDimensionEnumeration(displayName, systemName, config2, config1);
					break;
				case 20:
					// Date <date/time>
					addDimensionDate(displayName, systemName);
					break;
				case 25:
					// Year <integer>
					addDimensionYear(displayName, systemName);
					break;
				case 60:
					// Shared lookup list <string>
					addDimensionShared(displayName, systemName, DbNames.LOOKUPVALUES, "LookupID", "Value", config1);
					break;
				case 61:
					// Lookup list <string>
					addDimensionLookup(displayName, systemName, DbNames.FORMFELTLOOKUP, "LookupID", "Value", fieldID);
					break;
				case 63:
					// User <string>
					addDimensionUser(displayName, systemName);
					break;
				case 201:
					// Relation <string><string>
					addDimension(displayName, systemName, "data_" + config1, "DataID", "Resume");
					break;
				case 1010:
					// Created <date>
				case 1011:
					// Modified <date>
					addDimensionDate(displayName, systemName);
					break;
				case 1020:
					// CreatedBy <user>
				case 1021:
					// ModifiedBy <user>
					addDimensionUser(displayName, systemName);
					break;
				case 1050:
					// Exclusive user group
					addDimensionExclusive(displayName, systemName, DbNames.USERGRUPPE, "GroupID", "Groupname");
					break;
				}
				// System names are recorded for every type, so a field named CreatedAt of any type
				// suppresses the built-in Created dimension below.
				fieldsProcessed.add(systemName);
			}

			// The four audit columns get default dimensions only when no active field already used
			// their name; Status is added every time.
			if (!fieldsProcessed.contains("CreatedAt"))
				addDimensionDate("Created", "CreatedAt");
			if (!fieldsProcessed.contains("ModifiedAt"))
				addDimensionDate("Modified", "ModifiedAt");
			if (!fieldsProcessed.contains("CreatedBy"))
				addDimensionUser("Creator", "CreatedBy");
			if (!fieldsProcessed.contains("ModifiedBy"))
				addDimensionUser("Modifier", "ModifiedBy");
			addDimension("Status", "StatusID", DbNames.FORMSTATUS, "StatusID", "Status");
		}
		catch (Exception e)
		{
			// Any failure, such as a null custom list configuration making split throw, returns
			// only this comment; fragments appended before it stay in the builders.
			return "<!-- AN ERROR ENDED THE SCHEMA BUILDER -->";
		}
		finally
		{
			DbClose.close(rs);
		}
		
		if (!renderToHtml)
			return getConsolidatedResults().toString();		
		
		// The schema is escaped so its tags show as text; each tab becomes three non-breaking
		// spaces and each newline a line break, framed by the title and the link to the other
		// generator.
		return getTitle() + "<hr>" + 
				getConsolidatedResults().toString().replace("<", "&lt;").replace(">", "&gt;")
						.replace("\t", "&nbsp;&nbsp;&nbsp;").replace("\n", "<br>\n")
				+ "<hr>" + getFurtherLink(c.SagID) + "\n";
	}
	
	protected String getTitle()
	{
		return "<h3>Cube schema</h3>"; 
	}
	
	protected String getFurtherLink(int SagID)
	{
		return "<a class='codeunitButton' href='?command=dk.p2e.blanket.olap.generate.BuildMdxQuery&SagID=" + SagID
				+ "'><span>Example: MDX Query</span></a>";
	}
	
	/**
	 * The order is fixed: cube name, the form's table, all dimensions, a Count measure that is
	 * always present, then the summed measures.
	 */
	protected StringBuilder getConsolidatedResults()
	{
		// Tie the results together
		StringBuilder schema = new StringBuilder();
		schema.append("<Cube name=\"").append(getCubeName()).append("\">\n");
		schema.append("\t<Table name=\"").append(c.tablename).append("\"/>\n");
		schema.append(schemaDimensions.toString());
		schema.append("\t<Measure name=\"Count\" aggregator=\"count\" datatype=\"Numeric\"/>\n");
		schema.append(schemaMeasures.toString());
		schema.append("</Cube>\n");		
		return schema;
	}
	
	protected String getCubeName()
	{
		return MondrianEncoder.escapeHTML(c.getDefinition().FORMNAME);
	}

	protected void addMeasure(String fieldDisplay, String fieldSystem)
	{
		schemaMeasures.append("\t<Measure name=\"").append(fieldDisplay).append("\" column=\"").append(fieldSystem)
				.append("\" aggregator=\"sum\" formatString=\"Standard\"/>\n");
	}

	protected void addDimension(String fieldDisplay, String foreignKey, String relatedTableName, String relatedKey, String relatedDisplay)
	{
		String filter = relatedTableName + ".SagID=" + c.SagID;
		addDimension(fieldDisplay, foreignKey, relatedTableName, relatedKey, relatedDisplay, filter);
	}

	protected void addDimensionExclusive(String fieldDisplay, String foreignKey, String relatedTableName, String relatedKey, String relatedDisplay)
	{
		String filter = relatedTableName + ".IsExclusive=1";
		addDimension(fieldDisplay, foreignKey, relatedTableName, relatedKey, relatedDisplay, filter);
	}

	protected void addDimensionLookup(String fieldDisplay, String foreignKey, String relatedTableName, String relatedKey, String relatedDisplay,
			int FieldID)
	{
		String filter = relatedTableName + ".FeltID=" + FieldID;
		addDimension(fieldDisplay, foreignKey, relatedTableName, relatedKey, relatedDisplay, filter);
	}

	protected void addDimensionShared(String fieldDisplay, String foreignKey, String relatedTableName, String relatedKey, String relatedDisplay,
			String LookupListID)
	{
		String filter = relatedTableName + ".LookupListID=" + LookupListID;
		addDimension(fieldDisplay, foreignKey, relatedTableName, relatedKey, relatedDisplay, filter);
	}	

	/**
	 * For field Region on column RegionID, table T keyed by LookupID showing Value with filter
	 * T.FeltID=7, this writes a Dimension with foreignKey RegionID. Its Hierarchy has primaryKey
	 * LookupID on table T, a generic SQL element holding the filter, and one level Region reading
	 * column Value.
	 */
	protected void addDimension(String fieldDisplay, String foreignKey, String relatedTableName, String relatedKey, String relatedDisplay,
			String sqlFilter)
	{
		schemaDimensions.append("\t<Dimension name=\"").append(fieldDisplay).append("\" foreignKey=\"").append(foreignKey).append("\">\n")
				.append("\t\t<Hierarchy hasAll=\"true\" primaryKey=\"" + relatedKey + "\" primaryKeyTable=\"" + relatedTableName + "\">\n")
				.append("\t\t\t<Table name=\"" + relatedTableName + "\">\n")
				.append("\t\t\t\t<SQL dialect=\"generic\">" + sqlFilter + "</SQL>\n").append("\t\t\t</Table>\n")
				.append("\t\t\t<Level name=\"" + fieldDisplay + "\" column=\"" + relatedDisplay + "\"/>\n").append("\t\t</Hierarchy>\n")				
				.append("\t</Dimension>\n");
	}
	
	protected void addDimensionYear(String fieldDisplay, String fieldSystem)
	{
		schemaDimensions.append("\t<Dimension name=\"").append(fieldDisplay).append("\">\n")
		.append("\t\t<Hierarchy hasAll=\"true\">\n")
		.append("\t\t\t<Level name=\"" + fieldDisplay + "\" column=\"" + fieldSystem + "\" type=\"Numeric\" levelType=\"TimeYears\"/>\n")
		.append("\t\t</Hierarchy>\n")
		.append("\t</Dimension>\n");
	}

	/**
	 * Dates become a time dimension with Year, Quarter, Month and Day levels, each keyed by the
	 * SQL function of that name applied to the column.
	 */
	protected void addDimensionDate(String fieldDisplay, String fieldSystem)
	{
		schemaDimensions.append("\t<Dimension name=\"").append(fieldDisplay).append("\" type=\"TimeDimension\">\n")
				.append("\t\t<Hierarchy hasAll=\"true\">\n")
				.append(getDateLevel(fieldSystem, "Year", "TimeYears", "YEAR")).append(getDateLevel(fieldSystem, "Quarter", "TimeQuarters", "QUARTER"))
				.append(getDateLevel(fieldSystem, "Month", "TimeMonths", "MONTH")).append(getDateLevel(fieldSystem, "Day", "TimeDays", "DAY"))
				.append("\t\t</Hierarchy>\n").append("\t</Dimension>\n");
	}

	/**
	 * For CreatedAt and Month, the mysql dialect key is MONTH(CreatedAt), while the generic
	 * dialect element holds only the function name.
	 */
	private StringBuilder getDateLevel(String fieldName, String levelName, String levelType, String sqlFunction)
	{
		StringBuilder s = new StringBuilder();
		s.append("\t\t\t<Level name=\"" + levelName + "\" levelType=\"" + levelType + "\">\n");
		s.append("\t\t\t\t<KeyExpression>\n");
		s.append("\t\t\t\t\t<SQL dialect=\"mysql\">" + sqlFunction + "(" + fieldName + ")</SQL>\n");
		s.append("\t\t\t\t\t<SQL dialect=\"generic\">" + sqlFunction + "</SQL>\n");
		s.append("\t\t\t\t</KeyExpression>\n");
		s.append("\t\t\t</Level>\n");
		return s;
	}

	protected void addDimensionUser(String displayName, String systemName)
	{
		// 1=1 is an always-true filter, so every row of the user table is offered, keyed by UserID
		// and shown by Name.
		String filter = "1=1";
		addDimension(displayName, systemName, DbNames.USER, "UserID", "Name", filter);
	}

	private void addDimensionEnumeration(String fieldDisplay, String fieldSystem, String listId, String listName)
	{
		schemaDimensions.append("\t<Dimension name=\"").append(fieldDisplay).append("\" foreignKey=\"").append(fieldSystem).append("\">\n")
				.append("\t\t<Hierarchy hasAll=\"true\">\n").append(getInlineTable(listId, listName)).append("\t\t\t<Level name=\"").append(fieldDisplay)
				.append("\" column=\"id\" nameColumn=\"desc\" uniqueMembers=\"true\"/>\n").append("\t\t</Hierarchy>\n").append("\t</Dimension>\n");
	}

	private StringBuilder getInlineTable(String listId, String listName)
	{
		// Id and names are separated by linebreaks
		String[] value = listId.split("\n");
		String[] texts = listName.split("\n");
		StringBuilder s = new StringBuilder();
		s.append("\t\t\t<InlineTable alias=\"enumeration\">\n");
		s.append("\t\t\t\t<ColumnDefs>\n");
		s.append("\t\t\t\t\t<ColumnDef name=\"id\" type=\"Numeric\"/>\n");
		s.append("\t\t\t\t\t<ColumnDef name=\"desc\" type=\"String\"/>\n");
		s.append("\t\t\t\t</ColumnDefs>\n");
		s.append("\t\t\t\t<Rows>\n");
		try
		{
			for (int i = 0; i < value.length; i++)
				s.append(getInlineTableElement(value[i], texts[i]));
		}
		catch (Exception e)
		{}
		s.append("\t\t\t\t</Rows>\n");
		s.append("\t\t\t</InlineTable>\n");
		return s;
	}

	private StringBuilder getInlineTableElement(String id, String name)
	{
		StringBuilder s = new StringBuilder();
		s.append("\t\t\t\t\t<Row>\n");
		s.append("\t\t\t\t\t\t<Value column=\"id\">" + id + "</Value>\n");
		s.append("\t\t\t\t\t\t<Value column=\"desc\">" + name + "</Value>\n");
		s.append("\t\t\t\t\t</Row>\n");
		return s;
	}

	public static void main(String[] args)
	{

	}
}
