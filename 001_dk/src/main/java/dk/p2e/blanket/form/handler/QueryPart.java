/*
 * Holds one term of a search query (a field, an operator code and a value) and renders it three
 * ways: as an SQL WHERE fragment through getSqlCriterion, as HTML-entity text through
 * getDisplayCriterion, and as numbered request parameters through getLinkParameter. The SQL and
 * display paths both go through translateOperator, which switches on the operator code and hands
 * the date, side-table, list and related-record cases to helper methods. The OR and AND codes make
 * a connector part rather than a criterion. At construction IN_LIST becomes EQUALS plus a
 * multiple-value flag, and appendListValue then extends the comma list that translateInList
 * expands.
 */
package dk.p2e.blanket.form.handler;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;

public class QueryPart implements Serializable
{

	/**
	 * Expected as "<table>.<field>": the side-table and related-record builders split it on the
	 * dot, and getLinkParameter drops everything up to the first dot.
	 */
	String fieldName="";
	String fieldDisplayname;
	int operator=0;
	String value="";
	boolean isCriterion=true;
	boolean isOR=false;
	boolean isAND=false;
	
	/**
	 * Both constructors treat code 0 as an OR connector and 1000 as an AND connector; neither code
	 * is a criterion.
	 */
	public static final int OR=0;
	public static final int AND=1000;
	public static final int EQUALS=1;
	public static final int LESS=2;
	public static final int MORE=3;
	public static final int NOT_EQUAL=4;
	public static final int LESS_OR_EQUALS=5;
	public static final int MORE_OR_EQUALS=6;
	public static final int CONTAINS=7;
	public static final int STARTS_WITH=8;
	public static final int END_WITH=9;
	public static final int IS_NULL=10;
	public static final int NOT_NULL=11;

	
	public static final int IN_DAY=15;
	public static final int IN_MONTH=16;
	public static final int IN_YEAR=17;

	public static final int HAS=20;
	public static final int HAS_NOT=21;
	public static final int HAS_NONE=22;
	public static final int HAS_ANY=23;

	public static final int IN_LIST=24; //pseudo operator
	public static final int VIEW=25;
	public static final int VIEW_NOT=26;


	public static final int LONGJOIN=99; //Long query with subselect used for related records

	/**
	 * Returns true only for IS_NULL, NOT_NULL, HAS_ANY and HAS_NONE, the operators that can be
	 * used with no value; any other code, including 0, returns false.
	 */
	public static boolean allowEmptyValue(int operator)
	{
		switch (operator)
		{
			case IS_NULL : return true;
			case NOT_NULL : return true;
			case HAS_ANY : return true;
			case HAS_NONE : return true;
		}
		return false;
	}

