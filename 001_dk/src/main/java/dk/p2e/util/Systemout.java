/*
 * Routes all log output through println(String, Level), which writes to a java.util.logging
 * logger, or to stdout with a timestamp when useLogger is false. printsql, printldap,
 * printintegration, printloading and printservice check their Policy debug flag at each call and
 * print nothing when it is off. The remaining helpers print at INFO.
 */
package dk.p2e.util;

import dk.p2e.blanket.form.Policy;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Systemout {
 
  /**
   * When true, output goes to java.util.logging under "dk.lanlarex", not to stdout.
   */
  static boolean useLogger=true;
  
  
  static Logger logger=Logger.getLogger("dk.lanlarex");
  
  
  /**
   * On the stdout path INFO lines carry no level label, while others get one such as "WARNING:";
   * on the logger path filtering is left to the logger's configuration.
   */
  public static void println(String s, java.util.logging.Level level) {    
    if(useLogger) {
      logger.log(level, Policy.applicationName+" > "+s);
    }
    else {
      StringBuilder sb = new StringBuilder();
      sb.append(FormatDatetime.get()).append(" ");
      sb.append(Policy.applicationName).append(" ");
      if(level!=Level.INFO) sb.append(level.getName()).append(":");

      sb.append(s);
      System.out.println(sb);
    }
  }

  public static void println(String s) {
    println(s, Level.INFO);
  }
  
  /**
   * Prefixes the runtime class name of o; a null o throws NullPointerException.
   */
  public static void println(String s, Object o) {
    println(o.getClass().getName()+" "+s);
  }
  
  public static void printsql(String s) {
    if(Policy.debugQuerySQL==true) {
      println("SQL: "+s);      
    }
  }
  
  public static void printsql(StringBuilder s) {
    if(Policy.debugQuerySQL==true) {
      printsql(s.toString());
    }
  }
  
  
  
  /**
   * The message prints only with the flag on; the inner printsql checks the same flag again.
   */
  public static void printsql(String message, String sql) {
    if(Policy.debugQuerySQL==true) {
      println(message);
      printsql(sql);      
    }
  }
  
  
  /**
   * The application name appears twice in the output, because println adds it as well.
   */
  public static void printserver(String s) { 
    println(Policy.applicationName+": "+s);        
  }
  
  public static void printldap(String s) {
    if(Policy.debugLdapCommunication==true) println(s, Level.INFO);        
  }
  
  public static void printintegration(String s) {
    if(Policy.debugIntegration==true) println(s, Level.INFO);        
  }
  
  public static void printloading(String s) {
    if(Policy.debugDataLoads==true) println(s, Level.INFO);        
  }
  
  public static void printservice(String s) {
    if(Policy.debugServiceDaemon==true) println(s, Level.INFO);        
  }
  
  public static void printstructure(String s) {
    println(s, Level.INFO);        
  }
  
  public static void printsecurity(String s) {
    println(s);    
  }
  
  public static void printfile(String s) {
    println(s);
  }
  
  public static void printnotification(String s) {
    println(s);
  }

  public static void printcodeunit(String s) {
    println(s);
  }
  
  public static void printdebug(String s) {
    println(s);
  }
}
