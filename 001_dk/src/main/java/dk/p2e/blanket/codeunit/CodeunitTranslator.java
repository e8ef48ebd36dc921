/*
 * Abstract codeunit that turns a stored value into text for the user, given a configuration string
 * and a database connection. errorRegistration logs failures as codeunit errors.
 */
package dk.p2e.blanket.codeunit;

import dk.p2e.blanket.logging.EventHandler;

import java.sql.Connection;

/** Used to prepare data shown for user. */
public abstract class CodeunitTranslator {

  public abstract String execute(String config, String value, Connection conn);

  protected final void errorRegistration(Exception e) {

    EventHandler.addEventERROR(EventHandler.DOMAIN_CODEUNIT, "Codeunit failed", this, e);
  }
}
