/*
 * Runs once at web application startup to set up the database codec for later database calls;
 * shutdown does nothing.
 */
package dk.lanlarex.webdav.testing;

import dk.p2e.blanket.database.DbConnection;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class contextBootstrap implements  ServletContextListener{

    public void contextInitialized(ServletContextEvent sce) {
        DbConnection.initializeCodec();
        System.out.println("SQL codec ready");
    }

    public void contextDestroyed(ServletContextEvent sce) {}
}
