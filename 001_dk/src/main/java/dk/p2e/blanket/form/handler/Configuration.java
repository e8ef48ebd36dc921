package dk.p2e.blanket.form.handler;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.ApplicationCache;
import dk.p2e.blanket.form.ConfigurationDefault;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.PreparedStatement;

/** Manage storing and retrieving stored configuration values in the config table. 
 * Retrieved values are added to the cache to reduce number of reads and linked 
 * to the live or test environment to allow for different values in test. */
public class Configuration {
	/** Return a stored configuration as an integer. 
	 * @see ApplicationCache#getSystemConfigurationValue(String, Connection) */
	public static int getConfigurationInteger(String Name,int DefaultValue,Connection conn){
		// Reads from the live environment's cache; use the overload with isLive to read test
		// values.
		return getConfigurationInteger(true, Name, DefaultValue, conn);
	}
	public static int getConfigurationInteger(boolean isLive,String Name,int DefaultValue,Connection conn){
		String resultStr = getConfigurationValue(isLive, Name,""+DefaultValue, conn);
		return Parser.getInteger(resultStr);
	}

	/** Return a stored configuration as a boolean.
	 * @see ApplicationCache#getSystemConfigurationValue(String, Connection) */
	public static boolean getConfigurationBoolean(String Name,boolean DefaultValue,Connection conn){
		return getConfigurationBoolean(true, Name, DefaultValue, conn);
	}
	public static boolean getConfigurationBoolean(boolean isLive,String Name, boolean DefaultValue,Connection conn) {
		// Booleans are stored as "1" or "0", so a missing value is written back in that form.
		String defaultTranslate = (DefaultValue)?"1":"0";
		String resultStr = getConfigurationValue(isLive, Name,defaultTranslate, conn);
		return Parser.getBoolean(resultStr);		
	}
	
	/** Return a stored value if no default is passed. 
	 * @see ApplicationCache#getSystemConfigurationValue(String, Connection) */	
	public static String getConfigurationValue(String Name, Connection conn) {
		return ServerRessources.getCache(true).getSystemConfigurationValue(Name, conn);
	}
	public static String getConfigurationValue(boolean isLive,String Name, Connection conn) {
		return ServerRessources.getCache(isLive).getSystemConfigurationValue(Name, conn);
	}
	
	/** Return a stored value if exists else use the default and store it. 
	 * Value is fetched using the cache. @see ApplicationCache#getSystemConfigurationValue(String, Connection). */
	public static String getConfigurationValue(String Name,String DefaultValue,Connection conn) {
		return getConfigurationValue(true, Name, DefaultValue, conn);
	}
	public static String getConfigurationValue(boolean isLive,String Name,String DefaultValue,Connection conn) {
		// The cache is chosen per environment, but the fallback write below goes to the config
		// table with no environment marker.
		ApplicationCache cache = ServerRessources.getCache(isLive);
		String result = cache.getSystemConfigurationValue(Name, conn);
		// Null means no stored value. The default is returned and also inserted so that later
		// reads find a row.
		if (result == null) {
			result = DefaultValue;
			writeConfigurationValue(Name, DefaultValue, conn);
		}
		return result;
	}
	
	/** Load the value for the given configuration name from the database. If no value exists
	 * we store and return the default value. */
	public static String readConfigurationValue(String Name,Connection conn){
		String load = DbConnection.dLookupSafe("Value", DbNames.CONFIG, "Name = ?", Name, conn);
		// Null means no row. The default comes from ConfigurationDefault and is stored, so the
		// table fills in on first read.
		if (load == null){
			load = ConfigurationDefault.getValue(Name);
			writeConfigurationValue(Name, load, conn);
		}
		return load;
	}

	/** Insert a new configuration value. */
	public static void writeConfigurationValue(String Name,String Value,Connection conn){
		// Always an INSERT, never an update. Calling this for a name that already exists adds
		// another row or fails, depending on the table's constraints.
		String insert = "INSERT INTO "+DbNames.CONFIG+" (Name,Value) VALUES (?,?)";
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(insert);
			ps.setString(1, Name);
			ps.setString(2, Value);
			ps.execute();
			String message = "Added system config: "+Name+" = "+Value;
			EventHandler.addEventINFO(EventHandler.DOMAIN_ENGINE, message);
		} catch (Exception e){
			e.printStackTrace();
			String message = "Cannot add system configuration: "+Name+" = "+Value;
			EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, message, null,e);
		} finally {
			// Only the statement is closed here; the connection belongs to the caller.
			DbClose.close(ps);
		}
	}
}
