/*
 * Builds lowercase hex digests and signed tokens from text, with every digest passing through
 * MediaDigest. MD5 switches to SHA-256 when Policy.owaspCompliance is set, and SafeMD5 puts a
 * class-level secret in front of the text before hashing. Expirable tokens are the SafeMD5 of the
 * text, Policy.securityPasswordSpice and a millisecond time, with that time appended in hex. A
 * validator reads the time back, rebuilds the digest and checks its age, using md5length, the hex
 * length of the active digest, to split digest from time.
 */
package dk.p2e.util;

import dk.p2e.blanket.form.Policy;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AeSimpleMD5
{

	/**
	 * Each byte yields two characters, high nibble first; e.g. byte 0x3F gives "3f", and a 16-byte
	 * MD5 digest gives 32 characters.
	 */
	private static String convertToHex(byte[] data)
	{
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < data.length; i++)
		{
			int halfbyte = (data[i] >>> 4 & 0x0F);
			int two_halfs = 0;
			do
			{
				if ((0 <= halfbyte) && (halfbyte <= 9))
					buf.append((char) ('0' + halfbyte));
				else
					buf.append((char) ('a' + (halfbyte - 10)));
				halfbyte = data[i] & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

	private static String MediaDigest(String text, String algorithm) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		MessageDigest md;
		md = MessageDigest.getInstance(algorithm);

		byte[] md5hash = new byte[32];
		// ISO-8859-1 encodes each char as one byte, so text.length() equals the number of bytes
		// passed to update.
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		md5hash = md.digest();
		return convertToHex(md5hash);
	}
	
	public static String MD5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		//Switch for OWASP compliance
		if (Policy.owaspCompliance) return MediaDigest(text, "SHA-256");
		
		return MediaDigest(text,"MD5");
	}

	/**
	 * Always uses MD5, whatever the owaspCompliance setting.
	 */
	public static String FallbackMD5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		return MediaDigest(text,"MD5");
	}
	
	
	public static String SHA256(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		return MediaDigest(text, "SHA-256");
	}
	

	/**
	 * Any exception, such as an unavailable algorithm, yields "" instead.
	 */
	public static String RawMD5(String text)
	{
		try
		{
			return MD5(text);
		} catch (Exception ex)
		{
			return "";
		}
	}

	private static String secret = "REPLACE_WITH_SECRET";

	/**
	 * The secret and "-" come before the text, so the result differs from RawMD5 of the same text.
	 */
	public static String SafeMD5(String text)
	{
		try
		{
			return MD5(secret + "-" + text);
		} catch (Exception ex)
		{
			return "";
		}
	}

	static long randomTime = System.currentTimeMillis();
	/**
	 * Computed once when the class loads, from the load time and the password spice, keeping 7 hex
	 * characters; RandomMD5 results therefore change whenever the class is loaded again.
	 */
	static String randomSpice = SafeMD5(randomTime + getSpiceStatic()).substring(0, 7);

	public static String RandomMD5(String text)
	{
		try
		{
			return SafeMD5(randomSpice + text);
		} catch (Exception ex)
		{
			return "";
		}
	}

	/**
	 * The int ref is turned into a string so both overloads hash the same text.
	 */
	public static String SecurityToken(int ref, int SagID, long DataID, int FieldID)
	{
		return SecurityToken("" + ref, SagID, DataID, FieldID);
	}

	/**
	 * Hashes "SagID-DataID-FieldID-ref" through RandomMD5, so a token only matches within the same
	 * class load.
	 */
	public static String SecurityToken(String ref, int SagID, long DataID, int FieldID)
	{
		return RandomMD5(SagID + "-" + DataID + "-" + FieldID + "-" + ref);
	}

	private static String getSpiceStatic()
	{
		return Policy.securityPasswordSpice;
	}

	private static String getTextTokenAnonoumous(int SagID, int DataID, int Revision)
	{
		return SagID + "-" + DataID + "-" + Revision;
	}

	public static String SecurityTokenAnonoumous(int SagID, int DataID, int Revision)
	{
		return BuildExpirableMD5(getTextTokenAnonoumous(SagID, DataID, Revision));
	}

	/**
	 * Tokens longer than one digest are taken as timed: the time suffix is decoded, the digest
	 * rebuilt for that time and compared, and the age in whole days must be below expiryAgeDays,
	 * where 0 turns the age check off. Shorter tokens are checked in the older untimed form only
	 * when Policy.securityTokenExpiryEnforce is false.
	 */
	public static boolean ValidateTokenAnonoumous(int SagID, int DataID, int Revision, String providedToken, int expiryAgeDays)
	{
		String expectedText = getTextTokenAnonoumous(SagID, DataID, Revision);
		if (providedToken.length() > md5length)
		{
		
			long time = decodePartStamp(providedToken);
			// Integer division rounds the age down: 47 hours gives 1 day, which passes when
			// expiryAgeDays is 2.
			long tokenAge = ((System.currentTimeMillis() - time) / milisecondsPerDay);
			String expectedToken = BuildExpirableMD5(expectedText, time);
	
			boolean checkToken = expectedToken.equals(providedToken);
			boolean checkStamp = tokenAge < expiryAgeDays || expiryAgeDays == 0;
		
			if (Policy.debugTokenEvaluation) Systemout.println("tokenNew: " + providedToken + " > [" +SagID+","+ DataID + "," + Revision + "] (" + checkToken + ") > " + FormatDatetime.getDbFormatted(time) + " vs " + expiryAgeDays+ " ("+checkStamp+")");
		
			if (checkToken && checkStamp) return true;
			
		} else
		{
			if (!Policy.securityTokenExpiryEnforce)
			{
				String expectedToken = SafeMD5(expectedText + "-" + getSpiceStatic());
				boolean checkToken = expectedToken.equals(providedToken); // support old links!
				if (Policy.debugTokenEvaluation) Systemout.println("tokenOld: " + providedToken + " > [" +SagID+","+ DataID + "," + Revision + "] (" + checkToken + ") > NO TIME CHECK");
				
				return checkToken;
			} else
			{
				if (Policy.debugTokenEvaluation) Systemout.println("tokenOld: " + providedToken + " > OLD NOT ALLOWED");
			}
		}
		return false;
	}

	/**
	 * Returns the first 5 hex characters of the digest.
	 */
	public static String getEmailPasscode(String solution, int DataID)
	{
		String md5 = SafeMD5("Email-" + solution + "-" + DataID + "-" + getSpiceStatic());
		return md5.substring(0, 5);
	}
	
	/**
	 * Goes through RawMD5, so the secret is not added; the caller's spice and time are part of the
	 * text instead.
	 */
	public static String SecurityOLAP(int UserID, long time, String spice) {
		return RawMD5("OLAP-" + time + "-" + UserID + "-" + spice );
	}

	/**
	 * 86,400,000 ms, which fits in an int.
	 */
	static final int milisecondsPerDay = 24*60*60*1000;
	
	/**
	 * Stamps the current time; the private overload below rebuilds a token for a given time during
	 * validation.
	 */
	public static String BuildExpirableMD5(String text)
	{
		long time = System.currentTimeMillis();
		text = ExpirableMD5(text, time);
		return encodeParts(text, time);
	}
	
	private static String BuildExpirableMD5(String text, long time)
	{
		text = ExpirableMD5(text, time);
		return encodeParts(text, time);
	}

	
	private static String ExpirableMD5(String text, long time)
	{
		return SafeMD5(text + "-" + getSpiceStatic() + "-" + time);
	}
	
	/**
	 * 32 when MD5 is active and 64 when owaspCompliance selects SHA-256, fixed when the class
	 * loads.
	 */
	static int md5length = RawMD5("").length();
	
	private static String decodePartCheck(String s)
	{
		if (s.length() > md5length)
		{ 
			return s.substring(0,md5length);
		}
		
		return s;
	}
	/**
	 * Everything after the digest is read as a hex time, and a non-hex suffix makes Long.decode
	 * throw NumberFormatException. Returns 0 when there is no suffix.
	 */
	private static long decodePartStamp(String s)
	{
		
		if (s.length() > md5length)
		{
			String hexTime = s.substring(md5length, s.length());
			return Long.decode("0x" + hexTime);
		}
		
		return 0;
	}

	/**
	 * Long.toHexString is already lowercase; its length varies with the time, which is why
	 * decoding takes every character after md5length.
	 */
	private static String encodeParts(String md5, long time) 
	{
		String hexTime = Long.toHexString(time).toLowerCase();
		return  md5 + hexTime;
	}
	
	
	private static String getTextTimeSpent(long UserID, int SagID, long DataID)
	{
		return "Timespent-" + UserID + "-" + SagID + "-" + DataID;
	}

	public static String SecurityTokenTimespent(long UserID, int SagID, long DataID)
	{
		return BuildExpirableMD5(getTextTimeSpent(UserID, SagID, DataID));
	}

	/**
	 * Accepts only a timed token whose digest matches and whose age in minutes does not exceed
	 * Policy.sessionLifetimeMinutes; a token with no time part is always rejected.
	 */
	public static boolean ValidateTokenTimespent(long UserID, int SagID, long DataID, String providedToken)
	{
		String text = getTextTimeSpent(UserID, SagID, DataID);
		if (providedToken.length() > md5length)
		{
			long time = decodePartStamp(providedToken);
			String expectedToken = BuildExpirableMD5(text, time);
			// Example: a token made 90 seconds ago gives ageMinutes 1.
			long ageMinutes = ((System.currentTimeMillis() - time) / 60000);			
			if (ageMinutes > Policy.sessionLifetimeMinutes) return false;

			if (providedToken.equals(expectedToken)) return true;
		}
		return false;
	}
	
	

	// TEST

	public static void main(String[] args)
	{
		try
		{
			System.out.println(MD5("Hello World"));
			System.out.println(MD5("Hello"));
			
			System.out.println(SHA256("Hello World"));
			System.out.println(SHA256("Hello"));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
