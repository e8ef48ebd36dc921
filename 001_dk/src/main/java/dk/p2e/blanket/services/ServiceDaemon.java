/*
 * Periodic scheduler that loads the service and integration classes named in the database and runs
 * those that are due. Each execute call does nothing until more than the heartbeat interval has
 * passed since the last pass and the server is master. executeInner then reloads the instance list
 * if it was never loaded or signalChanges was called, and runs each instance in turn through
 * reflection. Instances are driven only by method name (setRuntimeParameters, needsExecution,
 * executeInitialize, execute or executeTest, executeFinalize), which Service provides. enabled and
 * isCreated are static and shared by every daemon object, while the instance list, change flag and
 * status belong to one object.
 */
package dk.p2e.blanket.services;

import dk.p2e.blanket.codeunit.JarClassLoader;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.server.ServerInstance;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.FormatDatetime;
import dk.p2e.util.Systemout;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class ServiceDaemon implements Runnable {
    static String STATE_STARTING   = "Starting service daemon ...";
    static String STATE_STOPPING   = "Stopping service daemon ...";
    static String STATE_UNKNOWN    = "Service daemon not started";
    static String STATE_RUNNING    = "Service daemon running (running)";
    static String STATE_WAITING    = "Service daemon running (waiting)";
    static String STATE_STARTED    = "Service daemon running";
    static String STATE_STOPPED    = "Service daemon shut down";
    private String message         = STATE_UNKNOWN;
    private long lastUpdate        = 0;
    private boolean isloaded       = false;
    /**
     * Minimum gap between passes. create sets a test-mode value, but execute resets it from
     * Policy.serviceDaemonHeartbeatSeconds on every enabled call.
     */
    private static int heartBeatSeconds = 5*60;

    private Vector serviceInstances  = new Vector();

    public boolean isRunning() {
        // Both flags are static; disable and destroy clear them both, so this turns false right
        // after a stop.
        return isCreated && enabled;
    }

    public String getStatus() {   
    	if ( ! ServerInstance.getIsMasterServer() ) {
            return message + " (Slave server)";
        }
        return message;
    }

    public String getLastRuntime() {
    	if ( lastUpdate > 0 ) {
    		return FormatDatetime.get( lastUpdate );
    	}
        return "Never";
    }

    public long getSecondsSinceLastRun() {
        // While lastUpdate is 0 this is the whole epoch in seconds, so the first enabled execute
        // always passes the heartbeat check.
        return ( System.currentTimeMillis() - lastUpdate ) / 1000;
    }

    public static boolean enabled = true;
    public void run() {
        execute();
    }

    public void enable() {
        if ( !isCreated ) {
            create();
        }
        enabled = true;
    }

    public void disable() {
        if ( isRunning() ) {
            destroy();
        }
        enabled = false;
    }

    private boolean changes = false;
    /**
     * Signals that the services changed. They are reloaded at the next execute cycle
     * 
     */
    public void signalChanges() {
        changes = true;
    }

    private static boolean isCreated = false;
    /**
     * create marks the daemon created and resets the change flag but leaves enabled as it was; the
     * status reads STATE_STARTING until the first pass sets STATE_RUNNING.
     */
    public void create() {
        changes = false;
        isCreated = true;
        message = STATE_STARTING;
        EventHandler.addEventINFO( EventHandler.DOMAIN_SERVICE, STATE_STARTED );
	if ( Policy.serviceTestRunMode ) {
		heartBeatSeconds = Policy.serviceDaemonHeartbeatSeconds/Policy.serviceTestSpeedupMultiplier;
	}
    }

    /**
     * synchronized, so the daemon's own thread and calls through ServiceDaemonInterface.execute
     * cannot run two passes at once on the same object.
     */
    public synchronized void execute() {

        if ( enabled ) {
        	heartBeatSeconds = Policy.serviceDaemonHeartbeatSeconds;
            long secondsGone = getSecondsSinceLastRun();
            // Example: with a 300-second heartbeat, a last pass 200 seconds ago skips the call and
            // 301 seconds ago runs one. A slave server returns without setting lastUpdate, so it
            // repeats this check on every call.
            if ( secondsGone > heartBeatSeconds ) {
            	if ( ! ServerInstance.isMasterServer() ) {
            		return;
            	}
            	ServerInstance.serviceDaemonIsAlive();
                message = STATE_RUNNING;
                // Exceptions are printed and lastUpdate is still set, so a failing pass waits a
                // full heartbeat before the next try.
                try {
                    executeInner();
                }
                catch( Exception e ) {
                    e.printStackTrace();
                }
                message = STATE_WAITING;
                lastUpdate = System.currentTimeMillis();
            }
        } else {
        	message = STATE_STOPPED;
        }
    }

    public void executeInner() {
        // reload services if not loaded yet or changed
        if ( !isloaded || changes ) {
            loadservices();
        }
        // Services run one after another in load order. An interrupt or a disable between services
        // ends the pass early; an interrupt also destroys the daemon, and Thread.interrupted
        // clears the flag.
        Enumeration s = serviceInstances.elements();
        while ( s.hasMoreElements() ) {
            executeService( s.nextElement() );
            if ( Thread.interrupted() ) {
                destroy(); 
                return;
            }
            if ( ! enabled ) {
                message = STATE_STOPPED;
                return;
            }
        }
        if ( Policy.debugDaemonActivity ) {
        	Systemout.printserver( "Server SERVICE daemon executed " + serviceInstances.size() + " services" );
        }
    }

    public void destroy() {
        isCreated = false;
        enabled = false;
        message = STATE_STOPPING;
        EventHandler.addEventINFO( EventHandler.DOMAIN_SERVICE, STATE_STOPPED );
    }

    /**
     * Loads the active services and integrations and instantiates their classes
     */ 
    private void loadservices( ) {
        // The list is emptied before the query, so a failing query leaves no services. isloaded is
        // still set afterwards, so no reload happens until signalChanges.
        serviceInstances.clear();
        Connection conn = DbConnection.getConnectionLive();
        ResultSet rs = null;
        try {
        	// Active services and integrations are merged into one list. An integration's
        	// ServiceID is IntegrationID plus 1000 times IntegrationTypeID, so integration 5 of
        	// type 2 becomes 2005.
        	String sql =
	              "SELECT ServiceID, ClassName, LastRuntime, MinutesInterval " +
	              "FROM " +DbNames.SERVICE+ " " +
	              "WHERE IsActive = 1 " +
	              "UNION " + 
	              "SELECT (integration.IntegrationID + 1000*integration.IntegrationTypeID) AS ServiceID, " +
	              	"ClassName, LastRuntime, MinutesInterval " +
	              "FROM integration " +
	              " JOIN integrationtype ON integration.IntegrationTypeID = integrationtype.IntegrationTypeID " +
	              "WHERE IsActive = 1 ";
        	Systemout.printsql( "Service query", sql );
        	rs = conn.createStatement().executeQuery( sql );
            while ( rs.next() ) {
                String className = rs.getString( "ClassName" );
                // A class that fails to load, instantiate or accept setRuntimeParameters(int,
                // long, long) is logged and skipped, and the other rows still load.
                try {
                    Class codeunit;
                    if ( Policy.codeunitLoadExternal ) {
                        codeunit  = JarClassLoader.forName( className );
                    }
                    else {
                        codeunit  = Class.forName( className );
                    }

                    Object codeInstance = codeunit.newInstance();
                    Class[] args = new Class[] { int.class, long.class, long.class };
                    // A null LastRuntime becomes 0, which setRuntimeParameters treats as never
                    // run; MinutesInterval is boxed as Long to match the long parameter.
                    Date runtime = rs.getDate( "LastRuntime" );
                    long lastruntime = 0;
                    if ( runtime != null ) {
                    	lastruntime = runtime.getTime();
                    }
                    Object[] argValue = new Object[] {
                        new Integer( rs.getInt( "ServiceID" ) ),
                        new Long( lastruntime ),
                        new Long( rs.getInt( "MinutesInterval" ) )
                      };
                    Method setRuntimeParametersMethod = codeunit.getMethod( "setRuntimeParameters", args );
                    setRuntimeParametersMethod.invoke( codeInstance, argValue );
                    serviceInstances.add( codeInstance );
                }
                catch ( Exception ex ) {
                    EventHandler.addEventERROR( EventHandler.DOMAIN_SERVICE, "Error loading service: " +className, this, ex );
                }
            }
        }
        catch ( SQLException e ) {
            EventHandler.addEventERROR( EventHandler.DOMAIN_SERVICE, "Error loading services", this, e );
        }
        finally {
            DbClose.close( conn, rs );
        }
        changes = false;
        isloaded = true;
    }

    /**
     * Runs a service instance through reflection if it is due
     * @param serviceInstance
     */
    private void executeService( Object serviceInstance ) {
        try {
            // All methods are looked up before anything runs, so a class lacking any of them is
            // logged and not run at all. In test mode, executeTest replaces execute.
            Class[] args = new Class[] {};
            Object[] argValue = new Object[] {};
            // Execute task
            Method needsExecution = serviceInstance.getClass().getMethod( "needsExecution", args );
            Method executeInitialize = serviceInstance.getClass().getMethod( "executeInitialize", args );
            Method executeMethod = serviceInstance.getClass().getMethod( "execute", args );
            Method executeFinalize = serviceInstance.getClass().getMethod( "executeFinalize", args );
            if ( Policy.serviceTestRunMode ) {
            	executeMethod = serviceInstance.getClass().getMethod( "executeTest", args );
            }
            boolean doRun = ( ( Boolean )needsExecution.invoke( serviceInstance, argValue ) ).booleanValue();
            if ( doRun ) {
                executeInitialize.invoke( serviceInstance, argValue );
                // A failure inside execute is caught separately so executeFinalize still records
                // the runtime and closes the connection. A failure in needsExecution or
                // executeInitialize skips the rest and lands in the outer catch.
                try {
                	executeMethod.invoke( serviceInstance, argValue );
                }
                catch ( Exception ee ) {
                    EventHandler.addEventERROR( EventHandler.DOMAIN_SERVICE, "Error executing service", this, ee );
                }
                executeFinalize.invoke( serviceInstance, argValue );
            }
        }
        catch ( Exception e ) {
            EventHandler.addEventERROR( EventHandler.DOMAIN_SERVICE, "Error executing service", this, e );
        }
    }

	/**
	 * Executes a service defined by serviceID by looking up the classname
	 * 
	 * @param ServiceID
	 */ 
	public void executeService( int ServiceID, String lastRuntime ) {
        Connection conn  = null;
        try {
        	conn = DbConnection.getConnectionLive();
            String className = DbConnection.dLookup(
                    "ClassName", DbNames.SERVICE, "ServiceID=" + ServiceID, conn );

            if ( className != null ) {
                Class codeunit = Policy.codeunitLoadExternal ? JarClassLoader.forName( className ) : Class.forName( className );
                Object codeInstance = codeunit.newInstance();
                Class[] args = new Class[] { int.class };
                Object[] argValue = new Object[] {
                    new Integer( ServiceID)
                };
                Method setRuntimeParametersMethod = codeunit.getMethod( "setRuntimeParameters", args );
                setRuntimeParametersMethod.invoke( codeInstance, argValue );
                executeService( codeInstance );
            }
        }
        catch ( Exception e ) {
            EventHandler.addEventERROR( EventHandler.DOMAIN_SERVICE, "Error executing service", this, e );
        }
        finally {
            DbClose.close( conn );
        }
    }
    
    /**
	 * Use this to run this as a program
	 */
	public static void main( String[] args ) {
		// Runs one pass as a standalone program. lastUpdate is 0, so the heartbeat check passes,
		// but it still runs only on a master server and while the static enabled flag is true.
		Policy.serviceTestRunMode = false;
		ServiceDaemon s = new ServiceDaemon();
		try {
			s.run();
		}
		catch( Exception ex ) {
			ex.printStackTrace();
		}
	}
}
