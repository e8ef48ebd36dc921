package dk.p2e.blanket.form.server;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.queries.NamedQuery;
import dk.p2e.util.DbClose;
import dk.p2e.util.FormatDatetime;
import dk.p2e.util.ParserDate;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Vector;

/**
 * The Class ServerCoordinator is a class with functionality for storing and reading refresh timestamps and other server values
 */
public class ServerCoordinator {
  /** The TIMESTAMP CACHE (clears all caches) */
  final static String TIMESTAMP_CACHE = "clearCacheAll";
  /** The TIMESTAMP CACHE PREFIX (used to clear a specific cache) */
  final static String TIMESTAMP_CACHE_PREFIX = "clearCacheTypeNr";
  /** The TIMESTAMP PERMISSION (informs to refresh permissions) */
  final static String TIMESTAMP_PERMISSION = "clearPermission";
  /** The TIMESTAMP POLICIES (informs to refresh policies) */
  final static String TIMESTAMP_POLICIES = "clearPolicies";
  /** The TIMESTAMP ACTIONS (informs to refresh actions) */
  final static String TIMESTAMP_ACTIONS = "clearActions";
  /** The TIMESTAMP STARTUP (used when server is started) */
  final static String TIMESTAMP_STARTUP = "serverStarted";
  /** The TIMESTAMP SHUTDOWN (used when server is shutdown) */
  final static String TIMESTAMP_SHUTDOWN = "serverShutdown";
  /** The TIMESTAMP MASTERKEEPALIVE (used when master is registered) */
  final static String TIMESTAMP_MASTERKEEPALIVE= "masterKeepAlive";
  
  /**
   * Read a named value from the server table.
   * @param variableName The name of the value.
   * @param conn The connection to use.
   * @return The stored value, or null if not found.
   */
  public static String getValue(final String variableName, final Connection conn){
    final String value = DbConnection.dLookupSafe("Value",DbNames.SERVER,"Name=?",variableName,conn);
    return(value);
  }

  /**
   * Store a named value in the server table. The row is created if it does not exist.
   * @param variableName The name of the value.
   * @param variableValue The value to store.
   * @param conn The connection to use.
   */
  public static void setValue(final String variableName, final String variableValue, final Connection conn){
    try{
      // Update first; the row only exists after the first store, so a zero-row update falls
      // through to the insert below.
      String sql = "UPDATE "+DbNames.SERVER+" SET Value = '"+DbConnection.escapeSQL(variableValue)+"' WHERE Name='"+DbConnection.escapeSQL(variableName)+"'";
      DbConnection.executeUpdate(sql,conn);
      // A null lookup after the update means no row has this name yet. A row whose stored value is
      // null also reads as null here.
      if (getValue(variableName,conn)==null){
        sql = "INSERT "+DbNames.SERVER+" (Value,Name) VALUES ('"+DbConnection.escapeSQL(variableValue)+"', '"+DbConnection.escapeSQL(variableName)+"')";
        DbConnection.executeUpdate(sql,conn);
      }

    }catch (Exception e) {
    }
  }

  /**
   * Removes the named row. Any failure is swallowed silently.
   */
  public static void deleteValue(final String variableName, final Connection conn){
    try{
      DbConnection.executePreparedUpdate(NamedQuery.serverTimestampDelete,variableName,conn);
    }catch (Exception e) {
    }
  }

  /**
   * Read the servers current timestamp.
   * @param conn The connection to use.
   * @return Current timestamp (milliseconds).
   */
  public static long getTimestamp(final Connection conn){
    // Uses the database clock, not the JVM clock, so every server node reads the same time.
    final String nowStr = DbConnection.dTimestamp(conn);
    return(ParserDate.getTimestampFromDBFormat(nowStr));
  }

  /**
   * Read the servers timestamp from the specified row. It is stored in server table.
   * @param variableName The timestamp row name you need the timestamp for.
   * @param conn The connection to use.
   * @return The servers timestamp for this variable (milliseconds), or 0 if it cannot be read.
   */
  public static long getTimestamp(final String variableName, final Connection conn){
    final String nowStr = DbConnection.dLookupSafe("Timestamp",DbNames.SERVER,"Name=?",variableName,conn);
    try{
      // A missing row gives a null string, and the parse failure turns into 0.
      return(ParserDate.getTimestampFromDBFormat(nowStr));
    }catch (Exception e) {
      return(0);
    }
  }

  /**
   * Find all timestamps since a given timestamp.
   * @param timstamp The timestamp you wish to check for.
   * @param conn The connection to use.
   * @return The names of all timestamps that are more recent than the timestamp you supplied (the parameter).
   */
  public static Vector getTimestampDeprecated(final long timstamp, Connection conn){
    final String strDateTime = FormatDatetime.getDbFormatted(timstamp);
    final Vector timestampNames = new Vector();
    // The formatted date (yyyy-MM-dd HH:mm:ss) is quoted as a date literal.
    final String sql = "SELECT Name FROM "+DbNames.SERVER+" WHERE Timestamp > '"+strDateTime + "'";
    ResultSet rs = null;
    try{
      rs = conn.createStatement().executeQuery(sql);
      while(rs.next()){
        timestampNames.add(rs.getString(1));
      }
    }catch(Exception e){
    }
    // On error the names read so far are still returned; an empty vector can mean either no newer
    // rows or a failed query.
    DbClose.close(rs);
    return(timestampNames);
  }

  /**
   * Set the servers timestamp to current execution time. It is stored in server table.
   * If row does not exist it is automatically created. The connection is closed afterwards.
   * @param variableName The timestamp row name you wish to update the timestamp for.
   * @param conn The connection to use.
   * @return Returns the current timestamp, or 0 on failure.
   */
  public static long setTimestamp(final String variableName, final Connection conn){
    try{
      // Same update-then-create order as setValue; the named queries set the row's timestamp.
      DbConnection.executePreparedUpdate(NamedQuery.serverTimestampUpdate,variableName,conn);
      // Reads the Value column back as the time, so this relies on the named queries also writing
      // the time into Value.
      String now = getValue(variableName,conn);
      if (now==null){
        DbConnection.executePreparedUpdate(NamedQuery.serverTimestampCreate,variableName,conn);
        now = getValue(variableName,conn);
      }
      // Returns the stored time, not the JVM time, in epoch milliseconds.
      return(ParserDate.getDateFromDBFormat(now).getTime());
    }catch(Exception e){
      return(0);
    } finally {
      // Closes the caller's connection on every path, so it must not be reused after this call.
      DbClose.close(conn);
    }
  }

}
