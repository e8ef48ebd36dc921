package dk.p2e.blanket.form.handler;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.HttpContent;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;
import dk.lanlarex.passcode.MissingCellPhoneException;

import java.sql.Connection;

public class SmsDelivery {

	/** Send SMS to User's phone number */
	public static boolean sendSms(int UserID, String message, Connection conn) throws MissingCellPhoneException
	{
		return sendSms(UserID,message,conn,false);
	}

	/** Send flash SMS to User's phone number */
	public static boolean sendSms(int UserID, String message, Connection conn, boolean isFlash) throws MissingCellPhoneException
	{
		// UserID is an int, so the criterion contains only digits.
		String number = DbConnection.dLookup("InfoMobile", DbNames.USER, "UserID=" + (UserID), conn);
		// A missing number raises MissingCellPhoneException instead of returning false.
		if(Parser.isEmpty(number))
			throw new MissingCellPhoneException();
		
		return sendSms(number,message,isFlash);
	}
	
	/** Send SMS using default settings */
	public static boolean sendSms(String number, String message)
	{
		return sendSms(number,message,false);
	}

	/** Send flash SMS using default settings */
	public static boolean sendSms(String number, String message, boolean isFlash)
	{
		// In test mode every message goes to the configured test number, whatever number was
		// passed.
		if (Policy.smsTestMode)
			number = Policy.smsTestNumber;
		
		try
		{
			// A number that is too short makes cleanupNumber throw, which becomes false here.
			number = cleanupNumber(number);
		}
		catch (Exception e)
		{
			return false;
		}
		// Truncation happens before URL encoding, so the limit counts characters, not encoded
		// bytes.
		if(message.length() > Policy.smsMaxLength)
			message = message.substring(0, Policy.smsMaxLength);		
		
		message = HttpContent.endodeParamUTF8(message);
		
		
		StringBuilder url = new StringBuilder(Policy.smsConnectUrl);
		url.append("&"+Policy.smsParamNumber+"="+number);
		url.append("&"+Policy.smsParamMessage+"="+message);
		if (isFlash)
			url.append("&"+Policy.smsParamFlash);
		
		String result = HttpContent.getHttp(url.toString());
		Systemout.printnotification(result);
		
		// Only a null response or one containing the configured error text counts as failure.
		if (result == null || result.indexOf(Policy.smsErrorMessage) > -1)
		{

			EventHandler.addEvent(EventHandler.DOMAIN_ENGINE, EventHandler.SEVERITY_CRITICAL,
					"Error sending SMS",
					url,
					null
					);
			return false;
		}
		return true;
	}

	/** Ensure only digits, and prepend the country code to numbers of minimum length. No validation against international numbering standards.
	 *  
	 */
	public static String cleanupNumber(String number) throws Exception
	{
		//strip non-digits
		number = number.replaceAll("[^0-9]", "");

		//if too short, invalid
		if (number.length() < Policy.smsPhoneMinLength)
			throw new Exception();

		//if exactly minimum length, add country code
		if (number.length() == Policy.smsPhoneMinLength)
			number = Policy.smsPhoneCountryCode + number;
		
		// For example, with a minimum length of 8 and country code 45, "20 00 00 00" becomes
		// "4520000000". Longer numbers are kept as they are.
		return number;
	}
	
	/**
	 * Manual check that one page can be fetched.
	 */
	public static void main(String[] args)
	{
		HttpContent.getHttp("https://www.vendor.example/site/index.php");
	}
}
