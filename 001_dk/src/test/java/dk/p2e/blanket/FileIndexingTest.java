package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbStorage;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.catalina.Context;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The file indexing service of 002_index (the fileindexing servlet at Policy.fulltextFileHandlerURL):
 * a file stored in a record's file field is queued (lucenefilequeue), the service's run reads its
 * text (Tika for PDF, DOCX and plain files; ImageMagick, Ghostscript and Tesseract for a scanned
 * image and a scanned PDF) and the text goes to the index (the Elasticsearch stand-in); a file
 * deleted on the record's edit page leaves the index. The upload servlets are not in the tree yet,
 * so the files are handed to DbStorage.saveFileToDb, as they and WebDAV do.
 */
public class FileIndexingTest {

    static AppServer app;
    /**
     * Set once in install and shared by every test; the record tests all store their files in this
     * solution's ATTACHMENTS field.
     */
    static int SagID, FeltID;
    /** The index: the application name (Policy.applicationName is the context name), lowercased */
    static final String INDEX = AppServer.APP.toLowerCase();
    static final HttpClient http = HttpClient.newHttpClient();

    @BeforeClass
    public static void install() throws Exception {
        Install.fresh();
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of());
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
        SagID = importWithFileField(app, "Tickets", "Title;Owner\nPrinter jam;Ann\nNo network;Ben\nBroken chair;Cy\nNew laptop;Dan\n");
        // Read from the live schema, so the field exists only after importWithFileField's sync has
        // copied it there from the design schema.
        FeltID = Integer.parseInt(lookup("FeltID", "formfield", "FeltSystemNavn='ATTACHMENTS'"));
        // Turns file indexing on and empties the index, so every document a test finds comes from
        // this class's files.
        indexing(app, "fulltextIndexFile");
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /** A solution from the CSV with a file field ATTACHMENTS (as the designer adds it), deployed */
    static int importWithFileField(AppServer app, String name, String csv) throws Exception {
        int SagID = SolutionImportTest.importAndDeploy(app, name, csv);
        try (Connection root = Install.root()) {
            // The field goes into the design schema, so the live tables only get it through the
            // sync that follows.
            RecordTest.sql(root, "INSERT INTO " + Install.TEST + ".formfield (SagID,BlockID,FeltTypeID,FeltNavn,FeltSystemNavn,SortOrder,StateID,IsActive) VALUES (?,1,50,'Attachments','ATTACHMENTS',9,2,1)", SagID);
        }
        assertTrue(app.get("main?command=sync&SagID=" + SagID).contains("Design-Live synchronization completed"));
        return SagID;
    }

    /** Turns the policies on and points fulltextFileHandlerURL at this server's fileindexing, as an
     *  administrator does (systempolicy, then the console's ReloadPolicies); empties the index */
    static void indexing(AppServer app, String... policies) throws Exception {
        try (Connection root = Install.root()) {
            // The servlet address holds this server's URL, which is known only once it runs, so it
            // is set here rather than at install.
            RecordTest.sql(root, "UPDATE " + Install.LIVE + ".systempolicy SET PolicyValue=? WHERE PolicyName='fulltextFileHandlerURL'", app.url + "fileindexing");
        }
        setPolicies(app, "true", policies);
        // The DELETE's answer is not checked, so it also passes when the index does not exist yet.
        elastic("DELETE", "/" + INDEX);
    }

    static void setPolicies(AppServer app, String value, String... policies) throws Exception {
        try (Connection root = Install.root()) {
            for (String policy : policies) {
                RecordTest.sql(root, "UPDATE " + Install.LIVE + ".systempolicy SET PolicyValue=? WHERE PolicyName=?", value, policy);
            }
        }
        // Without the reload the server keeps the policy values it read at start.
        assertTrue(app.get("service?ReloadPolicies").contains("Policies reloaded"));
    }

