/*
 * Sends users batched notification mails: one mail per user, gathering every unsent notification
 * for a user whose NotifyFrequency is positive and whose NotifyTimestamp is older than that many
 * minutes. Rows come ordered by UserID, so execute can walk them in one pass. It sends the
 * buffered text whenever the user changes and once more after the loop, marks each row sent, and
 * refreshes each user's notify timestamp once. Afterwards it runs the notificationDelete query
 * with serviceNotificationDeleteAfterDays as its parameter. It uses the conn opened by
 * Service.executeInitialize.
 */
package dk.p2e.blanket.services;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.queries.NamedQuery;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.handler.SendMailInterface;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SendUserNotifications extends Service {
	/**
	 * ORDER BY UserID is what makes grouping work: execute only compares each row's user with the
	 * previous row's, so without it a user could get several mails in one run.
	 */
	String selectNotificationsSQL =
		"SELECT " +DbNames.NOTIFICATION+ ".*, user.Name, user.Email, form.SagNavn" +
		" FROM " +DbNames.NOTIFICATION+
		" JOIN " +DbNames.USER+ " ON " +DbNames.NOTIFICATION+ ".UserID = " +DbNames.USER+ ".UserID" +
		" JOIN " +DbNames.FORM+ " ON " +DbNames.NOTIFICATION+ ".SagID = " +DbNames.FORM+ ".SagID" +
		" WHERE IsSent=0 AND " +
			"user.NotifyFrequency > 0 AND "+
			DbConnection.ageMinutesExpression( "NotifyTimestamp" )+ " > user.NotifyFrequency" +
		" ORDER BY UserID";
	
	/**
	 * collects notifications that are past due, user by user
	 * writes it to the message part and marks them as processed
	 */
	public void execute() {
		ResultSet rs = null;
		PreparedStatement psNote = null;
		PreparedStatement psUser = null;
		
		try {
			psNote = conn.prepareStatement( NamedQuery.notificationSent );
			psUser = conn.prepareStatement( NamedQuery.notificationUserTimestampRefresh );
			int CurrentUserID = 0, lastUserID = 0;
			String lastEmail = "";
			// This local builder shadows the inherited message field, so the mail text never
			// reaches the service log.
			StringBuilder message = new StringBuilder();
			
			rs = conn.createStatement().executeQuery( selectNotificationsSQL );
			while ( rs.next() ) {
				CurrentUserID = rs.getInt( "UserID" );
				String messagePart = buildMessagePart(
                    rs.getString( "SagNavn" ),
                    rs.getString( "ItemResume" ),
                    rs.getString( "MessageTitle" ),
                    rs.getString( "MessageBody" ),
                    rs.getInt( "SagID" ),
					rs.getInt( "DataID" )
				);
				// Example: rows for users 7, 7, 9. The first row starts user 7 without sending,
				// because lastUserID is still 0. The third row sends user 7's two parts, resets
				// the buffer and starts user 9, whose mail goes out after the loop.
				if ( lastUserID != CurrentUserID ) {
					if ( lastUserID > 0 ) {
						SendMailInterface.sendMessage( lastEmail, message.toString() );
						message = new StringBuilder();
					}
					lastUserID = CurrentUserID;
					lastEmail = rs.getString( "Email" );

					// The user's notify timestamp is refreshed once, on that user's first row,
					// which restarts their frequency window.
					psUser.clearParameters();
					psUser.setInt( 1, CurrentUserID );
					psUser.execute();
				}
				message.append( messagePart );
				
				// Each row is marked sent as soon as its part is appended to the buffer.
				psNote.clearParameters();
				psNote.setInt( 1, rs.getInt( "ID" ) );
				psNote.execute();
			}
			// send the collected messages of the last user
			if ( lastUserID > 0 ) {
				SendMailInterface.sendMessage( lastEmail, message.toString() );
			}
			
			DbConnection.executePreparedUpdate( 
				NamedQuery.notificationDelete,
				Policy.serviceNotificationDeleteAfterDays,
				conn
			);
		}
		catch ( SQLException ex ) {
			EventHandler.addEventERROR( EventHandler.DOMAIN_SERVICE, "Send user notifications failed", this, ex );
		}
		finally {
			DbClose.close( rs );
			DbClose.close( psNote );
			DbClose.close( psUser );
		}	
	}

	/**
	 * builds a message piece for the user mail
	 * @param SolutionName
	 * @param itemResume
	 * @param messageTitle
	 * @param messageBody
	 * @param SagID
	 * @param DataID
	 * @return a partial message
	 */
	private String buildMessagePart(String SolutionName, String itemResume, String messageTitle, String messageBody, int SagID, int DataID) {
		// When no body is stored, one is built from the form name, the item resume and a link to
		// the item made from SagID and DataID; the title is used as given.
		if ( Parser.isEmpty( messageBody ) ) {
			messageBody = SolutionName + ": " + itemResume + "\n" + SendMailInterface.getLinkToItem( SagID, DataID);
		} 
		return 
			"<b>" + messageTitle + "</b>\n" +
			messageBody + "\n" +
			"<hr>";
	}
	
	/**
	 * Runs the service once against a local database with pooling off. It assigns conn directly
	 * instead of calling executeInitialize, so no runtime or result logging happens.
	 */
	public static void main( String[] args ) {
		Policy.connectionPoolActive = false;
        DbConnection.setConnectionInformation( 1, "localhost", "sampledb", "sampledbtest",
         "db_user", "db_password" );
        new DbConnection(); // configure the database class
        Connection conn  = DbConnection.getConnectionLive();

        SendUserNotifications s = new SendUserNotifications();
        s.conn = conn;
        s.execute();
	}
}
