/*
 * Copies a company's allocation structure from the previous year into the selected year, then sets
 * the autocreate flag on deeper units. execute resolves the year from the user's session value or
 * the YEAR parameter and starts a concurrency session keyed by DataID. It runs
 * CopyTableBuilder.copyAll and the autocreate update, builds one message from both outcomes, ends
 * the session and returns the message with a button back to the show command.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.util.ConcurrencyCheck;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.util.Hashtable;

public class ButtonActionStructureCopy extends CodeunitPagecontent
{
	static String header = "Structure copy";
	static String message = "";

	@Override
	public String execute(Command c, Security user, Hashtable parameters)
	{
		int year = 0;
		if (user.sessionValues.hasSessionValue("PremiumAllocationYear"))
		{
			year = user.sessionValues.getSessionInteger("PremiumAllocationYear");
		}
		else if (parameters.containsKey("YEAR"))
		{
			year = Parser.getInteger((String)parameters.get("YEAR"));
		}
		// With no session value and no YEAR parameter, year stays 0 and is rejected here.
		if (year < 1900)
		{
			return "ERROR: No valid year selected";
		}
		
		// Start session
		try
		{
			ConcurrencyCheck.sessionStart(this, c.DataID, 5000);
		}
		catch (Exception e)
		{
			return e.getMessage();
		}
		
		
		// Copy the structure from the previous year
		String message = "";
		try
		{
			// Only the key's presence matters; any value, even an empty one, turns the copy option
			// on.
			boolean copyPDBI = parameters.containsKey("CopyPDBI");
			CopyTableBuilder.copyAll(c, year, ""+c.DataID, copyPDBI);
			// For year 2011 the message reads "All units copied from 2010 to 2011".
			message = "All units copied from "+(year-1)+" to "+year;

			// Runs only when copyAll succeeded. A failure here only changes the appended suffix
			// and does not undo the copy.
			message+=updateMissingAutoCreate(c, c.DataID, year);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A copy failure replaces the whole message, and the autocreate update is skipped.
			message = "Error copying structure: "+e.getMessage();
		}

		
		// End session
		ConcurrencyCheck.sessionEnd(this, c.DataID);			

		// Output the result
		return message + ElementCommand.getCodeunitFormButtonFreeform(c, c.language.SubmitPrevQuestion, "&command=show");
	}

	/**
	 * Returns a suffix for the result message rather than throwing, so the caller always gets text
	 * back.
	 */
	private String updateMissingAutoCreate(Command c, int companyId, int year)
	{
		try
		{
			String sql = getUpdateMissingAutoCreateSQL(companyId, year);
			Systemout.printsql(sql);
			DbConnection.executeUpdate(sql, c.getConnection());
			return ", and autocreate was fixed";
		}		
		catch (Exception e)
		{
			return ", but autocreate updates FAILED";
		}
		
	}
	
	/**
	 * Simple SQL update statement to set autocreate on locations with a path longer than 4 characters
	 */
	private String getUpdateMissingAutoCreateSQL(int companyId, int year)
	{
		StringBuilder	updateSQL =
			new StringBuilder("UPDATE data_allocationunit as unit\n" +
					"SET AUTOCREATE=1 \n" +
					"WHERE\n" +
					"LENGTH(unit.PATH) > 4 AND \n" +
					"unit.AUTOCREATE=0 AND \n" +
					"unit.COMPANY=");
		updateSQL.append(companyId);
		updateSQL.append(" AND \n");
		updateSQL.append("unit.YEAR=");
		updateSQL.append(year);
		updateSQL.append(";");

		return updateSQL.toString();
	}
	

}
