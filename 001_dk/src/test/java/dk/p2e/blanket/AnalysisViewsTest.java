/*
 * Checks each analysis view of a list against figures worked out by hand for eight fixed orders.
 * orders() builds the shared state: a fresh install with the admin made analyst, the Orders
 * solution imported from CSV, Region, Channel and Place fields, region colours and two statuses
 * added to the design schema, a sync to live, then the live records given region, channel, status,
 * timestamps, positions and two status-log rows. SagID and ids keep what orders() found, and
 * page() builds each request on that SagID. Tests that change the session filter, the policies or
 * a record restore them before they end, because all tests share one server and session.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.util.LocaleDateNames;

import java.sql.Connection;
import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The analysis views of a list on a solution of orders (numbers, dates, a yes/no, lookups, a map
 * position, statuses with a status log): counts (sums), cross tabulation (xtab), pivot grid,
 * distributions, heat map and its inverse, map, month calendar, Gantt chart, the run charts
 * (time, tiff, open), the parent columns of a child list (FormViewListParentParts) and the
 * multi-location heat map of one record.
 * Every figure is checked against the one worked out by hand for the orders below.
 */
public class AnalysisViewsTest {

    static AppServer app;
    static int SagID;
    /**
     * Maps the lookup values North, South, Web and Shop, the statuses Open and Closed, and the
     * records A1-A4 and B1-B4 to their IDs.
     */
    static Map<String, Integer> ids;

    /**
     * Orders A1-A4 in region North, B1-B4 in South; channel Web (A1, A2, B1, B2) or Shop; status
     * Open (A1-A3, B1) or Closed; created on the order date, completed on the due date; A1-A3 have
     * a map position; B1 and A4 left Open after 21600 and 7200 minutes (status log).
     */
    static final String ORDERS = "Name;Amount;Qty;Paid;Ordered;Due\nA1;10;1;1;2024-01-05;2024-01-20\nA2;12;2;1;2024-01-15;2024-02-01\n"
            + "A3;14;2;1;2024-02-03;2024-02-10\nA4;16;3;0;2024-02-20;2024-03-05\nB1;20;4;0;2024-01-10;2024-01-25\n"
            + "B2;24;4;0;2024-02-11;2024-02-28\nB3;30;5;0;2024-03-12;2024-03-30\nB4;34;6;1;2024-03-22;2024-04-10\n";

