/*
 * Checks strings against named regular expressions kept in a static map that is filled on first
 * lookup. Each isX helper normalizes its input first, stripping spaces for phones and lowercasing
 * emails, and then calls is with its key.
 */
package dk.lanlarex.util;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexMatcher 
{
	static Hashtable<String,Pattern> patterns = new Hashtable<String,Pattern>();		
	
	public static final String PHONE  = "phone"; 
	public static final String EMAIL  = "email"; 
	public static final String CPRNR  = "cprnr";
	public static final String NUMBER = "number";  
	
	/**
	 * 8 to 15 characters of digits, "-", "+" and parentheses; "+45 12 34 56 78" becomes
	 * "+4512345678" (11 characters) and matches.
	 */
	public static final String regexPhone = "^[0-9\\-\\+\\(\\)]{8,15}$"; 
	
	/**
	 * Uses lowercase letters only because isEmail lowercases its input first. The top-level part
	 * has 2 to 8 letters, and æ, ø and å are allowed only after the "@".
	 */
	public static final String regexEmail = "^[a-z0-9](([_\\.\\-]?[a-z0-9]+)*)@[a-z0-9æøå](([_\\.\\-]?[a-z0-9æøå]+)*)[\\.]([a-z]{2,8})$";
	
    /**
     * "12346.789" and "12,5" match, and so does "12." because the trailing digits are optional;
     * ".5" does not.
     */
    public static final String regexNumber = "^[0-9]+[,\\.]?[0-9]*$";
    
    /**
     * Six digits, an optional hyphen, then four lowercase letters or digits.
     */
    public static final String regexCPR = "^[0-9]{6}-?[a-z0-9]{4}$";
	
    static void setPattern(String name,String pattern)
    {	    	 		    
    	Pattern p = Pattern.compile(pattern);
    	patterns.put(name, p);
    }
    
    static Pattern getPattern(String name)
    {
    	// Defaults load only while the map is empty, so a pattern set before the first lookup
    	// stops them from ever loading.
    	if(patterns.isEmpty()) setDefaultPatterns();
    	return patterns.get(name);
    }
    
    static void setDefaultPatterns()
    {
    	setPattern(PHONE,regexPhone);
    	setPattern(EMAIL,regexEmail);
    	setPattern(CPRNR,regexCPR);		
    	setPattern(NUMBER,regexNumber);
    }
    
    public static boolean is(String pattern,String s)
    {
    	// The patterns are anchored with ^ and $, so find still requires the whole string to
    	// match.
    	Matcher matcher = getPattern(pattern).matcher(s);  
    	return matcher.find();					    			    
    }  
   
    public static boolean isPhone(String s)
    {
    	return RegexMatcher.is("phone", s.replace(" ", ""));
    }
    
    public static boolean isEmail(String s)
    {
    	return RegexMatcher.is("email", s.toLowerCase());
    }
    
    public static boolean isCprNr(String s)
    {
    	return RegexMatcher.is("cprnr", s);
    }
    
    public static boolean isNumber(String s)
    {
    	return RegexMatcher.is("number", s);
    }
    
    public static void main(String[] args)
    {
    	// Prints true.
    	System.out.println(RegexMatcher.isNumber("12346.789")); 
    	
    }
}
