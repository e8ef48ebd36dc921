/*
 * Starts the application with the REST service on and a list page size of two. It then deploys a
 * four-row Customers solution and a Secrets solution, marks only Customers as a REST service
 * readable by group 3, and adds a reader account in that group. Each test drives the rest/
 * endpoints through HttpClient requests that carry no session. The server and its database state
 * are shared by all tests, and a test that switches a policy switches it back in a finally block,
 * so later tests see the defaults. Credentials go as login/password query parameters or as HTTP
 * Basic, depending on restBasicAuthentication.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Base64;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The REST interface (rest): the solution's XSD and WADL, the list with UPPERCASE filters and
 * paging, GET, PUT (create) and POST (update) of a record, with login/password parameters or HTTP
 * Basic as Policy.restBasicAuthentication says, anonymous access only where the policies allow it,
 * and 401 otherwise.
 */
public class RestTest {

    /**
     * Created once in install and closed in stop; every request helper builds its URL from its
     * url.
     */
    static AppServer app;
    /**
     * The live-schema table that holds the deployed Customers rows, read directly by value().
     */
    static final String TABLE = Install.LIVE + ".data_customers";
    /**
     * Query-string credentials of the reader account created in install, appended to paths while
     * parameter login is in force.
     */
    static final String READER = "login=reader&password=Reader-Secret-1";

    @BeforeClass
    public static void install() throws Exception {
        Install.fresh();
        // A page size of 2 splits the four Customers rows into exactly two pages, which the paging
        // test relies on.
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of("Policy.restActive", "true", "Policy.restListPageSize", "2"));
        // The admin session is kept by app, so the imports, the sync and the later policy changes
        // run as admin.
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
        // Only the SagID of Customers is kept, for the REST flag and the read permission; Secrets
        // gets neither.
        int SagID = SolutionImportTest.importAndDeploy(app, "Customers", "Name;City;Age\nAnna;Odense;34\nBo;Aarhus;51\nCarl;Vejle;40\nDita;Odense;27\n");
        SolutionImportTest.importAndDeploy(app, "Secrets", "Code\nX1\n");
        try (Connection root = Install.root()) {
            // as the designer sets it: Customers is offered as a REST service, read by the internal users
            DbConnection.executeUpdate("UPDATE " + Install.TEST + ".form SET DoRestService=1 WHERE SagID=" + SagID, root);
            // AllowRead 1 and AllowWrite 0: group 3 may read Customers but is granted no writing.
            DbConnection.executeUpdate("INSERT INTO " + Install.TEST + ".formpermission (SagID,GroupID,AllowRead,AllowWrite) VALUES (" + SagID + ",3,1,0)", root);
            // The password here must match the one in READER and in the Basic credentials used
            // later.
            DbConnection.executeUpdate("INSERT INTO " + Install.LIVE + ".user (USERNAME,PASSWORD,Name,EMAIL,AcceptedTerms,ExclusiveGroup) VALUES ('reader','Reader-Secret-1','Reader','reader@example.com',1,0)", root);
            // Membership goes straight into the live schema, selecting the UserID the new reader
            // row was given.
            DbConnection.executeUpdate("INSERT INTO " + Install.LIVE + ".usergroupmember (UserID,GroupID,CreatedBy) SELECT UserID,3,1 FROM " + Install.LIVE + ".user WHERE USERNAME='reader'", root);
        }
        // Run after the design-schema writes above and before any test reaches the live service.
        assertTrue(app.get("main?command=sync&SagID=" + SagID).contains("Design-Live synchronization completed"));
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /** A request from a client that keeps no session, with HTTP Basic credentials when given */
    static HttpResponse<String> rest(String method, String path, String basic) throws Exception {
        return rest(method, path, basic, null);
    }

