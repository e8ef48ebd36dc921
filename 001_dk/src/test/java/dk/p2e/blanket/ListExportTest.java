/*
 * Exercises the export paths of the list and show commands on a two-record Shops solution. Install
 * builds the solution, adds a contacts field and a list template, creates a guest user whose read
 * permission covers no field block, and synchronizes. Only after synchronizing does it add one
 * contact line in the live schema. Each test then fetches a download as the admin, or as the guest
 * for the refusal, and checks headers and parsed content. Parsing uses XML, POI for the Word
 * template and ZXing for the barcode.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;

/**
 * List exports: the formats of systemformat (format=xls|doc|xml), the denormalized export
 * (Repeat), the XML view of one record, all records into a file template (ListAll with a
 * Template) and its refusal for a user without access; a contact line as a vCard (exportcard) and
 * the barcode servlet.
 */
public class ListExportTest {

    static AppServer app;
    /**
     * Shared by all tests: the solution, the contacts field ID used for the contact row, and the
     * template ID passed as Template=.
     */
    static int SagID, contacts, letter;

    @BeforeClass
    public static void install() throws Exception {
        Install.fresh();
        // The admin logs in on the server's own client, so later requests through app carry that
        // session.
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of("Policy.doListShowAllRecords", "true"));
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
        SagID = SolutionImportTest.importAndDeploy(app, "Shops", "Name;City\nBakery;Køge\nButcher;Vejle\n");
        try (Connection root = Install.root()) {
            contacts = FileFieldTest.field(root, SagID, 130, "CONTACTS", null, null, null);
            // The template's trailing text holds {RecordCount}, which the ListAll test expects to
            // read as "Shops: 2".
            DocumentExportTest.template(root, SagID, "list", 10, DocumentExportTest.docx("{shops} Shops: {RecordCount}"));
            letter = DocumentExportTest.templateID(root, "list");
            // a user of another group, whose read access covers no block of the solution's fields
            RecordTest.sql(root, "INSERT INTO " + Install.TEST + ".formpermission (SagID,StatusID,GroupID,BlockID,AllowRead,AllowWrite) VALUES (?,0,5,99,1,0)", SagID);
            RecordTest.sql(root, "INSERT INTO " + Install.LIVE + ".usergroup (GroupID,Groupname,IsExclusive) VALUES (5,'Guests',1)");
            RecordTest.sql(root, "INSERT INTO " + Install.LIVE + ".user (USERNAME,PASSWORD,Name,EMAIL,AcceptedTerms,ExclusiveGroup) VALUES ('guest','Guest-Secret-1','Guest','wt9-guest@example.com',1,5)");
            RecordTest.sql(root, "INSERT INTO " + Install.LIVE + ".usergroupmember (UserID,GroupID,CreatedBy) SELECT UserID,5,1 FROM " + Install.LIVE + ".user WHERE USERNAME='guest'");
        }
        // Runs after the rows written to Install.TEST, so the guest's permission is in place when
        // the design is synchronized.
        assertTrue(app.get("main?command=sync&SagID=" + SagID).contains("Design-Live synchronization completed"));
        try (Connection root = Install.root()) {
            // Written after the sync, straight into the live contact table, with FeltID tying it
            // to the contacts field of record 1.
            RecordTest.sql(root, "INSERT INTO " + Install.LIVE + ".data_shops_contact (DataID,FeltID,ContactName,ContactEmail,ContactPhone) VALUES (1,?,'Ida Baker','wt9-ida@example.com','+45 1234')", contacts);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /**
     * Reads raw bytes so that binary bodies (Word, PNG) and encodings can be checked without a
     * string conversion in between.
     */
    static HttpResponse<byte[]> bytes(AppServer app, String path) throws Exception {
        return app.client.send(HttpRequest.newBuilder(URI.create(app.url + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Hands the parser raw bytes, so it decodes them by the document's own XML declaration.
     */
    static Document xml(byte[] bytes) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
    }

    @Test
    public void formatsOfSystemformatSendTheListAsAFile() throws Exception {
        HttpResponse<byte[]> xls = bytes(app, "main?command=list&SagID=" + SagID + "&format=xls");
        assertEquals("application/vnd.ms-excel;charset=UTF-8", xls.headers().firstValue("Content-Type").get());
        // The filename must start with export- and end in .xls followed by a semicolon.
        assertTrue(xls.headers().firstValue("Content-Disposition").get().matches("attachment; filename=export-.*\\.xls;"));
        String sheet = new String(xls.body(), StandardCharsets.UTF_8);
        // No menuItem means the export carries only the list, not the page around it.
        assertTrue(sheet.contains("<td>Bakery</td>") && sheet.contains("<td>Køge</td>") && !sheet.contains("menuItem"));
        HttpResponse<byte[]> doc = bytes(app, "main?command=list&SagID=" + SagID + "&format=doc&Repeat=1");
        assertTrue(doc.headers().firstValue("Content-Disposition").get().endsWith(".doc;"));
        assertTrue(new String(doc.body(), StandardCharsets.UTF_8).contains("<td>Butcher</td>"));
    }

    @Test
    public void xmlViewsOfTheListAndOfARecord() throws Exception {
        byte[] bytes = bytes(app, "main?command=list&SagID=" + SagID + "&format=xml").body();
        String list = new String(bytes, StandardCharsets.UTF_8);
        assertTrue(list, list.startsWith("<?xml"));
        assertTrue(list, list.contains("<shopsListItem><DataID>1</DataID><NAME>Bakery</NAME><CITY>Køge</CITY>"));
        // an XML parser reads the bytes as their declaration says
        assertEquals("Køge", xml(bytes).getElementsByTagName("CITY").item(1).getTextContent());
        String record = app.get("main?command=show&SagID=" + SagID + "&DataID=2&format=xml");
        assertTrue(record.contains("<shops><DataID>2</DataID><NAME>Butcher</NAME>"));
    }

    @Test
    public void allRecordsFillATableOfTheTemplate() throws Exception {
        // ListAll with Template fills the template's first table: row 0 is the header, then one
        // row per record, with Butcher first and Bakery's city Køge in row 2.
        HttpResponse<byte[]> r = bytes(app, "main?command=list&SagID=" + SagID + "&ListAll=1&Template=" + letter);
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(r.body()))) {
            XWPFTable table = doc.getTables().get(0);
            assertEquals("Name", table.getRow(0).getCell(0).getText());
            assertEquals("Butcher", table.getRow(1).getCell(0).getText());
            assertEquals("Køge", table.getRow(2).getCell(1).getText());
            assertTrue(doc.getParagraphs().get(doc.getParagraphs().size() - 1).getText().contains("Shops: 2"));
        }
    }

    @Test
    public void templateExportOfAListIsRefusedLikeTheList() throws Exception {
        // A separate client with its own cookie store, so the guest's session never mixes with the
        // admin's on app.client.
        HttpClient guest = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
        guest.send(HttpRequest.newBuilder(URI.create(app.url + "login")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("login=guest&password=Guest-Secret-1")).build(), HttpResponse.BodyHandlers.discarding());
        HttpResponse<String> r = guest.send(HttpRequest.newBuilder(URI.create(app.url + "main?command=list&SagID=" + SagID + "&ListAll=1&Template=" + letter))
                .build(), HttpResponse.BodyHandlers.ofString());
        // Refused as an HTML page rather than a file: no attachment header is sent.
        assertTrue(r.headers().firstValue("Content-Type").get().startsWith("text/html"));
        assertFalse(r.headers().firstValue("Content-Disposition").isPresent());
        assertTrue(r.body(), r.body().contains("You do not have access"));
    }

    @Test
    public void contactLineIsSentAsAVCard() throws Exception {
        String show = app.get("main?command=show&SagID=" + SagID + "&DataID=1");
        // The vCard link is taken from the show page itself, because it carries a SecurityCheck
        // value that the test cannot build itself.
        Matcher m = Pattern.compile("href='(exportcard\\?[^']+)'").matcher(show);
        assertTrue(m.find());
        // The href is HTML-escaped, so &amp; must become & before it is a usable URL.
        HttpResponse<String> card = app.send(HttpRequest.newBuilder(URI.create(app.url + m.group(1).replace("&amp;", "&"))).build());
        assertTrue(card.headers().firstValue("Content-Type").get().startsWith("text/x-vcard"));
        assertTrue(card.body().startsWith("BEGIN:VCARD"));
        assertTrue(card.body().contains("FN;ENCODING=QUOTED-PRINTABLE:Ida Baker\n"));
        assertTrue(card.body().contains("EMAIL;PREF;INTERNET:wt9-ida@example.com\n"));
        assertTrue(card.body().contains("TEL;WORK;VOICE:+45 1234\n"));
        // Replacing only SecurityCheck with a forged value turns the same request into 403.
        assertEquals(403, app.send(HttpRequest.newBuilder(URI.create(app.url + m.group(1).replace("&amp;", "&")
                .replaceAll("SecurityCheck=[^&]+", "SecurityCheck=forged"))).build()).statusCode());
    }

    @Test
    public void barcodeIsDrawnAsACode128Picture() throws Exception {
        HttpResponse<byte[]> r = bytes(app, "barcode?data=SHOP-0042");
        assertEquals("image/png", r.headers().firstValue("Content-Type").get());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(r.body()));
        // getRGB packs each pixel as one int, row by row, with the image width as the scan size,
        // as RGBLuminanceSource expects.
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
        assertEquals("SHOP-0042", new Code128Reader().decode(bitmap).getText());
        // Without a data parameter the servlet answers 400.
        assertEquals(400, bytes(app, "barcode").statusCode());
    }
}
