/*
 * Runs records of an imported Customers solution through the main servlet and checks both the
 * returned HTML and the stored rows. install imports seven records, writes designer settings into
 * the test schema and syncs them to the live schema, so all later tests see the unique name, the
 * time measure, the 18–120 age range and three formula fields. The helpers post a send with a
 * form's field pairs (send) and read a stored column by name (value, dataID). Tests that need
 * other field types import a small solution of their own, add fields in the test schema and sync
 * before using it. formValues and attribute rebuild what a browser would post from a rendered
 * page.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.builder.CreateFieldHandler;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.util.ExpressionsSimple;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Records of a solution through main: show, new, edit and send, with the designer's validation,
 * unique key, time measure and a stored formula (calc); and the servlets the form page calls
 * (uniquekey, timespent).
 */
public class RecordTest {

    /**
     * One AppServer with the admin logged in is shared by all tests of the class.
     */
    static AppServer app;
    static int SagID;
    /**
     * The live data table of the Customers solution that the helpers read.
     */
    static final String TABLE = Install.LIVE + ".data_customers";

    @BeforeClass
    public static void install() throws Exception {
        Install.fresh();
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of());
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
        SagID = SolutionImportTest.importAndDeploy(app, "Customers", "Name;City;Age\nAnna;Odense;34\nBo;Aarhus;51\nCarl;Vejle;40\n"
                + "Dita;Ribe;27\nEva;Skive;62\nFinn;Vejen;45\nGitte;Nyborg;38\n");
        // The designer's settings: unique names, time measure, age 18-120, and a formula field
        try (Connection root = Install.root()) {
            // Designer settings are written to the test schema and only reach the live schema
            // through the sync at the end of install.
            sql(root, "UPDATE " + Install.TEST + ".form SET DoUniqueTest=1, DoMeasureTime=1 WHERE SagID=?", SagID);
            sql(root, "UPDATE " + Install.TEST + ".formfield SET IsUniquePart=1 WHERE SagID=? AND FeltSystemNavn='NAME'", SagID);
            sql(root, "UPDATE " + Install.TEST + ".formfield SET ValidateActive=1, ValidateMinValue='18', ValidateMaxValue='120' WHERE SagID=? AND FeltSystemNavn='AGE'", SagID);
            // Configuration1 holds the formula. A field added after the import has no stored value
            // until calc or a save fills it.
            sql(root, "INSERT INTO " + Install.TEST + ".formfield (SagID,BlockID,FeltTypeID,FeltNavn,FeltSystemNavn,SortOrder,StateID,Configuration1,IsActive) VALUES (?,1,80,'Double age','AGE2',9,2,'[AGE]*2',1)", SagID);
            sql(root, "INSERT INTO " + Install.TEST + ".formfield (SagID,BlockID,FeltTypeID,FeltNavn,FeltSystemNavn,SortOrder,StateID,Configuration1,IsActive) VALUES (?,1,80,'Points','AGE3',10,2,'([AGE] > 0 ? Math.max([AGE]*(1+1),100) : 0)',1)", SagID);
            sql(root, "INSERT INTO " + Install.TEST + ".formfield (SagID,BlockID,FeltTypeID,FeltNavn,FeltSystemNavn,SortOrder,StateID,Configuration1,IsActive) VALUES (?,1,82,'Label','LABEL',11,2,'[NAME] from [CITY]',1)", SagID);
        }
        // Without this sync, none of the settings above would apply to main.
        assertTrue(app.get("main?command=sync&SagID=" + SagID).contains("Design-Live synchronization completed"));
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    static void sql(Connection conn, String sql, Object... args) throws Exception {
        // Arguments are bound in order to the 1-based parameters, and the statement is closed by
        // try-with-resources.
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.executeUpdate();
        }
    }

    static String value(String column, String name) throws Exception {
        try (Connection root = Install.root()) {
            // The name is put into the WHERE text inside single quotes, so it matches the NAME
            // column exactly.
            return DbConnection.dLookup(column, TABLE, "NAME='" + name + "'", root);
        }
    }

    static int dataID(String name) throws Exception {
        return Integer.parseInt(value("DataID", name));
    }

    static String send(int DataID, String... fields) throws Exception {
        Map<String, String> form = new LinkedHashMap<>(Map.of("SagID", "" + SagID, "DataID", "" + DataID, "command", "send"));
        // The arguments alternate field name and value. An odd count makes fields[i + 1] throw
        // ArrayIndexOutOfBoundsException, and a pair may override SagID, DataID or command.
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        return app.post("main", form).body();
    }

    @Test
    public void showDisplaysTheRecord() throws Exception {
        String page = app.get("main?command=show&SagID=" + SagID + "&DataID=" + dataID("Anna"));
        // The show page renders values as read-only divs with VB_ ids and no DATA_ inputs, as the
        // last assertion checks.
        assertTrue(page.contains("id='VB_DATA_NAME'>Anna</div>"));
        assertTrue(page.contains("id='VB_DATA_CITY'>Odense</div>"));
        assertTrue(page.contains("DataID=" + dataID("Anna") + "&command=edit"));
        assertFalse(page.contains("name='DATA_NAME'"));
    }

    @Test
    public void newRecordIsSavedBySend() throws Exception {
        // A DATA_<field>_NEW parameter prefills that field on the new form.
        String form = app.get("main?command=new&SagID=" + SagID + "&DATA_CITY_NEW=Skagen");
        assertTrue(form.contains("name='DATA_CITY' value='Skagen'"));
        // The new form already carries a reserved DataID, and the send saves the record under that
        // ID.
        Matcher m = Pattern.compile("name='DataID' value='(\\d+)'").matcher(form);
        assertTrue(m.find());
        String page = send(Integer.parseInt(m.group(1)), "DATA_UPDATE_ACTION", "1", "DATA_NAME", "Gus", "DATA_CITY", "Skagen",
                "DATA_AGE", "29", "DATA_Revision", "0");
        assertTrue(page.contains("id='VB_DATA_NAME'>Gus</div>"));
        assertEquals(m.group(1), value("DataID", "Gus"));
        assertEquals("Skagen", value("CITY", "Gus"));
        // CreatedBy is the logged-in admin, UserID 1.
        assertEquals("1", value("CreatedBy", "Gus"));
    }

    @Test
    public void editSendsTheValuesAndUpdateActionPicksThePage() throws Exception {
        int DataID = dataID("Bo");
        assertTrue(app.get("main?command=edit&SagID=" + SagID + "&DataID=" + DataID).contains("name='DATA_CITY' value='Aarhus'"));
        // 1: show the record
        String show = send(DataID, "DATA_UPDATE_ACTION", "1", "DATA_CITY", "Aalborg", "DATA_AGE", "52", "DATA_Revision", "1");
        assertTrue(show.contains("id='VB_DATA_CITY'>Aalborg</div>"));
        assertEquals("Aalborg", value("CITY", "Bo"));
        assertEquals("52", value("AGE", "Bo"));
        assertEquals("2", value("Revision", "Bo"));
        // 2: edit it again
        String edit = send(DataID, "DATA_UPDATE_ACTION", "2", "DATA_CITY", "Kolding", "DATA_Revision", "2");
        assertTrue(edit.contains("name='DATA_CITY' value='Kolding'"));
        assertEquals("Kolding", value("CITY", "Bo"));
        // a stale revision is refused
        assertTrue(send(DataID, "DATA_UPDATE_ACTION", "1", "DATA_CITY", "Lost", "DATA_Revision", "1").contains("Another user has updated item allready"));
        assertEquals("Kolding", value("CITY", "Bo"));
    }

    @Test
    public void typedLettersComeBackAsTypedInTheRecordTheListAndItsSearch() throws Exception {
        // the browser sends the edit form UTF-8 percent-encoded, with no charset in its Content-Type
        int DataID = dataID("Gitte");
        // The non-ASCII city must be stored and shown unchanged, not mangled by a wrong charset.
        String show = send(DataID, "DATA_UPDATE_ACTION", "1", "DATA_CITY", "Ærøskøbing", "DATA_Revision", "1");
        assertTrue(show.contains("id='VB_DATA_CITY'>Ærøskøbing</div>"));
        assertEquals("Ærøskøbing", value("CITY", "Gitte"));
        // searched in a browser of its own, as the session keeps its list's query
        AppServer browser = new AppServer(app);
        browser.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
        String list = browser.get("main?command=list&SagID=" + SagID + "&QUERY_FIELD_1=CITY&QUERY_OPERATOR_1=1&QUERY_VALUE_1="
                + URLEncoder.encode("Ærøskøbing", StandardCharsets.UTF_8));
        assertTrue(list.contains("Gitte&nbsp;") && list.contains("Ærøskøbing&nbsp;") && !list.contains("Anna&nbsp;"));
    }

    @Test
    public void sendBackToTheListKeepsTheLastQuery() throws Exception {
        String list = app.get("main?command=list&SagID=" + SagID + "&QUERY_FIELD_1=CITY&QUERY_OPERATOR_1=1&QUERY_VALUE_1=Vejle");
        assertTrue(list.contains("Carl&nbsp;") && !list.contains("Anna&nbsp;"));
        // 0: back to the list, filtered as the user left it
        String page = send(dataID("Carl"), "DATA_UPDATE_ACTION", "0", "DATA_AGE", "41", "DATA_Revision", "1");
        assertTrue(page.contains("Carl&nbsp;") && page.contains("41&nbsp;"));
        assertFalse(page.contains("Anna&nbsp;"));
        assertEquals("41", value("AGE", "Carl"));
    }

    @Test
    public void validationErrorIsShownAndNothingIsSaved() throws Exception {
        // An age of 5 is below the minimum of 18 set in install.
        String page = send(dataID("Dita"), "DATA_UPDATE_ACTION", "1", "DATA_CITY", "Tarm", "DATA_AGE", "5", "DATA_Revision", "1");
        assertTrue(page.contains("Error updating values"));
        assertTrue(page.contains("[5] is not valid"));
        // The edit form comes back so the user can correct the values.
        assertTrue(page.contains("name='DATA_CITY'"));
        assertEquals("27", value("AGE", "Dita"));
        assertEquals("Ribe", value("CITY", "Dita"));
        // Revision stays 1, so a failed validation saves no field at all, not even the valid city.
        assertEquals("1", value("Revision", "Dita"));
    }

    @Test
    public void uniqueKeyIsCheckedByTheServletAndOnSave() throws Exception {
        int eva = dataID("Eva"), anna = dataID("Anna");
        String form = app.get("main?command=edit&SagID=" + SagID + "&DataID=" + eva);
        // The edit form calls the uniquekey servlet from script, adding the NAME typed in the
        // browser.
        assertTrue(form.contains("'uniquekey?SagID=" + SagID + "&DataID=" + eva + "'"));
        assertTrue(form.contains("url = url + '&DATA_NAME=' + document.getElementById('DATA_NAME').value;"));
        // "D" comes back when another record already has the name and "U" when none does. The
        // record's own name does not count, as the third check shows.
        assertEquals("D", app.get("uniquekey?SagID=" + SagID + "&DataID=" + eva + "&DATA_NAME=Anna"));
        assertEquals("U", app.get("uniquekey?SagID=" + SagID + "&DataID=" + eva + "&DATA_NAME=Zelda"));
        assertEquals("U", app.get("uniquekey?SagID=" + SagID + "&DataID=" + anna + "&DATA_NAME=Anna"));
        // the save refuses the duplicate too
        assertTrue(send(eva, "DATA_UPDATE_ACTION", "1", "DATA_NAME", "Anna", "DATA_Revision", "1").contains("Error updating values"));
        // Eva's row is still found under her own name, so the refused save changed nothing.
        assertEquals("" + eva, value("DataID", "Eva"));
    }

    @Test
    public void timeSpentIsMeasuredAndStoredWithTheRecord() throws Exception {
        int DataID = dataID("Finn");
        String form = app.get("main?command=edit&SagID=" + SagID + "&DataID=" + DataID);
        // The time-measure URL, with its security parameters, is read from the timedInitialize
        // call in the page.
        Matcher m = Pattern.compile("timedInitialize\\('(timespent\\?[^']+)'").matcher(form);
        assertTrue(m.find());
        assertEquals("ALONE", app.post(m.group(1), Map.of("secActive", "30", "secTotal", "45")).body());
        // The same post with a forged SecurityCheck is refused with 403, so nothing is added to
        // the measured time.
        assertEquals(403, app.post("timespent?SagID=" + SagID + "&DataID=" + DataID + "&UserID=1&SecurityCheck=forged",
                Map.of("secActive", "30", "secTotal", "45")).statusCode());
        send(DataID, "DATA_UPDATE_ACTION", "1", "DATA_CITY", "Vejen", "DATA_Revision", "1");
        try (Connection root = Install.root()) {
            String where = "DataID=" + DataID + " AND UserID=1";
            // Only the 30 and 45 seconds of the accepted post are stored in the _measure table,
            // one row set per DataID and UserID.
            assertEquals(30, DbConnection.dLookupInt("SUM(TimeActive)", TABLE + "_measure", where, root));
            assertEquals(45, DbConnection.dLookupInt("SUM(TimeTotal)", TABLE + "_measure", where, root));
        }
    }

    @Test
    public void calcRecalculatesTheStoredFormula() throws Exception {
        // The formula field was added after the import, so no value has been stored yet.
        assertNull(value("AGE2", "Eva"));
        String page = app.get("main?command=calc&SagID=" + SagID);
        assertTrue(page.contains("AGE2: Updated"));
        // Eva's age is 62, so [AGE]*2 gives 124.
        assertEquals(124.0, Double.parseDouble(value("AGE2", "Eva")), 0.001);
        // a max() whose argument holds brackets
        assertTrue(page.contains("AGE3: Updated"));
        // With 62, max(62*(1+1), 100) = 124. With the age of 34 imported for Anna, max(68, 100) =
        // 100.
        assertEquals(124.0, Double.parseDouble(value("AGE3", "Eva")), 0.001);
        assertEquals(100.0, Double.parseDouble(value("AGE3", "Anna")), 0.001);
        // a concatenation of bracketed fields and literal text
        assertTrue(page.contains("LABEL: Updated"));
        assertEquals("Eva from Skive", value("LABEL", "Eva"));
    }

    @Test
    public void ageingOneRecordMovesOnlyItsDates() throws Exception {
        // A separate solution is used, so moving dates cannot disturb the Customers records.
        int aging = SolutionImportTest.importAndDeploy(app, "Aging", "Name\nAnna\nBo\n");
        String table = Install.LIVE + ".data_aging", created, anna;
        try (Connection root = Install.root()) {
            sql(root, "INSERT INTO " + Install.TEST + ".formfield (SagID,BlockID,FeltTypeID,FeltNavn,FeltSystemNavn,SortOrder,StateID,IsActive) VALUES (?,1,1070,'Aged','AGED',9,2,1)", aging);
            // Bo's CreatedAt is read before the save. Both records were imported together, so it
            // is the date Anna's row started with.
            created = DbConnection.dLookup("CreatedAt", table, "NAME='Bo'", root);
            anna = DbConnection.dLookup("DataID", table, "NAME='Anna'", root);
        }
        assertTrue(app.get("main?command=sync&SagID=" + aging).contains("Design-Live synchronization completed"));
        // The value 5 is posted in the new field of Anna's record.
        app.post("main", Map.of("SagID", "" + aging, "DataID", anna, "command", "send", "DATA_UPDATE_ACTION", "1", "DATA_AGED", "5", "DATA_Revision", "1"));
        try (Connection root = Install.root()) {
            // DATEDIFF(a, b) is a minus b in days, so 5 means Anna's CreatedAt now lies five days
            // before Bo's.
            assertEquals(5, DbConnection.dLookupInt("DATEDIFF('" + created + "', CreatedAt)", table, "NAME='Anna'", root));
            // Bo's row keeps its date: only the saved record moves.
            assertEquals(created, DbConnection.dLookup("CreatedAt", table, "NAME='Bo'", root));
        }
    }

    @Test
    public void builtInEvaluatorKeepsPrecedence() {
        // The function calls bind before + and *: min(1,4)=1 times pow(2,3)=8 is 8, plus 1 gives
        // 9.
        assertEquals(9.0, ExpressionsSimple.evaluateExt("min(1,4)*pow(2,3)+1"), 0);
        // Subtraction is left-associative: (10-3)-2 = 5, not 10-(3-2) = 9.
        assertEquals(5.0, ExpressionsSimple.evaluateExt("10-3-2"), 0);
        assertEquals(9.0, ExpressionsSimple.evaluateExt("(1+2)*3"), 0);
        // A bracketed number still yields to the multiplication: 3*4 = 12 is taken first, so 2-12
        // = -10.
        assertEquals(-10.0, ExpressionsSimple.evaluateExt("2-(3)*4"), 0);
    }

    @Test
    public void conditionalFormulaPassesBothArgumentsToMax() throws Exception {
        Matcher m = Pattern.compile("name='DataID' value='(\\d+)'").matcher(app.get("main?command=new&SagID=" + SagID));
        assertTrue(m.find());
        send(Integer.parseInt(m.group(1)), "DATA_UPDATE_ACTION", "1", "DATA_NAME", "Hans", "DATA_AGE", "62", "DATA_Revision", "0");
        // The formula is also evaluated on save, not only by calc: age 62 gives max(124, 100) =
        // 124.
        assertEquals(124.0, Double.parseDouble(value("AGE3", "Hans")), 0.001);
    }

    @Test
    public void complexQuestionShowsItsCommentInOneCellBesideTheChoice() throws Exception {
        int questions = SolutionImportTest.importAndDeploy(app, "Questions", "Name\nAnna\n");
        try (Connection root = Install.root()) {
            sql(root, "INSERT INTO " + Install.TEST + ".formfield (SagID,BlockID,FeltTypeID,FeltNavn,FeltSystemNavn,SortOrder,StateID,Configuration1,IsActive) VALUES (?,1,2066,'Question','QUESTION',9,2,'1',1)", questions);
        }
        assertTrue(app.get("main?command=sync&SagID=" + questions).contains("Design-Live synchronization completed"));
        String page = app.get("main?command=show&SagID=" + questions + "&DataID=1");
        Matcher table = Pattern.compile("<table class='ComplexQuestion'>(.*?)</table>", Pattern.DOTALL).matcher(page);
        assertTrue(page, table.find());
        // The -1 limit keeps trailing empty strings, so the split's length minus one is exactly
        // the number of "<td" occurrences: two cells.
        assertEquals(table.group(1), 2, table.group(1).split("<td", -1).length - 1);
        // The comment cell follows the choice cell directly, inside the same table.
        assertTrue(table.group(1), table.group(1).contains("</td><td class='ComplexQuestionComments'>"));
    }

    @Test
    public void lookedUpNumberIsFetchedWithTheValueOfTheNamedField() throws Exception {
        int friends = SolutionImportTest.importAndDeploy(app, "Friends", "Name;Buddy\nIda;Anna\n");
        try (Connection root = Install.root()) {
            // Configuration1 names the table and column to read, and Configuration2 the match: the
            // customers' NAME against this record's BUDDY field.
            sql(root, "INSERT INTO " + Install.TEST + ".formfield (SagID,BlockID,FeltTypeID,FeltNavn,FeltSystemNavn,SortOrder,StateID,Configuration1,Configuration2,IsActive)"
                    + " VALUES (?,1,79,'Buddy age','BUDDYAGE',9,2,'customers.AGE','NAME=BUDDY',1)", friends);
        }
        assertTrue(app.get("main?command=sync&SagID=" + friends).contains("Design-Live synchronization completed"));
        // The post starts from every value the new form renders, so the fields the page generates
        // are sent too.
        Map<String, String> form = formValues(app.get("main?command=new&SagID=" + friends));
        form.putAll(Map.of("command", "send", "DATA_UPDATE_ACTION", "1", "DATA_NAME", "Jens", "DATA_BUDDY", "Finn"));
        app.post("main", form);
        try (Connection root = Install.root()) {
            String age = DbConnection.dLookup("BUDDYAGE", Install.LIVE + ".data_friends", "NAME='Jens'", root);
            // Finn's age in the import is 45, so the value was fetched through the BUDDY value
            // posted.
            assertTrue(age, age != null && Double.parseDouble(age) == 45.0);
        }
    }

    /**
     * The plainest working configuration of the types that need one ("IDs: settings"): @S is the
     * solution, @O the other solution, whose KIND field is a parent record field pointing to @S.
     */
    static final String[] PLAINEST = {
        "200,203,205,210,211,212,213,214: Configuration1='@O.KIND'", "204: Configuration1='@O', Configuration2='KIND'",
        "222: Configuration1='@O.SHARED'", "201,207,209,230,231,561: Configuration1='@O'",
        "571: Configuration1='@O', Configuration2='F201', Configuration3='KIND'", "154: Configuration1='@O.FILES'",
        "152: Configuration1='F201', Configuration2='@O.FILES'", "742: Configuration1='@O.KIND', Configuration2='KIND'",
        "741: Configuration1='@O', Configuration2='NAME'", "770: Configuration1='kindsfilter', Configuration2='A\nB', Configuration3='@O.KIND'",
        "210,211,212,213,214: Configuration2='DataID'", "203: Configuration3='NAME'", "80,500,501,503,2072: Configuration1='[F10]*2'",
        "82: Configuration1='[NAME]'", "500,504: Configuration1='F36'", "79: Configuration1='rate', Configuration2='value=F10'",
        "89: Configuration1='CreatedAt'", "1062: Configuration1='CreatedBy', Configuration2='F30', Configuration3='F30'",
        "760: Configuration1='F25', Configuration2='F10'", "720: Configuration1='alert(1);'", "144: Configuration1='var checked = 1;'",
        "740: Configuration1='https://example.org/?q=[NAME]'", "33: Configuration1='A\n B'", "68,2073: Configuration1='F10'",
        "300,301,302,303,304,305,306,307,308: Configuration1='F201', Configuration2='NAME'",
        "52,56: Configuration1='" + new File(AppServer.CATALINA_BASE, "kinds-folder").getPath() + "', Configuration2='NAME'",
        "74,75: Configuration1=(SELECT MAX(RemoteDatabaseID) FROM " + Install.LIVE + ".remotedatabase), Configuration2='SELECT DataID, NAME FROM data_@S WHERE DataID=?'",
        "81: Configuration1='1', Configuration2='1', Configuration3=(SELECT MAX(TopicID) FROM " + Install.LIVE + ".questiontopic)" };

    /**
     * A solution with one field of each type the install lets a designer choose, each in its
     * plainest configuration: sync, the new-record page, a save of what a browser posts, the show
     * page and the list make no error event.
     */
    @Test
    public void everyFieldTypeOfTheInstallRendersAndSaves() throws Exception {
        // A second solution is imported to hold the fields that the configurations refer to as @O.
        int kinds = SolutionImportTest.importAndDeploy(app, "Kinds", "Name\nAnna\n");
        int other = SolutionImportTest.importAndDeploy(app, "Other", "Name\nOla\n");
        String live = Install.LIVE + ".", test = Install.TEST + ".";
        int mark;
        // The set of selectable type IDs, used below to check that every PLAINEST entry still
        // names real types.
        Set<String> types = new HashSet<>();
        try (Connection root = Install.root()) {
            sql(root, "INSERT INTO " + test + "formfield (SagID,BlockID,FeltTypeID,FeltNavn,FeltSystemNavn,SortOrder,StateID,IsActive,Configuration1)"
                    + " VALUES (?,1,201,'Kind','KIND',5,2,1,'kinds'),(?,1,250,'Shared','SHARED',6,2,1,NULL),(?,1,50,'Files','FILES',7,2,1,NULL)", other, other, other);
            try (ResultSet rs = root.createStatement().executeQuery("SELECT FeltTypeID, FeltType FROM " + Install.BASE + ".systemdatatype WHERE IsSelectable=1")) {
                while (rs.next()) {
                    int type = rs.getInt(1);
                    types.add("" + type);
                    // A type with a reserved field name gets that name, and every other type gets
                    // "F" plus its ID, for example F36. PLAINEST refers to fields by these names.
                    String name = CreateFieldHandler.checkReservedFieldName(type);
                    sql(root, "INSERT INTO " + test + "formfield (SagID,BlockID,FeltTypeID,FeltNavn,FeltSystemNavn,SortOrder,StateID,IsActive,IsStandard)"
                            + " VALUES (?,1,?,?,?,?,2,1,1)", kinds, type, rs.getString(2), name == null ? "F" + type : name, type);
                }
            }
            // the data the remote key and the quiz read: this database, one question with its answer
            sql(root, "INSERT INTO " + live + "remotedatabase (DatabaseTitle,RemoteDatabaseDriverID,DbHostname,DbDatabase,DbUsername,DbPassword) VALUES ('Here',1,'127.0.0.1',?,'root','')", Install.LIVE);
            sql(root, "INSERT INTO " + live + "questiondomain (Domain) VALUES ('Quiz')");
            sql(root, "INSERT INTO " + live + "questiontopic (DomainID,Topic) VALUES ((SELECT MAX(DomainID) FROM " + live + "questiondomain),'Capitals')");
            sql(root, "INSERT INTO " + live + "question (DomainID,TopicID,Title,Description) SELECT DomainID,TopicID,'Capital','The capital of Denmark?' FROM " + live + "questiontopic");
            sql(root, "INSERT INTO " + live + "questionanswer (QuestionID,Answer,IsCorrect) SELECT QuestionID,'Copenhagen',1 FROM " + live + "question");
            // Entries are applied in order, so a later one can override an earlier one. Type 500
            // first gets '[F10]*2' and then 'F36' as Configuration1.
            for (String c : PLAINEST) {
                String[] p = c.split(": ", 2);
                // An entry that names a type which is no longer selectable fails here, and the
                // message shows its ID list.
                assertTrue(p[0], types.containsAll(Arrays.asList(p[0].split(","))));
                // @S and @O become the names of the two solutions, so '@O.KIND' becomes
                // 'other.KIND'.
                sql(root, "UPDATE " + test + "formfield SET " + p[1].replace("@S", "kinds").replace("@O", "other") + " WHERE SagID=? AND FeltTypeID IN (" + p[0] + ")", kinds);
            }
            // Only events after this ID are checked at the end, so errors from earlier tests are
            // not counted.
            mark = DbConnection.dLookupInt("MAX(ID)", live + "event", "", root);
        }
        assertTrue(app.get("main?command=sync&SagID=" + other).contains("Design-Live synchronization completed"));
        assertTrue(app.get("main?command=sync&SagID=" + kinds).contains("Design-Live synchronization completed"));
        Map<String, String> form = formValues(app.get("main?command=new&SagID=" + kinds));
        form.putAll(Map.of("command", "send", "DATA_UPDATE_ACTION", "1", "DATA_NAME", "Bo"));
        app.post("main", form);
        assertTrue(app.get("main?command=show&SagID=" + kinds + "&DataID=" + form.get("DataID")).contains("id='VB_DATA_NAME'>Bo</div>"));
        assertTrue(app.get("main?command=list&SagID=" + kinds).contains("Bo&nbsp;"));
        StringBuilder errors = new StringBuilder();
        try (Connection root = Install.root(); ResultSet rs = root.createStatement().executeQuery(
                "SELECT Message, DebugException FROM " + live + "event WHERE EventSeverityID>=3 AND ID>" + mark)) {
            while (rs.next()) {
                errors.append(rs.getString(1)).append(" | ").append(rs.getString(2)).append('\n');
            }
        }
        // Comparing the collected text with "" makes a failure print every error message with its
        // exception.
        assertEquals("", errors.toString());
    }

    /**
     * What a browser posts for the page's form: its inputs (a check box or radio button when
     * checked, else the first radio button of a group, as answered), the chosen or first option of
     * each select and the text of each text area
     */
    static Map<String, String> formValues(String page) {
        Map<String, String> values = new LinkedHashMap<>();
        Matcher m = Pattern.compile("<input([^>]*)>|<select([^>]*)>(.*?)</select>|<textarea([^>]*)>(.*?)</textarea>", Pattern.DOTALL)
                .matcher(page.substring(page.indexOf("<form"), page.lastIndexOf("</form>")));
        while (m.find()) {
            // The attribute text comes from whichever alternative matched: group 1 for an input, 2
            // for a select, 4 for a textarea.
            String tag = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(4), name = attribute(tag, "name");
            // String.valueOf turns a missing type into the text "null", which matches none of the
            // checks below, so such an input is treated as text.
            String type = String.valueOf(attribute(tag, "type")).toLowerCase();
            if (name == null || type.matches("button|submit|file|image|reset")) {
                continue;
            }
            if (m.group(1) == null) {
                // For a textarea the loop condition below is false at once, so only the element's
                // text (group 5) is used.
                Matcher o = Pattern.compile("<option([^>]*)>").matcher(m.group(m.group(2) != null ? 3 : 5));
                // For a select, group 5 did not take part in the match, so the value starts as
                // null.
                String value = m.group(5), first = null;
                while (m.group(2) != null && o.find()) {
                    first = first == null ? attribute(o.group(1), "value") : first;
                    // The last option marked selected wins. If no option is selected, the first
                    // option's value is used, and an empty select gives "".
                    value = o.group(1).contains("selected") ? attribute(o.group(1), "value") : value;
                }
                values.put(name, value != null ? value : first == null ? "" : first);
            } else if (!type.matches("checkbox|radio") || tag.contains("checked")) {
                // A missing value attribute gives "".
                values.put(name, Objects.toString(attribute(tag, "value"), ""));
            } else if (type.equals("radio")) {
                // putIfAbsent keeps the first radio button of a group until a checked one
                // overwrites it through put. Unchecked check boxes are left out, as a browser
                // leaves them out.
                values.putIfAbsent(name, attribute(tag, "value"));
            }
        }
        return values;
    }

    static String attribute(String tag, String name) {
        // Only quoted values are found, in single or double quotes. The first match wins, and an
        // unquoted value gives null.
        Matcher m = Pattern.compile("\\b" + name + "=(?:'([^']*)'|\"([^\"]*)\")").matcher(tag);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }
}
