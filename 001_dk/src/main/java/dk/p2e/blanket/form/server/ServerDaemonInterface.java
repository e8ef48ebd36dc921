package dk.p2e.blanket.form.server;

/**
 * ServerMonitorHandle used for enterprise java bean scheduling and startup
 */
public class ServerDaemonInterface {
  /** The server monitor handle variable */
  private static ServerDaemon serverMonitorHandle;

  /**
   * Replaces the handle; the other methods throw NullPointerException until this or create has set
   * one.
   */
  public static void setInstance(final ServerDaemon smh){
    serverMonitorHandle = smh;
  }
  
  /**
   * Start/enable scheduled server monitor. 
   */
  public static void start(){
    serverMonitorHandle.enable();
  }

  /**
   * Stop/disable scheduled server monitor.
   */
  public static void stop(){
    serverMonitorHandle.disable();
  }

  /**
   * Tell server monitor to execute scheduled method. 
   */
  public static void execute(){
    // Calls run, not execute directly, so the enabled flag gates scheduled execution.
    serverMonitorHandle.run();
  }
  
 	private static boolean isCreated = false;
 	public static void create(){
 	  // Keeps a handle set earlier through setInstance and only builds a new daemon when none
 	  // exists.
 	  if(serverMonitorHandle==null){
 	  	serverMonitorHandle = new ServerDaemon();
 	  }
 	  serverMonitorHandle.create();
 	  isCreated = true;
 	}
 	
 	public static void destroy(){
 		serverMonitorHandle.destroy();
 		isCreated = false;
 	}

}