    /** A request to the Elasticsearch stand-in; the answer's body */
    static String elastic(String method, String path) throws Exception {
        // Method and path only, no body, so the same call serves GET and DELETE.
        return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:9200" + path)).method(method, HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /** The indexed document of a record (file 0) or of one of its files, once it holds the text */
    static String document(AppServer app, String type, int DataID, int FileID, String text) throws Exception {
        // For DataID 7 the record is at /<index>/tickets/7 and its file 12 at
        // /<index>/tickets/7f12.
        String path = "/" + INDEX + "/" + type + "/" + DataID + (FileID == 0 ? "" : "f" + FileID);
        // Polls at most 90 times about a second apart. If the text never appears, the last answer
        // is returned, so the caller's assertion fails on its content instead of timing out.
        for (int i = 0; i < 90; i++) {
            String doc = elastic("GET", path);
            // The document is lowercased before the search, so text must be given in lowercase.
            if (doc.toLowerCase().contains(text)) {
                return doc;
            }
            // a file queued while a run was going waits for the next call, as the File index builder makes
            app.get("fileindexing");
            Thread.sleep(1000);
        }
        return elastic("GET", path);
    }

    /** Stores a file in the record's file field as the upload does; its ID */
    static int saveFile(AppServer app, int SagID, int FeltID, int DataID, String name, byte[] content) throws Exception {
        // on the web application's class loader, which the server's pools are bound to, as on a request
        Thread thread = Thread.currentThread();
        ClassLoader before = thread.getContextClassLoader();
        // The web application's context is named "/" plus the application name.
        thread.setContextClassLoader(((Context) app.tomcat.getHost().findChild("/" + AppServer.APP)).getLoader().getClassLoader());
        try (Connection live = DriverManager.getConnection(Install.DB_URL + Install.LIVE, "root", "")) {
            DbStorage.saveFileToDb(live, "data_tickets_file", name, content.length, new ByteArrayInputStream(content), null, SagID, DataID, FeltID, 1, true);
            // The new file is taken to be the one with the highest ID, which holds while the tests
            // store files one at a time.
            return DbConnection.dLookupInt("MAX(ID)", "data_tickets_file", "", live);
        } finally {
            // Restored in finally, so a failed save does not leave the test thread on the web
            // application's loader.
            thread.setContextClassLoader(before);
        }
    }

    /** A value of the live schema */
    static String lookup(String column, String table, String where) throws Exception {
        try (Connection root = Install.root()) {
            return DbConnection.dLookup(column, Install.LIVE + "." + table, where, root);
        }
    }

    static int dataID(String title) throws Exception {
        // The title goes into the SQL as it stands, so it must contain no single quote.
        return Integer.parseInt(lookup("DataID", "data_tickets", "TITLE='" + title + "'"));
    }

    /** A page of black text on white, as a scanner gives it */
    static BufferedImage scan(String text) {
        // A 900 by 160 page with 56-point text at baseline 100 keeps the one line whole and large
        // enough to read.
        BufferedImage image = new BufferedImage(900, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 900, 160);
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 56));
        g.drawString(text, 30, 100);
        g.dispose();
        return image;
    }

    /** A PDF with the text as text, or with the image only (a scanned PDF) */
    static byte[] pdf(String text, BufferedImage image) throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                if (image == null) {
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
                    // PDPage defaults to Letter, 612 by 792 points, so 72,700 is one inch from the
                    // left and near the top.
                    content.newLineAtOffset(72, 700);
                    content.showText(text);
                    content.endText();
                } else {
                    // 500 by 89 keeps the scan's proportions: 160 × 500 / 900 ≈ 89.
                    content.drawImage(LosslessFactory.createFromImage(doc, image), 50, 600, 500, 89);
                }
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    @Test
    public void textOfPdfDocxAndPlainFilesIsIndexed() throws Exception {
        int DataID = dataID("Printer jam");
        int pdf = saveFile(app, SagID, FeltID, DataID, "manual.pdf", pdf("Replace the toner cartridge monthly", null));
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        try (XWPFDocument doc = new XWPFDocument()) {
            doc.createParagraph().createRun().setText("Service agreement with Nordic Printers");
            doc.write(docx);
        }
        int word = saveFile(app, SagID, FeltID, DataID, "agreement.docx", docx.toByteArray());
        int txt = saveFile(app, SagID, FeltID, DataID, "notes.txt", "Paper jams twice a week".getBytes(StandardCharsets.UTF_8));

        // Each format is checked against a different field of its document: title, DataID and
        // FieldID.
        assertTrue(document(app, "tickets", DataID, pdf, "toner cartridge").contains("\"title\": \"manual.pdf\""));
        assertTrue(document(app, "tickets", DataID, word, "nordic printers").contains("\"DataID\": \"" + DataID + "\""));
        assertTrue(document(app, "tickets", DataID, txt, "twice a week").contains("\"FieldID\": \"" + FeltID + "\""));
        // the queue is worked off, each file's text kept in the data store
        assertEquals("0", lookup("COUNT(*)", "lucenefilequeue", ""));
        // FieldID>0 picks the file rows of the data store; record rows have FieldID=0.
        assertTrue(lookup("content", "lucenedatastore", "FieldID>0 AND ID=" + word).contains("Nordic Printers"));
        // the status page: the tools are found, the files counted
        String status = app.get("fileindexing");
        assertTrue(status.contains("<h3>Service status</h3>") && status.contains("Text languages: eng+dan"));
        assertFalse(status.contains("Possible errors"));
        // The "<" keeps totals such as 10 or 20 from matching.
        assertFalse(status.contains("Files in total: 0<"));
    }

    @Test
    public void scannedImageAndScannedPdfAreReadByOcr() throws Exception {
        int DataID = dataID("No network");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(scan("Harbour invoice 4711"), "png", png);
        int image = saveFile(app, SagID, FeltID, DataID, "scan.png", png.toByteArray());
        int scannedPdf = saveFile(app, SagID, FeltID, DataID, "scan.pdf", pdf(null, scan("Delivery note 2024")));

        assertTrue(document(app, "tickets", DataID, image, "harbour invoice 4711").contains("\"title\": \"scan.png\""));
        assertTrue(document(app, "tickets", DataID, scannedPdf, "delivery note 2024").contains("\"title\": \"scan.pdf\""));
    }

    @Test
    public void fileDeletedOnTheEditPageLeavesTheIndex() throws Exception {
        int DataID = dataID("Broken chair");
        int file = saveFile(app, SagID, FeltID, DataID, "quote.txt", "Quote for a new office chair".getBytes(StandardCharsets.UTF_8));
        assertTrue(document(app, "tickets", DataID, file, "office chair").contains("\"found\": true"));
        // the file field's hidden input carries the IDs of the files to delete
        assertTrue(app.get("main?command=edit&SagID=" + SagID + "&DataID=" + DataID).contains("name='DATA_ATTACHMENTS'"));
        // Posting the file's ID in DATA_ATTACHMENTS deletes it. DATA_Revision 1 is this record's
        // first save.
        app.post("main", Map.of("SagID", "" + SagID, "DataID", "" + DataID, "command", "send", "DATA_UPDATE_ACTION", "1",
                "DATA_ATTACHMENTS", "" + file, "DATA_Revision", "1"));
        // The text waited for is the "not found" answer itself; it is already lowercase, as
        // document requires.
        assertTrue(document(app, "tickets", DataID, file, "\"found\": false").contains("\"found\": false"));
        // The data store keeps the row and only marks it as deleted.
        assertEquals("1", lookup("IsDeleted", "lucenedatastore", "FieldID>0 AND ID=" + file));
    }
}
