/*
 * Adds missing default premiums to a company's organisation structure for one allocation year.
 * execute takes the year from the user's session value or else from the YEAR parameter. It builds
 * a SessionAllocation with the flag true and gives it the command's connection for saving, then
 * refuses a locked year. Inside a concurrency session keyed by DataID it calls
 * buildDefaultPremiums, which loads the structure, runs fixMissingDefaultPremiums and records a
 * header or error lines in the allocation. The result is returned with a button back to the show
 * command. main runs the same build from the console.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.util.ConcurrencyCheck;
import dk.p2e.util.Parser;

import java.util.Hashtable;

public class ButtonActionPremiumBuilder extends CodeunitPagecontent
{
	static String header = "Premiums added";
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
		if (year < 1900)
		{
			return "ERROR: No valid year selected";
		}
		
		// The allocation is created and given its connection before the lock check, so a locked
		// year returns with this setup unused.
		SessionAllocation sa = new SessionAllocation(true);
		
		// Use this connection for saving
		sa.setConnection(c.getConnection());
		
		
		// Check the year is locked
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
			// The message of any exception from the lock check or the session start is returned as
			// the page, and no premiums are built.
			return e.getMessage();
		}
		
		
		
		buildDefaultPremiums(sa, c.DataID, year);
		

		// End session
		ConcurrencyCheck.sessionEnd(this, c.DataID);
				
		// Output the result
		return sa.getString() + ElementCommand.getCodeunitFormButtonFreeform(c, c.language.SubmitPrevQuestion, "&command=show");
	}
	
	/**
	 * Static and shared by every caller; it is passed to getStructure.
	 */
	public static boolean debugMode = false;
	
	/**
	 * Add missing default premiums to the organisation structure
	 * @param sa Session Allocation
	 * @param organisationId Organisation parameter
	 * @param year Year parameter
	 */	
	public static void buildDefaultPremiums(SessionAllocation sa, long organisationId, int year)
	{
		try
		{
			ItemOrganisation org = sa.getStructure(organisationId, year, debugMode);
			
			// Add missing default premiums
			org.fixMissingDefaultPremiums();
			
			sa.addHeader("Premiums added");
		}
		catch (Exception e)
		{
			// Errors are not rethrown. The message and each stack frame become error lines in sa,
			// so execute still reaches sessionEnd and returns output.
			e.printStackTrace();
			sa.addHeader("Premiums add error");
			sa.addError(e.getMessage());
			
			StackTraceElement[] s = e.getStackTrace();
			for (int i=0; i < s.length; i++)
			{
				sa.addError(s[i].toString());
			}
		}
		finally
		{
			// Closes the allocation session on both paths, after the header has been written.
			sa.closeSession();
		}
	}
	/**
	 * Console run for a fixed organisation and year, with pooling off, exception debugging on and
	 * the filter disabled.
	 */
	public static void main(String [] args)
	{
		Policy.connectionPoolActive = false;
		Policy.debugExceptions = true;
		
		debugMode = false;
		
		SessionAllocation sa = new SessionAllocation(true);
		sa.disableFilter = true;
		buildDefaultPremiums(sa, 89926234, 2010);
		
		System.out.println(sa.getString());
		
	}
	

}
