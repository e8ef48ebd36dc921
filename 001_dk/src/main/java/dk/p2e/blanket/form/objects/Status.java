package dk.p2e.blanket.form.objects;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.i18n.Translator;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Description: This class contains information about statuses.
 * It keeps track of each status and the possible transitions from 
 * within a status to the next status.
 * 
 */

public class Status
{
	// satelite states
	public static final int   STATE_IGNORE                    = 0;
	/**
	 * These are the values of sateliteModeID. Only STATE_ACTIVE_SLAVE and STATE_READY_MASTER lock
	 * a status to its master.
	 */
	public static final int   STATE_READY_MASTER              = 1;
	public static final int   STATE_ACTIVE_SLAVE              = 2;
	public static final int   STATE_READY_SLAVE               = 3;
	public static final int   STATE_ACTIVE_MASTER             = 4;
	public static final int   STATE_ERROR_SLAVE               = 5;
	public static final int   STATE_DELETE_SLAVE              = 6;
	public static final int   STATE_CREATED_SLAVE             = 7;

	// ivars from database
	int statusID;
	String statusName;
	String styleName;
	boolean isActive;
	boolean isStateMeta;
	boolean isStateFinal;
	boolean isStateHidden;
	boolean isStateInitial;
	boolean isSkipValidate;

	/**
	 * When false, checkDependencies and performRouting return true without querying the database.
	 */
	boolean hasDependencies = false;
	boolean hasRouting = false;
	boolean doTarget = false;
	int targetMaxMin = 0;
	int sateliteModeID = 0;
	

	int targetAvgMin = 0;
	int assignGroupID = 0;

	public int getTargetAvgMin()
    {
    	return targetAvgMin;
    }

	public int getTargetMaxMin()
    {
    	return targetMaxMin;
    }

	public String instructions;
	String customStyle = "";
	String customCodes = "";
	String customEvent = "";
	boolean doStyle = false;


	/**
	 * dependencies and routings are counts. Only whether each is above zero is kept.
	 */
	public Status(int statusID, String statusName, boolean isActive, String styleName, 
			boolean isStateMeta, boolean isStateInitial, boolean isStateFinal, boolean isStateHidden, boolean isSkipValidate,boolean doTarget,
			int targetMaxMin, int targetAvgMin, int dependencies,int routings, String instructions, String customStyle, String customCodes, String customEvent,
			int assignGroupID, int sateliteModeID)
	{
		this.statusID         = statusID;
		this.statusName = statusName;
		this.styleName          = styleName;
		this.isActive  = isActive;
		this.isStateMeta       = isStateMeta;
		this.isStateFinal      = isStateFinal;
		this.isStateHidden     = isStateHidden;
		this.isStateInitial    = isStateInitial;
		this.isSkipValidate    = isSkipValidate;
		
		// With a count of 0 the dependency or routing table is never queried for this status, even
		// if rows exist there.
		if(dependencies>0)
			hasDependencies = true;
		if(routings>0)
			hasRouting = true;
			
		this.doTarget = doTarget;
		this.targetAvgMin = targetAvgMin;
		this.targetMaxMin = targetMaxMin;

		this.instructions      = instructions;
		this.customStyle      = customStyle;
		this.customCodes = customCodes;
		this.customEvent = customEvent;
		
		this.assignGroupID = assignGroupID;
		this.sateliteModeID = sateliteModeID;
	}

	@Override
	public String toString()
	{
		return "" + statusID + ": " + statusName + " active=" + isActive + " depend=" + hasDependencies;
	}

	/**
	 * Method description: get the status name 
	 * of the current status object
	 * @return String name of this status object
	 */
	public String getStatusName()
	{
		return statusName;
	}
	
	/**
	 * Method description: get the status id 
	 * of the current status object
	 * @return int id of this status object
	 */
	public int getStatusID()
	{
		return statusID;
	}
	
	/**
	 * @return true if this is a final status
	 */
	public boolean isFinal()
	{
		return isStateFinal;
	}

	/**
	 * Method description: does the 
	 * current status isHidden
	 * @return boolean - true if 
	 * 			current statusID isHidden
	 */
	public boolean isHidden()
	{
		return isStateHidden;
	}

	/**
	 * Method description: track if the current
	 * state isStateMeta
	 * @return boolean - true if current
	 * 		status is of the kind: isStateMeta
	 */
	public boolean isMeta()
		{
		return isStateMeta;
		}

	/**
	 * Determines if validation should be skipped
	 * for this status.
	 * @return true if validation should be skipped. False otherwise.
	 */
	public boolean isSkipValidate()
	{
		 return isSkipValidate;
	}

	/**
	 * A satelite status which belongs to a master element.
	 * It can then not be changed from the children
	 * @return true if the satelite mode locks this status to the master
	 */
	public boolean isSateliteMasterLocked()
	{
		if(sateliteModeID==STATE_ACTIVE_SLAVE || sateliteModeID==STATE_READY_MASTER)
			return true;
		else
			return false;
	}

