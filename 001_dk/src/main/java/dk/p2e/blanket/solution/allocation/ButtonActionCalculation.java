/*
 * Recalculates the premium sums of one company's organisation structure for one allocation year.
 * execute reads the year from the user's session value, or else from the YEAR parameter. It
 * refuses a locked year and wraps the work in a concurrency session keyed by the command's DataID.
 * calculatePremiums loads the structure through a SessionAllocation, updates its sum lines and
 * writes a header or error lines into that allocation. execute returns that text followed by a
 * button that goes back to the show command.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.util.ConcurrencyCheck;
import dk.p2e.util.Parser;

import java.util.Hashtable;

public class ButtonActionCalculation extends CodeunitPagecontent
{
	static String header = "Calculation complete";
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
		// The session value takes precedence over the parameter. With neither, year stays 0 and is
		// rejected here, as is a parameter that parses to 0.
		if (year < 1900)
		{
			return "ERROR: No valid year selected";
		}
		
		// Check the year is editable
		try
		{
			if (YearCopyHelper.isAnyUnitLocked("allocationunit", year, c))
			{
				return "This year is locked from editing";
			}
			// Start session
			ConcurrencyCheck.sessionStart(this, c.DataID, 5000);
		}
		catch (Exception e)
		{
			// A lock check or session start that throws ends the request with the exception
			// message, before any calculation runs.
			return e.getMessage();
		}
		
		SessionAllocation sa = new SessionAllocation(false);
		calculatePremiums(sa, c.DataID, year);

		// Runs after calculatePremiums has closed its allocation session and before the
		// concurrency session is released.
		CopyTableBuilder.synchronizeAllUniqueID(c, c.getConnection());

		// End session
		ConcurrencyCheck.sessionEnd(this, c.DataID);

		// Output the result
		return sa.getString() + ElementCommand.getCodeunitFormButtonFreeform(c, c.language.SubmitPrevQuestion, "&command=show");
	}
	
	/**
	 * Static, so it is shared by every caller; it is passed to getStructure.
	 */
	public static boolean debugMode = false;
	
	/**
	 * Calculate premiums by updating the sum lines of the organisation structure
	 * @param sa Session Allocation
	 * @param organisationId Organisation parameter
	 * @param year Year parameter
	 */	
	public static void calculatePremiums(SessionAllocation sa, long organisationId, int year)
	{
		try
		{
			ItemOrganisation org = sa.getStructure(organisationId, year, debugMode);
			org.updateSumLines();
			sa.addHeader("Calculation complete");
		}
		catch (Exception e)
		{
			// Errors are not rethrown. The message and every stack frame become error lines in sa,
			// so execute still returns readable output.
			e.printStackTrace();
			sa.addHeader("Calculation error");
			sa.addError(e.getMessage());
			
			StackTraceElement[] s = e.getStackTrace();
			for (int i=0; i < s.length; i++)
			{
				sa.addError(s[i].toString());
			}
		}
		finally
		{
			// Runs on success and failure alike, after the header has been written.
			sa.closeSession();
		}
	}
	/**
	 * Runs the calculation from the console for a fixed organisation and year, with the connection
	 * pool switched off and the filter disabled.
	 */
	public static void main(String [] args)
	{
		
		Policy.connectionPoolActive = false;
		DbConnection.setConnectionInformation(1,"localhost","sandboxlive","sandboxtest","lanlarex","PASSWORD_PLACEHOLDER");
		debugMode = false;
		
		SessionAllocation sa = new SessionAllocation(false);
		sa.disableFilter = true;
		
		calculatePremiums(sa, 76491028, 2011);
		System.out.println(sa.getString());
	}
	

}