	/**
	 * With display true this returns HTML-entity notation, using the display value when it is not
	 * null. With display false it returns an SQL fragment with the value escaped by
	 * DbConnection.escapeSQL and quoted. Unknown codes yield an empty string.
	 */
	public String translateOperator(String fieldName, int operator, String value, boolean display)
	{
		if(isMultipleValues) //multiple values span multiple operators; thus this must be first in evaluation
			return translateInList(fieldName,value,display);

		// These cases run before the value is replaced or escaped: IN_MONTH escapes on its own,
		// VIEW and VIEW_NOT return the value itself as the SQL text, and LONGJOIN reads
		// fieldRequestValue instead.
		switch (operator)
		{
			case IN_MONTH : return dateFilterMonth(fieldName, value, display);
			case VIEW : return (display ? fieldName + " &isin; {"+fieldDisplayValue+"}" : value);
			case VIEW_NOT : return (display ? fieldName + " &notin; {"+fieldDisplayValue+"}" : value);
			case LONGJOIN : return relatedSubselect(display);
		}

		//allow use of fielddisplayvalue
		if (display)
		{
			if (this.fieldDisplayValue != null)
				value=this.fieldDisplayValue;
		}
		else
		{
			value = DbConnection.escapeSQL(value);
		}

		switch (operator)
		{
			case EQUALS : return (display ? fieldName + " = " + value : fieldName + " = '" + value + "'");
			case LESS : return (display ? fieldName + " < " + value : fieldName + " < '" + value + "'");
			case MORE : return (display ? fieldName + " > " + value : fieldName + " > '" + value + "'");
			case NOT_EQUAL : return (display ? fieldName + " &ne; " + value : fieldName + " <> '" + value + "'");
			case LESS_OR_EQUALS : return (display ? fieldName + " &le; " + value : fieldName + " <= '" + value + "'");
			case MORE_OR_EQUALS : return (display ? fieldName + " &ge; " + value : fieldName + " >= '" + value + "'");
			// Example: with field T.Name and value ab, CONTAINS gives T.Name LIKE '%ab%' in SQL
			// and T.Name &asymp; ...ab... on display.
			case CONTAINS : return (display ? fieldName + " &asymp; ..." + value + "..." : fieldName + " LIKE '%" + value + "%'");
			case STARTS_WITH : return (display ? fieldName + " &asymp; " + value + "..." : fieldName + " LIKE  '" + value + "%'");
			case END_WITH : return (display ? fieldName + " &asymp; ..." + value : fieldName + " LIKE '%" + value + "'");
			case IS_NULL : return (display ? fieldName + " = " + "&empty;" : fieldName + " IS NULL ");
			case NOT_NULL : return (display ? fieldName + " &ne; " + "&empty;" : fieldName + " IS NOT NULL ");
			
			// IN_DAY and IN_YEAR come after the shared step, so in SQL mode they receive the
			// escaped value and in display mode the display value.
			case IN_DAY :  return dateFilterDay(fieldName, value, display);
			case IN_YEAR : return dateFilterYear(fieldName, value, display);
			
			
			// HAS and HAS_NOT test one lookup ID in the side table; HAS_NONE and HAS_ANY test
			// against every lookup ID defined for the field.
			case HAS : return sideTableSubselect(fieldName, value, false, display);
			case HAS_NOT : return sideTableSubselect(fieldName, value, true, display);
			case HAS_NONE : return sideTableSubselectEmpty(fieldName, true, display);
			case HAS_ANY : return sideTableSubselectEmpty(fieldName, false, display);
		}
		return "";
	}

	/**
	 * In SQL mode each comma-separated part is parsed with Parser.getInteger and the list is
	 * prefixed with 0, so "5, 7" becomes field IN (0,5,7) and the list is never empty. In display
	 * mode the display value is used as the list.
	 */
	private String translateInList(String fieldName, String value, boolean display)
	{
		if(display)
		{
			value = this.fieldDisplayValue;
		}
		else
		{
			String[] parts = value.split(",");
			value = "0";
			for (int i = 0; i < parts.length; i++)
			{
				value += "," + Parser.getInteger(parts[i].trim());
			}
		}
		return fieldName + " IN ("+value+")";
	}


  /** Mark current querypart as multiple value selection type.*/
	boolean isMultipleValues=false;
	
