/*
 * Holds one user group row, including whether members may create users and an optional directory
 * group name.
 */
package dk.p2e.blanket.security;

public class Group {
  int GroupID;
  String GroupName;
  String LDAPNAME;
  public boolean AllowCreateUsers;

  public Group(int GroupID, String Groupname, String LDAPNAME, boolean AllowCreateUsers) {
    this.GroupID = GroupID;
    this.GroupName = Groupname;
    // Trimming here means a name of only spaces counts as no directory name, so isLDAP returns
    // false for it.
    this.LDAPNAME = LDAPNAME.trim();
    this.AllowCreateUsers = AllowCreateUsers;
  }

  public boolean isLDAP() {
    if (LDAPNAME.length() > 0) {
      return true;
    }
    return false;
  }
}
