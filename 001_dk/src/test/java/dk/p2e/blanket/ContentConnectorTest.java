/*
 * Serves pages of a solution to another site through the content connector, reading as an external
 * account and without any login session. The class is set up once on a fresh install: a Customers
 * solution that group 2 may read, an external user in group 2, three connectors in sharecontent,
 * and the policy naming that user as the external account. Each request goes through cms with a
 * new HTTP client, so no cookie or session is sent. The cache test relies on its first request
 * being cached before the record is added.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The content connector (cmsinterface, form.cmshandle): pages of a solution, set up as content
 * connectors in sharecontent, served without a login to another site through the external
 * account, as HTML, JSON or XML; kept in the page cache until the caches are cleared.
 */
public class ContentConnectorTest {

    static AppServer app;
    static int SagID;

    @BeforeClass
    public static void install() throws Exception {
        Install.fresh();
        // The class starts its own server on a fresh install rather than sharing one, and logs in
        // the admin whose session later adds a record.
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of());
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
        // The permission template gives group 2 read-only access, which is the group the external
        // account joins below.
        SagID = RelatedListTest.deploy(app, "Customers", "Name;City\nAnna;Odense\nBo;Aarhus\n",
                "INSERT INTO %s.formpermission (SagID,GroupID,AllowRead,AllowWrite) VALUES (%d,2,1,0)");
        try (Connection root = Install.root()) {
            // the account the connectors read as: an external user
            DbConnection.executeUpdate("INSERT INTO " + Install.LIVE + ".user (USERNAME,PASSWORD,Name,EMAIL,AcceptedTerms,ExclusiveGroup) VALUES ('website','Web-Secret-1','Website','web@example.com',1,0)", root);
            DbConnection.executeUpdate("INSERT INTO " + Install.LIVE + ".usergroupmember (UserID,GroupID,CreatedBy) SELECT UserID,2,1 FROM " + Install.LIVE + ".user WHERE USERNAME='website'", root);
            // Three connectors: 'customers' lists every record; 'city' lists by CITY, with the
            // request's v filling the parameter named in QueryParamName; 'customer' shows one
            // record. Each is cached for up to 60 minutes.
            DbConnection.executeUpdate("INSERT INTO " + Install.LIVE + ".sharecontent (ContentName,Title,SagID,QueryRequest,QueryCommand,QueryParamName,MaxCacheMinutes) VALUES"
                    + " ('customers','All customers'," + SagID + ",'command=list','list','',60),"
                    + " ('city','Customers of a city'," + SagID + ",'command=list&QUERY_FIELD_1=CITY&QUERY_OPERATOR_1=1','list','QUERY_VALUE_1',60),"
                    + " ('customer','One customer'," + SagID + ",'command=show','show','',60)", root);
            // The policy names the external account by its UserID, looked up after the insert
            // because the id is assigned by the database.
            PageServicesTest.setPolicy(app, "accountExternalUserID", DbConnection.dLookup("UserID", Install.LIVE + ".user", "USERNAME='website'", root));
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /** The other site's request: no session */
    static HttpResponse<String> cms(String query) throws Exception {
        // A new client per call sends no session cookie, so each request is anonymous.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(app.url + "cmsinterface?" + query)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void aPageOfTheSolutionIsServedToAnotherSite() throws Exception {
        String DataID;
        try (Connection root = Install.root()) {
            // For 'customer', v carries a DataID, so Anna's is looked up first.
            DataID = DbConnection.dLookup("DataID", Install.LIVE + ".data_customers", "NAME='Anna'", root);
        }
        HttpResponse<String> card = cms("q=customer&v=" + DataID);
        assertEquals(200, card.statusCode());
        assertTrue(card.body().contains("id='VB_DATA_NAME'>Anna</div>") && card.body().contains("id='VB_DATA_CITY'>Odense</div>"));
        // The served page holds no links, as the assertion checks.
        assertFalse(card.body().contains("href="));
        // the variable fills the connector's parameter
        String odense = cms("q=city&v=Odense").body();
        assertTrue(odense.contains("<td>Anna</td>") && !odense.contains("<td>Bo</td>"));
        assertTrue(cms("q=city&v=Aarhus").body().contains("<td>Bo</td>"));
        // as JSON and XML
        JSONObject json = new JSONObject(cms("q=city&v=Aarhus&f=1").body());
        assertEquals("city", json.getString("name"));
        assertTrue(json.getString("content").contains("<td>Bo</td>"));
        // f=2 wraps it in XML, with the HTML escaped inside the content element.
        String xml = cms("q=city&v=Aarhus&f=2").body();
        assertTrue(xml.startsWith("<?xml") && xml.contains("<content name=\"city\">") && xml.contains("&lt;td&gt;Bo&lt;/td&gt;"));
        assertEquals(404, cms("q=nosuch").statusCode());
    }

    @Test
    public void pagesComeFromTheCacheUntilItIsCleared() throws Exception {
        // Besides checking Carl is absent, this request puts the 'customers' page in the cache,
        // which the check after the insert depends on.
        assertFalse(cms("q=customers").body().contains("Carl"));
        // a record added by a user
        String form = app.get("main?command=new&SagID=" + SagID);
        // The new-record form already holds the DataID it will save under, so the id is taken from
        // the page.
        Matcher m = Pattern.compile("name='DataID' value='(\\d+)'").matcher(form);
        assertTrue(m.find());
        // A send with DATA_UPDATE_ACTION 1 at revision 0 saves the new record and returns its
        // view.
        assertTrue(app.post("main", Map.of("SagID", "" + SagID, "DataID", m.group(1), "command", "send", "DATA_UPDATE_ACTION", "1",
                "DATA_NAME", "Carl", "DATA_CITY", "Vejle", "DATA_Revision", "0")).body().contains("id='VB_DATA_NAME'>Carl</div>"));
        assertTrue(app.get("main?command=list&SagID=" + SagID).contains("Carl"));
        // The admin's own list shows Carl, but the connector still returns the page cached before
        // the insert.
        assertFalse(cms("q=customers").body().contains("Carl"));
        // the console's cache clear drops the cached pages (cmsinterface.invalidateCache)
        app.get("service?CacheClear");
        assertTrue(cms("q=customers").body().contains("<td>Carl</td>"));
    }
}
