/*
 * Fills placeholders in a text with values from the current user and command, each placeholder
 * being a token name between start and end delimiters ("@" by default, e.g. "@DATAID@").
 * populateString checks each supported token with hasToken and replaces every occurrence through
 * populateToken. Null text passes through unchanged.
 */
package dk.p2e.util;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;

public class CommonTokens
{
	

	static String USER = "USER";
	static String USERID = "USERID";
	static String RESUME = "RESUME";
	static String DATAID = "DATAID";
	static String LINKSHOW = "LINKSHOW";
	static String LINKEDIT = "LINKEDIT";
	static String STATUS = "STATUS";
	static String STATUSID = "STATUSID";
	static String DATE = "DATE";
	static String TIME = "TIME";

	public CommonTokens() {}
	
	/**
	 * Uses one delimiter both before and after the name.
	 */
	public CommonTokens(String both)
	{
		aToken = both;
		zToken = both;
	}

	public CommonTokens(String start, String stop)
	{
		aToken = start;
		zToken = stop;
	}
	
    String aToken = "@";
    String zToken = "@";
    
	private String tokenFullname(String token)
	{
		return aToken + token + zToken;
	}
	
	/**
	 * Each lookup runs only when its token appears, so the status lookup through c.cache happens
	 * only for texts that contain the STATUS token.
	 */
	public String populateString(String str, Command c, Security s)
	{
		// WITH USER INFO
		if (hasToken(str, USERID))
		{
			str = populateToken(str, USERID, s.getUserID());
		}

		if (hasToken(str, RESUME))
		{
			str = populateToken(str, RESUME, "Resume not implemented yet");
		}

		// CORE VARIABLES
		if (hasToken(str, DATAID))
		{
			str = populateToken(str, DATAID, c.DataID);
		}

		// HARD REFERENCES
		if (hasToken(str, STATUS))
		{
			str = populateToken(str, STATUS, c.cache.getStatus(c.SagID, c.StatusID, c.getConnection()).getStatusName());
		}

		if (hasToken(str, STATUSID))
		{
			str = populateToken(str, STATUSID, c.StatusID);
		}

		return str;
    }
	
	public boolean hasToken(String s, String token)
	{
		if (s == null) return false;
		else return s.contains(tokenFullname(token));
	}

	public String populateToken(String s, String token, int value)
	{
		return populateToken(s, token, "" + value);
	}

	/**
	 * String.replace substitutes every occurrence literally, with no regex meaning given to the
	 * token.
	 */
	public String populateToken(String s, String token, String value)
	{
		if (s != null)
		{
			s = s.replace(tokenFullname(token), value);
		}
		return s;
	}

}