    /** The same with a form body, as a browser sends it: UTF-8 percent-encoded, no charset in the Content-Type */
    static HttpResponse<String> rest(String method, String path, String basic, String form) throws Exception {
        // method() accepts any verb, so one builder serves GET, PUT and POST; a null form becomes
        // an empty body.
        HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(app.url + "rest/" + path))
                .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
        if (form != null) {
            // Set only when there is a body; it has no charset parameter, so decoding the UTF-8
            // percent-escapes is left to the server.
            r.header("Content-Type", "application/x-www-form-urlencoded");
        }
        if (basic != null) {
            // The user:password pair is Base64-encoded over its UTF-8 bytes and sent after the
            // word Basic.
            r.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)));
        }
        // A new client per call keeps no cookies from the admin login held by app, so each request
        // must authenticate on its own.
        return HttpClient.newHttpClient().send(r.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String encode(String value) {
        // UTF-8 percent-encoding: for example æ becomes the two escaped bytes %C3%A6, and a space
        // becomes +.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Reads a column of the Customers table through a root connection of its own, bypassing the
     * REST layer, so a test can check what was stored.
     */
    static String value(String column, String where) throws Exception {
        try (Connection root = Install.root()) {
            return DbConnection.dLookup(column, TABLE, where, root);
        }
    }

    @Test
    public void schemaAndServiceDescription() throws Exception {
        // Read with parameter login; the schema names fields in upper case, so the City column
        // appears as CITY.
        HttpResponse<String> xsd = rest("GET", "customers.xsd?" + READER, null);
        assertEquals(200, xsd.statusCode());
        assertTrue(xsd.body().contains("<xs:element name=\"customersListItem\">"));
        assertTrue(xsd.body().contains("<xs:element name=\"CITY\" type=\"xs:string\""));
        String wadl = rest("GET", "customers.wadl?" + READER, null).body();
        // The service description lists the collection and a per-record resource keyed by DataID.
        assertTrue(wadl.contains("<resource path=\"/customers\">") && wadl.contains("<resource path=\"{DataID}\">"));
        assertTrue(wadl.contains("<method id=\"addItem\" name=\"PUT\">") && wadl.contains("<method id=\"setItem\" name=\"POST\">"));
        // Checked while restBasicAuthentication is off, when the credentials are taken from
        // parameters.
        assertTrue(wadl.contains("<param name=\"login\" required=\"true\""));
    }

    @Test
    public void listFiltersByUppercaseParametersAndPages() throws Exception {
        // An upper-case query parameter that matches a field filters on it: CITY=Odense keeps the
        // two Odense rows and leaves out the Aarhus one.
        String odense = rest("GET", "customers?" + READER + "&CITY=Odense", null).body();
        assertTrue(odense.contains("<NAME>Anna</NAME>") && odense.contains("<NAME>Dita</NAME>"));
        assertFalse(odense.contains("<NAME>Bo</NAME>"));
        // pages of restListPageSize records, newest first
        String first = rest("GET", "customers?" + READER, null).body();
        // With four rows and a page size of 2, offset 0 holds the two newest (the last two
        // imported) and offset 1 the two oldest, so QUERY_PageOffset counts pages, not records.
        String second = rest("GET", "customers?" + READER + "&QUERY_PageOffset=1", null).body();
        // Splitting on the item tag gives one more piece than there are items, hence the minus
        // one.
        assertEquals(2, first.split("<customersListItem>").length - 1);
        assertTrue(first.contains("<NAME>Dita</NAME>") && first.contains("<NAME>Carl</NAME>"));
        assertTrue(second.contains("<NAME>Bo</NAME>") && second.contains("<NAME>Anna</NAME>") && !second.contains("Carl"));
    }

    @Test
    public void getPutAndPostARecord() throws Exception {
        String admin = "login=admin&password=" + Install.ADMIN_PASSWORD;
        String anna = value("DataID", "NAME='Anna'");
        String item = rest("GET", "customers/" + anna + "?" + READER, null).body();
        assertTrue(item.contains("<customersItem ") && item.contains("<CITY>Odense</CITY>"));

        // PUT to DataID 0 creates a record from the query-string fields, with the city
        // percent-encoded; the answer body is the text true.
        HttpResponse<String> put = rest("PUT", "customers/0?" + admin + "&NAME=Gus&CITY=" + encode("Næstved") + "&AGE=29", null);
        assertEquals("true", put.body());
        assertEquals("Næstved", value("CITY", "NAME='Gus'"));
        // The creator recorded is user 1, whose login the PUT carried as admin.
        assertEquals("1", value("CreatedBy", "NAME='Gus'"));

        String bo = value("DataID", "NAME='Bo'");
        // POST sends only CITY and a Revision in a form body; AGE, not sent, keeps its imported
        // 51.
        assertEquals("true", rest("POST", "customers/" + bo + "?" + admin, null, "CITY=" + encode("Køge") + "&Revision=1").body());
        assertEquals("Køge", value("CITY", "NAME='Bo'"));
        assertEquals("51", value("AGE", "NAME='Bo'"));
        // the record and the list's search give it back as typed, read by an XML parser as declared
        String record = "rest/customers/" + bo + "?" + READER;
        // Fetched as bytes and parsed as XML, so the encoding the document declares decides how
        // the non-ASCII city is read back.
        assertEquals("Køge", ListExportTest.xml(ListExportTest.bytes(app, record).body()).getElementsByTagName("CITY").item(0).getTextContent());
        // The filter value goes through the same UTF-8 query encoding as the PUT did.
        org.w3c.dom.Document list = ListExportTest.xml(ListExportTest.bytes(app, "rest/customers?" + READER + "&CITY=" + encode("Køge")).body());
        assertEquals("Bo", list.getElementsByTagName("NAME").item(0).getTextContent());
        assertEquals("Køge", list.getElementsByTagName("CITY").item(0).getTextContent());
    }

    @Test
    public void withoutValidLoginTheAnswerIs401() throws Exception {
        // No credentials at all, first for the list and then for the schema.
        assertEquals(401, rest("GET", "customers", null).statusCode());
        assertEquals(401, rest("GET", "customers.xsd", null).statusCode());
        HttpResponse<String> wrong = rest("GET", "customers?login=reader&password=wrong", null);
        assertEquals(401, wrong.statusCode());
        // The refusal carries none of the list's data.
        assertFalse(wrong.body().contains("customersList"));
        // a solution not offered as a REST service gives no data
        assertFalse(rest("GET", "secrets?login=admin&password=" + Install.ADMIN_PASSWORD, null).body().contains("X1"));
    }

    @Test
    public void basicAuthenticationWhenThePolicySaysSo() throws Exception {
        // Switched through the running app; the finally block restores parameter login for the
        // other tests.
        PageServicesTest.setPolicy(app, "restBasicAuthentication", "true");
        try {
            // Basic credentials only, with no login parameters in the query.
            HttpResponse<String> list = rest("GET", "customers?CITY=Vejle", "reader:Reader-Secret-1");
            assertEquals(200, list.statusCode());
            assertTrue(list.body().contains("<NAME>Carl</NAME>"));
            HttpResponse<String> wrong = rest("GET", "customers", "reader:wrong");
            assertEquals(401, wrong.statusCode());
            // The refusal carries a challenge header naming the realm.
            assertEquals("Basic realm=\"LanlaRex\"", wrong.headers().firstValue("WWW-Authenticate").orElse(""));
            // the login parameters are not taken then
            assertEquals(401, rest("GET", "customers?" + READER, null).statusCode());
        } finally {
            PageServicesTest.setPolicy(app, "restBasicAuthentication", "false");
        }
        // and Basic credentials are not taken without it
        assertEquals(401, rest("GET", "customers", "reader:Reader-Secret-1").statusCode());
    }

    @Test
    public void anonymousAccessOnlyWhereThePoliciesAllowIt() throws Exception {
        // Opens only the schema to anonymous callers; the list still answers 401.
        PageServicesTest.setPolicy(app, "restAllowAnonoumousSchema", "true");
        try {
            assertEquals(200, rest("GET", "customers.xsd", null).statusCode());
            assertEquals(401, rest("GET", "customers", null).statusCode());
        } finally {
            PageServicesTest.setPolicy(app, "restAllowAnonoumousSchema", "false");
        }
        // anonymous visitors act as the service account
        try (Connection root = Install.root()) {
            // Anonymous visitors are mapped to the reader account by its UserID, so they may read
            // what reader may read.
            PageServicesTest.setPolicy(app, "accountServiceUserID", DbConnection.dLookup("UserID", Install.LIVE + ".user", "USERNAME='reader'", root));
        }
        // With this policy on, the Vejle filter works without any credentials.
        PageServicesTest.setPolicy(app, "restAllowAnonoumous", "true");
        try {
            HttpResponse<String> list = rest("GET", "customers?CITY=Vejle", null);
            assertEquals(200, list.statusCode());
            assertTrue(list.body().contains("<NAME>Carl</NAME>"));
        } finally {
            PageServicesTest.setPolicy(app, "restAllowAnonoumous", "false");
        }
        // With the policy off again, an anonymous request gets 401 although the service account is
        // still set.
        assertEquals(401, rest("GET", "customers", null).statusCode());
    }
}
