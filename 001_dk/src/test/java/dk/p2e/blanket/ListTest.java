/*
 * Drives a running application server over HTTP, against a freshly installed database, to check
 * the list pages of an imported solution: the menu, sorting, column and record options, find, the
 * quickfilter and lookup servlets, and the read-only search view for an indexer. Before any test
 * runs, the class logs in once as admin on the shared AppServer and imports two solutions. It then
 * writes designer settings straight into the TEST schema and syncs each solution so that LIVE,
 * which the pages read, has them. Tests read record order back through rows, which maps DataID
 * links to NAMES, so the order of the CSV rows fixes the expected strings. Tests that add
 * solutions or fields look their ids up rather than assume them.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbConnectionSqlserver;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu, a solution's list with its options, find, and the small servlets the list pages
 * call (quickfilter, lookup, search), as a user (or the indexer) reaches them over HTTP.
 */
public class ListTest {

    /**
     * One server serves the whole class, opened in install and closed in stop; every test shares
     * its login and its data.
     */
    static AppServer app;
    /**
     * Form ids of the Customers and Suppliers solutions, set in install and used to build the
     * list, sync and quickfilter URLs.
     */
    static int SagID, hiddenSagID;
    /** The names of the records by DataID, as imported */
    static final String[] NAMES = { "", "Anna", "Bo", "Carl", "Dora" };

    /**
     * Runs once before all tests; the four policies passed in the context map turn on the quick
     * filter links, ShowAll, ListAll and the field/value alias that the tests below rely on.
     */
    @BeforeClass
    public static void install() throws Exception {
        Install.fresh();
        // the list options an administrator switches on: quick filters, all columns, all records, the field+value alias
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of("Policy.allowListQuickFilter", "true", "Policy.doListShowAllFields", "true",
                "Policy.doListShowAllRecords", "true", "Policy.allowAliasQueryParameters", "true"));
        // Logs in as admin before anything else; the imports, sync commands and MenuShowHidden
        // requests below are made as this user.
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
        // importAndDeploy returns the new form's SagID; the header row gives the fields NAME,
        // CITY, AGE and JOINED used in the queries, and the four rows match NAMES by DataID in CSV
        // order.
        SagID = SolutionImportTest.importAndDeploy(app, "Customers",
                "Name;City;Age;Joined\nAnna;Odense;34;2020-01-05\nBo;Aarhus;51;2019-11-30\nCarl;Vejle;40;2021-02-03\nDora;Odense;28;2022-07-14\n");
        // A second solution with one row, hidden from the menu below, to check that a hidden form
        // stays out of the index unless asked for.
        hiddenSagID = SolutionImportTest.importAndDeploy(app, "Suppliers", "Company\nAcme\n");
        // Designer tables in TEST are changed here and are carried to LIVE by the sync calls after
        // the block, while the group, user and membership rows go straight into LIVE.
        try (Connection root = Install.root()) {
            // as the designer makes them: a record template, Joined left out of the standard columns,
            // Suppliers hidden from the menu, and read access to Customers for a group of clerks
            DbConnection.executeUpdate("INSERT INTO " + Install.TEST + ".formtemplate (SagID,FormatID,Name,TextContent) VALUES ("
                    + SagID + ",1,'Record','<table>{defaultField}</table>')", root);
            // Points the form at the template just inserted; MAX(TemplateID) finds it because it
            // is the newest row in formtemplate.
            DbConnection.executeUpdate("UPDATE " + Install.TEST + ".form SET DefaultTemplateID=(SELECT MAX(TemplateID) FROM "
                    + Install.TEST + ".formtemplate) WHERE SagID=" + SagID, root);
            // Clears IsStandard for every JOINED field in TEST, which at this point is only the
            // Customers one, so the default list leaves that column out and listOptions can check
            // that it comes back when picked.
            DbConnection.executeUpdate("UPDATE " + Install.TEST + ".formfield SET IsStandard=0 WHERE FeltSystemNavn='JOINED'", root);
            // DoOverviewHidden keeps Suppliers out of the normal menu; the MenuShowHidden request
            // later brings it back for the admin.
            DbConnection.executeUpdate("UPDATE " + Install.TEST + ".form SET DoOverviewHidden=1 WHERE SagID=" + hiddenSagID, root);
            // Group 5 is created exclusive and gets read but not write access to Customers, and no
            // permission row for Suppliers.
            DbConnection.executeUpdate("INSERT INTO " + Install.LIVE + ".usergroup (GroupID,Groupname,IsExclusive) VALUES (5,'Clerks',1)", root);
            DbConnection.executeUpdate("INSERT INTO " + Install.TEST + ".formpermission (SagID,GroupID,AllowRead,AllowWrite) VALUES (" + SagID + ",5,1,0)", root);
            DbConnection.executeUpdate("INSERT INTO " + Install.LIVE + ".user (USERNAME,PASSWORD,Name,EMAIL,AcceptedTerms,ExclusiveGroup) "
                    + "VALUES ('clerk','Clerk-Secret-1','Clerk','clerk@example.com',1,5)", root);
            // INSERT ... SELECT takes the clerk's generated UserID, so the id never has to be
            // known here.
            DbConnection.executeUpdate("INSERT INTO " + Install.LIVE + ".usergroupmember (UserID,GroupID,CreatedBy) SELECT UserID,5,1 FROM "
                    + Install.LIVE + ".user WHERE USERNAME='clerk'", root);
        }
        // Each sync copies the TEST changes above into LIVE; the assertions stop setup if either
        // sync fails.
        assertTrue(app.get("main?command=sync&SagID=" + SagID).contains("Design-Live synchronization completed"));
        assertTrue(app.get("main?command=sync&SagID=" + hiddenSagID).contains("Design-Live synchronization completed"));
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /** The names of the records listed on the page, in their order */
    static String rows(String page) {
        StringBuilder names = new StringBuilder();
        // Only links of the form DataID=n&command=show count, one per listed record, so other
        // links carrying a DataID are ignored; a page linking DataID 4 and then 3 gives "Dora
        // Carl".
        Matcher m = Pattern.compile("DataID=(\\d+)&command=show").matcher(page);
        while (m.find()) {
            // A space goes before every name but the first; a DataID outside 0 to 4 would throw
            // ArrayIndexOutOfBoundsException.
            names.append(names.length() == 0 ? "" : " ").append(NAMES[Integer.parseInt(m.group(1))]);
        }
        return names.toString();
    }

