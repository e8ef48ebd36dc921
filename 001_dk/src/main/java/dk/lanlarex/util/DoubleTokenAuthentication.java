/*
 * Builds and checks a compound token of the form primary@timestamp-hmac carried in a request
 * parameter. getAuthenticationUrl replaces the parameter value in the query string with a freshly
 * stamped token. validateRequest later rebuilds the token for the same primary part and timestamp,
 * compares it in constant time, and accepts it only while it is no older than maxSecondsAge.
 * getTargetDataID reads the leading number of the primary part.
 */
package dk.lanlarex.util;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.server.ServletURL;
import dk.p2e.util.Parser;
import dk.p2e.util.RequestHelper;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class DoubleTokenAuthentication 
{
	/**
	 * 300 seconds.
	 */
	static int maxSecondsAge = 60 * 5;
	static String SECOND_TOKEN = "secondToken";
	
	static String OUTER_TOKEN_SEPERATOR = "@";
	static String INNER_TOKEN_SEPERATOR = "-";
		
	
	public static String getPrimaryToken(String originalToken)
	{
		return originalToken.split(OUTER_TOKEN_SEPERATOR)[0];
	}
	
	public static int getTargetDataID(HttpServletRequest request,String name)
	{
		String originalToken = RequestHelper.get(request,name);
		String primaryToken = originalToken.split(OUTER_TOKEN_SEPERATOR)[0];
		// For example, a value of "42-x@..." yields 42.
		return Parser.getInteger( primaryToken.split("-")[0] );  
	}
	
	public static String getAuthenticationUrl(HttpServletRequest request,String name)
	{
		String originalToken = RequestHelper.get(request,name);
		String primaryToken = originalToken.split(OUTER_TOKEN_SEPERATOR)[0];
		
		String extendedToken = getToken(primaryToken);
		
		// Every occurrence of the original value in the raw query string is replaced.
		return  ServletURL.getServerInterfaceUrl( request.getQueryString().replace(originalToken,extendedToken));
	}
	
	public static boolean validateRequest(HttpServletRequest request, String name)
	{
		String compoundToken = RequestHelper.get(request,name);
		if(compoundToken==null) return false;
		return validateRequestToken(compoundToken);
	}
	
	static boolean validateRequestToken(String compoundToken)
	{		
		// Split compound token
		String[] parts = compoundToken.split(OUTER_TOKEN_SEPERATOR);
		// Extra "@" parts are not rejected here, but they make the whole-string comparison below
		// fail.
		if(parts.length<2) return false;		
		String primaryToken = parts[0];
		String secondToken = parts[1];
		// Split second token
		String[] partsInner = secondToken.split(INNER_TOKEN_SEPERATOR);
		// A non-numeric timestamp throws NumberFormatException to the caller. Age uses integer
		// division, so 300999 ms counts as 300 seconds and passes, while 301000 ms gives 301 and
		// fails.
		long timestamp = Long.parseLong( partsInner[0] );			
		long ageSeconds = (System.currentTimeMillis() - timestamp)/1000;			
		
		String expected = getToken(primaryToken, timestamp);
		
		// Comparing the whole compound string means the primary part, timestamp and hash must all
		// match the rebuilt value.
		if(!MessageDigest.isEqual(compoundToken.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8)))
			return false;
		if(ageSeconds > maxSecondsAge )
			return false;
		return true;
	}
	
	private static String getToken(String primaryToken)
	{
		long timestamp = System.currentTimeMillis();
		return getToken(primaryToken,timestamp);
	}
	
	private static String getToken(String primaryToken,long timestamp)
	{
		return primaryToken + OUTER_TOKEN_SEPERATOR + timestamp + INNER_TOKEN_SEPERATOR + getHash(primaryToken, timestamp);
	}
	
	private static String getHash(String query,long timestamp)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			// The HMAC-SHA256 key is the policy secret prefixed with "secret=", and the message is
			// the primary token plus "&timestamp=" and the milliseconds. The digest is rendered as
			// 64 lowercase hex characters.
			mac.init(new SecretKeySpec(("secret=" + Policy.ssoCryptoTokenSecret).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			byte[] digest = mac.doFinal((query + "&timestamp=" + timestamp).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for(byte b : digest) hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch(java.security.GeneralSecurityException e)
		{
			// Wrapped as unchecked, so callers of getToken need no throws clause.
			throw new IllegalStateException(e);
		}
	}
}
