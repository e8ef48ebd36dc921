/*
 * Produces the text of a Saiku OLAP data source definition and serves the cube schema file. The
 * definition is a set of key=value lines built from the application name, the connection's JDBC
 * URL and user name, and a catalog path. That path is either a local schema file in the webapp or
 * a URL to the application's service endpoint.
 */
package dk.p2e.blanket.olap;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.server.ServerInstance;
import dk.p2e.util.DbClose;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;
import java.sql.Connection;

public class SaikuDataSource {


  /**
   * Opens its own live connection and always closes it. Any exception yields null rather than a
   * partial definition.
   */
  static String getSaikuDatasourceDefinition(boolean remote) {
    Connection conn = null;
    try {
      conn = DbConnection.getConnectionLive();
      return getSaikuDatasourceDefinition(conn, remote);
    } catch (Exception e) {
      return null;
    } finally {
      DbClose.close(conn);
    }
  }

  static String getSaikuDatasourceDefinition(Connection conn, boolean remote) {
    // Each entry ends with a newline except the last, security.type.
    StringBuilder s = new StringBuilder();
    s.append("type=OLAP\n");
    s.append("name=" + getContextName() + "\n");
    s.append("driver=mondrian.olap4j.MondrianOlap4jDriver\n");
    // The Mondrian JDBC URL wraps the connection's own database URL and the catalog path in
    // semicolon-separated parts.
    s.append("location=jdbc:mondrian:Jdbc=" + getDatabaseJdbcName(conn) + ";Catalog="
        + getCatalogPath(remote) + ";JdbcDrivers=com.mysql.jdbc.Driver;\n");
    s.append("username=" + getDbUsername(conn) + "\n");
    s.append("password=CHANGE_SECRET_PASSWORD\n");
    s.append("security.enabled=true\n");
    s.append("security.type=one2one");
    return s.toString();
  }

  private static String getContextName() {
    return Policy.applicationName;
  }

  private static String getDatabaseJdbcName(Connection conn) {
    try {
      return conn.getMetaData().getURL();
    } catch (Exception e) {
      e.printStackTrace();
      // On failure, a fixed marker string is placed in the location in place of a URL.
      return "ErrorReadingDriverName";
    }
  }

  private static String getDbUsername(Connection conn) {
    try {
      return conn.getMetaData().getUserName();
    } catch (Exception e) {
      // If the metadata read fails, the user name falls back to root.
      return "root";
    }
  }

  public static String getCatalogPath(boolean remote) {
    if (remote) {
      // In remote mode the catalog is fetched over HTTP from the service URL, with
      // olapSchemaPassword used as a query parameter name set to 1.
      return Policy.applicationURL + "/" + Policy.applicationName + "/service?"
          + Policy.olapSchemaPassword + "=1";
    } else {
      // In local mode the path points to the schema file in WEB-INF/queries under the deployed
      // webapp folder.
      return getDeploymentPath() + "/WEB-INF/queries/"
          + "tsCubeDefinitionsSaiku.xml";
    }
  }

  private static String getDeploymentPath() {
    return ServerInstance.getPathWebappFolder();
  }

  /**
   * Copies the local schema file to out line by line. out is closed in finally, so it is closed
   * even when the file cannot be read.
   */
  public static void parseSchemaContent(PrintWriter out) {
    String fileName = getCatalogPath(false);
    try {
      BufferedReader reader = new BufferedReader(new FileReader(fileName));

      String line = null;
      while ((line = reader.readLine()) != null) {
        out.println(line);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      out.close();
    }
  }

  /**
   * Prints the remote-mode definition for a directly configured database and then closes the
   * connection.
   */
  public static void main(String[] args) {
    Policy.connectionPoolActive = false;
    DbConnection.setConnectionInformation(1, "localhost", "gruppenet", "gruppenettest",
        "lanlarex", "CHANGE_ME");
    Connection conn = DbConnection.getConnectionLive();
    System.out.println(getSaikuDatasourceDefinition(conn, true));
    DbClose.close(conn);
  }
}
