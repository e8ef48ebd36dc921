/*
 * Moves the locations and premiums of the command's company, in the selected year, from a locked
 * status to a defined status. The status codes come from configuration, with the defaults in the
 * constants below. execute calls getConfigurations first, which fills the instance fields that
 * both SQL builders read. It then runs the location update and the premium update one after the
 * other, each in its own try block. A failure in one is logged and does not stop the other.
 * Subclasses can override getConfigurations and getActionTitle to run the same statements in the
 * reverse direction.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.util.Hashtable;

public class ButtonActionUnlockStructure extends CodeunitPagecontent
{
	/**
	 * Fallback status IDs used when configuration gives no value.
	 */
	final static int statusLocationDefinedDefault = 305;  
	final static int statusLocationLockedDefault = 388;
	final static int statusPremiumDefinedDefault = 308;
	final static int statusPremiumLockedDefault = 422;
	
	/**
	 * Filled by getConfigurations on each execute call. The SQL builders read them, so they must
	 * be set before either builder runs.
	 */
	int statusLocationDefined;
	int statusLocationLocked;
	int statusPremiumDefined;
	int statusPremiumLocked;
	
	@Override
	public String execute(Command c, Security user, Hashtable parameters)
	{
		// Must run before the SQL is built, because the builders read the fields it sets.
		getConfigurations();
		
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
		
		// The company comes from the command's DataID, not from a request parameter.
		int companyId = c.DataID;		
		if (companyId == 0)
		{
			return "Error no company specified";
		}
			

		
		String locationUpdate = getUnlockLocations(companyId, year);
		try
		{
			// On success, an INFO event records the user, the action title and the company.
			DbConnection.executeUpdate(locationUpdate, c.getConnection());
			String message = "UserID:" +user.getUserID()+" has "+getActionTitle()+" locations CompanyID:"+companyId;
			EventHandler.addEventINFO(EventHandler.DOMAIN_CODEUNIT, message);
		}
		catch (Exception e)
		{
			// On failure, the SQL is printed and logged as "Failed:", and the premium update still
			// runs.
			Systemout.printsql(locationUpdate);
			EventHandler.addEventINFO(EventHandler.DOMAIN_CODEUNIT, "Failed: "+locationUpdate);			
		}
		
		String premiumUpdate = getUnlockPremiums(companyId, year);
		try
		{
			DbConnection.executeUpdate(premiumUpdate, c.getConnection());
			String message = "UserID:" +user.getUserID()+" has "+getActionTitle()+" premiums CompanyID:"+companyId;
			EventHandler.addEventINFO(EventHandler.DOMAIN_CODEUNIT, message);
		}
		catch (Exception e)
		{
			Systemout.printsql(premiumUpdate);
			EventHandler.addEventINFO(EventHandler.DOMAIN_CODEUNIT, "Failed: "+premiumUpdate);
		}
		

		
		// This text is returned whether or not either update succeeded.
		return "Structure is now "+getActionTitle(); 
	}
	
	
	
	protected void getConfigurations()
	{
		statusLocationDefined = Parser.getInteger(getConfigurationValue("statusLocationDefined",""+statusLocationDefinedDefault));
		statusLocationLocked = Parser.getInteger(getConfigurationValue("statusLocationLocked",""+statusLocationLockedDefault));
		statusPremiumDefined = Parser.getInteger(getConfigurationValue("statusPremiumDefined",""+statusPremiumDefinedDefault));
		statusPremiumLocked = Parser.getInteger(getConfigurationValue("statusPremiumLocked",""+statusPremiumLockedDefault));
	}
	
	/**
	 * Fills the log lines and the result text; subclasses override it to describe their action.
	 */
	protected String getActionTitle()
	{
		return "UNLOCKED";
	}

	/**
	 * Move every location of a company in a given year from the locked status to the defined status.

	 * @param companyId Company ID
	 * @param year Year for allocation
	 * @return a SQL string for editing the records
	 */
	private String getUnlockLocations(int companyId, int year)
	{
		// With defaults, the statement reads SET unit.StatusID = 305 WHERE unit.StatusID=388 AND
		// unit.COMPANY=... AND unit.YEAR=...
		StringBuilder	updateSQL =
			new StringBuilder("UPDATE data_allocationunit as unit\n" +
					"SET unit.StatusID = ");
		updateSQL.append(statusLocationDefined);
		updateSQL.append(" \nWHERE\n");

		updateSQL.append("unit.StatusID=");
		updateSQL.append(statusLocationLocked);
		updateSQL.append(" AND \n");
		
		updateSQL.append("unit.COMPANY=");
		updateSQL.append(companyId);
		updateSQL.append(" AND \n");
		updateSQL.append("unit.YEAR=");
		updateSQL.append(year);
		updateSQL.append(";");

		return updateSQL.toString();
	}
	
	/**
	 * Move every premium of a company in a given year from the locked status to the defined status.

	 * @param companyId Company ID
	 * @param year Year for allocation
	 * @return a SQL string for editing the records
	 */
	private String getUnlockPremiums(int companyId, int year)
	{
		// Joins each premium to its allocation unit, so the company and year filters are taken
		// from the unit. Only premiums in the locked status change.
		StringBuilder	updateSQL =
			new StringBuilder("UPDATE data_allocationunitpremium as premium \n" +
					"JOIN data_allocationunit as unit ON unit.DataID = premium.ALLOCATIONUNIT\n" +
					"SET premium.StatusID=");
		updateSQL.append(statusPremiumDefined);
		updateSQL.append(" \nWHERE\n");

		updateSQL.append("premium.StatusID=");
		updateSQL.append(statusPremiumLocked);
		updateSQL.append(" AND \n");
		
		updateSQL.append("unit.COMPANY = ");
		updateSQL.append(companyId);
		updateSQL.append(" AND ");
		updateSQL.append("unit.YEAR=");
		updateSQL.append(year);
		updateSQL.append(";");
		
		return updateSQL.toString();
	}

}
