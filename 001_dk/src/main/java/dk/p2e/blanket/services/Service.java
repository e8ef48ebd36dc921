/*
 * Base for scheduled services run by ServiceDaemon. A subclass supplies execute, and the daemon
 * calls needsExecution, then executeInitialize, execute (or executeTest in test mode) and
 * executeFinalize, in that order. executeInitialize records the start time, clears errors and
 * message, and opens conn. execute reports through message and errors. executeFinalize derives the
 * next due time from the start time and the interval in minutes, logs the outcome, updates the
 * last runtime and closes conn.
 */
package dk.p2e.blanket.services;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.queries.NamedQuery;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.FormatDatetime;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Basisklasse til alle services
 */
public abstract class Service {
	protected int ServiceID = 0;
	private long lastruntimeStart = 0; // used to count interval between runs
	private long lastruntimeEnded = 0;
	private long nextruntimeStart = 0;
	/**
	 * Interval between runs in minutes, turned into milliseconds through minuteMillisecondFactor
	 * when the next start is computed.
	 */
	private long runtimeFrequency = 0; // aka interval
	protected boolean errors = false;
	protected String message = "";
	/**
	 * Normally 60000. executeTest divides it by serviceTestSpeedupMultiplier, so a multiplier of
	 * 10 gives 6000 and a 15-minute interval becomes 90 seconds.
	 */
	private int minuteMillisecondFactor = 60*1000;
	protected boolean logResults = true;
	protected Connection conn;
	
	protected static final String SQL_ALL_VALID_SOLUTIONS = "SELECT * FROM " + DbNames.FORM + " WHERE IsActive=1 AND StateID > 3";
	
	public abstract void execute();
	
	public final void executeTest() {
		minuteMillisecondFactor = 60*1000/(Policy.serviceTestSpeedupMultiplier);
        try {
			writeText("test: waiting 1 second");
			Thread.sleep( 1000 ); // det eneste der sker i testfasen
		}
		catch ( InterruptedException ex ) {}
	}
	
	public void setRuntimeParameters( int serviceID ) {
		this.ServiceID = serviceID;
		// nextruntimeStart stays 0 here, so needsExecution reports the instance as due at once.
		this.lastruntimeStart = System.currentTimeMillis() -1;
	}
	
	public void setRuntimeParameters( int serviceID, long lastRuntime, long frequency ) {
		this.ServiceID = serviceID;
		// A lastRuntime of 0, meaning never run, falls back to the current time minus one
		// millisecond; executeInitialize overwrites the start time anyway when a run begins.
		if ( lastRuntime > 0 ) {
			this.lastruntimeStart = lastRuntime;
		}
		else {
			this.lastruntimeStart = System.currentTimeMillis() -1;
		}
		this.runtimeFrequency = frequency;
	}
	
	/**
	 * Simple class name after the last dot, for example UserDeactivateAccount, used as the prefix
	 * of debug output.
	 */
	String serviceName = 
		this.getClass().getName().substring( 
			this.getClass().getName().lastIndexOf(".")+1 
		);

	protected final void writeText( String message ) {
		if ( Policy.debugServiceDaemon ) {
			Systemout.println( serviceName + ": " + message );
		}
	}
	/**
	 *  Skal kaldes før execute()
	 */	
	public final void executeInitialize() {
		lastruntimeStart = System.currentTimeMillis();
		errors = false;
		message = "";
		writeText( "started" );

		// ----- opret forbindelse -------
		conn = DbConnection.getConnectionLive();
	}
		
	/**
	 *  Skal kaldes efter execute()
	 */	
	public final void executeFinalize() {
		lastruntimeEnded = System.currentTimeMillis();
		// Example: a start at 10:00:00 with frequency 15 gives a next start of 10:15:00. The next
		// start is measured from the start, not the end, so a long run does not shift the
		// schedule. A frequency of 0 makes the service due on every pass.
		nextruntimeStart = this.lastruntimeStart + runtimeFrequency*minuteMillisecondFactor;
		if ( !errors ) {
			writeText( "completed with SUCCES" );
		} 
		else {
			writeText( "had ERRORS" );
		}
		writeText( "will run again at " + FormatDatetime.get( this.nextruntimeStart ) );
		// A failure while logging or updating the runtime is only printed, so the connection below
		// is still closed.
		try {
			if ( logResults ) {
				logResults();
			}
			updateLastRuntime();
		}
		catch( Exception e ) {
			Systemout.println( serviceName + ": FAILED to register runtime" );
		}

		// ----- afslut forbindelse  -------
		try {
			conn.close();
		}
		catch ( SQLException ex ) {}
	}
	
	protected void logResults() {
		int succesValue = 1;
		if ( errors ) {
			succesValue = 0;
		}
		// A log row is written only when there is a message or an error, so quiet successful runs
		// leave no entry.
		if ( message.length() > 0 || this.errors ) {
			PreparedStatement st = null;
			try {
				st = conn.prepareStatement( NamedQuery.serviceLogResults );
				st.setInt( 1, ServiceID );
				st.setInt( 2, succesValue );
				st.setString( 3, message );
				st.execute();
			}
			catch ( SQLException ex ) {
				EventHandler.addEventERROR( EventHandler.DOMAIN_SERVICE, "Could not write results to log", this, ex );
			}
			finally {
				DbClose.close( st );
			}
		}
	}

	protected void updateLastRuntime() {
		try {
			DbConnection.executePreparedUpdate( NamedQuery.serviceUpdateLastRuntime, ServiceID, conn );
		}
		catch ( SQLException ex ) {
			EventHandler.addEventERROR( EventHandler.DOMAIN_SERVICE, "Could not update last runtime", this, ex );
		}
	}	
	
	protected final void registerError( String error ) {
		// Replaces any earlier message instead of appending to it.
		message = error;
		errors = true;
	}
	
	public boolean needsExecution() {
		// nextruntimeStart is 0 until the first executeFinalize, so a newly loaded instance always
		// runs on its first check.
		if ( nextruntimeStart <= System.currentTimeMillis() ) {
			return true;
		}
		return false;
	}
}
