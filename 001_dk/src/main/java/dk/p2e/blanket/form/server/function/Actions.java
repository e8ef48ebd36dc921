package dk.p2e.blanket.form.server.function;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.SecurityEncrypt;
import dk.p2e.blanket.form.handler.SendMailInterface;
import dk.p2e.util.DbClose;

import java.sql.Connection;

/**
 * Admin actions whose result is reported as a text message.
 */
public class Actions {

	/*
	 * Sending a test email with pre configure content will prove, if the SMTP server is accessible
	 */
	public static String sendTestMail() {
		String message = "Sent mail to ["+Policy.smtpTestEmail+"]: ";
		boolean succes = false;
		try {
			succes = SendMailInterface.sendMessage(Policy.smtpTestEmail, "Testing connection", "The test was a succes !");
			// Gives e.g. "Sent mail to [address]: SUCCES"; an exception appends FAILED and its
			// message on a new line.
			message += (succes? "SUCCES" : "FAILED");
		} catch (Exception e) {
			message +="FAILED\n"+e.getMessage();
		}
		return message;
	}

	
	/*
	 * This function will encrypt all clear text passwords
	 * and report how many were encrypted.
	 */
	public static String encryptPasswords() {
		// Stays 0 if the connection or encryption throws, so a failure also reports "(0)".
		int count=0;
		Connection conn=null;
		try {
			conn = DbConnection.getConnectionLive();
			count = SecurityEncrypt.encryptAllPassword(conn);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(conn);
		}
		return "Passwords encrypted ("+count+")";
	}
	
	
}