    /**
     * Adds the given parameters to a list request on Customers; with an empty string no query is
     * sent, so the page shows whatever query the session used last, as listOptions relies on.
     */
    static String list(String parameters) throws Exception {
        return app.get("main?command=list&SagID=" + SagID + "&" + parameters);
    }

    @Test
    public void mainMenuListsTheSolutionsTheUserMayRead() throws Exception {
        // As admin, the index links Customers but not Suppliers, which is hidden.
        String menu = app.get("main?command=index");
        assertTrue(menu.contains("Solutions overview"));
        assertTrue(menu.contains("<a href='?SagID=" + SagID + "&command=list'"));
        assertFalse(menu.contains("Suppliers"));
        // MenuShowHidden lists the hidden Suppliers form as well for the admin.
        assertTrue(app.get("main?MenuShowHidden").contains("<a href='?SagID=" + hiddenSagID + "&command=list'"));

        // A separate client with its own cookie jar, so the clerk's login does not touch the admin
        // session of the shared server; following redirects lets the login POST end on the menu
        // page.
        HttpClient clerk = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
        String clerkMenu = clerk.send(HttpRequest.newBuilder(URI.create(app.url + "login")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("login=clerk&password=Clerk-Secret-1")).build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(clerkMenu.contains("Customers"));
        // The clerk, an ordinary member of group 5, gets no designer menu entry.
        assertFalse(clerkMenu.contains("id='menuDesigner'"));
        // Even with MenuShowHidden, the clerk does not see Suppliers, which group 5 has no
        // permission on.
        assertFalse(clerk.send(HttpRequest.newBuilder(URI.create(app.url + "main?MenuShowHidden")).build(), HttpResponse.BodyHandlers.ofString())
                .body().contains("Suppliers"));
    }

    /** The list's page query as SQL Server gets it: TOP on the outer select alone, later pages by OFFSET, and its values escaped */
    @Test
    public void sqlServerGetsTheListPageAskedFor() {
        // Built without a connection; translateLimit and escapeSQL work on the strings alone.
        DbConnectionSqlserver db = new DbConnectionSqlserver();
        // LIMIT 20 without OFFSET becomes TOP(20) right after the outer SELECT only, leaving the
        // subquery's SELECT MAX untouched, and the space that stood before LIMIT stays at the end.
        assertEquals("SELECT TOP(20) NAME, (SELECT MAX(x) FROM b) FROM a WHERE 1=1 ORDER BY 1 ",
                db.translateLimit("SELECT NAME, (SELECT MAX(x) FROM b) FROM a WHERE 1=1 ORDER BY 1 LIMIT 20"));
        // With an offset, the limit moves after ORDER BY as OFFSET 40 ROWS FETCH NEXT 20 ROWS
        // ONLY, which returns rows 41 to 60.
        assertEquals("SELECT NAME FROM a WHERE 1=1 ORDER BY a.NAME DESC OFFSET 40 ROWS FETCH NEXT 20 ROWS ONLY",
                db.translateLimit("SELECT NAME FROM a WHERE 1=1 ORDER BY a.NAME DESC LIMIT 20 OFFSET 40"));
        // The cleaner is set from the instance's own codec before escaping; the result doubles the
        // single quote, as SQL Server string literals need.
        db.sqlInjectionCleaner = db.getCodec();
        assertEquals("O''Hara", db.escapeSQL("O'Hara"));
    }

    @Test
    public void listShowsTheRecordsAndFiltersThem() throws Exception {
        // QUERY_NEW=1 starts a fresh query instead of the session's last one, so filters and
        // column choices from other tests do not leak in.
        String all = list("QUERY_NEW=1");
        // newest first, the standard columns with sort links
        assertEquals("Dora Carl Bo Anna", rows(all));
        // CITY is a standard column, so it heads the list with a sort link; JOINED was made
        // non-standard in install and has no data column.
        assertTrue(all.contains("<a href='?SagID=" + SagID + "&command=list&QUERY_SortOrder=CITY' class='fieldSort'>City</a>"));
        assertFalse(all.contains("id='DATA_JOINED'"));

        // field+value stand for an equals condition
        assertEquals("Carl", rows(list("QUERY_NEW=1&field=CITY&value=Vejle")));
    }

    @Test
    public void listOptionsPickTheColumnsAndRecordsShown() throws Exception {
        // the field picker posts the checked columns back to the list
        String picker = list("QUERY_NEW=1&Search=0");
        // Search=0 shows the field picker, with the standard column NAME already checked.
        assertTrue(picker.contains("name='QUERY_SHOWFIELD' value='NAME' checked='checked'"));
        // Posts the picker form: the two QUERY_SHOWFIELD values pick NAME and JOINED, so CITY
        // drops out although it is standard.
        String picked = app.send(HttpRequest.newBuilder(URI.create(app.url + "main?command=list&SagID=" + SagID + "&Search=0"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("QUERY_SHOWFIELD=NAME&QUERY_SHOWFIELD=JOINED&QUERY_FIELD_1=NAME&QUERY_FIELD_2=CITY")).build()).body();
        assertTrue(picked.contains("id='DATA_NAME'") && picked.contains("id='DATA_JOINED'"));
        assertFalse(picked.contains("id='DATA_CITY'"));
        // Without QUERY_NEW, the next list keeps the columns picked in the session, JOINED
        // included.
        assertTrue(list("").contains("id='DATA_JOINED'"));

        // all columns, all records past the page size
        String wide = list("QUERY_NEW=1&ShowAll=1");
        // ShowAll=1 with a new query shows every column, the non-standard JOINED included.
        assertTrue(wide.contains("id='DATA_CITY'") && wide.contains("id='DATA_JOINED'"));
        // ListAll=1 puts every record on one page, so the page has no pager info.
        String every = list("ListAll=1");
        assertEquals("Dora Carl Bo Anna", rows(every));
        assertFalse(every.contains("class='pagerInfo'"));

        // the views window offers to save the query
        assertTrue(list("Option=1").contains("name='saveNewQueryName'"));
    }

    @Test
    public void findOpensTheOnlyMatchingRecord() throws Exception {
        // NAME with operator 1 and value Bo matches one record, so find opens that record for
        // editing, with its CITY filled in, instead of a list.
        String record = app.get("main?command=find&SagID=" + SagID + "&QUERY_NEW=1&QUERY_FIELD_1=NAME&QUERY_OPERATOR_1=1&QUERY_VALUE_1=Bo");
        // the one match opens for editing
        assertTrue(record.contains("name='DATA_CITY' value='Aarhus'"));
        assertFalse(record.contains("tableList"));

        // Two records in Odense give a list with a notice instead, newest first: DataID 4, then 1.
        String two = app.get("main?command=find&SagID=" + SagID + "&QUERY_NEW=1&QUERY_FIELD_1=CITY&QUERY_OPERATOR_1=1&QUERY_VALUE_1=Odense");
        assertTrue(two.contains("Multiple items found"));
        assertEquals("Dora Anna", rows(two));
        // A value that matches nothing gives the empty-result message.
        assertTrue(app.get("main?command=find&SagID=" + SagID + "&QUERY_NEW=1&QUERY_FIELD_1=NAME&QUERY_OPERATOR_1=1&QUERY_VALUE_1=Eve")
                .contains("No records were found"));
    }

    @Test
    public void quickfilterOffersTheValuesOfAColumn() throws Exception {
        int FeltID;
        try (Connection root = Install.root()) {
            // The quickfilter link carries the LIVE FeltID of CITY, so it is looked up after the
            // setup sync.
            FeltID = DbConnection.dLookupInt("FeltID", Install.LIVE + ".formfield", "SagID=" + SagID + " AND FeltSystemNavn='CITY'", root);
        }
        // With allowListQuickFilter on, the list links a quickfilter menu for CITY.
        assertTrue(list("QUERY_NEW=1").contains("quickfilter?SagID=" + SagID + "&FeltID=" + FeltID));
        String menu = app.get("quickfilter?SagID=" + SagID + "&FeltID=" + FeltID);
        // A menu entry filters CITY with operator 8 and a one-letter value; the cities are Odense,
        // Aarhus and Vejle, so O and V entries appear while B, the initial of a name but of no
        // city, does not.
        String startsWithO = "?SagID=" + SagID + "&command=list&QUERY_FIELD_1=CITY&QUERY_OPERATOR_1=8&QUERY_VALUE_1=O";
        assertTrue(menu.contains("<a href='" + startsWithO + "'>"));
        assertTrue(menu.contains("QUERY_VALUE_1=V'>") && !menu.contains("QUERY_VALUE_1=B'>"));
        // Following the O entry lists both Odense records, newest first.
        assertEquals("Dora Anna", rows(app.get("main" + startsWithO)));
        // the status column (FeltID 0) filters on the statuses in use
        assertTrue(app.get("quickfilter?SagID=" + SagID + "&FeltID=0").contains("QUERY_FIELD_1=StatusID&QUERY_OPERATOR_1=1&QUERY_VALUE_1=1'>"));
    }

    @Test
    public void quickfilterOnALookupListCopyOffersTheValuesOfItsOriginal() throws Exception {
        // A third solution that holds the copy field; Suppliers gets a KIND list of the same name,
        // so a menu that took the wrong form's values would show Flimsy.
        int gadgets = SolutionImportTest.importAndDeploy(app, "Gadgets", "Title\nLamp\n");
        int copy;
        try (Connection root = Install.root()) {
            // the suppliers have a lookup list of the same name, with other values
            for (int form : new int[] { hiddenSagID, gadgets }) {
                // The same KIND field of type 61 on both forms, with one lookup value each: Sturdy
                // on Gadgets, Flimsy on Suppliers.
                DbConnection.executeUpdate("INSERT INTO " + Install.TEST + ".formfield (SagID,BlockID,FeltTypeID,FeltNavn,FeltSystemNavn,SortOrder,StateID,IsActive)"
                        + " VALUES (" + form + ",1,61,'Kind','KIND',9,2,1)", root);
                // INSERT ... SELECT picks up the TEST FeltID of the KIND field just added to this
                // form.
                DbConnection.executeUpdate("INSERT INTO " + Install.TEST + ".formfieldlookup (SagID,FeltID,Value) SELECT SagID,FeltID,'" + (form == gadgets ? "Sturdy" : "Flimsy")
                        + "' FROM " + Install.TEST + ".formfield WHERE SagID=" + form + " AND FeltSystemNavn='KIND'", root);
            }
            // The copy field of type 64 names KIND in Configuration1; it is the field the
            // quickfilter is asked about.
            DbConnection.executeUpdate("INSERT INTO " + Install.TEST + ".formfield (SagID,BlockID,FeltTypeID,FeltNavn,FeltSystemNavn,SortOrder,StateID,IsActive,Configuration1)"
                    + " VALUES (" + gadgets + ",1,64,'Kind copy','KINDCOPY',10,2,1,'KIND')", root);
        }
        // Both forms are synced so that their KIND fields and lookup values exist in LIVE.
        assertTrue(app.get("main?command=sync&SagID=" + hiddenSagID).contains("Design-Live synchronization completed"));
        assertTrue(app.get("main?command=sync&SagID=" + gadgets).contains("Design-Live synchronization completed"));
        try (Connection root = Install.root()) {
            // The quickfilter takes the LIVE id of the copy, so it is read only after the sync.
            copy = DbConnection.dLookupInt("FeltID", Install.LIVE + ".formfield", "SagID=" + gadgets + " AND FeltSystemNavn='KINDCOPY'", root);
        }
        String menu = app.get("quickfilter?SagID=" + gadgets + "&FeltID=" + copy);
        // Only the Gadgets value may appear, so the copy resolves KIND on its own form.
        assertTrue(menu, menu.contains("Sturdy") && !menu.contains("Flimsy"));
    }

    @Test
    public void ageColumnsSortByTheirDate() throws Exception {
        // The JOINED years in CSV order are 2020, 2019, 2021 and 2018, so the oldest date first
        // gives Dora Bo Anna Carl, the order expected for Membership.
        int members = SolutionImportTest.importAndDeploy(app, "Members", "Name;Joined\nAnna;2020-01-05\nBo;2019-11-30\nCarl;2021-02-03\nDora;2018-07-14\n");
        try (Connection root = Install.root()) {
            // an age between Joined and today, and an age since the last change, with the Modified at field
            DbConnection.executeUpdate("INSERT INTO " + Install.TEST + ".formfield (SagID,BlockID,FeltTypeID,FeltNavn,FeltSystemNavn,SortOrder,StateID,IsActive,IsStandard,Configuration1)"
                    + " VALUES (" + members + ",1,89,'Membership','MEMBERSHIP',9,2,1,1,'JOINED'),(" + members + ",1,1011,'Modified','ModifiedAt',10,2,1,1,NULL),"
                    + "(" + members + ",1,84,'Idle','IDLE',11,2,1,1,'0')", root);
        }
        assertTrue(app.get("main?command=sync&SagID=" + members).contains("Design-Live synchronization completed"));
        try (Connection root = Install.root()) {
            // Sets ModifiedAt to January 1 of 2000 plus the 1-based position of NAME in the
            // string: Anna 1, Carl 5, Bo 9, Dora 11, giving 2001, 2005, 2009 and 2011, and so the
            // Idle order Anna Carl Bo Dora.
            DbConnection.executeUpdate("UPDATE " + Install.LIVE + ".data_members SET ModifiedAt=CONCAT(2000+LOCATE(NAME,'AnnaCarlBoDora'),'-01-01')", root);
        }
        String page = app.get("main?command=list&QUERY_NEW=1&SagID=" + members);
        // For each age column the test follows its sort link and reads the row order; both
        // expected orders put the oldest underlying date first.
        for (String column : new String[] { "Membership", "Idle" }) {
            String expected = column.equals("Idle") ? "Anna Carl Bo Dora" : "Dora Bo Anna Carl";
            Matcher link = Pattern.compile("<a href='([^']*)' class='fieldSort'>" + column + "</a>").matcher(page);
            assertTrue(column, link.find());
            // Names are read from the cell text that ends in &nbsp;, one per row in page order.
            Matcher names = Pattern.compile(">(Anna|Bo|Carl|Dora)&nbsp;").matcher(app.get("main" + link.group(1)));
            StringBuilder order = new StringBuilder();
            while (names.find()) {
                order.append(order.length() == 0 ? "" : " ").append(names.group(1));
            }
            assertEquals(column, expected, order.toString());
        }
    }

    @Test
    public void lookupAnswersWithTheValueOfTheFirstMatch() throws Exception {
        // lookup answers with the AGE of the first customers record whose NAME is Bo, as plain
        // text.
        assertEquals("51", app.get("lookup?lookup=customers.AGE&NAME=Bo").trim());
        // a trailing < on the name compares with less or equal
        assertEquals("Dora", app.get("lookup?lookup=customers.NAME&CITY=Odense&AGE%3C=30").trim());
        // With no match, the answer is the text null.
        assertEquals("null", app.get("lookup?lookup=customers.NAME&CITY=Paris").trim());
    }

    @Test
    public void searchServesTheIndexerAReadOnlyList() throws Exception {
        // A client without cookies, so only the Basic header can authenticate it, not the admin
        // session of the shared server.
        HttpClient indexer = HttpClient.newHttpClient();
        // Basic credentials are the Base64 of user:password, encoded as UTF-8 bytes.
        String credentials = Base64.getEncoder().encodeToString(("admin:" + Install.ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8));
        // The indexer User-Agent together with the credentials gets the Customers list from
        // search.
        HttpResponse<String> page = indexer.send(HttpRequest.newBuilder(URI.create(app.url + "search?SagID=" + SagID + "&command=list"))
                .header("User-Agent", "Apache-HttpClient/4.5").header("Authorization", "Basic " + credentials).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<h1>Customers</h1>"));
        assertEquals("Dora Carl Bo Anna", rows(page.body()));
        // The indexer's page has only the records: no edit links and no list menu.
        assertFalse(page.body().contains("command=edit") || page.body().contains("menuList"));

        // the indexer without credentials is asked for them; a browser goes to main
        assertEquals(401, indexer.send(HttpRequest.newBuilder(URI.create(app.url + "search")).header("User-Agent", "Apache-HttpClient/4.5").build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        // newHttpClient does not follow redirects, so the 302 sent to a browser User-Agent and its
        // Location header can be checked.
        HttpResponse<String> browser = indexer.send(HttpRequest.newBuilder(URI.create(app.url + "search?SagID=" + SagID)).header("User-Agent", "Mozilla/5.0").build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(302, browser.statusCode());
        // The redirect is relative and keeps the SagID, sending the browser to the same form in
        // main.
        assertEquals("main?SagID=" + SagID, browser.headers().firstValue("Location").orElse(""));
    }
}