	/** Method to allow adding extra query terms for multiple value selection for some fields.<BR>
	 * Values will be concatenated with comma (,) into field value, and shown in displayValue.*/
	public void appendListValue(String listValue, String displayValue)
	{
		// Each call adds one entry: a part built with value 5 and display A, followed by
		// appendListValue("7","B"), holds value "5,7" and display "A, B".
		fieldDisplayValue = fieldDisplayValue + ", " + displayValue;
		this.value = this.value + "," + listValue + "";
		this.isMultipleValues=true;
	}
	
/**
 * Covers one yyyy-mm-dd date from 00:00:00 to 23:59:59 inclusive; the SQL bounds use the part's
 * own fieldName field, while the display text uses the fieldname argument.
 */
public String dateFilterDay(String fieldname, String fieldValue, boolean display)
{
	if(display)
	{
		return fieldname + " in day " + fieldValue;
	}

	String periodStart = fieldName + " >= '" + fieldValue + " 00:00:00'";
	String periodEnd = fieldName + " <= '" + fieldValue + " 23:59:59'";	
	return "(" + periodStart  + " AND "  + periodEnd + " )";
}

public String dateFilterMonth(String fieldname, String fieldValue, boolean display)
{
	// Keeps the first seven characters, the length of the sample "2008-01", so 2008-03-15 becomes
	// 2008-03; a shorter value makes substring throw.
	fieldValue = fieldValue.substring(0, "2008-01".length());

	if(display)
	{
		return fieldname + " in month " + fieldValue;
	}
	fieldValue = DbConnection.escapeSQL(fieldValue);
	String periodStart = fieldName + " >= '" + fieldValue + "-01'";
	// The upper bound uses day 31 for every month, for example 2008-02 gives >= '2008-02-01' and
	// <= '2008-02-31 23:59:59'.
	String periodEnd = fieldName + " <= '" + fieldValue + "-31 23:59:59'";	
	return "(" + periodStart  + " AND "  + periodEnd + " )";
}

public String dateFilterYear(String fieldname, String fieldValue, boolean display)
{
	fieldValue = fieldValue.substring(0, "2008".length());

	if(display)
	{
		return fieldname + " in year " + fieldValue;
	}
	
	String periodStart = fieldName + " >= '" + fieldValue + "-01-01'";
	String periodEnd = fieldName + " <= '" + fieldValue + "-12-31 23:59:59'";	
	return "(" + periodStart  + " AND "  + periodEnd + " )";
}
	
	
	/**
	 * Builds a count over the side table (table name plus MULTIRELATION_POSTFIX), correlated to
	 * the outer table on DataID; > 0 means the record has the lookup value and = 0 means it lacks
	 * it.
	 */
	public String sideTableSubselect(String fieldName, String value, boolean isNOT, boolean display)
	{
		if (display)
		{

			if (isNOT)
			{
				return fieldName + " &notni; " + value;
			}
			else
			{ 
				return fieldName + " &ni; " + value;
			}
		}
		// The table is the text before the first dot; with no dot, indexOf returns -1 and
		// substring throws.
		String tablename = fieldName.substring(0, fieldName.indexOf("."));

		
		String sql="(SELECT COUNT(*) FROM " +
				tablename +
				DbNames.MULTIRELATION_POSTFIX
				+ " WHERE LookupID = " + Parser.getInteger(value) +
				" AND " + tablename + ".DataID = " +tablename+DbNames.MULTIRELATION_POSTFIX+".DataID "		+
				")";
		
		if(isNOT)
		{
			sql += " = 0";
		}
		else
		{
			sql += " > 0";
			
		}
		return sql;
	}

	/**
	 * Depends on fieldID, because the field's lookup IDs are read from FORMFELTLOOKUP over a live
	 * connection that is opened and closed here.
	 */
	public String sideTableSubselectEmpty(String fieldName, boolean empty, boolean display)
	{
		if (display)
		{

			if (empty)
			{
				return fieldName + " = &empty;";
			}
			else
			{ 
				return fieldName + " &ne; &empty;";
			}
		}
		String tablename = fieldName.substring(0, fieldName.indexOf("."));

		String sidetable =tablename+DbNames.MULTIRELATION_POSTFIX;


		//Get possible LookupIDs
		StringBuilder listLookupID = new StringBuilder("(0");

		Connection conn=DbConnection.getConnectionLive();
		ResultSet rs=null;
		try
		{
			String sqlList = "SELECT LookupID FROM " + DbNames.FORMFELTLOOKUP + " WHERE FeltID=" + this.fieldID;
			rs = conn.createStatement().executeQuery(sqlList);
			while(rs.next())
			{
				// The list starts with 0, so with no lookup rows it becomes (0).
				listLookupID.append("," + rs.getInt(1));
			}
			listLookupID.append(")");
		}
		catch (Exception e)
		{
		}
		finally
		{
			DbClose.close(conn,rs);
		}

		
		
		String sql=
				"(SELECT COUNT(*) FROM " +
				sidetable +
				" WHERE " +
				tablename+".DataID = "+sidetable+".DataID" +
				" AND "+sidetable+".LookupID IN "+listLookupID.toString()+")"
 		;



		
		if(empty)
		{
			sql += " = 0";
		}
		else
		{
			sql += " > 0";
		}
		return sql;
	}

	/**
	 * Used only to find the field's lookup IDs; fieldRequestValue is what getLinkParameter sends
	 * back and what relatedSubselect parses.
	 */
	int fieldID=0;
	String fieldDisplayValue="";
	String fieldRequestValue="";

