package dk.p2e.blanket.form.server;

import dk.p2e.blanket.services.ServiceDaemonInterface;

import javax.ejb.Schedule;
import javax.ejb.Stateless;

/**
 * SchedulerEJB
 * Enterprise Java Bean for scheduling execution of the server and service daemons.
 */
@Stateless
public class  SchedulerEJB{

    /**
     * Timer service call.
     * Runs the server daemon once a minute, at second 1.
     */
    @Schedule(second = "1", minute = "*",hour = "*", persistent = false)
    public void runDaemonServer() { 
        // Both timer methods skip their work until the server instance reports it has started, so
        // daemons never run during startup or after shutdown.
        if(ServerInstance.isServerStarted()){
            ServerDaemonInterface.execute();
        }
    }

    /**
     * Timer service call.
     * Runs the service daemon once a minute, at second 30.
     */
    @Schedule(second = "30", minute = "*",hour = "*", persistent = false)
    public void runDaemonService() { 
        if(ServerInstance.isServerStarted()){
            // Runs at second 30, half a minute after the server daemon, so the two daemons never
            // fire in the same second.
            ServiceDaemonInterface.execute();
        }
    }
}
