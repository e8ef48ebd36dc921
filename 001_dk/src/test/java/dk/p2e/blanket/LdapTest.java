/*
 * Checks LDAP logon and the LDAPimport service against a directory with users and groups. A fresh
 * install gets two directory-mapped groups, Sales allowed to create users and Support not, plus an
 * active import service row. Only then does the server start with LDAP authentication, user
 * creation and group upkeep on logon enabled. Tests read results straight from the live schema
 * through lookup and log in through login.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;

import java.sql.Connection;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LDAP against the directory of stubs/ (an in-memory directory server with the users and groups of
 * stubs/directory.ldif): login of a directory user, who is created when a group that may create
 * users holds him; the wrong password; and the LDAPimport service filling ldapgroup and ldapuser.
 */
public class LdapTest {

    static AppServer app;
    /**
     * Used both as Sales' LDAPNAME and to find the imported group, so the two must match exactly.
     */
    static final String SALES = "CN=Sales,OU=Groups,DC=wt,DC=example";

    @BeforeClass
    public static void install() throws Exception {
        // The group and service rows must exist before the server is built, so they are inserted
        // right after the reset.
        Install.fresh();
        try (Connection root = Install.root()) {
            // the administrator's groups for the directory's groups, and the import service
            RecordTest.sql(root, "INSERT INTO " + Install.LIVE + ".usergroup (Groupname,LDAPNAME,AllowCreateUsers) VALUES ('Sales',?,1),"
                    + " ('Support','CN=Support,OU=Groups,DC=wt,DC=example',0)", SALES);
            // The 1440-minute interval is not waited for. The import test polls the ldapuser table
            // instead.
            RecordTest.sql(root, "INSERT INTO " + Install.LIVE + ".service (JobName,ClassName,IsActive,MinutesInterval) VALUES ('LDAP import','dk.p2e.blanket.services.LDAPimport',1,1440)");
        }
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of("Policy.ldapAuthentication", "true", "Policy.ldapCreateUsers", "true",
                "Policy.ldapMaintainGroupsOnLogon", "true", "Policy.serviceDaemonHeartbeatSeconds", "1"));
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /**
     * Opens a new root connection per call and prefixes the live schema. A query without a row
     * gives null, which the refusal test relies on.
     */
    static String lookup(String column, String table, String where) throws Exception {
        try (Connection root = Install.root()) {
            return DbConnection.dLookup(column, Install.LIVE + "." + table, where, root);
        }
    }

    /**
     * Logs out first so that a session left by an earlier call cannot make a login look
     * successful. Success means the final response path ends in /main.
     */
    static boolean login(String user, String password) throws Exception {
        app.get("login?logout=1");
        return app.post("login", Map.of("login", user, "password", password)).uri().getPath().endsWith("/main");
    }

    @Test
    public void directoryUserIsCreatedAtFirstLoginAndLogsInAgain() throws Exception {
        assertTrue(login("karen", "Karen-Secret-1"));
        assertEquals("Karen Holm", lookup("Name", "user", "USERNAME='karen'"));
        assertEquals("wt11-karen@example.com", lookup("EMAIL", "user", "USERNAME='karen'"));
        assertEquals("CN=karen,OU=Users,DC=wt,DC=example", lookup("LDAPNAME", "user", "USERNAME='karen'"));
        String UserID = lookup("UserID", "user", "USERNAME='karen'");
        // Karen's membership row points at Sales, the group in the install that may create users.
        assertEquals(lookup("GroupID", "usergroup", "Groupname='Sales'"), lookup("GroupID", "usergroupmember", "UserID=" + UserID));
        // known now: the directory checks the password
        assertTrue(login("karen", "Karen-Secret-1"));
    }

    @Test
    public void wrongPasswordOrNoCreatingGroupIsRefused() throws Exception {
        assertTrue(!login("karen", "Wrong-Secret"));
        // Support may not create users
        assertTrue(!login("lars", "Lars-Secret-1"));
        // The refused login left no user row behind.
        assertEquals(null, lookup("UserID", "user", "USERNAME='lars'"));
    }

    @Test
    public void importServiceCopiesTheDirectorysGroupsAndUsers() throws Exception {
        // Polls up to 60 times at 500 ms (about 30 seconds) until ldapuser holds three rows.
        // dLookup returns text, hence the comparison with "3".
        for (int i = 0; i < 60 && !"3".equals(lookup("COUNT(*)", "ldapuser", "")); i++) {
            Thread.sleep(500);
        }
        assertEquals("Sales", lookup("Groupname", "ldapgroup", "LDAPNAME='" + SALES + "'"));
        assertEquals("2", lookup("COUNT(*)", "ldapgroup", ""));
        assertEquals("Lars Dahl", lookup("Name", "ldapuser", "USERNAME='lars'"));
        assertEquals("wt11-lars@example.com", lookup("EMAIL", "ldapuser", "USERNAME='lars'"));
    }
}
