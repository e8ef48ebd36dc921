package dk.p2e.blanket.security;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.Systemout;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

public class InterfaceLDAP
{
  static String adminName 			= Policy.ldapUsername;
  static String adminPassword 		= Policy.ldapPassword;
  static boolean ldapDebugCommunication 	= Policy.debugLdapCommunication;
  static boolean ldapDebugValidation		= Policy.debugLdapValidation;  
  public static final String USER="user";
  public static final String NAME="name";
  public static final String LDAP="ldap";
  public static final String MAIL="mail";
  

  // returnerer en ldap session
  	private static Hashtable getSession(String username,String password) {

	    Hashtable envGC = new Hashtable();
	    String urlGC = Policy.ldapServer;

	    envGC.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
	    envGC.put(Context.SECURITY_AUTHENTICATION, "simple");
	    envGC.put(Context.SECURITY_PRINCIPAL, username);
	    envGC.put(Context.SECURITY_CREDENTIALS, password);
	    envGC.put(Context.PROVIDER_URL, urlGC);
	    
	    return envGC;
  	}

  	// escaper specialtegn i en vaerdi der indsaettes i et ldap soegefilter
  	private static String escapeFilter(String value) {
  		if (value == null) {
  			return null;
  		}
  		StringBuilder sb = new StringBuilder();
  		for (int i = 0; i < value.length(); i++) {
  			char c = value.charAt(i);
  			switch (c) {
  				case '\\': sb.append("\\5c"); break;
  				case '*': sb.append("\\2a"); break;
  				case '(': sb.append("\\28"); break;
  				case ')': sb.append("\\29"); break;
  				case '\u0000': sb.append("\\00"); break;
  				default: sb.append(c);
  			}
  		}
  		return sb.toString();
  	}

  	// validerer en bruger mod ldap
  	// returnerer true, hvis login er i orden
  	// returnerer false, hvis brugeren autentifcering fejler
  	public static boolean validateUser(String username,String password) throws Exception {

  		if (username.indexOf("\\")==-1 && username.indexOf("@")==-1)
  		{
  			username = Policy.ldapDomainDefault+"\\"+username;
  		}

  		if (password == null || password.length() == 0) {
  			if (ldapDebugValidation) {
  				EventHandler.addEventINFO(EventHandler.DOMAIN_SECURITY, "LDAP validation for '"+username+"' FAILED (Empty password)");
  			}
  			return false;
  		}

  		Hashtable envGC = getSession(username,password);
  		
  		String errorMessage="";

  	    try  {
  	    	LdapContext ctxGC = new InitialLdapContext(envGC, null); 
  	        ctxGC.close();

  	        if (ldapDebugValidation) {
  	        	EventHandler.addEventINFO(EventHandler.DOMAIN_SECURITY, "LDAP validation for '"+username+"' PASSED");
  	        }
  	        
  	        return true;
  	    }
  	    catch(Exception e)   {

		        if (e.getCause() != null && "Connection timed out: connect".equals(e.getCause().getMessage()))
		        {
		        	errorMessage = "LDAP not available (connection timeout)";
		        	throw new Exception(errorMessage);
		        }
  	    	  
  	    	  
		        if (e.getMessage().indexOf("data 701") > 0) {
  				 errorMessage="User not enabled";
  			 }
  	         else if (e.getMessage().indexOf("data 525") > 0) {
  				 errorMessage="No such user";
  			 } 
  	         else if (e.getMessage().indexOf("data 52e") > 0){
  				 errorMessage="Wrong password";
  			 }
  			 else {
  				 errorMessage = "Unknown error";			
  			 }
  	    	  	
	  	    	if (Policy.debugLdapStacktrace) {
	  					e.printStackTrace();
	  				}
	  				
  		        if (ldapDebugValidation) {
  		        	EventHandler.addEventINFO(EventHandler.DOMAIN_SECURITY, "LDAP validation for '"+username+"' FAILED ("+ errorMessage +")");
  		        }

  		        return false;

  	    }

  	   
  	    
  	}
  	
