/*
 * Drives the record pages of one imported customer solution through a scripted HtmlUnit browser.
 * Setup installs a fresh database and deploys five customers. It then sets the design options in
 * the design schema and syncs them to live. Last, it logs the browser in as admin, with script
 * errors ignored for the login form only. The class shares the server, the browser, the field IDs
 * and two message lists that collect alerts and confirms; these lists are cleared before each
 * test. Each test changes a different customer. The edit-icon test reads only Bo's name and city,
 * which the table-line test leaves unchanged, so the tests can run in any order.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.htmlunit.BrowserVersion;
import org.htmlunit.CollectingAlertHandler;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlAnchor;
import org.htmlunit.html.HtmlFileInput;
import org.htmlunit.html.HtmlImage;
import org.htmlunit.html.HtmlInlineFrame;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The record pages in a browser that runs their scripts and loads the files the build places
 * (HtmlUnit): the list menu's CSV import window, a record opened through the list's edit icon, a
 * save that the page's validation refuses and then takes (with the time measure the page posts),
 * delete through the item menu and its confirm, the unique-key check on a field, a file field's
 * upload through its frame and delete icon, and a table field's lines added, moved and deleted.
 */
public class BrowserRecordTest {

    static AppServer app;
    static WebClient browser;
    /**
     * SagID of the customer solution, StatusID of its Deleted status, and the field IDs of the
     * file field and the table field; these IDs build the element IDs the pages use.
     */
    static int SagID, deleted, files, lines;
    /**
     * Filled by the browser's alert handler and emptied before each test, so the tests can count
     * the alerts one action raises.
     */
    static final List<String> alerts = new ArrayList<>();
    /**
     * Filled by the confirm handler, which accepts every confirm because List.add returns true.
     */
    static final List<String> confirms = new ArrayList<>();
    /**
     * Live table of the customers, whose _measure, _file and _t_lines side tables the tests query
     * directly.
     */
    static final String TABLE = Install.LIVE + ".data_customers";

    @BeforeClass
    public static void install() throws Exception {
        Install.fresh();
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of());
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
        SagID = SolutionImportTest.importAndDeploy(app, "Customers", "Name;City;Age\nAnna;Odense;34\nBo;Aarhus;51\nCarl;Vejle;40\nDita;Ribe;27\nEva;Skive;62\n");
        // The designer's settings: unique names, time measure, age 18-120, a deleted status
        try (Connection root = Install.root()) {
            // The design is changed in the TEST schema and only reaches the live pages through the
            // sync request below.
            RecordTest.sql(root, "UPDATE " + Install.TEST + ".form SET DoUniqueTest=1, DoMeasureTime=1 WHERE SagID=?", SagID);
            RecordTest.sql(root, "UPDATE " + Install.TEST + ".formfield SET IsUniquePart=1 WHERE SagID=? AND FeltSystemNavn='NAME'", SagID);
            RecordTest.sql(root, "UPDATE " + Install.TEST + ".formfield SET ValidateActive=1, ValidateMinValue='18', ValidateMaxValue='120' WHERE SagID=? AND FeltSystemNavn='AGE'", SagID);
            RecordTest.sql(root, "INSERT INTO " + Install.TEST + ".formstatus (SagID,Status,StatusMasterID,IsActive,IsHidden,IsEndstate,IsGeneral) VALUES (?,'Deleted',4,1,1,1,1)", SagID);
            // The new status's ID is read back so it can be set as the form's delete status and
            // compared with Carl's status after the delete.
            deleted = DbConnection.dLookupInt("StatusID", Install.TEST + ".formstatus", "Status='Deleted' AND SagID=" + SagID, root);
            RecordTest.sql(root, "UPDATE " + Install.TEST + ".form SET DeletedStatusID=? WHERE SagID=?", deleted, SagID);
            // a file field, and a table field whose lines have an item
            files = FileFieldTest.field(root, SagID, 50, "FILES", null, null, null);
            lines = FileFieldTest.field(root, SagID, 100, "LINES", null, null, null);
            // ParentFeltID ties the ITEM field to the LINES table field, so each table line has an
            // Item input whose ID ends in the table field's ID.
            RecordTest.sql(root, "INSERT INTO " + Install.TEST + ".formfield (SagID,BlockID,FeltTypeID,FeltNavn,FeltSystemNavn,SortOrder,StateID,IsActive,ParentFeltID)"
                    + " VALUES (?,1,30,'Item','ITEM',1,2,1,?)", SagID, lines);
        }
        // Without this sync the live pages would lack the unique test, the time measure, the age
        // limits and the two new fields.
        assertTrue(app.get("main?command=sync&SagID=" + SagID).contains("Design-Live synchronization completed"));

