/*
 * Holds the settings of one form interface, read from the forminterface table by loadWebInterface
 * and then consulted by callers through its public fields. loadWebInterface builds the object from
 * the first row whose InterfaceName matches, filling defaults where columns are null. testIP
 * checks a client address against filterIPList, which is only read from the row when the FilterIP
 * column is true.
 */
package dk.p2e.blanket.form.objects;

import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Interface {

    // ID
    public String interfaceName;

    // A simple container for an interface definition
    public int SagID;
    public int TemplateID;
    public int StylesheetID;
    public int WrapperID;
    public int LanguageID;
    public boolean impersonate;
    public int impersonateUserID;
    public boolean impersonatePersistent;

    public boolean allowChildRecords;

    public String messageSucces;
    public String messageFailed;
    public String responseRedirect = "";

    public boolean allowCreate;
    public boolean allowUpdate;
    public int statusCreate;
    public int statusUpdate;
    public boolean useQuestionaire;
    public boolean useSpecificRevision;

    public boolean useCaptcha;
    public int authenticationType = 0;

    public boolean useFilterIP;
    public String filterIPList;

    public int expiryAgeDays = 0;

    /**
     * Tests proposed IP address against the space separated filter list.
     * Local addresses are always accepted.
     *
     * @param IP
     * @return
     */
    public boolean testIP(String IP) {
        // The IPv6 and IPv4 loopback forms are accepted before the filter list is read.
        if (IP.equals("0:0:0:0:0:0:0:1") || IP.equals("127.0.0.1")) {
            return true;
        }

        String ip[] = filterIPList.split(" ");
        for (int i = 0; i < ip.length; i++) {
            String test = ip[i].trim();
            if (IP.startsWith(test)) {
                // Repeated spaces in the list make empty entries, and every address starts with
                // the empty string, so without this check any address would pass.
                if (test.length() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Factory style constructor for retrieving a web interface from
     * a database
     * @param interfaceName
     * @param conn
     * @return
     */
    public static Interface loadWebInterface(String interfaceName, Connection conn) {

        ResultSet rs = null;
        // The object is created before the query, so a missing row or an SQLException still
        // returns it, with default field values and a null interfaceName.
        Interface i = new Interface();
        try {
            String sql = "SELECT * FROM forminterface WHERE InterfaceName=?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, interfaceName);

            rs = ps.executeQuery();
            // Only the first matching row is read; any further rows with the same name are
            // ignored.
            if (rs.next()) {
                i.interfaceName = rs.getString("InterfaceName");
                i.SagID = rs.getInt("SagID");
                i.LanguageID = rs.getInt("LanguageID");
                i.StylesheetID = rs.getInt("StylesheetID");
                i.TemplateID = rs.getInt("TemplateID");
                i.WrapperID = rs.getInt("WrapperID");

                i.impersonate = rs.getBoolean("Impersonate");
                // The impersonation user and persistence flag are read only when impersonation is
                // on; otherwise they keep 0 and false.
                if (i.impersonate) {
                    i.impersonateUserID = rs.getInt("ImpersonateUserID");
                    i.impersonatePersistent = rs.getBoolean("ImpersonatePersistent");
                }
                i.allowChildRecords = rs.getBoolean("AllowChildRecords");

                i.allowCreate = rs.getBoolean("CreateAllow");
                i.allowUpdate = rs.getBoolean("UpdateAllow");
                i.statusCreate = rs.getInt("CreateStatusID");
                i.statusUpdate = rs.getInt("UpdateStatusID");
                i.useSpecificRevision = rs.getBoolean("UpdateSpecificRevision");

                i.messageSucces = rs.getString("ResponseSucces");
                // A null ResponseSucces column falls back to a fixed success text, and
                // ResponseFailure is handled the same way below.
                if (i.messageSucces == null) {
                    i.messageSucces = "Succesfull update";
                }
                i.messageFailed = rs.getString("ResponseFailure");
                if (i.messageFailed == null) {
                    i.messageFailed = "Operation failed";
                }

                i.useCaptcha = rs.getBoolean("Captcha");
                i.useQuestionaire = rs.getBoolean("Questionaire");
                i.useFilterIP = rs.getBoolean("FilterIP");
                if (i.useFilterIP) {
                    i.filterIPList = rs.getString("FilterAdressList");
                }
                i.authenticationType = rs.getInt("AuthenticationType");
                i.expiryAgeDays = rs.getInt("TokenExpiryDays");

                // The column is only a flag: when it is true, responseRedirect gets a fixed marker
                // text, and otherwise it keeps its initial empty string.
                if (rs.getBoolean("ResponseRedirect")) {
                    i.responseRedirect = "REDIRECTING ...";
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            // The result set is closed whether or not the query succeeded.
            DbClose.close(rs);
        }
        return i;
    }
}
