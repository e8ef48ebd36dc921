package dk.p2e.blanket.form.handler;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.server.ServletURL;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.blanket.message.MailQueueInterface;
import dk.p2e.util.SendMail;
import dk.lanlarex.blanket.form.handler.message.FactoryMessageHandler;
import dk.lanlarex.blanket.form.handler.message.MessageHandler;

import java.sql.Connection;
import java.util.ArrayList;

public class SendMailInterface{

	static SendMail mailer;
	/**
	 * Creates a new SendMail from the current Policy settings on every call, so changed SMTP
	 * settings apply at once. The static field only holds the latest instance.
	 */
	public static SendMail getMailer()
	{
		mailer = new SendMail(Policy.smtpServer, Policy.smtpUsername, Policy.smtpPassword);
		return mailer;		
	}
	
	/** Send message using the application display name as subject
	 * @param to Destination (email, telephone)
	 * @param message Message content*/
	public static void sendMessage(String to, String message)
	{
		sendMessage(to,Policy.applicationDisplayName,message);
	}
	
	/**
	 * Send message to target by dispatching to the first message handler accepting the destination.
	 * @param to Destination (email, telephone)
	 * @param subject Header / subject of message
	 * @param message Message content
	 * @return result of the handler; false if no handler matches or an exception occured.
	 */
	public static boolean sendMessage(String to, String subject, String message)
	{
		try
		{
			ArrayList<MessageHandler> list =  FactoryMessageHandler.getHandlerList();
			for(int i=0; i<list.size();i++)
			{
				MessageHandler mh = list.get(i);
				if (mh.isCorrectType(to))
					return mh.sendMessage(to, subject, message);
			}
			return false;
		}
		catch (Exception ex)
		{
			EventHandler.addEventERROR(EventHandler.DOMAIN_SERVICE, "Failed to send mail to " + to, null, ex);
		}
		
		return false;
	}

	/** Put message in queue using default display name
	 * @param to Destination (email, telephone)
	 * @param message Message content*/
	public static void sendMessageQueued(String to, String message, Connection conn)
	{
		// The queued variants store the message through MailQueueInterface on the given connection
		// instead of sending it now.
		MailQueueInterface.addToQueue(to, Policy.applicationDisplayName, message,conn);
	}

	/** Put message in queue.*/
	public static void sendMessageQueued(String to, String subject, String message, Connection conn)
	{
		MailQueueInterface.addToQueue(to, subject, message,conn);
	}

	
	
	/** Put message in queue, with reference to the source item */
	public static void sendMessageQueued(String to, String subject, String message, int sourceSagID, int sourceDataID, int failedStatusID, Connection conn)
	{
		MailQueueInterface.addToQueue(to, subject, message, sourceSagID,sourceDataID,failedStatusID,conn);
	}

	/** Send message in new thread to be non-blocking*/
	public static void sendMessageThreaded(String to, String subject, String message)
	{
		// The thread's result is not reported back to the caller.
		SendMailThread fire = new SendMailThread(to,subject,message);
		fire.start();
	}
	
	/** Send message in new thread to be non-blocking
	 * @param to Destination (email, telephone)
	 * @param message Message content*/
	public static void sendMessageThreaded(String to, String message)
	{
		SendMailThread fire = new SendMailThread(to,Policy.applicationDisplayName,message);
		fire.start();
	}

	/** Convert newlines to line breaks unless the message is already a HTML document.*/
	public static String fixNewlines(String message)
	{
		// Treated as HTML only when both "<html" and "</html>" occur. Otherwise "a\nb" becomes
		// "a<br>b".
		if (message.contains("<html") && message.contains("</html>"))
			return message;
		else
			return message.replace("\n","<br>");
	}

	/** Construct link that opens the item in a browser session */
	public static String getLinkToItem(int SagID, int DataID)
	{
		// The ids are ints, so they need no URL encoding.
		return ServletURL.getServerMainUrl()+"?SagID="+SagID+"&DataID="+DataID+"&command=show";
	}
	
	
	/**
	 * Manual test: sets SMS policy values and sends one message through the handler dispatch.
	 */
	public static void main(String[] args)
	{

		Policy.smsTestNumber="20000000";
		Policy.smsTestMode=false;
		Policy.smsConnectUrl="https://www.cpsms.dk/sms/?username=USERNAME&password=PASSWORD&utf8=1&from=SENDER";

		SendMailInterface.sendMessage("+4520000000", "Test SMS","Thats all");
	}
	
}
