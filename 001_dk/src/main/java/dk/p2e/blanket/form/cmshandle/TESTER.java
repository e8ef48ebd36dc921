/*
 * Runs the request handler by hand against a database: it turns off the pool, configures a direct
 * connection, builds a sample connector, then sends one request without a variable and the same
 * request twice with variable 0, printing each page and the elapsed milliseconds.
 */
package dk.p2e.blanket.form.cmshandle;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;

public class TESTER {
    public static void main(String[] args) {
        Policy.connectionPoolActive=false;
        DbConnection.setConnectionInformation(1,"localhost","exampledb","exampledbtest","exampleuser","PASSWORD_PLACEHOLDER");
        DbConnection.getConnectionLive();
        
        String ciName="woooha";
        ConnectorItem ci=new ConnectorItem(ciName,10);
        ci.SagID=3;
        ci.queryParameter="QUERY_PageOffset";
        ci.setQuery("command=list&QUERY_FIELD_1=TITEL&QUERY_OPERATOR_1=8&QUERY_VALUE_1=Hello&QUERY_SHOWFIELD=TITEL StatusID DEADLINE&QUERY_NEW=1");
        RequestHandler rh=new RequestHandler();
        Request r=new Request();
        r.name=ciName;
        r.format=Request.FORMAT_HTML;
        System.out.println(rh.getPageContent(r));
        
        printTimeSpent();
        
        // The second and third calls share the key woooha-0-0, so the third timing shows whether
        // the page came from the cache.
        r.variable="0";
        System.out.println(rh.getPageContent(r));
        printTimeSpent();
        System.out.println(rh.getPageContent(r));
        printTimeSpent();
    }
    
    /**
     * Set when the class loads, so the first printed time includes setup; each print restarts it.
     */
    static long timerStart=System.currentTimeMillis();
    private static void printTimeSpent() {
        System.out.println("\n\n\n------------------------------------------------------");
        System.out.println(System.currentTimeMillis() - timerStart+" ms gone");
        System.out.println("------------------------------------------------------\n\n\n");
        timerStart=System.currentTimeMillis();
    }
}