  	// brugere der tilhører en gruppe
  	public static Hashtable showUsersForGroup(String groupname)
  	{
  		Systemout.printldap("Users for group:"+groupname);
  		
  		Hashtable result = new Hashtable();

  		Hashtable envGC = getSession(adminName,adminPassword);

  	    try {
  	    	LdapContext ctxGC = new InitialLdapContext(envGC, null); 
  	    	
  	        SearchControls searchCtls = new SearchControls(); 
  	        String[] returnedAtts ={"member"}; 
  	        searchCtls.setReturningAttributes(returnedAtts); 
  	        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE); 
  	        String searchFilter = "(&(objectClass=group)(cn="+escapeFilter(groupname)+"))"; 
  	        String searchBase = ""; 
  	        NamingEnumeration answer = ctxGC.search(searchBase, searchFilter, searchCtls); 
  	        
  	        while (answer.hasMoreElements()) 
  	        { 
  	            SearchResult sr = (SearchResult)answer.next(); 
  	            Systemout.printldap(sr.getName());
  	            Attributes attrs = sr.getAttributes(); 
  	            if (attrs != null) 
  	            { 
  	                try
  	                { 
  	                    for (NamingEnumeration ae = attrs.getAll();ae.hasMore();) 
  	                    { 
  	                        Attribute attr = (Attribute)ae.next(); 
  	                        for (NamingEnumeration e = attr.getAll();e.hasMore();)
  	                        	{ 

  	                        		String item = (String)e.next();
  	                        		Systemout.printldap("\t"+item);
  	                        		result.put(item,item);
  	                        	}
  	                    } 
  	                } 
  	                catch(NullPointerException e) 
  	                { 
  	                    System.err.println("Problem listing attributes from Global Catalog: " + e); 
  	                } 
  	            } 
  	        } 
  	        
  	    	ctxGC.close();
  	       
  	        return result;
  	    }
  	    catch(NamingException e)    { 
  	        System.err.println("Problem searching directory: " + e); 
  	    }
  	    return null;

  	}
  	
  	// grupper der tilhører en bruger
  	public static Hashtable showGroupsForUser(String username)
  	{
  		Systemout.printldap("Groups for user:"+username);
  		
  		Hashtable result = new Hashtable();

  		Hashtable envGC = getSession(adminName,adminPassword);

  	    try {
  	    	LdapContext ctxGC = new InitialLdapContext(envGC, null); 
  	    	
  	        SearchControls searchCtls = new SearchControls(); 
  	        String[] returnedAtts ={"memberOf"}; 
  	        searchCtls.setReturningAttributes(returnedAtts); 
  	        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE); 
  	        String searchFilter = "(&(objectClass=user)(cn="+escapeFilter(username)+"))"; 
  	        String searchBase = ""; 
  	        NamingEnumeration answer = ctxGC.search(searchBase, searchFilter, searchCtls); 
  	        
  	        while (answer.hasMoreElements()) 
  	        { 
  	            SearchResult sr = (SearchResult)answer.next(); 
  	            Systemout.printldap(sr.getName());
  	            Attributes attrs = sr.getAttributes(); 
  	            if (attrs != null) 
  	            { 
  	                try
  	                { 
  	                    for (NamingEnumeration ae = attrs.getAll();ae.hasMore();) 
  	                    { 
  	                        Attribute attr = (Attribute)ae.next(); 
                        	Systemout.printldap("Attribute: "+attr.getID());
  	                        for (NamingEnumeration e = attr.getAll();e.hasMore();)
  	                        	{ 

  	                        		String item = (String)e.next();
  	                        		Systemout.printldap("\t["+item+"]");
  	                        		result.put(item,item);
  	                        	}
  	                    } 
  	                } 
  	                catch(NullPointerException e) 
  	                { 
  	                    System.err.println("Problem listing attributes from Global Catalog: " + e); 
  	                } 
  	            } 
  	        } 
  	        
  	    	ctxGC.close();
  	       
  	        return result;
  	    }
  	    catch(NamingException e)    { 
  	        System.err.println("Problem searching directory: " + e); 
  	    }
  	    return null;

  	}
  	
	// returner alle grupper
  	public static Vector showGroupsAll()
  	{
  		Systemout.printldap("All groups listing");
  		
  		Vector results = new Vector();

  		Hashtable envGC = getSession(adminName,adminPassword);

  	    try {
  	    	LdapContext ctxGC = new InitialLdapContext(envGC, null); 
  	    	
  	        SearchControls searchCtls = new SearchControls(); 
  	        String[] returnedAtts =new String[0]; 
  	        searchCtls.setReturningAttributes(returnedAtts); 
  	        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE); 
  	        String searchFilter = "(&(objectClass=group))"; 
  	        String searchBase = ""; 
  	        NamingEnumeration answer = ctxGC.search(searchBase, searchFilter, searchCtls); 
  	        
  	        
  	        while (answer.hasMoreElements()) 
  	        { 
  	            SearchResult sr = (SearchResult)answer.next(); 
  	            results.add(sr.getName());
                Systemout.printldap("\t"+sr.getName());
  	        } 
  	        
  	    	ctxGC.close();
  	       
  	        return results;
  	    }
  	    catch(NamingException e)    { 
  	        System.err.println("Problem searching directory: " + e); 
  	    }
  	    return null;

  	}
  	
