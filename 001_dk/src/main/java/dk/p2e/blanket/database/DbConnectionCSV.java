/*
 * Connects through the relique CSV JDBC driver, with the database name placed straight into the
 * URL and columns split on semicolons. It reports that only simple criteria are supported. The
 * insert-id, index-list and codec hooks throw UnsupportedOperationException, so callers must not
 * reach them for this dialect.
 */
package dk.p2e.blanket.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.owasp.esapi.codecs.Codec;

public class DbConnectionCSV extends DbConnectionAbstract {


      @Override
      public boolean onlySimpleCriterions(){
        return true;
      }


      @Override
      public Connection getConnection(String urlDatabase, String login, String password) throws ClassNotFoundException, SQLException {
        Class.forName(getDriverName());
        // Only the separator property is passed, so the login and password arguments go unused.
        Properties props = new Properties();
        props.put("separator", ";");
        return  DriverManager.getConnection(urlDatabase,props);
    }



    public String buildDbUrl(String uri, String database) {
         // The uri argument is ignored; only the database name forms the URL.
         return "jdbc:relique:csv:" + database;
    }

    public String getDriverName() {
        return "org.relique.jdbc.csv.CsvDriver";
    }

    @Override
    public String getIndexListSql(String tablename) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getIndexListNameColumnNumber() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getLastInsertId(String tablename) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getLastInsertId(String tablename, String column) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Codec getCodec() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
