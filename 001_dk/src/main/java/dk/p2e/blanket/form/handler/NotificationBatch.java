/*
 * Collects notifications for one record (SagID, DataID) in memory and writes them in one pass.
 * notifyUser and notifyGroup add entries keyed by user and title, so a user reached through
 * several groups gets one note per title. executeStatements then inserts one row per note with a
 * shared prepared query and, when policy allows, queues an email first.
 */
package dk.p2e.blanket.form.handler;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.queries.NamedQuery;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.server.UserOnlineList;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Batches notifications to avoid multiple messages to the same users
 *
 */
public class NotificationBatch {
    
    int SagID = 0;
    int DataID = 0;
    
    Connection conn;
    
    public NotificationBatch(int SagID, int DataID, Connection conn) {
        this.SagID = SagID;
        this.DataID = DataID;
        this.conn = conn;
    }

    /**
     * Maps "<UserID>@<title>" to Note. The Hashtable is raw, so values are cast back to Note when
     * read.
     */
    Hashtable users = new Hashtable();

    public void notifyGroup(String title, String message, int GroupID) {
        notifyGroup(title, message, false, GroupID);
    }
    public void notifyGroup(String title, String message, boolean isMessageHeader, int GroupID) {
        // Group ids of zero or below are ignored.
        if(GroupID <= 0) {
            return;
        }
        
        int[] usersToNotify = UserHandler.getUsersFromGroup(GroupID, conn);
        for(int i = 0; i < usersToNotify.length; i++) {
            notifyUser(title, message, isMessageHeader, usersToNotify[i]);
        }
    }

    public void notifyUser(String title, String message, int UserID) {
        notifyUser(title, message, false, UserID);
    }
    /**
     * The first note for a user and title wins, and a later call with the same pair keeps the
     * earlier message. The online alert is still set on every call, duplicates included.
     */
    public void notifyUser(String title, String message, boolean isMessageHeader, int UserID) {
        String key = UserID + "@" + title;
        if (!users.containsKey(key)) {
            users.put(key, new Note(title, message, isMessageHeader, UserID));
        }
        
        if(Policy.userOnlineList && Policy.userOnlineAlertOnNewNotification) {
            UserOnlineList.setNotificationForUser(UserID);
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // INNER CLASSES
    // ////////////////////////////////////////////////////////////////////////
    class Note {
        public int UserID;
        public String title;
        public String message;
        public boolean isMessageHeader;
        public Note(String title, String message, boolean isMessageHeader, int UserID) {
            this.UserID = UserID;
            this.title = title;
            this.message = message;
            this.isMessageHeader = isMessageHeader;
        }
        public String getTitle() {
            return title;
        }
        /**
         * The resume argument has no effect on the result.
         */
        public String getMessage(String resume) {
            return message;
        }
        /**
         * Uses the text after the first colon as the subject: "Alert: Status changed" gives
         * "Status changed" and "a:b:c" gives "b". A title with no colon is used whole.
         */
        public String getEmailSubject() {
            String[] s = title.split(":");
            if(s.length > 1) {
                return s[1].trim();
            }
            return title;
        }
        
        public String getEmailBody() {
            return message;
        }
    }

    public boolean isEmpty() {
        return users.isEmpty();
    }

    /**
     * Inserts one row per note and returns false if any step throws; the loop stops there, and
     * later notes are not written. Hashtable enumeration order is unspecified, so rows do not
     * follow the order in which notes were added.
     */
    public boolean executeStatements(String itemResume) {
        boolean result = true;
        PreparedStatement st = null;

        try {
            st = conn.prepareStatement(NamedQuery.notificationCreate);

            Enumeration en = users.elements();
            while(en.hasMoreElements()) {
                Note n = (Note) en.nextElement();
                
                int sent = 0;
                // The sent flag is 1 only when direct sending is enabled and the mail was queued;
                // otherwise it stays 0.
                if(Policy.serviceStatusActionSendDirectly && sendMailDirectly(n)) {
                    sent = 1;
                }

                st.setString(1, itemResume);
                st.setString(2, n.getTitle());
                st.setString(3, n.getMessage(itemResume));
                st.setInt(4, n.UserID);
                st.setInt(5, SagID);
                st.setInt(6, DataID);
                st.setInt(7, sent);
                st.execute();
                // Clearing the parameters before the next note keeps values from carrying over.
                st.clearParameters();
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        } finally {
            DbClose.close(st);
        }

        return result;
    }
    /**
     * Returns false when the user has no EMAIL value or queuing throws, and the note is then
     * stored with sent 0.
     */
    private boolean sendMailDirectly(Note n) {
        try {
            String to = DbConnection.dLookup("EMAIL", "user", "UserID=" + n.UserID, conn);
            if(Parser.isEmpty(to)) {
                return false;
            }
            SendMailInterface.sendMessageQueued(to, n.getEmailSubject(), n.getEmailBody(), conn);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
