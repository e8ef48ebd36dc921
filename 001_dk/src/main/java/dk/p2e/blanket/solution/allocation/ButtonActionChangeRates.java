/*
 * Mass-updates one premium rate on every location that lies under the chosen allocation units.
 * When the company, the rate type or the unit list is missing, execute returns an HTML form whose
 * hidden command field points back to this class, so submitting it re-enters execute with the
 * missing values. With all values present, showUpdateResult checks the year lock and opens a
 * concurrency session and a solution session. It finds the child locations and then their premium
 * lines of the chosen type, and sets each line's rate and rate lock. It also writes one comment
 * row per location, through registerUpdate and the configuration getters below.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.util.ConcurrencyCheck;
import dk.p2e.util.Parser;
import dk.lanlarex.api.Session;
import dk.lanlarex.api.SessionFactory;
import dk.lanlarex.api.SolutionQuery;
import dk.lanlarex.api.SolutionQueryResultSet;
import dk.lanlarex.api.SolutionRecord;

import java.util.ArrayList;
import java.util.Hashtable;

public class ButtonActionChangeRates extends CodeunitPagecontent
{
	static String header = "Calculation complete";
	static String message = "";
	
	/**
	 * Request key of the new rate text box in showForm, read back by execute.
	 */
	public static final String PARAMETER_RATE_VALUE = "NewRateValue";
	
	@Override
	public String execute(Command c, Security user, Hashtable parameters)
	{
		// Keeps the user in the inherited field s, which registerUpdate later reads to get the
		// user ID.
		s = user;
		
		int year = 0;
		if (user.sessionValues.hasSessionValue("PremiumAllocationYear"))
		{
			year = user.sessionValues.getSessionInteger("PremiumAllocationYear");
		}
		else if (parameters.containsKey("YEAR"))
		{
			year = Parser.getInteger((String)parameters.get("YEAR"));
		}
		// A missing session value together with a missing YEAR parameter leaves 0, which fails
		// this check.
		if (year < 1900)
		{
			return "ERROR: No valid year selected";
		}
		
		// Get and validate parameters
		int companyId = Parser.getInteger((String)parameters.get(ReportHelper.PARAMETER_COMPANY));
		int allocationId = Parser.getInteger((String)parameters.get(ReportHelper.PARAMETER_ALLOCATIONUNIT));
		int rateType = Parser.getInteger((String)parameters.get(ReportHelper.PARAMETER_REPORTTYPE));
		String rateValueStr = (String)parameters.get(PARAMETER_RATE_VALUE);
		if (rateValueStr != null)
		{
			// Accept comma as decimal separator
			rateValueStr = rateValueStr.replace(",", ".");
		}
		double rateValue = Parser.getDouble(rateValueStr);
				
		// Show form if incomplete information
		if ((companyId == 0) | (rateType == 0) | (parameters.get(ReportHelper.PARAMETER_ALLOCATIONUNIT) == null))
		{
			return showForm(companyId, allocationId, year);
		}
		else 
		{
			// Update records of the selected units
			String [] aul = ((String)parameters.get(ReportHelper.PARAMETER_ALLOCATIONUNIT)).split(" ");
			ArrayList<Integer> allocationUnitList = new ArrayList<Integer>();
			for (int i=0; i < aul.length; i++)
			{
				allocationUnitList.add(Parser.getInteger(aul[i]));
			}
			
			return showUpdateResult(allocationUnitList, year, rateType, rateValue);
		}
	}
		
	/**
	 * Show a simple form
	 */
	public String showForm(int companyId, int allocationId, int year)
	{
		// This local builder hides the inherited s field inside showForm.
		StringBuilder s = new StringBuilder();
		
		s.append("<html><head>");
		// CSS Form
		s.append(ElementContent.getStyleImportBasic());	
		s.append("</head><body>");
		
		s.append("<h3>Mass update rates</h3>");
		
		s.append("<form method='get' action='main'>");
		// Reload the same page
		s.append(ElementInput.htmlHidden("command", getClass().getCanonicalName()));
		// Hidden elements
		s.append(ElementInput.htmlHidden(ReportHelper.PARAMETER_COMPANY, ""+companyId));
		s.append(ElementInput.htmlHidden("HideLinks", "1"));
		
		
		s.append("<table class='tableForm'>");
		
		// Select box for allocation units
		String countrySql = "SELECT country.DataID, CONCAT( country.PATH, ' ', country.NAME) " +
			"FROM data_allocationunit as root " +
			"JOIN data_allocationunit as country ON country.PARENTUNIT = root.DataID " +
			"WHERE root.COMPANY="+companyId+" " +
			"AND root.YEAR="+year+" " +
			"AND country.StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) " +
			" AND LENGTH(country.PATH) < 6 " +
			" ORDER BY country.PATH";
		
		s.append("<tr>");
		s.append("<th>Countries to update</th>");
		// The generated select tag is patched into a 20-row multiple select, which lets several
		// units come back in one parameter.
		s.append("<td>"+ElementInput.renderSelectBox(ReportHelper.PARAMETER_ALLOCATIONUNIT, ""+allocationId, countrySql, c.getConnection(), false).replace("<select ", "<select multiple size=20 ")+"</td>");
		s.append("</tr>");
		
		// Premium type 
		String premiumSql = "SELECT data_premiumtype.DataID, data_premiumtype.NAME " +
			" FROM data_premiumtype " +
			"JOIN data_companydefaultrates ON data_premiumtype.DataID = data_companydefaultrates.TYPE " +
			"WHERE data_companydefaultrates.COMPANY="+companyId+" " +
			"AND data_companydefaultrates.YEAR="+year+" " +
			"AND data_companydefaultrates.StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) " +
			" ORDER BY data_premiumtype.IGROUP";
				
		s.append("<tr>");
		s.append("<th>Premium to update</th>");
		s.append("<td>"+ElementInput.renderSelectBox(ReportHelper.PARAMETER_REPORTTYPE, ""+allocationId, premiumSql, c.getConnection(), false)+"</td>");
		s.append("</tr>");
		
		// Text box for new rate
		s.append("<tr>");
		s.append("<th>New premium rate</th>");
		s.append("<td>"+ElementInput.htmlInput(PARAMETER_RATE_VALUE, "1,0")+"</td>");
		s.append("</tr>");

		// Submit button
		s.append("<tr>");
		s.append("<td></td>");
		s.append("<td>"+ElementInput.htmlSubmitButton("Update all rates")+"</td>");
		s.append("</tr>");
		
		s.append("</table>");
		s.append("</form>");
		s.append("</body></html>");
		return s.toString();
	}
	

	
	/**
	 * Update the rates of the locations below the selected units
	 */
	public String showUpdateResult(ArrayList<Integer> allocationUnitList, int year, int rateType, double rateValue)
	{
		// Check the year is editable
		try
		{
			// The lock is checked before the concurrency session starts, so a locked year returns
			// without ever starting one.
			if (YearCopyHelper.isAnyUnitLocked("allocationunit", year, c))
			{
				return "This year is locked from editing";
			}
			// Start session
			ConcurrencyCheck.sessionStart(this, c.DataID, 5000);
		}
		catch (Exception e)
		{
			return e.getMessage();
		}
		

	
		// These counters feed the summary in the finally block, which is built even when an
		// exception stopped the loop partway.
		int recordReadyForUpdate = 0;
		int recordUpdateCounter = 0;
		StringBuilder s = new StringBuilder();
		
		s.append("<h3>Update results</h3>");
		String errorMessage = "";
				
		Session session = null; 
		try
		{
			session = SessionFactory.getSession(this);
			
			// Find locations to update
			SolutionQuery locationsInRange = session.getSolutionQuery("allocationunit");
			// Selects locations whose PARENTUNIT is one of the chosen units, so only their direct
			// children are updated, not the chosen units themselves.
			locationsInRange.addWhereInList("PARENTUNIT", allocationUnitList);
			// Each query returns at most 1000 records.
			locationsInRange.setLimit(1000);
			
			SolutionQueryResultSet parentRecords = locationsInRange.executeQuery();
			ArrayList parentRecordIdList = parentRecords.getReferenceList();
			
			// With no locations, nothing is changed and no comments are written.
			if (parentRecordIdList.size() > 0)
			{
				s.append("<p>Found "+parentRecords.size()+" locations</p>");	
				
				// Find all records to update
				SolutionQuery valueLinesToUpdate = session.getSolutionQuery("allocationunitpremium");
				valueLinesToUpdate.addWhereCriterion("TYPE", ""+rateType);
				// Restricts the premium lines to the chosen type on the locations just found.
				valueLinesToUpdate.addWhereInList("ALLOCATIONUNIT", parentRecordIdList);
				valueLinesToUpdate.setLimit(1000);
				
				SolutionQueryResultSet records = valueLinesToUpdate.executeQuery();
				recordReadyForUpdate = records.size();
				
				s.append("<p>Found "+recordReadyForUpdate+" value lines</p>");		
				
				// Update them all
				for (int i=0; i < recordReadyForUpdate; i++)
				{
					 SolutionRecord item = records.getRecord(i);
					 item.setValue("RATE", ""+rateValue);
					 // Marks each line's rate as locked at the same time as its new value is
					 // persisted.
					 item.setValue("RATELOCKED", "1");
					 item.persistChanges();
					 recordUpdateCounter++;
				}
				
				// Store comments
				for (int i=0; i < parentRecordIdList.size(); i++)
				{
					String rateTypeName = getRateName(rateType);
					registerUpdate((Integer)parentRecordIdList.get(i), rateTypeName, rateValue);
				}
			}
			else
			{
				s.append("<p>Aborted rate changes due to missing locations</p>");
			}

		}
		catch (Exception e)
		{
			// The error text is kept and appended after the summary in finally, instead of
			// replacing the output.
			errorMessage = "<hr>Error: "+e.getMessage()+"<hr>";
			e.printStackTrace();
		}
		finally
		{
			// The solution session is closed first, then the concurrency session is ended, on
			// every path after the lock check.
			if (session != null)
			{
				session.close();
			}

			// End session
			ConcurrencyCheck.sessionEnd(this, c.DataID);
			
			s.append("<p>Updated "+recordUpdateCounter+" value lines</p>");
			// Success is reported only when every value line found was updated and there was at
			// least one. For example, 3 found and 3 updated qualifies, while 0 found and 0 updated
			// does not.
			if (recordUpdateCounter == recordReadyForUpdate && recordUpdateCounter > 0)
			{
				s.append("<p>Complete succes</p>");
			}			
			
			s.append(errorMessage);
			return s.toString();
		}
	}
	
	/**
	 * Writes an audit comment such as "NAME was set to 1.5" for one location, stamped with the
	 * current user and NOW(). The row goes into the table named by getAllocationUnitTableName with
	 * "_comment" appended, so data_allocationunit_comment by default. Any exception is swallowed,
	 * so a failed comment never changes the update result shown to the user.
	 */
	public void registerUpdate(int allocationId, String rateTypeName, double rateValue)
	{
		try
		{
			// The whole message, including the rate type name looked up from the database, is
			// escaped before it is placed inside the quoted SQL literal.
			String message = DbConnection.escapeSQL(rateTypeName + " was set to " +rateValue);
			int userId = s.getUserID();
			int allocationUnitSagID = getAllocationUnitSagID();
			int allocationUnitFeltID = getAllocationUnitFeltID();
			String sql = "INSERT INTO "+getAllocationUnitTableName()+"_comment " +
					"(SagID,DataID,FeltID,UserID,Comment,Timestamp) " +
					" VALUES " +
					"("+allocationUnitSagID+","+allocationId+","+allocationUnitFeltID+","+userId+",'"+message+"',NOW())";
			
			DbConnection.executeUpdate(sql, c.getConnection());
		}
		catch (Exception e)
		{
			
		}
	}
	
	public String getRateName(int rateReference)
	{
		// Returns the NAME column of the premium type row whose DataID matches the given
		// reference.
		return DbConnection.dLookup("NAME", "data_premiumtype", "DataID="+rateReference, c.getConnection());
	}
	
	/**
	 * Get the reference ID ('SAG') for where we write comments for allocation units
	 * Obtained from configuration key 
	 * AllocationUnitSagID
	 * Default = 77
	 */
	public int getAllocationUnitSagID()
	{
		return Parser.getInteger(c.getConfigurationValue("AllocationUnitSagID", "77"));
	}
	
	/**
	 * Get the reference ID ('FELT') for where we write comments for allocation units
	 * Obtained from configuration key 
	 * AllocationUnitCommentFeltID
	 * Default = 11234
	 */
	public int getAllocationUnitFeltID()
	{
		return Parser.getInteger(c.getConfigurationValue("AllocationUnitCommentFeltID", "11234"));
	}
	
	
	/**
	 * Get the table name for allocation units
	 * Obtained from configuration key 
	 * AllocationUnitTablename
	 * Default = data_allocationunit
	 */
	public String getAllocationUnitTableName()
	{
		return c.getConfigurationValue("AllocationUnitTablename", "data_allocationunit");
	}
	

}
