/*
 * Builds two dashboards of widgets on the orders solution of AnalysisViewsTest, and exercises the
 * OLAP side: cube definitions, the served schema, the setup guide and the fact builder services.
 * The server comes from AnalysisViewsTest.orders with OLAP policies, and it is handed back to that
 * class so its page helper sends requests here. Setup also opens two records and saves a list
 * view, which the recent and saved-views widgets show. rebuildCubes sets the form's OLAP settings
 * and targets that the flow builders measure against, and runService registers a service row once
 * and runs it through ServiceDaemon inside the web application's class loader. The widget cache
 * test restores the amount it changes, because later totals such as 52, 108 and 160 rely on the
 * original data.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.services.ServiceDaemon;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.Context;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Dashboards (board) with a widget of each type of dk.lanlarex.dashboard and the caching of
 * widget output; OLAP on the orders of AnalysisViewsTest: the cube definitions written by
 * service?RebuildCubes, the Saiku schema served to its password, the Saiku setup guide, and the
 * fact builder services run as the service daemon runs them, filling the date dimension and
 * their fact tables.
 */
public class DashboardOlapTest {

    static AppServer app;
    static int SagID;
    /**
     * Names of the orders' records, statuses, regions and channels mapped to their ids, as set up
     * by AnalysisViewsTest.
     */
    static Map<String, Integer> ids;
    /**
     * Live schema name with its dot, for building table names.
     */
    static final String LIVE = Install.LIVE + ".";

