/*
 * Runs one round of periodic server housekeeping: clearing old sessions and stale online users,
 * applying server changes, and processing queued upload tasks when the upload policy allows it.
 * run calls execute only while the enabled flag is set, and enable and disable toggle that flag.
 */
package dk.p2e.blanket.form.server;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.handler.threads.UploadFileTaskHandler;
import dk.p2e.util.Systemout;
import dk.lanlarex.api.SessionFactory;

/**
 * Scheduled monitor of sessions, online users and server changes.
 * Access is controlled by ServerDaemonInterface.
 */
public class ServerDaemon implements Runnable {

  /**
   * ServerMonitor class does not need finalizing.
   */
  public void destroy(){
  }

  public void create(){
  }

  public void execute(){
    SessionFactory.cleanupOldSessions();
    UserOnlineList.cleanupUsersIfNeeded();
    ServerInstance.checkAndHandleChanges();
    if(Policy.debugDaemonActivity){
      Systemout.printserver("SERVER INSTANCE daemon executed");
    }
    if(Policy.uploadThreadProcessing){
      // Upload tasks are started only when the handler reports that it is not already running.
      if(UploadFileTaskHandler.isNotRunning()){
        UploadFileTaskHandler.processTasks();
      }
    }
  }

  /**
   * The flag is static, so enable or disable on any instance gates run for every instance.
   */
  public static boolean enabled = true;

  @Override
  public void run(){
    if(enabled){
      execute();
    }
  }

  public void enable(){
    enabled = true;
  }

  public void disable(){
    enabled = false;
  }

}
