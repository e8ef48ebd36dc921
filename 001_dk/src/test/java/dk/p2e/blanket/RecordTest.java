package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.builder.CreateFieldHandler;
import dk.p2e.blanket.database.DbConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;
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

    static AppServer app;
    static int SagID;
    static final String TABLE = Install.LIVE + ".data_customers";

    @BeforeClass
    public static void install() throws Exception {
        Install.fresh();
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of());
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
        SagID = SolutionImportTest.importAndDeploy(app, "Customers", "Name;City;Age\nAnna;Odense;34\nBo;Aarhus;51\nCarl;Vejle;40\n"
                + "Dita;Ribe;27\nEva;Skive;62\nFinn;Vejen;45\n");
        // The designer's settings: unique names, time measure, age 18-120, and a formula field
        try (Connection root = Install.root()) {
            sql(root, "UPDATE " + Install.TEST + ".form SET DoUniqueTest=1, DoMeasureTime=1 WHERE SagID=?", SagID);
            sql(root, "UPDATE " + Install.TEST + ".formfield SET IsUniquePart=1 WHERE SagID=? AND FeltSystemNavn='NAME'", SagID);
            sql(root, "UPDATE " + Install.TEST + ".formfield SET ValidateActive=1, ValidateMinValue='18', ValidateMaxValue='120' WHERE SagID=? AND FeltSystemNavn='AGE'", SagID);
            sql(root, "INSERT INTO " + Install.TEST + ".formfield (SagID,BlockID,FeltTypeID,FeltNavn,FeltSystemNavn,SortOrder,StateID,Configuration1,IsActive) VALUES (?,1,80,'Double age','AGE2',9,2,'[AGE]*2',1)", SagID);
        }
        assertTrue(app.get("main?command=sync&SagID=" + SagID).contains("Design-Live synchronization completed"));
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    static void sql(Connection conn, String sql, Object... args) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.executeUpdate();
        }
    }

    static String value(String column, String name) throws Exception {
        try (Connection root = Install.root()) {
            return DbConnection.dLookup(column, TABLE, "NAME='" + name + "'", root);
        }
    }

    static int dataID(String name) throws Exception {
        return Integer.parseInt(value("DataID", name));
    }

    static String send(int DataID, String... fields) throws Exception {
        Map<String, String> form = new LinkedHashMap<>(Map.of("SagID", "" + SagID, "DataID", "" + DataID, "command", "send"));
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        return app.post("main", form).body();
    }

    @Test
    public void showDisplaysTheRecord() throws Exception {
        String page = app.get("main?command=show&SagID=" + SagID + "&DataID=" + dataID("Anna"));
        assertTrue(page.contains("id='VB_DATA_NAME'>Anna</div>"));
        assertTrue(page.contains("id='VB_DATA_CITY'>Odense</div>"));
        assertTrue(page.contains("DataID=" + dataID("Anna") + "&command=edit"));
        assertFalse(page.contains("name='DATA_NAME'"));
    }

    @Test
    public void newRecordIsSavedBySend() throws Exception {
        String form = app.get("main?command=new&SagID=" + SagID + "&DATA_CITY_NEW=Skagen");
        assertTrue(form.contains("name='DATA_CITY' value='Skagen'"));
        Matcher m = Pattern.compile("name='DataID' value='(\\d+)'").matcher(form);
        assertTrue(m.find());
        String page = send(Integer.parseInt(m.group(1)), "DATA_UPDATE_ACTION", "1", "DATA_NAME", "Gus", "DATA_CITY", "Skagen",
                "DATA_AGE", "29", "DATA_Revision", "0");
        assertTrue(page.contains("id='VB_DATA_NAME'>Gus</div>"));
        assertEquals(m.group(1), value("DataID", "Gus"));
        assertEquals("Skagen", value("CITY", "Gus"));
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
        String page = send(dataID("Dita"), "DATA_UPDATE_ACTION", "1", "DATA_CITY", "Tarm", "DATA_AGE", "5", "DATA_Revision", "1");
        assertTrue(page.contains("Error updating values"));
        assertTrue(page.contains("[5] is not valid"));
        assertTrue(page.contains("name='DATA_CITY'"));
        assertEquals("27", value("AGE", "Dita"));
        assertEquals("Ribe", value("CITY", "Dita"));
        assertEquals("1", value("Revision", "Dita"));
    }

    @Test
    public void uniqueKeyIsCheckedByTheServletAndOnSave() throws Exception {
        int eva = dataID("Eva"), anna = dataID("Anna");
        String form = app.get("main?command=edit&SagID=" + SagID + "&DataID=" + eva);
        assertTrue(form.contains("'uniquekey?SagID=" + SagID + "&DataID=" + eva + "'"));
        assertTrue(form.contains("url = url + '&DATA_NAME=' + document.getElementById('DATA_NAME').value;"));
        assertEquals("D", app.get("uniquekey?SagID=" + SagID + "&DataID=" + eva + "&DATA_NAME=Anna"));
        assertEquals("U", app.get("uniquekey?SagID=" + SagID + "&DataID=" + eva + "&DATA_NAME=Zelda"));
        assertEquals("U", app.get("uniquekey?SagID=" + SagID + "&DataID=" + anna + "&DATA_NAME=Anna"));
        // the save refuses the duplicate too
        assertTrue(send(eva, "DATA_UPDATE_ACTION", "1", "DATA_NAME", "Anna", "DATA_Revision", "1").contains("Error updating values"));
        assertEquals("" + eva, value("DataID", "Eva"));
    }

    @Test
    public void timeSpentIsMeasuredAndStoredWithTheRecord() throws Exception {
        int DataID = dataID("Finn");
        String form = app.get("main?command=edit&SagID=" + SagID + "&DataID=" + DataID);
        Matcher m = Pattern.compile("timedInitialize\\('(timespent\\?[^']+)'").matcher(form);
        assertTrue(m.find());
        assertEquals("ALONE", app.post(m.group(1), Map.of("secActive", "30", "secTotal", "45")).body());
        assertEquals(403, app.post("timespent?SagID=" + SagID + "&DataID=" + DataID + "&UserID=1&SecurityCheck=forged",
                Map.of("secActive", "30", "secTotal", "45")).statusCode());
        send(DataID, "DATA_UPDATE_ACTION", "1", "DATA_CITY", "Vejen", "DATA_Revision", "1");
        try (Connection root = Install.root()) {
            String where = "DataID=" + DataID + " AND UserID=1";
            assertEquals(30, DbConnection.dLookupInt("SUM(TimeActive)", TABLE + "_measure", where, root));
            assertEquals(45, DbConnection.dLookupInt("SUM(TimeTotal)", TABLE + "_measure", where, root));
        }
    }

    @Test
    public void calcRecalculatesTheStoredFormula() throws Exception {
        assertNull(value("AGE2", "Eva"));
        String page = app.get("main?command=calc&SagID=" + SagID);
        assertTrue(page.contains("AGE2: Updated"));
        assertEquals(124.0, Double.parseDouble(value("AGE2", "Eva")), 0.001);
    }

    /**
     * A solution with one field of each type the install lets a designer choose, each in its
     * plainest configuration: sync, the new-record page, a save, the show page and the list make no
     * error event.
     */
    @Test
    public void everyFieldTypeOfTheInstallRendersAndSaves() throws Exception {
        int kinds = SolutionImportTest.importAndDeploy(app, "Kinds", "Name\nAnna\n");
        int mark;
        try (Connection root = Install.root(); ResultSet rs = root.createStatement().executeQuery(
                "SELECT FeltTypeID, FeltType FROM " + Install.BASE + ".systemdatatype WHERE IsSelectable=1")) {
            while (rs.next()) {
                int type = rs.getInt(1);
                String name = CreateFieldHandler.checkReservedFieldName(type);
                sql(root, "INSERT INTO " + Install.TEST + ".formfield (SagID,BlockID,FeltTypeID,FeltNavn,FeltSystemNavn,SortOrder,StateID,IsActive,IsStandard)"
                        + " VALUES (?,1,?,?,?,?,2,1,1)", kinds, type, rs.getString(2), name == null ? "F" + type : name, type);
            }
            mark = DbConnection.dLookupInt("MAX(ID)", Install.LIVE + ".event", "", root);
        }
        assertTrue(app.get("main?command=sync&SagID=" + kinds).contains("Design-Live synchronization completed"));
        Matcher m = Pattern.compile("name='DataID' value='(\\d+)'").matcher(app.get("main?command=new&SagID=" + kinds));
        assertTrue(m.find());
        app.post("main", Map.of("SagID", "" + kinds, "DataID", m.group(1), "command", "send", "DATA_UPDATE_ACTION", "1", "DATA_NAME", "Bo", "DATA_Revision", "0"));
        assertTrue(app.get("main?command=show&SagID=" + kinds + "&DataID=" + m.group(1)).contains("id='VB_DATA_NAME'>Bo</div>"));
        assertTrue(app.get("main?command=list&SagID=" + kinds).contains("Bo&nbsp;"));
        StringBuilder errors = new StringBuilder();
        try (Connection root = Install.root(); ResultSet rs = root.createStatement().executeQuery(
                "SELECT Message, DebugException FROM " + Install.LIVE + ".event WHERE EventSeverityID>=3 AND ID>" + mark)) {
            while (rs.next()) {
                errors.append(rs.getString(1)).append(" | ").append(rs.getString(2)).append('\n');
            }
        }
        assertEquals("", errors.toString());
    }
}