	/**
	 * @return the id of the group assigned with this status
	 */
	public int getAssignGroupID()
	{
	     return assignGroupID;
	}

	public String getSelectOption()
	{
		return ElementInput.htmlOptionWithClass(""+statusID, statusName, styleName);
	}

	public String getSelectOptionI18N(int languageID)
	{
		// Only the label is translated. The option value and style class stay the same.
		String statusNameI18N = Translator.getStatus(statusID, languageID);
		return ElementInput.htmlOptionWithClass(""+statusID, statusNameI18N, styleName);
	}


	public String getSelectOptionSelected()
	{
		return ElementInput.htmlOptionSelectedWithClass("" + statusID, statusName, styleName);
	}

	public String getSelectOptionSelectedI18N(int languageID)
	{
		String statusNameI18N = Translator.getStatus(statusID, languageID);
		return ElementInput.htmlOptionSelectedWithClass("" + statusID, statusNameI18N, styleName);
	}

	/**
	 * Gets the raw, unwrapped custom defined code
	 * @return a string
	 */
	public String getCustomCodes()
	{
		// Anything Parser.isEmpty accepts comes back as an empty string.
		if (Parser.isEmpty(customCodes) )
		{
			return "";
		}
		else
		{
			return customCodes;
		}
	}

	public String getCustomEvent()
	{
		if (Parser.isEmpty(customEvent) )
		{
			return "";
		}
		else
		{
			return buildCustomEventCode();
		}
	}

	private String buildCustomEventCode()
	{
		// customEvent becomes the body of statusEventFired, which is registered to run on page
		// load, so it must be JavaScript statements.
		return (new StringBuilder("<script type='text/javascript'>\n")
		.append("function statusEventFired() {\n")
		.append(customEvent)
		.append("\n};\n")
		.append(ScriptElements.wrapOnLoad("statusEventFired"))
		.append("\n").append("</script>")).toString();
	}

	/**
	 * Filled once per Status object. Later calls ignore the Command, so a call with another SagID
	 * gets the same cached list.
	 */
	boolean nextStatusLoaded = false;
	Vector nextStatus = new Vector();
	/**
	 * API method:
	 * Get the next status elements of the status objects,
	 * if the current state has not been loaded then load status vector
	 * @param c
	 * @return Next status vector
	 */
	public Vector getNextStatus(Command c)
	{
		if(!nextStatusLoaded)
			loadNextStatus(c);
		return nextStatus;
	}

	
	
	/**
	 * Method description: load status vector
	 * with status objects according to logical
	 * database structure of the formstatus object.
	 * @param c - User access to database or other resources
	 * 			in the web container (WAR file)
	 */
	private void loadNextStatus(Command c)
	{
		// Candidates belong to the same SagID, are active and are not this status. Each is either
		// reached by a flow row from this status or marked IsGeneral. GROUP BY removes duplicates
		// caused by several flow rows.
		String sql = "SELECT "+DbNames.FORMSTATUS+".StatusID " +
			 	    "FROM "+DbNames.FORMSTATUS+" "+
			 	    "LEFT JOIN "+DbNames.FORMSTATUSFLOW+" "+
			 	    "ON "+DbNames.FORMSTATUS+".StatusID = "+DbNames.FORMSTATUSFLOW+".ToStatusID "+
			 	    "WHERE "+DbNames.FORMSTATUS+".SagID = "+c.SagID+" "+
			 	    "AND "+DbNames.FORMSTATUS+".StatusID <> "+this.statusID+" "+
			 	    "AND IsActive=1 "+
                    "AND ("+DbNames.FORMSTATUSFLOW+".FromStatusID = "+this.statusID+" OR " +
                    	DbNames.FORMSTATUS+".IsGeneral=1) " +
			 	    "GROUP BY "+DbNames.FORMSTATUS+".StatusID";

		ResultSet rs = null;
		try
		{
			rs = c.getConnection().createStatement().executeQuery(sql);
			Status s;
			while (rs.next())
			{
				// Each ID is resolved to a Status object through the Command, using the Command's
				// SagID.
				s = c.getStatus(c.SagID,rs.getInt(1));
				nextStatus.add(s);
			}


		} catch (SQLException ex)
		{
			ex.printStackTrace();
		} finally {
			DbClose.close(rs);
		}
		// Set even after an SQLException, so a failed load is never retried and the list may be
		// partial or empty.
		nextStatusLoaded = true;
	}

	/**
	 * Method description: load status vector filtered by given name 
	 * name of the next status to load from (according to the 
	 * logical structure of the formstatus table)
	 * 
	 * @param name (the name of the next formstatus)
	 * @param c - user access to datastores
	 * @return the status that was found in the loaded status according
	 * 			to the name parameter
	 */
	public Status getNextStatusByName(String name,Command c)
	{
		// Exact, case-sensitive match on the stored name, not the translated one. The first match
		// wins, and null means no match.
		Vector<Status> list = getNextStatus(c);
		for (int i=0; i<list.size(); i++)
		{
			Status s = list.get(i);
			if (s.getStatusName().equals(name) )
				return s;
		}

		// no match -> return null
		return null;
	}

	
	

