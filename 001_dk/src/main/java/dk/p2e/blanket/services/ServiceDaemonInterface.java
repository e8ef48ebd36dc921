/*
 * Static front for a single shared ServiceDaemon handle, so code without a reference can start,
 * stop, run and query it. create builds the daemon on its first call. Every other method except
 * setInstance and isShuttingDown dereferences the handle, so create or setInstance must be called
 * first.
 */
package dk.p2e.blanket.services;

/**
 * Static interface to Runnable instance
 *
 */
public class ServiceDaemonInterface {
    private static ServiceDaemon serviceMonitorHandle;

    public static void setInstance( ServiceDaemon smh ) {
        serviceMonitorHandle = smh;
    }

    public static void start() {
        serviceMonitorHandle.enable();
    }

    public static void stop() {
        serviceMonitorHandle.disable();
    }

    /**
     * Later calls reuse the existing daemon and only rerun its create step.
     */
    public static void create() {
        // if first call
        if ( serviceMonitorHandle == null ) {
            serviceMonitorHandle = new ServiceDaemon();
        }
        serviceMonitorHandle.create();
    }

    public static void execute() {
        serviceMonitorHandle.execute();
    }

    public static void destroy() {
        serviceMonitorHandle.destroy();
    }

    public static void reload() {
        serviceMonitorHandle.signalChanges();
    }

    public static boolean isRunning() {
        return serviceMonitorHandle.isRunning();
    }

    public static boolean isShuttingDown() {
    	return false;
    }

    public static String getStatus() {
        return serviceMonitorHandle.getStatus();
    }

    public static String getLastRuntime() {
        return serviceMonitorHandle.getLastRuntime();
    }
    
    /**
     * Stops the daemon and waits up to about 10 seconds for it to stop
     *
     */
    public static void stopAndWaitForDaemonToStop() {
        // disable clears enabled, and isRunning needs enabled, so the loop normally ends at its
        // first check. Otherwise it sleeps one second per round and throws an Error once the
        // counter passes 10, after eleven sleeps.
        stop();
        
        int counter = 0;
        while ( serviceMonitorHandle.isRunning() ) {
            try {
                Thread.sleep( 1000 ); // 1 second's pause
            }
            catch ( Exception e ) {}
            if ( ++counter > 10 ) {
                throw new Error( "Cannot stop service Daemon" );
            }
        }
    }
}