	/**
	 * Example: with fieldName X.Ref and fieldRequestValue Knapper._Navn = Yes, the result is
	 * <DATA_PREFIX>Knapper_Ref.DataID IN (SELECT DataID FROM <DATA_PREFIX>Knapper WHERE
	 * _Navn='Yes'). It returns "ERROR" unless there is exactly one "=" and two identifier
	 * segments.
	 */
	public String relatedSubselect(boolean display)
	{
		//fieldName is a query reference, anchored to the current table of the query
		String fieldNameShort = this.fieldName.split("\\.")[1];

		//fieldRequestValue has the form <table>.<field> = <field value>
		// Example   Knapper._Navn = 'Acceptér'

		String[] parts = fieldRequestValue.split("=");
		if(parts.length == 2)
		{
			String[] path = parts[0].trim().split("\\.");

			String parentTable = DbNames.DATA_PREFIX + DbConnection.escapeSQL(path[0]);
			String parentField = DbConnection.escapeSQL( path[1]);
			String parentValue = DbConnection.escapeSQL( parts[1].trim());

			if(display)
			{
				return fieldNameShort + " matches " + parentField + " = " + parts[1];
			}

			// The identifier check runs only in SQL mode, so display text is still produced for
			// names it would reject.
			if(!isIdentifier(path[0]) || !isIdentifier(path[1]))
			{
				return "ERROR";
			}

			//alias used is <parent table>_<field in this table>
			String parentAlias = parentTable + "_" + fieldNameShort;

			StringBuilder whereAdd = new StringBuilder();
			if(path.length == 2)
			{
				whereAdd.append(parentAlias).
					append(".DataID IN (").
					append("SELECT DataID FROM ").
					append(parentTable).
					append(" WHERE ").
					append(parentField).
					append("='").
					append(parentValue).
					append("'").
					append(")");
				return whereAdd.toString();
			}
		}
		return "ERROR";
	}

	/**
	 * Accepts only non-empty names made of Character.isLetterOrDigit characters and underscores.
	 */
	private static boolean isIdentifier(String name)
	{
		if (name == null || name.isEmpty())
			return false;
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '_'))
				return false;
		}
		return true;
	}
	

	/**
	 * IN_LIST is stored as EQUALS with isMultipleValues set, so translateOperator takes the list
	 * path before looking at the operator.
	 */
	public QueryPart(int _fieldID, String _fieldName, int _operator, String _value, String _fieldDisplayname, String _fieldDisplayValue, String _fieldRequestValue)
	{
		fieldID=_fieldID;
		fieldName=_fieldName;
		operator=_operator;
		value=_value;
		fieldDisplayname=_fieldDisplayname;
		fieldDisplayValue=_fieldDisplayValue;
		fieldRequestValue=_fieldRequestValue;
		if(_operator==OR)
		{
			isOR=true;
			isCriterion=false;
		}
		if(operator==AND)
		{
			isAND=true;
			isCriterion=false;
		}
		if(operator==IN_LIST) {
			//pseudo operator
			this.isMultipleValues=true;
			operator=EQUALS;
		}
	}

	/**
	 * Builds a connector-only part: fieldName and value stay empty, and isCriterion is false
	 * whatever the code.
	 */
	public QueryPart(int _operator)
		{
			operator=_operator;
			isCriterion=false;
			if(operator==OR)
			{
				isOR=true;
			}
			if(operator==AND)
			{
				isAND=true;
			}
		}

	/**
	 * OR parts return an empty string. AND parts still reach translateOperator, which has no AND
	 * case, so they also yield an empty string.
	 */
	public String getSqlCriterion()
	{
		if(!isOR)
		{
			return translateOperator(fieldName,operator,value,false);
		}
		else
		{
			return "";
		}

	}

	public String getDisplayCriterion()
	{
		return translateOperator(fieldDisplayname,operator,value, true);
	}

	/**
	 * Parameter indexes are one-based, so i=0 gives names ending in 1. For a multiple-value part
	 * this call sets operator to IN_LIST and fieldRequestValue to the comma list, while the SQL
	 * output stays the same because isMultipleValues is checked first.
	 */
	public String getLinkParameter(int i)
	{
		i++;
		String fieldNameClean = "";
		//Non-criterion parts have no field name
		if(isCriterion)
		{
			fieldNameClean = fieldName.substring(fieldName.indexOf(".") + 1);
		}
		// translate value to plain comma-separated. 
		if(isMultipleValues)
		{
			this.operator = IN_LIST;
			this.fieldRequestValue = this.value;
		}
		return "&" + HttpNames.QUERY_FIELD_PREFIX + i + "=" + fieldNameClean + "&" + HttpNames.QUERY_OPERATOR_PREFIX + i
			+ "=" + this.operator + "&"
			+ HttpNames.QUERY_VALUE_PREFIX + i + "=" + fieldRequestValue;
	}

	public boolean isValid()
	{
		return true;
	}





}