    @BeforeClass
    public static void install() throws Exception {
        // The date dimension policy covers two years, which sets how many rows olapdate gets; the
        // schema password is also the parameter name used to fetch the schema.
        app = AnalysisViewsTest.orders(Map.of("Policy.allowRemoteOlapSchema", "true", "Policy.olapSchemaPassword", "OlapKey42",
                "Policy.olapDateDimensionYearStart", "2024", "Policy.olapDateDimensionYearEnd", "2025"));
        // Handing the server back lets AnalysisViewsTest.page, used below, send its requests to
        // this server.
        AnalysisViewsTest.app = app;
        SagID = AnalysisViewsTest.SagID;
        ids = AnalysisViewsTest.ids;
        // The designer's dashboards: each widget type on the first, an html widget on the second
        String region = "SELECT formfieldlookup.Value AS Region, COUNT(*) AS Orders, SUM(AMOUNT) AS Total FROM data_orders"
                + " JOIN formfieldlookup ON formfieldlookup.LookupID=data_orders.REGION WHERE 1=1 %AndRecordFilter% GROUP BY 1 ORDER BY 1";
        try (Connection root = Install.root()) {
            RecordTest.sql(root, "INSERT INTO " + LIVE + "widgetview (WidgetViewID,ViewName,ViewGlyph) VALUES (1,'Overview','fa-home'),(2,'Second','fa-star')");
            String widget = "INSERT INTO " + LIVE + "widget (WidgetViewID,WidgetTypeID,WidgetLayoutID,GroupID,Title,Content,Solution,SortOrder,ButtonGlyph,CacheAllow,CacheMaxAge,MaxLength)"
                    + " VALUES (?,?,?,?,?,?,'orders',?,?,?,?,?)";
            // Columns in insert order: view, type, layout, group, title, content, sort order,
            // glyph, cache allowed, cache max age, max length. Cached and Fresh share the same
            // query and differ only in caching, so the cache test can compare them.
            Object[][] widgets = {
                { 1, 1, null, null, "Hello", "<p>Welcome</p>", 1, null, 0, 0, 0 },
                { 1, 2, null, null, "Orders", "main?command=list&SagID=" + SagID, 2, "fa-list", 0, 0, 0 },
                { 1, 3, 2, null, "Cached", region, 3, null, 1, 60, 0 },
                { 1, 3, 2, null, "Fresh", region, 4, null, 0, 0, 0 },
                { 1, 4, null, null, "Listing", null, 5, null, 0, 0, 0 },
                { 1, 5, null, null, "Aggregate", null, 6, null, 0, 0, 0 },
                { 1, 6, null, null, "Control", null, 7, null, 0, 0, 0 },
                { 1, 7, null, null, "Recent", null, 8, null, 0, 0, 5 },
                { 1, 8, null, null, "Views", null, 9, null, 0, 0, 5 },
                { 1, 9, null, null, "Solutions", null, 10, null, 0, 0, 0 },
                { 1, 10, null, null, "Dashboards", null, 11, null, 0, 0, 0 },
                { 1, 11, null, null, "Codeunit", "dk.p2e.blanket.codeunit.common.PageUsersOnline", 12, null, 0, 0, 0 },
                { 1, 12, null, null, "Southern orders", "main?SagID=" + SagID + "&command=list&QUERY_FIELD_1=REGION&QUERY_OPERATOR_1=1&QUERY_VALUE_1=" + ids.get("South"), 13, null, 0, 0, 2 },
                { 1, 1, null, 3, "Internal only", "<p>Secret</p>", 14, null, 0, 0, 0 },
                { 2, 1, null, null, "Second board", "<p>Other</p>", 1, null, 0, 0, 0 } };
            for (Object[] w : widgets) RecordTest.sql(root, widget, w);
        }
        // the user opens two records and saves a view
        AnalysisViewsTest.page("command=show&DataID=" + ids.get("A2"));
        AnalysisViewsTest.page("command=show&DataID=" + ids.get("B3"));
        // A list filtered on the Web channel, then saved under the name 'Web orders' for the
        // saved-views widget.
        AnalysisViewsTest.page("command=list&QUERY_NEW=1&QUERY_FIELD_1=CHANNEL&QUERY_OPERATOR_1=1&QUERY_VALUE_1=" + ids.get("Web"));
        AnalysisViewsTest.page("command=list&saveNewQueryName=Web+orders");
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    @Test
    public void boardShowsEachWidgetType() throws Exception {
        String board = app.get("main?command=board");
        assertTrue(board.contains("<h3>Hello</h3><p>Welcome</p>"));
        assertTrue(board.contains("<a href='main?command=list&SagID=" + SagID + "'><i class='fa fa-list'></i><span>Orders</span></a>"));
        // The Fresh widget ends where the div Widget5 starts; both markers must be on the page or
        // substring throws.
        String query = board.substring(board.indexOf("<h3>Fresh</h3>"), board.indexOf("<div id='Widget5'"));
        // The per-region figures: North 52 and South 108.
        assertTrue(query.contains(">North<") && query.contains(">52<") && query.contains(">South<") && query.contains(">108<"));
        // Counts the notice by splitting the page on it: the number of pieces minus one equals the
        // number of matches, provided the notice does not end the page.
        assertEquals(3, board.split("Experimental feature: Please use 'SQL query' for now.").length - 1);
        // Recent records are linked for editing, by DataID.
        assertTrue(board.contains("<li><a href='main?command=edit&SagID=" + SagID + "&DataID=" + ids.get("B3") + "'>B3</a></li>"));
        assertTrue(board.contains("<li><a href='main?command=edit&SagID=" + SagID + "&DataID=" + ids.get("A2") + "'>A2</a></li>"));
        assertTrue(board.contains(">Web orders</a></li>") && board.contains("QUERY_VALUE_1=" + ids.get("Web")));
        assertTrue(board.contains("<li><a href='main?command=list&SagID=" + SagID + "'>Orders</a></li>"));
        assertTrue(board.contains("Overview</a></li>") && board.contains("Dashboard=2'><i class='fa fa-star'></i>Second</a></li>"));
        // the logged-in admin, who has never logged out, is online
        assertTrue(board.contains("tsWidgetCodeunit tsDsWidth0 tsDsHeight0'>Users online\n<ul>\n<li>Administrator\n</ul>"));
        // the list widget: the southern orders, two lines
        String list = board.substring(board.indexOf("<h3>Southern orders</h3>"));
        // Southern orders is limited to two lines, so it shows B4 and B3 but not B2; A1 is not a
        // southern order.
        assertTrue(list.contains("B4") && list.contains("B3") && !list.contains("B2") && !list.contains(">A1"));
        // a widget for another group is left out; the second board has its own widgets
        assertFalse(board.contains("Secret") || board.contains("Other"));
        String second = app.get("main?command=board&Dashboard=2");
        assertTrue(second.contains("<h3>Second board</h3><p>Other</p>") && !second.contains("Welcome"));
    }

    @Test
    public void widgetOutputIsCachedForItsMaximumAge() throws Exception {
        // Clearing first makes the cached widget compute its output now, so 'before' holds the
        // original figures.
        app.get("service?CacheClear");
        String before = app.get("main?command=board");
        assertTrue(before.contains("<p class='tsWidgetAge'>"));
        try (Connection root = Install.root()) {
            // A1 is a northern order, so North's total goes from 52 to 152.
            RecordTest.sql(root, "UPDATE " + LIVE + "data_orders SET AMOUNT=AMOUNT+100 WHERE NAME='A1'");
            String board = app.get("main?command=board");
            String cached = board.substring(board.indexOf("<h3>Cached</h3>"), board.indexOf("<h3>Fresh</h3>"));
            String fresh = board.substring(board.indexOf("<h3>Fresh</h3>"), board.indexOf("<div id='Widget5'"));
            // The cached widget still shows 52, and its section is identical to the earlier page,
            // while the uncached one already shows 152.
            assertTrue(cached.contains(">52<") && !cached.contains(">152<"));
            assertTrue(fresh.contains(">152<"));
            assertTrue(before.contains(cached));
            // clearing the cache shows the new figures
            app.get("service?CacheClear");
            board = app.get("main?command=board");
            assertTrue(board.substring(board.indexOf("<h3>Cached</h3>"), board.indexOf("<h3>Fresh</h3>")).contains(">152<"));
        } finally {
            // The amount is restored and the cache cleared even if an assertion fails, since other
            // tests expect the original totals.
            try (Connection root = Install.root()) {
                RecordTest.sql(root, "UPDATE " + LIVE + "data_orders SET AMOUNT=AMOUNT-100 WHERE NAME='A1'");
            }
            app.get("service?CacheClear");
        }
    }

    static File queries() {
        // Folder in the deployed web application where RebuildCubes writes its definitions.
        return new File(AppServer.CATALINA_BASE, "webapps/" + AppServer.APP + "/WEB-INF/queries");
    }

    static String rebuildCubes() throws Exception {
        try (Connection root = Install.root()) {
            // Enables the form's OLAP cube and its history, and sets targets of 25000 (goal) and
            // 27000 (tolerance) minutes that the flow totals are measured against.
            RecordTest.sql(root, "UPDATE " + LIVE + "form SET DoOlapDefault=1, DoHistoryLog=1, TargetAvgMinutes=25000, TargetMaxMinutes=27000 WHERE SagID=?", SagID);
        }
        // Clearing the cache makes RebuildCubes see the form settings just written.
        app.get("service?CacheClear");
        return app.get("service?RebuildCubes");
    }

    @Test
    public void rebuildCubesWritesTheCubeDefinitions() throws Exception {
        String page = rebuildCubes();
        // The service page shows the definitions HTML-escaped, so the cube tag appears as
        // entities.
        assertTrue(page.contains("&lt;Cube name=&quot;Activity&quot;&gt;"));
        String saiku = Files.readString(new File(queries(), "tsCubeDefinitionsSaiku.xml").toPath());
        assertTrue(saiku.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Schema name=\"LanlaRex\">"));
        assertTrue(saiku.contains("<Cube name=\"Orders\">\n\t<Table name=\"data_orders\"/>"));
        assertTrue(saiku.contains("<Dimension name=\"Region\" foreignKey=\"REGION\">"));
        assertTrue(saiku.contains("<Measure name=\"Amount\" column=\"AMOUNT\" aggregator=\"sum\" formatString=\"Standard\"/>"));
        assertTrue(saiku.contains("<Role name=\"Administrators\">") && saiku.contains("<CubeGrant cube=\"Orders\" access=\"all\">"));
        assertTrue(saiku.contains("<Role name=\"DefaultOlapUser\">") && saiku.contains("<CubeGrant cube=\"Flowsteps\" access=\"all\">"));
        String jpivot = Files.readString(new File(queries(), "tsCubeDefinitionsJPivot.xml").toPath());
        assertTrue(jpivot.contains("<Cube name=\"Flowtotal\">") && jpivot.contains("<Dimension name=\"Period\" type=\"TimeDimension\">"));
        // The JSP for the Activity cube reads the JPivot definitions file.
        assertTrue(Files.readString(new File(queries(), "Activity.jsp").toPath()).contains("catalogUri=\"/WEB-INF/queries/tsCubeDefinitionsJPivot.xml\""));
        try (Connection root = Install.root()) {
            assertEquals(0, DbConnection.dLookupInt("COUNT(*)", LIVE + "sharemonitorflowsteps", "", root));
        }
    }

