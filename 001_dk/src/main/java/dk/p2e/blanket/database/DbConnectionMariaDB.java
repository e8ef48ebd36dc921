/*
 * Reuses DbConnectionMysql, changing only the JDBC driver class name it returns.
 */
package dk.p2e.blanket.database;

public class DbConnectionMariaDB extends DbConnectionMysql {
     @Override
      public String getDriverName(){
          return "org.mariadb.jdbc.Driver";
      }

}
