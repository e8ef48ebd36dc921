package dk.p2e.blanket.codeunit;

import dk.p2e.blanket.logging.EventHandler;

/**
 * One instance is reused for many execute() calls and then finalize() once.
 */
public abstract class CodeunitStatusaction {

  public abstract void execute(int sagID, int dataID, int statusID);

  /**
   * Called after the status actions have executed. Used to cleanup and commit ex. to files.
   */
  @Override
  public abstract void finalize();

  protected final void errorRegistration(Exception e) {

    EventHandler.addEventERROR(EventHandler.DOMAIN_CODEUNIT, "Codeunit failed", this, e);
  }
}