    @BeforeClass
    public static void install() throws Exception {
        app = orders(Map.of());
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /**
     * A fresh install with the orders solution deployed as the designer would make it; the admin
     * is an analyst and logged in. Returns the server; SagID and the
     * ids of statuses, lookups and records (by name) are kept in the statics.
     */
    static AppServer orders(Map<String, String> contextParameters) throws Exception {
        Install.fresh();
        try (Connection root = Install.root()) {
            RecordTest.sql(root, "UPDATE " + Install.LIVE + ".user SET IsAnalyst=1 WHERE UserID=1");
        }
        AppServer server = new AppServer(AppServer.CONTEXT_FILE, contextParameters);
        server.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
        assertTrue(server.upload("fileimport", Map.of("SagID", "0", "SolutionName", "Orders"), "orders.csv", ORDERS).body().contains("Import completed"));
        String test = Install.TEST + ".";
        try (Connection root = Install.root()) {
            // MAX(SagID) picks the form the import just created, the newest one.
            SagID = DbConnection.dLookupInt("MAX(SagID)", test + "form", "", root);
            // Only Region is marked for the heat map, so the heat map shows region colours; Place
            // gets no lookup values.
            field(root, 61, "Region", "REGION", 1, "North", "South");
            field(root, 61, "Channel", "CHANNEL", 0, "Web", "Shop");
            field(root, 95, "Place", "PLACE", 0);
            int region = DbConnection.dLookupInt("FeltID", test + "formfield", "FeltSystemNavn='REGION'", root);
            // Each category is keyed by its region's lookup ID and coloured blue for North, red
            // for South, the colours the heat map test expects.
            RecordTest.sql(root, "INSERT INTO " + test + "formfieldcategory (SagID,FeltID,IntervalStartValue,Category,CategoryColor) VALUES (?,?,?,'North','blue'),(?,?,?,'South','red')",
                    SagID, region, lookup(root, "North"), SagID, region, lookup(root, "South"));
            RecordTest.sql(root, "INSERT INTO " + test + "formstatus (SagID,Status,StatusMasterID,TargetAvgMinutes,TargetMaxMinutes) VALUES (?,'Open',2,10000,20000),(?,'Closed',3,0,0)", SagID, SagID);
            RecordTest.sql(root, "UPDATE " + test + "form SET DoStatusLog=1, DoAccessLog=1 WHERE SagID=?", SagID);
        }
        assertTrue(server.get("main?command=sync&SagID=" + SagID).contains("Design-Live synchronization completed"));
        String data = Install.LIVE + ".data_orders";
        try (Connection root = Install.root()) {
            ids = new java.util.HashMap<>();
            // Lookup IDs come from the design schema, status IDs from the live one, because the
            // live records store those status IDs.
            for (String name : new String[] { "North", "South", "Web", "Shop" }) ids.put(name, lookup(root, name));
            for (String status : new String[] { "Open", "Closed" }) {
                ids.put(status, DbConnection.dLookupInt("StatusID", Install.LIVE + ".formstatus", "Status='" + status + "'", root));
            }
            for (int i = 1; i <= 4; i++) {
                ids.put("A" + i, DbConnection.dLookupInt("DataID", data, "NAME='A" + i + "'", root));
                ids.put("B" + i, DbConnection.dLookupInt("DataID", data, "NAME='B" + i + "'", root));
            }
            // One statement assigns everything by name: A orders to North, B to South; A1, A2, B1,
            // B2 to Web; A1-A3 and B1 Open, the rest Closed; CreatedAt is the order date at 08:00.
            RecordTest.sql(root, "UPDATE " + data + " SET REGION=IF(NAME LIKE 'A%',?,?), CHANNEL=IF(NAME IN ('A1','A2','B1','B2'),?,?),"
                    + " StatusID=IF(NAME IN ('A1','A2','A3','B1'),?,?), CreatedAt=CONCAT(ORDERED,' 08:00:00')",
                    ids.get("North"), ids.get("South"), ids.get("Web"), ids.get("Shop"), ids.get("Open"), ids.get("Closed"));
            RecordTest.sql(root, "UPDATE " + data + " SET CompletedAt=CONCAT(DUE,' 12:00:00') WHERE StatusID=?", ids.get("Closed"));
            // Only A1-A3 get a position, derived from DataID: A1 with DataID 1 gets X 10.1 and Y
            // 55.01, which the map lists as 55.01,10.1.
            RecordTest.sql(root, "UPDATE " + data + " SET PLACE_X=10+DataID/10, PLACE_Y=55+DataID/100 WHERE NAME IN ('A1','A2','A3')");
            // B2 leaves Open on 25 Jan at noon after 21600 minutes, 15 days, so it entered on 10
            // Jan; A4 leaves on 20 Jan after 7200 minutes, 5 days, so it entered on 15 Jan.
            RecordTest.sql(root, "INSERT INTO " + data + "_statuslog (DataID,PreviousStatusID,AssignedStatusID,AssignedBy,AssignedDate,PreviousWaitingTime)"
                    + " VALUES (?,?,?,1,'2024-01-25 12:00:00',21600),(?,?,?,1,'2024-01-20 12:00:00',7200)",
                    ids.get("B2"), ids.get("Open"), ids.get("Closed"), ids.get("A4"), ids.get("Open"), ids.get("Closed"));
        }
        return server;
    }

    /** A field as the designer adds it to the design schema, with the values of its lookup list */
    static void field(Connection root, int type, String name, String system, int heatmap, String... values) throws Exception {
        // Inserts the field, then one lookup row per value, finding the field's FeltID by its
        // system name; with no values it has no lookup list.
        RecordTest.sql(root, "INSERT INTO " + Install.TEST + ".formfield (SagID,BlockID,FeltTypeID,FeltNavn,FeltSystemNavn,SortOrder,StateID,IsActive,IsStandard,IsHeatmap)"
                + " VALUES (?,1,?,?,?,9,2,1,1,?)", SagID, type, name, system, heatmap);
        for (String value : values) {
            RecordTest.sql(root, "INSERT INTO " + Install.TEST + ".formfieldlookup (SagID,FeltID,Value) SELECT SagID,FeltID,? FROM " + Install.TEST
                    + ".formfield WHERE FeltSystemNavn=?", value, system);
        }
    }

    /**
     * Finds a lookup by its value alone, so each value used here must be unique in the design
     * schema.
     */
    static int lookup(Connection root, String value) {
        return DbConnection.dLookupInt("LookupID", Install.TEST + ".formfieldlookup", "Value='" + value + "'", root);
    }

    static String page(String query) throws Exception {
        return app.get("main?SagID=" + SagID + "&" + query);
    }

    @Test
    public void sumsCountsTheRecordsOfEachValue() throws Exception {
        String page = page("command=sums&QUERY_GROUPBY=REGION&QUERY_GROUPBY_FORMAT=bar");
        assertTrue(page.contains("<tr><th>Region</th><th>Count</th></tr><tr><td>North</td><td align='right'>4</td></tr><tr><td>South</td><td align='right'>4</td></tr>"));
        assertTrue(page.contains("['North',4],"));
        // a filtered list counts only its records; csv gives the table as text
        page("command=list&QUERY_NEW=1&QUERY_FIELD_1=CHANNEL&QUERY_OPERATOR_1=1&QUERY_VALUE_1=" + ids.get("Web"));
        // The filter set by the list request above stays in the session: of the Web orders A1, A2
        // and B1 are Open and B2 Closed, giving 3 and 1.
        assertEquals("Status\tCount\nClosed\t1\nOpen\t3\n", page("command=sums&QUERY_GROUPBY=StatusID&QUERY_GROUPBY_FORMAT=csv"));
        // Clears the filter so the other tests see all eight orders again.
        page("command=list&QUERY_NEW=1");
    }

    @Test
    public void xtabSumsAValueByColumnsAndRows() throws Exception {
        String form = page("command=xtab");
        assertTrue(form.contains("name='QUERY_StatisticGroup1'") && form.contains("name='QUERY_PivotValue'"));
        // Amount summed by region (columns) and status (rows): 36 16 / 20 88, totals 52 108 160
        String page = page("command=xtab&QUERY_StatisticGroup1=REGION&QUERY_StatisticGroup2=StatusID&QUERY_PivotFunction=1&QUERY_PivotValue=AMOUNT");
        // North Open is A1-A3, 10+12+14=36, North Closed A4, 16; South Open B1, 20, South Closed
        // B2-B4, 24+30+34=88; row totals 104 and 56.
        assertTrue(page.contains("<tr><th>Closed</th><td valign='right'>16.00</td><td valign='right'>88.00</td><td valign='right'>104.00</td></tr>"));
        assertTrue(page.contains("<tr><th>Open</th><td valign='right'>36.00</td><td valign='right'>20.00</td><td valign='right'>56.00</td></tr>"));
        assertTrue(page.contains("<td valign='right'>52.00</td><td valign='right'>108.00</td><td valign='right'>160.00</td></tr>"));
        assertTrue(page.contains("['Closed',16,88,],") || page.contains("['Closed',16,88],"));
    }

    @Test
    public void gridListsEveryRecordInItsCell() throws Exception {
        String page = page("command=grid&QUERY_StatisticGroup1=REGION&QUERY_StatisticGroup2=StatusID");
        // The page is cut between the Closed and Open row headers, so each closed order must be
        // linked inside the Closed row; this needs Closed to come first.
        String closed = page.substring(page.indexOf("<tr><th>Closed</th>"), page.indexOf("<tr><th>Open</th>"));
        for (String name : new String[] { "A4", "B2", "B3", "B4" }) {
            assertTrue(name, closed.contains("DataID=" + ids.get(name) + "'>" + name + "</a>"));
        }
        assertTrue(page.contains("DataID=" + ids.get("B1") + "'>B1</a>"));
    }

    @Test
    public void distributionsCountTheChosenFields() throws Exception {
        assertTrue(page("command=dist").contains("name='QUERY_REGION'"));
        String page = page("command=dist&QUERY_REGION=1&QUERY_ORDERED=1");
        // Four orders per region; Ordered is grouped by year, all eight in 2024.
        assertTrue(page.contains("<h3>Region</h3><table class='tableList table table-striped table-bordered table-hover'><tr><th>North</th><th>South</th></tr><tr><td>4</td><td>4</td></tr></table>"));
        assertTrue(page.contains("<h3>Ordered</h3><table class='tableList table table-striped table-bordered table-hover'><tr><th>2024</th></tr><tr><td>8</td></tr></table>"));
    }

    @Test
    public void heatmapColoursTheCategoriesAndItsInverseSwapsTheAxes() throws Exception {
        String page = page("command=heat");
        // By default each record is a row in its region's colour: B4 in South red, A1 in North
        // blue.
        assertTrue(page.contains("<td>B4</td>\n<td style='background-color: red !important; background: none;'><img src='' alt='' title='South'/></td>"));
        assertTrue(page.contains("<td>A1</td>\n<td style='background-color: blue !important; background: none;'><img src='' alt='' title='North'/></td>"));
        // the administrator turns the inverse layout and the legend on
        policies("true");
        // Both policies are reset to false in finally, so the other tests keep the default layout
        // even if an assertion here fails.
        try {
            page = page("command=heat");
            assertTrue(page.contains("<th>B4</th>") && page.contains("<tr class=''>\n\t<th>Region</th>\n<td style='background-color: red"));
            assertTrue(page.contains("<th>Region</th>\n\t<td><span style=\"background:red;"));
        } finally {
            policies("false");
        }
    }

    /**
     * Writes both heat map policies in the live schema, then asks the service to reload them so
     * the running server uses the new values.
     */
    static void policies(String value) throws Exception {
        try (Connection root = Install.root()) {
            RecordTest.sql(root, "UPDATE " + Install.LIVE + ".systempolicy SET PolicyValue=? WHERE PolicyName IN ('heatmapInvertAxis','heatmapLegendMap')", value);
        }
        app.get("service?ReloadPolicies");
    }

    /**
     * MultiLocationHeatmapView (page codeunit MultiLocationHeatmap) on a solution of sites whose
     * locations (2068) are each rated by complex questions (2067) with coloured choices: a column
     * per location of the parent record, a row per question, each cell in its choice's colour.
     */
    @Test
    public void multiLocationHeatmapColoursEachLocationOfTheParent() throws Exception {
        int sites = SolutionImportTest.importAndDeploy(app, "Sites", "Name;Address\nHarbour;Dock 1\nMill;Road 2\n");
        try (Connection root = Install.root()) {
            RecordTest.sql(root, "INSERT INTO " + Install.TEST + ".formfield (SagID,BlockID,FeltTypeID,FeltNavn,FeltSystemNavn,SortOrder,StateID,IsActive,IsStandard)"
                    + " VALUES (?,1,2068,'Locations','LOCATIONS',3,2,1,1),(?,1,2067,'Roof','ROOF',4,2,1,1),(?,1,2067,'Walls','WALLS',5,2,1,1)", sites, sites, sites);
            // One UNION ALL insert gives each rated question Good in green first and Poor in red
            // second.
            RecordTest.sql(root, "INSERT INTO " + Install.TEST + ".formfieldchoice (SagID,FeltID,Choice,StyleColor,SortOrder) SELECT SagID,FeltID,'Good','green',1 FROM "
                    + Install.TEST + ".formfield WHERE FeltTypeID=2067 UNION ALL SELECT SagID,FeltID,'Poor','red',2 FROM " + Install.TEST + ".formfield WHERE FeltTypeID=2067");
        }
        assertTrue(app.get("main?command=sync&SagID=" + sites).contains("Design-Live synchronization completed"));
        Map<String, Integer> id = new java.util.HashMap<>();
        try (Connection root = Install.root()) {
            for (String name : new String[] { "Harbour", "Mill" }) id.put(name, DbConnection.dLookupInt("DataID", Install.LIVE + ".data_sites", "NAME='" + name + "'", root));
            for (String q : new String[] { "ROOF", "WALLS" }) for (String choice : new String[] { "Good", "Poor" }) id.put(q + choice, DbConnection.dLookupInt("ChoiceID",
                    Install.TEST + ".formfieldchoice c JOIN " + Install.TEST + ".formfield f USING (FeltID)", "FeltSystemNavn='" + q + "' AND Choice='" + choice + "'", root));
        }
        // the user enters the locations of each site, then rates those of the harbour
        String harbour = "" + id.get("Harbour");
        // Locations are one value split on "|": the harbour gets two locations, the mill one.
        app.post("main", Map.of("SagID", "" + sites, "DataID", harbour, "command", "send", "DATA_Revision", "1", "DATA_LOCATIONS", "North wing|South wing"));
        app.post("main", Map.of("SagID", "" + sites, "DataID", "" + id.get("Mill"), "command", "send", "DATA_Revision", "1", "DATA_LOCATIONS", "Silo"));
        // The suffix is the location's position: ROOF_0 rates North wing Good, ROOF_1 South wing
        // Poor, the walls the other way round.
        String show = app.post("main", Map.of("SagID", "" + sites, "DataID", harbour, "command", "send", "DATA_UPDATE_ACTION", "1", "DATA_Revision", "2",
                "DATA_ROOF_0", "" + id.get("ROOFGood"), "DATA_ROOF_1", "" + id.get("ROOFPoor"), "DATA_WALLS_0", "" + id.get("WALLSPoor"), "DATA_WALLS_1", "" + id.get("WALLSGood"))).body();
        // the record shows each location's choice (and no help text where the designer gave none)
        assertTrue(show.contains("id='VB_DATA_ROOF'><br/><strong>North wing</strong><p><span style=\"background:green;"));
        String page = app.get("main?command=dk.p2e.blanket.form.fields.extension.MultiLocationHeatmap&SagID=" + sites + "&DataID=" + harbour);
        String cell = "<td style='background-color: %s !important; background: none;'><img src='icons/menu/bullet_white.png' alt='' title='%s'/></td>";
        // Only the harbour's locations become columns; the mill's Silo must not appear.
        assertTrue(page.contains("<th>North wing</th><th>South wing</th></tr>") && !page.contains("Silo"));
        assertTrue(page.contains("<th><p>Roof</p></th>\n" + String.format(cell, "green", "Good") + String.format(cell, "red", "Poor") + "</tr>"));
        assertTrue(page.contains("<th><p>Walls</p></th>\n" + String.format(cell, "red", "Poor") + String.format(cell, "green", "Good") + "</tr>"));
    }

    @Test
    public void mapHasAMarkerForEachPlacedRecord() throws Exception {
        String page = page("command=maps");
        assertTrue(page.contains("[55.01,10.1,'A1','<a href=\\'?SagID=" + SagID + "&DataID=" + ids.get("A1") + "&command=show\\'>A1<\\/a>']"));
        // B1 has no position and therefore no marker.
        assertTrue(page.contains("'A3'") && !page.contains("'B1'"));
        assertTrue(page.contains("new google.maps.LatLng(55.6910121, 12.5941838)"));
    }

    @Test
    public void calendarShowsTheRecordsOnTheirDay() throws Exception {
        // February 2024 by ORDERED holds A3 on 3 Feb, B2 on 11 Feb and A4 on 20 Feb; A1, ordered
        // in January, is absent.
        String page = page("command=calm&QUERY_Period=2024-02-01&QUERY_PeriodField=ORDERED");
        assertTrue(page.contains(": February 2024</h3>"));
        assertTrue(page.contains(">3 Feb</a><br><p><a href='main?command=edit&SagID=" + SagID + "&DataID=" + ids.get("A3") + "'>A3</a></p></td>"));
        assertTrue(page.contains(">20 Feb</a><br><p><a href='main?command=edit&SagID=" + SagID + "&DataID=" + ids.get("A4") + "'>A4</a></p></td>"));
        assertTrue(page.contains(">11 Feb</a><br><p>") && !page.contains("'>A1</a>"));
    }

    @Test
    public void monthNamesMadeInManyThreadsAtOnceAreRight() {
        // getMonths returns thirteen entries, the last empty, so only the first twelve are
        // compared.
        String[] months = Arrays.copyOf(new DateFormatSymbols(Locale.ENGLISH).getMonths(), 12);
        assertTrue(IntStream.range(0, 20000).parallel().allMatch(i -> Arrays.equals(months, LocaleDateNames.getMonthLongArray("en"))));
    }

    @Test
    public void calendarAndGridShowASummaryWithMarkupAsText() throws Exception {
        try (Connection root = Install.root()) {
            // A3's summary is changed and restored in finally; both views must show its angle
            // brackets escaped.
            RecordTest.sql(root, "UPDATE " + Install.LIVE + ".data_orders SET Resume='A3 <draft>' WHERE NAME='A3'");
            try {
                assertTrue(page("command=calm&QUERY_Period=2024-02-01&QUERY_PeriodField=ORDERED").contains("'>A3 &lt;draft&gt;</a></p></td>"));
                assertTrue(page("command=grid&QUERY_StatisticGroup1=REGION&QUERY_StatisticGroup2=StatusID").contains("'>A3 &lt;draft&gt;</a></p>"));
            } finally {
                RecordTest.sql(root, "UPDATE " + Install.LIVE + ".data_orders SET Resume='A3' WHERE NAME='A3'");
            }
        }
    }

    @Test
    public void ganttBarRunsFromTheStartToTheEndDate() throws Exception {
        String page = page("command=gant&QUERY_GantFrom=ORDERED&QUERY_GantTo=DUE");
        // 2024-01-05 and 2024-01-20 at midnight (UTC) in milliseconds
        assertTrue(page.contains("{name: \"A1\",values: [{from: \"/Date(" + day("2024-01-05") + ")/\",to: \"/Date(" + day("2024-01-20") + ")/\",label: \"A1\""));
        // Bars are ordered by start date: A1 on 5 Jan, B1 on 10 Jan, A2 on 15 Jan.
        assertTrue(page.indexOf("\"A1\"") < page.indexOf("\"B1\"") && page.indexOf("\"B1\"") < page.indexOf("\"A2\""));
    }

    /**
     * Gives epoch milliseconds of the date's midnight as java.sql.Date.valueOf reads it, in the
     * JVM's default time zone.
     */
    static long day(String date) {
        return java.sql.Date.valueOf(date).getTime();
    }

    @Test
    public void runchartsCountPerPeriod() throws Exception {
        // time: the default indicator, new records per month
        String time = page("command=time&QUERY_TimeFrom=1/1/2024&QUERY_TimeTo=31/12/2024&QUERY_TimeItemID=-1&QUERY_TimeViewID=1");
        // New records by CreatedAt month: January A1, A2, B1; February A3, A4, B2; March B3, B4.
        // The request's dates are day/month/year.
        assertTrue(time.contains("var data1 = [\n['Date','New items'],\n['Jan 24',3],\n\n['Feb 24',3],\n\n['Mar 24',2],"));
        // tiff: a free choice of value and period field
        String tiff = page("command=tiff&QUERY_StatisticAxisX=&QUERY_StatisticAxisY=DUE&QUERY_TimeFrom=1/1/2024&QUERY_TimeTo=31/12/2024&QUERY_TimeViewID=1");
        // Counted by due month: January A1 and B1, February A2, A3 and B2, March A4 and B3, April
        // B4.
        assertTrue(tiff.contains("['Date','Count via DUE'],\n['Jan 24',2],\n\n['Feb 24',3],\n\n['Mar 24',2],\n\n['Apr 24',1],"));
        // with a value field: its sum over the month's records, Amount by due month 10+20, 12+14+24, 16+30, 34
        tiff = page("command=tiff&QUERY_StatisticAxisX=AMOUNT&QUERY_StatisticAxisY=DUE&QUERY_TimeFrom=1/1/2024&QUERY_TimeTo=31/12/2024&QUERY_TimeViewID=1");
        assertTrue(tiff.contains("['Date','AMOUNT via DUE'],\n['Jan 24',30],\n\n['Feb 24',50],\n\n['Mar 24',46],\n\n['Apr 24',34],"));
        // open: the records in each status per day, from the status log
        String open = page("command=open&QUERY_TimeFrom=01/01/2024&QUERY_TimeTo=01/02/2024&QUERY_TimeViewID=" + ids.get("Open"));
        // From the log, B2 enters Open on 10 Jan and A4 on 15 Jan, so the count is 1 until the
        // 14th and 2 from the 15th.
        assertTrue(open.contains("['Date','Open',],\n['2024-01-10',1,],"));
        assertTrue(open.contains("['2024-01-14',1,],\n['2024-01-15',2,],"));
        // a status counts on the day it is left too: A4 until 20 Jan, B2 until 25 Jan
        assertTrue(open.contains("['2024-01-20',2,],\n['2024-01-21',1,],"));
        assertTrue(open.contains("['2024-01-25',1,],\n];"));
        // a status that spans the whole range counts on each day of it: B2 Open 10-25 Jan, A4 15-20 Jan
        open = page("command=open&QUERY_TimeFrom=12/01/2024&QUERY_TimeTo=18/01/2024&QUERY_TimeViewID=" + ids.get("Open"));
        assertTrue(open.contains("['Date','Open',],\n['2024-01-12',1,],\n['2024-01-13',1,],\n['2024-01-14',1,],\n['2024-01-15',2,],\n['2024-01-16',2,],\n['2024-01-17',2,],\n];"));
    }

    @Test
    public void childListShowsTheParentsColumns() throws Exception {
        assertTrue(app.upload("fileimport", Map.of("SagID", "0", "SolutionName", "Lines"), "lines.csv", "Item;Price\nBolt;3\nNut;1\n").body()
                .contains("Import completed"));
        int lines;
        try (Connection root = Install.root()) {
            lines = DbConnection.dLookupInt("MAX(SagID)", Install.TEST + ".form", "", root);
            // Configuration1 holds the orders solution's SagID, linking each line to an order
            // through ORDERREF.
            RecordTest.sql(root, "INSERT INTO " + Install.TEST + ".formfield (SagID,BlockID,FeltTypeID,FeltNavn,FeltSystemNavn,SortOrder,StateID,IsActive,IsStandard,Configuration1)"
                    + " VALUES (?,1,201,'Order','ORDERREF',3,2,1,1,?)", lines, "" + SagID);
        }
        assertTrue(app.get("main?command=sync&SagID=" + lines).contains("Design-Live synchronization completed"));
        try (Connection root = Install.root()) {
            RecordTest.sql(root, "UPDATE " + Install.LIVE + ".data_lines SET ORDERREF=IF(ITEM='Bolt',?,?)", ids.get("A2"), ids.get("B3"));
        }
        // With GetParents=1 each line also shows its order's columns: Bolt's order A2 with Amount
        // 12, Nut's order B3 with 30.
        String page = app.get("main?command=list&SagID=" + lines + "&GetParents=1");
        assertTrue(page.contains("<th>Name</th>\n\t<th>Amount</th>") || page.contains("Name</th>\n\t<th>Amount"));
        assertTrue(page.contains("Bolt") && page.contains("A2</td>\n\t<td>12</td>"));
        assertTrue(page.contains("B3</td>\n\t<td>30</td>"));
        assertTrue(app.get("main?command=list&SagID=" + lines).contains("A2"));
    }
}