        browser = new WebClient(BrowserVersion.CHROME);
        // Error status codes come back as pages instead of exceptions, so the assertions can
        // inspect them.
        browser.getOptions().setThrowExceptionOnFailingStatusCode(false);
        browser.setAlertHandler(new CollectingAlertHandler(alerts));
        browser.setConfirmHandler((page, message) -> confirms.add(message));
        // the login form's button calls submitForm(), which no file of the logged-out page defines
        browser.getOptions().setThrowExceptionOnScriptError(false);
        HtmlPage login = browser.getPage(app.url + "login");
        ((HtmlInput) login.getElementByName("login")).setValue("admin");
        ((HtmlInput) login.getElementByName("password")).setValue(Install.ADMIN_PASSWORD);
        assertNotNull(((HtmlInput) login.getFirstByXPath("//input[@type='submit']")).click().getWebResponse());
        // Turning script errors back on makes any script error on the record pages fail the test
        // that caused it.
        browser.getOptions().setThrowExceptionOnScriptError(true);
    }

    @AfterClass
    public static void stop() throws Exception {
        browser.close();
        app.close();
    }

    @Before
    public void clear() {
        // Both lists are static and outlive a test, so without this the counts in one test would
        // include messages from the one before.
        alerts.clear();
        confirms.clear();
    }

    static int dataID(String name) throws Exception {
        // Looks up the customer by name, the same way the other value lookups in this class do,
        // and parses the DataID.
        return Integer.parseInt(RecordTest.value("DataID", name));
    }

    static HtmlPage edit(String name) throws Exception {
        // Opens the edit page by URL, which skips the list page.
        return browser.getPage(app.url + "main?command=edit&SagID=" + SagID + "&DataID=" + dataID(name));
    }

    /** Types a value into a field as a user does: the field's change handlers run */
    static void type(HtmlPage page, String id, String value) {
        HtmlInput input = page.getHtmlElementById(id);
        input.setValue(value);
        input.fireEvent("change");
        // Waits up to 500 ms for scripts the change handlers start, such as the unique-key check,
        // before the caller inspects alerts or icons.
        browser.waitForBackgroundJavaScript(500);
    }

    static HtmlPage save(HtmlPage page, String button) throws Exception {
        // The button is found by its label, for example "Update > Show". When the page's
        // validation stops the submit, the click returns the same page.
        return ((HtmlInput) page.getFirstByXPath("//input[@value='" + button + "']")).click();
    }

    @Test
    public void importWindowOpensFromTheListMenu() throws Exception {
        HtmlPage list = browser.getPage(app.url + "main?command=list&SagID=" + SagID);
        HtmlAnchor link = list.getHtmlElementById("menuImportCSV");
        assertEquals("Import CSV data: Update or insert)", link.getAttribute("title"));   // tooltips_uk.js, written at start
        link.click();
        // The import window opens inside the list page, not in a new browser window.
        assertSame(list, browser.getCurrentWindow().getTopWindow().getEnclosedPage());
        assertTrue(list.getHtmlElementById("Window").isDisplayed());
        assertEquals("Import CSV data", list.getHtmlElementById("WindowTitle").getTextContent());
        HtmlInlineFrame frame = list.getFirstByXPath("//td[@id='WindowContent']/iframe");
        assertEquals("fileimport?SagID=" + SagID, frame.getSrcAttribute());
        assertNotNull(((HtmlPage) frame.getEnclosedPage()).getFirstByXPath("//input[@type='file' and @name='datafile']"));
        ((HtmlAnchor) list.getFirstByXPath("//tr[@id='WindowHeader']//a")).click();
        assertFalse(list.getHtmlElementById("Window").isDisplayed());
    }

    @Test
    public void editIconOfTheListOpensTheRecord() throws Exception {
        HtmlPage list = browser.getPage(app.url + "main?command=list&SagID=" + SagID);
        HtmlAnchor pencil = list.getFirstByXPath("//a[contains(@href,'DataID=" + dataID("Bo") + "&command=edit')]");
        // A width of 16 shows that the pencil icon's image loaded from the files the build places.
        assertEquals(16, ((HtmlImage) pencil.getFirstElementChild()).getWidth());
        HtmlPage edit = pencil.click();
        assertEquals("Bo", ((HtmlInput) edit.getHtmlElementById("DATA_NAME")).getValue());
        assertEquals("Aarhus", ((HtmlInput) edit.getHtmlElementById("DATA_CITY")).getValue());
    }

    @Test
    public void saveIsRefusedByTheValidationThenTaken() throws Exception {
        HtmlPage page = edit("Dita");
        type(page, "DATA_AGE", "5");
        assertTrue(page.getHtmlElementById("DATA_AGE_ICON").asXml().contains("icons/field/exclamation.png"));
        // The age 5 is below the minimum of 18. The save is refused on the client, so the page
        // stays the same and the stored age is still 27.
        assertSame(page, save(page, "Update > Show"));
        assertEquals(1, alerts.size());
        assertEquals("Error validating values\nAge: Too small number (18.0)", alerts.get(0));
        assertEquals("27", RecordTest.value("AGE", "Dita"));

        type(page, "DATA_AGE", "28");
        assertTrue(page.getHtmlElementById("DATA_AGE_ICON").asXml().contains("icons/field/accept.png"));
        // Waiting 2.1 seconds lets the page's time measure reach at least 2 seconds, which the sum
        // of TimeActive is checked against below.
        browser.waitForBackgroundJavaScript(2100);
        HtmlPage show = save(page, "Update > Show");
        assertEquals("28", show.getHtmlElementById("VB_DATA_AGE").getTextContent());
        assertEquals("28", RecordTest.value("AGE", "Dita"));
        // the page posted its seconds before the form, and the save stored them (the active ones:
        // the total is shared out among the records the user has open)
        try (Connection root = Install.root()) {
            assertTrue(DbConnection.dLookupInt("SUM(TimeActive)", TABLE + "_measure", "DataID=" + dataID("Dita"), root) >= 2);
        }
    }

    @Test
    public void deleteThroughTheItemMenuAndItsConfirm() throws Exception {
        HtmlPage page = edit("Carl");
        // Because the confirm handler accepts, the click goes on to the delete and returns the
        // list page.
        HtmlPage list = ((HtmlAnchor) page.getHtmlElementById("menuItemDelete")).click();
        assertEquals(List.of("Delete this record ?"), confirms);
        // The delete keeps Carl's row and sets its StatusID to the Deleted status configured in
        // setup.
        assertEquals("" + deleted, RecordTest.value("StatusID", "Carl"));
        assertTrue(list.asXml().contains("Anna"));
        assertFalse(list.asXml().contains("Carl"));
    }

    @Test
    public void uniqueKeyCheckWarnsOfADuplicateName() throws Exception {
        HtmlPage page = edit("Eva");
        type(page, "DATA_NAME", "Anna");
        // Anna is already taken, so the unique-key check raises exactly one alert.
        assertEquals(List.of("This record is a DUPLICATE"), alerts);
        type(page, "DATA_NAME", "Zelda");
        // Zelda is unique, so no second alert is added.
        assertEquals(1, alerts.size());
    }

    @Test
    public void fileIsUploadedThroughTheFieldsFrameAndDeletedByItsIcon() throws Exception {
        HtmlPage page = edit("Anna");
        // The upload frame sits in a div whose ID ends with the file field's ID.
        HtmlPage frame = (HtmlPage) ((HtmlInlineFrame) page.getFirstByXPath("//div[@id='startUpload_" + files + "']/iframe")).getEnclosedPage();
        // The temporary name is random, so the download link is checked against file.getName() and
        // not a fixed string.
        File file = File.createTempFile("minutes", ".txt");
        Files.writeString(file.toPath(), "Minutes of the meeting");
        ((HtmlFileInput) frame.getElementsByName("datafile").get(0)).setFiles(file);
        frame.getHtmlElementById("tsUploadSubmit").click();
        browser.waitForBackgroundJavaScript(1000);
        assertEquals("Upload complete", page.getHtmlElementById("progressBar_" + files).getTextContent());
        HtmlPage show = save(page, "Update > Show");
        HtmlAnchor download = show.getFirstByXPath("//div[@id='VB_DATA_FILES']//a[starts-with(@href,'download')]");
        assertEquals(file.getName(), download.getTextContent());
        assertEquals("Minutes of the meeting", browser.getPage(show.getFullyQualifiedUrl(download.getHrefAttribute())).getWebResponse().getContentAsString());

        page = edit("Anna");
        HtmlAnchor delete = page.getFirstByXPath("//div[@id='VB_DATA_FILES']//a[contains(@onclick,'deleteFile')]");
        delete.click();
        // The delete icon hides the file's row at once; the file row in the database changes only
        // when the record is saved.
        assertFalse(delete.getEnclosingElement("tr").isDisplayed());
        save(page, "Update > Show");
        try (Connection root = Install.root()) {
            // The file row is kept and flagged IsDeleted=1, not removed.
            assertEquals(1, DbConnection.dLookupInt("IsDeleted", TABLE + "_file", "DataID=" + dataID("Anna"), root));
        }
    }

    static String items(String name) throws Exception {
        try (Connection root = Install.root()) {
            // Joins the record's table-line items in SortOrder, for example "Apple,Pear", so order
            // changes show in the string.
            return DbConnection.dLookup("GROUP_CONCAT(ITEM ORDER BY SortOrder)", TABLE + "_t_lines", "DataID=" + dataID(name), root);
        }
    }

    static void click(HtmlPage page, String onclick) throws Exception {
        ((HtmlAnchor) page.getFirstByXPath("//a[contains(@onclick,\"" + onclick + "\")]")).click();
    }

    @Test
    public void tableLinesAreAddedMovedAndDeleted() throws Exception {
        HtmlPage page = edit("Bo");
        type(page, "DATA_ITEM_" + lines + "_NEW1", "Apple");
        // NEW1 is the blank line the page starts with; copyNewLine adds NEW2.
        click(page, "copyNewLine");
        type(page, "DATA_ITEM_" + lines + "_NEW2", "Pear");
        // "Update > Edit" saves and returns to the edit page, so the next step can act on the
        // saved lines.
        page = save(page, "Update > Edit");
        assertEquals("Apple,Pear", items("Bo"));
        // Line indexes start at 0, so LINES_LINE_1 is Pear; moving it up gives Pear,Apple.
        click(page, "moveLineUp('LINES_LINE_1'");
        page = save(page, "Update > Edit");
        assertEquals("Pear,Apple", items("Bo"));
        // After the move, LINES_LINE_0 is Pear; deleting it leaves Apple.
        click(page, "deleteLine('LINES_LINE_0'");
        save(page, "Update > Show");
        assertEquals("Apple", items("Bo"));
    }
}