    @Test
    public void saikuSchemaIsServedToItsPasswordAndTheGuideTellsTheSetup() throws Exception {
        rebuildCubes();
        HttpClient anonymous = HttpClient.newHttpClient();
        // An anonymous client gets the schema by naming the configured password as the parameter.
        String schema = anonymous.send(HttpRequest.newBuilder(URI.create(app.url + "service?OlapKey42=1")).build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(schema.contains("<Cube name=\"Orders\">"));
        // A wrong key gets no cube definitions.
        HttpResponse<String> wrong = anonymous.send(HttpRequest.newBuilder(URI.create(app.url + "service?OlapKey41=1")).build(), HttpResponse.BodyHandlers.ofString());
        assertFalse(wrong.body().contains("<Cube"));
        String guide = app.get("main?command=dk.p2e.blanket.olap.SaikuSetupGuide");
        assertTrue(guide.contains("<h1>Setup guide for Saiku 2.6</h1>"));
        assertTrue(guide.contains("Create a file named: " + AppServer.APP.toLowerCase()));
        // The guide gives a Mondrian connection to the live database, named after the web
        // application.
        assertTrue(guide.contains("name=" + AppServer.APP + "<br>driver=mondrian.olap4j.MondrianOlap4jDriver<br>location=jdbc:mondrian:Jdbc=jdbc:mysql://127.0.0.1:3306/" + Install.LIVE));
        assertTrue(guide.contains("/WEB-INF/queries/tsCubeDefinitionsSaiku.xml;JdbcDrivers=com.mysql.jdbc.Driver;"));
        assertTrue(guide.contains("Catalog=") && guide.contains("/" + AppServer.APP + "/service?OlapKey42=1</small>"));
    }

    /** Runs the service of the class as the service daemon does, in the web application's naming context */
    static void runService(String className) throws Exception {
        int ServiceID;
        try (Connection root = Install.root()) {
            // The service row is inserted only once and left inactive, so repeated runs reuse one
            // ServiceID and the daemon does not schedule it by itself.
            if (DbConnection.dLookupInt("COUNT(*)", LIVE + "service", "ClassName='" + className + "'", root) == 0) {
                RecordTest.sql(root, "INSERT INTO " + LIVE + "service (JobName,ClassName,IsActive,MinutesInterval) VALUES (?,?,0,1440)", className, className);
            }
            ServiceID = DbConnection.dLookupInt("ServiceID", LIVE + "service", "ClassName='" + className + "'", root);
        }
        // The web application's context in the embedded server supplies the class loader the
        // service classes are loaded in.
        Context context = (Context) app.tomcat.getHost().findChild("/" + AppServer.APP);
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // The thread's class loader is switched for the run and restored in finally, so the test
        // thread keeps its own loader even when the service throws.
        Thread.currentThread().setContextClassLoader(context.getLoader().getClassLoader());
        try {
            new ServiceDaemon().executeService(ServiceID, null);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    static int count(String table, String where) throws Exception {
        try (Connection root = Install.root()) {
            return DbConnection.dLookupInt("COUNT(*)", LIVE + table, where, root);
        }
    }

    static String row(String column, String table, String where) throws Exception {
        try (Connection root = Install.root()) {
            return DbConnection.dLookup(column, LIVE + table, where, root);
        }
    }

    @Test
    public void genericBuilderRunsAnInsertScriptWithoutDeleteScript() throws Exception {
        try (Connection root = Install.root()) {
            // A generic cube with only an insert script: each run appends a snapshot of the order
            // count.
            RecordTest.sql(root, "INSERT INTO " + LIVE + "olap (NameSystem,NameDisplay,BuildInsertScriptSQL) VALUES ('olapordercount','Order count',"
                    + "'INSERT INTO olapordercount (Orders) SELECT COUNT(*) FROM data_orders')");
            RecordTest.sql(root, "CREATE TABLE " + LIVE + "olapordercount (Orders int)");
        }
        runService("dk.p2e.blanket.services.BuildOlapGeneric");
        // The orders solution holds eight records, so the snapshot row is 8.
        assertEquals(1, count("olapordercount", "Orders=8"));
        // The builder stamps BuildLastRuntime on the cube it ran.
        assertEquals(1, count("olap", "NameSystem='olapordercount' AND BuildLastRuntime IS NOT NULL"));
    }

    @Test
    public void factBuildersFillTheirTables() throws Exception {
        rebuildCubes();
        // the generic builder: the date dimension of the policy's years, and an administrator's
        // own cube whose daily snapshot replaces today's
        try (Connection root = Install.root()) {
            // TimeID is built as year*10000+month*100+day, the same key olapdate uses. The delete
            // script names olaporders.TimeID, and the test comment says today's snapshot is
            // replaced rather than added.
            RecordTest.sql(root, "INSERT INTO " + LIVE + "olap (NameSystem,NameDisplay,BuildInsertScriptSQL,BuildDeleteScriptSQL) VALUES ('olaporders','Orders daily',"
                    + "'INSERT INTO olaporders (TimeID,Total) SELECT YEAR(NOW())*10000+MONTH(NOW())*100+DAY(NOW()), SUM(AMOUNT) FROM data_orders','olaporders.TimeID')");
            RecordTest.sql(root, "CREATE TABLE " + LIVE + "olaporders (TimeID int, Total int)");
        }
        runService("dk.p2e.blanket.services.BuildOlapGeneric");
        // The second run checks the snapshot is replaced: still one row, with Total 52+108=160.
        runService("dk.p2e.blanket.services.BuildOlapGeneric");
        // The policy years are one leap year of 366 days and one common year of 365.
        assertEquals(366 + 365, count("olapdate", ""));
        assertEquals(1, count("olapdate", "TimeID=20251231 AND Day=31"));
        // The leap-year row in olapdate: year 2024, quarter 1, month 2, day 29, weekday 3.
        assertEquals("2024|1|2|29|3", row("CONCAT(Year,'|',Quarter,'|',Month,'|',Day,'|',WeekDay)", "olapdate", "TimeID=20240229"));
        assertEquals(1, count("olaporders", "Total=160"));
        // flow steps: the days each status was left; Open's targets are 10000 and 20000 minutes
        runService("dk.p2e.blanket.services.BuildOlapFlowsteps");
        String steps = "sharemonitorflowsteps";
        // Two flow steps left the Open status.
        assertEquals(2, count(steps, "SagID=" + SagID + " AND StatusID=" + ids.get("Open")));
        // 7200 minutes is five days, under Open's goal of 10000, so BelowGoal is 1 and
        // AboveTolerance 0.
        assertEquals("1|1|0|7200|7200", row("CONCAT(CountAll,'|',BelowGoal,'|',AboveTolerance,'|',SumWaiting,'|',MaxWaiting)", steps, "TimeID=20240120"));
        // 21600 minutes is fifteen days, over Open's tolerance of 20000, so AboveTolerance is 1.
        assertEquals("1|0|1|21600", row("CONCAT(CountAll,'|',BelowGoal,'|',AboveTolerance,'|',SumWaiting)", steps, "MeasureDate='2024-01-25'"));
        // flow totals: the completed records, created to completed in minutes against the form's
        // targets 25000 and 27000: A4 20400 and B2 24720 below, B3 26160 between, B4 27600 above
        runService("dk.p2e.blanket.services.BuildOlapFlowtotal");
        String total = "sharemonitorflowtotal";
        // One total row per completed record, four in all.
        assertEquals(4, count(total, "SagID=" + SagID));
        // 20400 minutes is under the form goal of 25000, so BelowGoal is 1.
        assertEquals("1|1|0|20400", row("CONCAT(CountAll,'|',BelowGoal,'|',AboveTolerance,'|',SumWaiting)", total, "TimeID=20240305"));
        // 26160 lies between 25000 and 27000: neither flag is set.
        assertEquals("1|0|0|26160", row("CONCAT(CountAll,'|',BelowGoal,'|',AboveTolerance,'|',SumWaiting)", total, "MeasureDate='2024-03-30'"));
        // 27600 exceeds the 27000 tolerance, so AboveTolerance is 1.
        assertEquals("1|0|1|27600", row("CONCAT(CountAll,'|',BelowGoal,'|',AboveTolerance,'|',SumWaiting)", total, "MeasureDate='2024-04-10'"));
        // the cubes' shared Period dimension is the date table: each fact has its day there
        Matcher period = Pattern.compile("<Dimension name=\"Period\".*?<Table name=\"(\\w+)\"/>", Pattern.DOTALL)
                .matcher(Files.readString(new File(queries(), "tsCubeDefinitionsJPivot.xml").toPath()));
        assertTrue(period.find());
        // If every fact's TimeID has a row in the date table, the joins keep all 2 flow steps and
        // 4 totals, giving 6.
        assertEquals(2 + 4, count(steps + " JOIN " + LIVE + period.group(1) + " USING (TimeID)", "") + count(total + " JOIN " + LIVE + period.group(1) + " USING (TimeID)", ""));
        // activity: today's count per status
        runService("dk.p2e.blanket.services.BuildOlapActivity");
        // Today's activity counts four records in Open and four in Closed.
        assertEquals(4, Integer.parseInt(row("TotalNumber", "sharemonitoractivity", "MeasureDate=CURRENT_DATE AND StatusID=" + ids.get("Open"))));
        assertEquals(4, Integer.parseInt(row("TotalNumber", "sharemonitoractivity", "MeasureDate=CURRENT_DATE AND StatusID=" + ids.get("Closed"))));
        // a second run adds nothing: each day is measured once
        runService("dk.p2e.blanket.services.BuildOlapFlowsteps");
        runService("dk.p2e.blanket.services.BuildOlapFlowtotal");
        runService("dk.p2e.blanket.services.BuildOlapActivity");
        // After the second runs the counts match the first runs, so no day was measured twice.
        assertEquals(2, count(steps, ""));
        assertEquals(4, count(total, ""));
        assertEquals(2, count("sharemonitoractivity", ""));
        // Four services ran, each with its own row: Generic, Flowsteps, Flowtotal and Activity.
        assertTrue(count("service", "LastRuntime IS NOT NULL AND ClassName LIKE '%BuildOlap%'") == 4);
    }
}