	/*-----------------------------------------------
	 * Dependencies
	 -----------------------------------------------*/

	boolean loadDependencies = false;
	Vector<StatusDependency> dependencyList = new Vector<StatusDependency>();

	/**
	 * Checks the dependencies for this status.
	 * If the dependency is not yet loaded, it gets loaded from the database.
	 * @param fields the FieldCollection used to perform the evaluation of the dependency expression.
	 * @return true if the expression evaluates true or for statuses without dependency. False if not.
	 */
	public boolean checkDependencies(Connection conn, FieldCollection fields)
	{
		// No depend? - Just say OK as a quick shortcut
		if (!hasDependencies)
		{
			return true;
		}

		// Not loaded? - Load the dependencies from the database
		if (!loadDependencies)
		{
			loadDependencies(conn);
			// This is still false only after an SQLException. The status then fails, and the load
			// is tried again on the next call.
			if (!loadDependencies)
			{
				return false;
			}
		}

		// Every dependency must hold, and the first false result ends the check. An empty list
		// passes.
		for (int i=0; i<dependencyList.size(); i++)
		{
			StatusDependency dependency = dependencyList.elementAt(i);


			boolean result = dependency.evaluate(fields);
			if (result == false)
			{
				return false;
			}
		}
		return true;
	}

	private void loadDependencies(Connection conn)
	{
		ResultSet rs = null;

		String sql = "SELECT DependFeltID, DependOperator, DependExpression " +
				"FROM " + DbNames.FORMSTATUSDEPEND + " " +
				"WHERE StatusID = " + statusID;

		try
		{
			boolean anyRecords = false;
			rs = conn.createStatement().executeQuery(sql);

			while (rs.next())
			{
				int fieldID = rs.getInt(1);
				int operator = rs.getInt(2);
				String expression = rs.getString(3);

				StatusDependency dependency = new StatusDependency(fieldID, operator, expression);
				dependencyList.add(dependency);
				anyRecords = true;
			}

			// We have loaded records
			if (anyRecords)
			{
				hasDependencies = true;
			}
		} catch (SQLException ex)
		{
			ex.printStackTrace();
			// Cleared so a later retry does not add the same rows twice.
			dependencyList.clear();
			return;
		} finally {
			DbClose.close(rs);
		}

		// Also reached when no rows exist. The status then passes every check without querying
		// again.
		loadDependencies = true;
	}

	/**
	 * Routing
	 */
	boolean loadRouting = false;
	Vector<StatusRouting> routingList = new Vector<StatusRouting>();
	
	/**
	 * Performs the routings for this status.  
	 * If the routing is not yet loaded,
	 * it gets loaded from the database.
	 * @param fields the FieldCollection used to perform the evaluation of the routing expression.
	 * @return true if all routings succeed or for statuses without routing. False if not.
	 */
	public boolean performRouting(Connection conn, FieldCollection fields)
	{
		// No routing? - Just say OK as a quick shortcut
		if (!hasRouting)
		{
			return true;
		}

		// Not loaded? - Load the routings from the database
		if (!loadRouting)
		{
			loadRouting(conn);
			if (!loadRouting)
			{
				// This is false only after an SQLException. The load is tried again on the next
				// call.
				return false;
			}
		}

		for (int i=0; i<routingList.size(); i++)
		{
			StatusRouting routing = routingList.elementAt(i);
			

			// Routings run in table order and stop at the first failure. Routings before the
			// failing one have already run.
			boolean result = routing.evaluateAndUpdate(fields);
			if (result == false)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Method description: load status routing from
	 * database.
	 * @param conn
	 */
	private void loadRouting(Connection conn)
	{
		ResultSet rs = null;

		String sql = "SELECT DependFeltID, DependOperator, DependExpression, PositiveStatusID, NegativeStatusID " +
				"FROM " + DbNames.FORMSTATUSROUTING + " " +
				"WHERE StatusID = " + statusID;

		try
		{
			boolean anyRecords = false;
			rs = conn.createStatement().executeQuery(sql);

			while (rs.next())
			{
				int fieldID =  			rs.getInt("DependFeltID");
				int operator =  		rs.getInt("DependOperator");
				String expression = 	rs.getString("DependExpression");
				int posStatusID = 		rs.getInt("PositiveStatusID");
				int negStatusID = 		rs.getInt("NegativeStatusID");

				StatusRouting routing =
					new StatusRouting(fieldID, operator, expression,posStatusID,negStatusID);
				routingList.add(routing);
				anyRecords = true;
			}

			// We have loaded records
			if (anyRecords)
			{
				hasRouting = true;
			}
		} catch (SQLException ex)
		{
			ex.printStackTrace();
			// Cleared so a later retry does not add the same rows twice.
			routingList.clear();
			return;
		} finally {
			DbClose.close(rs);
		}

		// Also reached when no rows exist. Routing then always succeeds without querying again.
		loadRouting = true;
	}
	
}
