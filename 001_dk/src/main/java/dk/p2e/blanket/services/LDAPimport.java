package dk.p2e.blanket.services;

import dk.p2e.blanket.security.ImportLDAP;

public class LDAPimport extends Service {

  @Override
  public void execute() {
    // Groups are imported before users.
    ImportLDAP.importGroups(conn);
    ImportLDAP.importUsers(conn);
  }
}