// returnerer en bruger's navn, email osv
  	public static Hashtable showUserInformation(String username)
  	{
  		Hashtable properties = new Hashtable();
  		
  		Systemout.printldap("Properties for user:"+username);
  		
  		Hashtable envGC = getSession(adminName,adminPassword);


  	    try  {
  	    	LdapContext ctxGC = new InitialLdapContext(envGC, null); 
  	    	
  	        SearchControls searchCtls = new SearchControls(); 
  	        String[] returnedAtts ={"sn","givenName","mail","wwwHomePage"}; 
  	        searchCtls.setReturningAttributes(returnedAtts); 
  	        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE); 
  	        String searchFilter = "(&(objectClass=user)(cn="+escapeFilter(username)+"))"; 
  	        String searchBase = ""; 
  	        NamingEnumeration answer = ctxGC.search(searchBase, searchFilter, searchCtls); 
  	        
  	        while(answer.hasMoreElements()) 
  	        { 
  	            SearchResult sr = (SearchResult)answer.next(); 
  	            
  	            String ldap = sr.getName();
  	            
  	          Systemout.printldap(ldap);
  	            
  	            Attributes attrs = sr.getAttributes(); 
  	            if (attrs != null) 
  	            	{ 
	            	String mail = "";
	            	String name = "";
	            	
  	                    // get email (mail), and navn
  	                    try {
  	                    	mail = (String)attrs.get("mail").get();
  	                      Systemout.printldap("   mail(GC): "+mail);
  	                    } catch(NullPointerException e) {}
  	                    try {
  	                    	name = (String)attrs.get("givenName").get();
  	                      Systemout.printldap("   gname(GC): "+name);
  	                    } catch(NullPointerException e) {}
  	                    try {
  	                        String s1 = (String)attrs.get("sn").get();
									name = name + " "+s1;
  	                      Systemout.printldap("   sname(GC): "+s1);
  	                    } catch(NullPointerException e) {}
  	                    

  	                    properties.put(LDAP,ldap);
  	                    properties.put(MAIL,mail);
  	                    properties.put(NAME,name);
  	                    
  	            } 
  	        } 
  	        
  	    	ctxGC.close();
  	    }
  	    catch(NamingException e)    { 
  	        System.err.println("Problem searching directory: " + e); 
  	    }
  	    
		return properties;
  	}

  	// returnerer alle brugeres navn, email osv
  	public static Vector showUserInformationAll()
  	{
		Vector result = new Vector();
  		
  		Systemout.printldap("Properties for ALL users");
  		
  		Hashtable envGC = getSession(adminName,adminPassword);


  	    try  {
  	    	LdapContext ctxGC = new InitialLdapContext(envGC, null); 
  	    	
  	        SearchControls searchCtls = new SearchControls(); 
  	        String[] returnedAtts ={"cn","sn","givenName","mail","wwwHomePage"}; 
  	        searchCtls.setReturningAttributes(returnedAtts); 
  	        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE); 
  	        String searchFilter = "(&(objectClass=user))";
  	        String searchBase = ""; 
  	        NamingEnumeration answer = ctxGC.search(searchBase, searchFilter, searchCtls); 
  	        
  	        while(answer.hasMoreElements()) 
  	        { 
  	            SearchResult sr = (SearchResult)answer.next(); 
  	            
  	            Hashtable properties = new Hashtable();
  	            
  	            String ldap = sr.getName();
  	            
  	          Systemout.printldap(ldap);
  	            
  	            Attributes attrs = sr.getAttributes(); 
  	            if (attrs != null) 
  	            	{ 
	            	String mail = "";
	            	String name = "";
	            	String user="";
	            	
  	                    // get email (mail), and navn
	  	                    try {
	  	                    	user = (String)attrs.get("cn").get();
	  	                      	Systemout.printldap("   CN(GC): "+user);
	  	                    } catch(NullPointerException e) {}
	  	                    try {
	  	                    	mail = (String)attrs.get("mail").get();
	  	                      Systemout.printldap("   mail(GC): "+mail);
	  	                    } catch(NullPointerException e) {}
  	                    try {
  	                    	name = (String)attrs.get("givenName").get();
  	                      Systemout.printldap("   gname(GC): "+name);
  	                    } catch(NullPointerException e) {}
  	                    try {
  	                        String s1 = (String)attrs.get("sn").get();
									name = name + " "+s1;
  	                      Systemout.printldap("   sname(GC): "+s1);
  	                    } catch(NullPointerException e) {}
  	                    

  	                    properties.put(USER,user);
  	                    properties.put(LDAP,ldap);
  	                    properties.put(MAIL,mail);
  	                    properties.put(NAME,name);
  	                  
  	                    result.add(properties);

  	            } 
  	        } 
  	        
  	    	ctxGC.close();
  	    }
  	    catch(NamingException e)    { 
  	        System.err.println("Problem searching directory: " + e); 
  	    }
  	    
		return result;
  	}
}
