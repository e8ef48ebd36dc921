/*
 * Exports one record of a Contracts solution through each template format and opens each result
 * again with the library that wrote its template, so a test fails if a placeholder is left
 * unfilled or the format breaks. install() imports the solution, writes the templates straight
 * into the design schema, together with an XML text template, a memo field, an export button field
 * and an Open status whose action exports the letter, then syncs to the live schema. The static
 * SagID, anna and open are set once there and read by the tests. The docx, docm, pdf, pptx and
 * xlsx helpers build each template in memory, and export() fetches the rendered bytes for Anna's
 * record over HTTP.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;

/**
 * Document export of one record (main?command=export&amp;Template=) with a formtemplate of each
 * format the template engine renders (HTML, DOCX, DOCM, PDF, PPTX, XLSX), opened again with its
 * library; the export button field, a status action that exports on entering a status
 * (TemplateExportThread) and the distributions export. Also the XLSX rows of two multi-line
 * placeholders of one row and the PPTX slide fields beside a placeholder.
 */
public class DocumentExportTest {

    static AppServer app;
    /**
     * SagID is the Contracts solution, anna the DataID of Anna's live record, open the design
     * StatusID of the Open status; install() sets all three.
     */
    static int SagID, anna, open;
    /**
     * The folder the Open status action exports into; statusActionExportsOnEnteringTheStatus looks
     * for its file here.
     */
    static final File EXPORTS = new File(AppServer.CATALINA_BASE, "exports");

    @BeforeClass
    public static void install() throws Exception {
        Install.fresh();
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of());
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
        // Two records, Anna and Bo; NOTES and TASKS get two-line values at 395 for the XLSX test.
        SagID = SolutionImportTest.importAndDeploy(app, "Contracts", "Name;City;Notes;Tasks\nAnna;Odense;n;t\nBo;Aarhus;n;t\n");
        try (Connection root = Install.root()) {
            anna = DbConnection.dLookupInt("DataID", Install.LIVE + ".data_contracts", "NAME='Anna'", root);
            // Each template is stored in the design schema with the FormatID that goes with the
            // content built, and reaches the live schema at the sync on 393.
            template(root, SagID, "page", 1, "<html><body><h1>{NAME}</h1><p>City: {CITY}</p></body></html>".getBytes(StandardCharsets.UTF_8));
            template(root, SagID, "letter", 10, docx("Dear {NAME} of {CITY}"));
            template(root, SagID, "macro", 14, docm("Macro letter to {NAME}"));
            template(root, SagID, "form", 9, pdf("NAME", "CITY"));
            template(root, SagID, "slides", 11, pptx());
            template(root, SagID, "sheet", 12, xlsx());
            // A second DOCX template whose {RecordCount} the distributions export fills with the
            // number of records, 2.
            template(root, SagID, "overview", 10, docx("Records: {RecordCount}"));
            // The XML template is text, so it goes into TextContent instead of FileContent.
            RecordTest.sql(root, "INSERT INTO " + Install.TEST + ".formtemplate (SagID,FormatID,Name,TextContent) VALUES (?,2,'data','<contract><memo>{MEMO}</memo></contract>')", SagID);
            // Adds the MEMO field that the XML template fills; PRINT names the letter template its
            // button exports.
            FileFieldTest.field(root, SagID, 32, "MEMO", null, null, null);
            FileFieldTest.field(root, SagID, 710, "PRINT", "letter", null, null);
            // the designer's statuses: entering Open exports the letter into a folder
            RecordTest.sql(root, "INSERT INTO " + Install.TEST + ".formstatus (SagID,Status,StatusMasterID,IsActive) VALUES (?,'Open',2,1)", SagID);
            open = DbConnection.dLookupInt("StatusID", Install.TEST + ".formstatus", "Status='Open' AND SagID=" + SagID, root);
            // The lowest StatusID is the imported status, created before Open; the flow from it to
            // Open lets Bo be moved into Open.
            int imported = DbConnection.dLookupInt("MIN(StatusID)", Install.TEST + ".formstatus", "SagID=" + SagID, root);
            RecordTest.sql(root, "INSERT INTO " + Install.TEST + ".formstatusflow (SagID,FromStatusID,ToStatusID) VALUES (?,?,?)", SagID, imported, open);
            // The action exports the letter to a location with {DataID} in it; for Bo with DataID
            // 7 the test expects contract-7.docx in EXPORTS.
            RecordTest.sql(root, "INSERT INTO " + Install.TEST + ".formstatusaction (SagID,StatusID,Title,ActionTypeID,exportActive,exportTemplateID,exportLocation)"
                    + " VALUES (?,?,'Export',2,1,?,?)", SagID, open, templateID(root, "letter"), EXPORTS.getPath() + "/contract-{DataID}");
        }
        // The folder must exist before any status action writes into it.
        EXPORTS.mkdirs();
        assertTrue(app.get("main?command=sync&SagID=" + SagID).contains("Design-Live synchronization completed"));
        try (Connection root = Install.root()) {
            // Set in the live table after sync: two-line NOTES and TASKS for the XLSX rows, and a
            // MEMO with & and a tag for the XML escaping.
            RecordTest.sql(root, "UPDATE " + Install.LIVE + ".data_contracts SET NOTES=?, TASKS=?, MEMO=? WHERE DataID=?", "note 1\nnote 2", "task 1\ntask 2", "Smith & Sons <b>", anna);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    static void template(Connection root, int SagID, String name, int format, byte[] content) throws Exception {
        // The template's bytes are stored as they are in FileContent; no format check happens
        // here.
        try (PreparedStatement ps = root.prepareStatement("INSERT INTO " + Install.TEST + ".formtemplate (SagID,FormatID,Name,FileContent) VALUES (?,?,?,?)")) {
            ps.setInt(1, SagID);
            ps.setInt(2, format);
            ps.setString(3, name);
            ps.setBytes(4, content);
            ps.executeUpdate();
        }
    }

    static int templateID(Connection root, String name) throws Exception {
        // Names are unique among these templates, so the lookup by name finds one TemplateID.
        return DbConnection.dLookupInt("TemplateID", Install.TEST + ".formtemplate", "Name='" + name + "'", root);
    }

    static byte[] docx(String text) throws Exception {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // A single paragraph with one run, so the extracted text is exactly the filled
            // sentence.
            doc.createParagraph().createRun().setText(text);
            doc.write(out);
            return out.toByteArray();
        }
    }

    static byte[] docm(String text) throws Exception {
        try (OPCPackage pkg = OPCPackage.open(new ByteArrayInputStream(docx(text))); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Relabels the main part as macro-enabled, which makes the package a DOCM without
            // adding any macro.
            pkg.replaceContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml",
                    "application/vnd.ms-word.document.macroEnabled.main+xml");
            pkg.save(out);
            return out.toByteArray();
        }
    }

    static byte[] pdf(String... fields) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document(PageSize.A4);
        PdfWriter writer = PdfWriter.getInstance(doc, out);
        doc.open();
        for (int i = 0; i < fields.length; i++) {
            // Each field is 25 points high and 40 points below the previous one: NAME spans y 700
            // to 725, CITY 660 to 685.
            TextField field = new TextField(writer, new com.lowagie.text.Rectangle(50, 700 - 40 * i, 300, 725 - 40 * i), fields[i]);
            writer.addAnnotation(field.getTextField());
        }
        doc.add(new com.lowagie.text.Paragraph("Contract"));
        // Closing the document writes the finished PDF into out.
        doc.close();
        return out.toByteArray();
    }

    /** One slide: "{NAME} from {CITY}" and a slide number field in the same paragraph */
    static byte[] pptx() throws Exception {
        try (XMLSlideShow ppt = new XMLSlideShow(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSLFTextBox box = ppt.createSlide().createTextBox();
            box.setAnchor(new Rectangle(50, 50, 400, 100));
            XSLFTextParagraph p = box.getTextParagraphs().get(0);
            p.addNewTextRun().setText("{NAME} from {CITY}, slide ");
            // A slide-number field is added to the same paragraph after the text run, with an ID
            // and a display text; the export must keep it.
            p.getXmlObject().addNewFld().setType("slidenum");
            p.getXmlObject().getFldArray(0).setId("{B6F15528-21DE-4FAA-801E-634DDDAF4B2B}");
            p.getXmlObject().getFldArray(0).setT("1");
            ppt.write(out);
            return out.toByteArray();
        }
    }

    /** {NOTES} and {TASKS} side by side in a row, a total below them */
    static byte[] xlsx() throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = wb.createSheet("Contract");
            // Row 0 holds the name, row 1 the two multi-line placeholders side by side, row 2 a
            // marker to show where the following rows end up.
            sheet.createRow(0).createCell(0).setCellValue("{NAME}");
            sheet.createRow(1).createCell(0).setCellValue("{NOTES}");
            sheet.getRow(1).createCell(1).setCellValue("{TASKS}");
            sheet.createRow(2).createCell(0).setCellValue("end");
            wb.write(out);
            return out.toByteArray();
        }
    }

    static HttpResponse<byte[]> export(String template) throws Exception {
        int TemplateID;
        try (Connection root = Install.root()) {
            TemplateID = templateID(root, template);
        }
        // The body is read as bytes, because most exports are binary files.
        return app.client.send(HttpRequest.newBuilder(URI.create(app.url + "main?command=export&SagID=" + SagID + "&DataID=" + anna + "&Template=" + TemplateID))
                .build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    public void htmlTemplate() throws Exception {
        HttpResponse<byte[]> r = export("page");
        assertTrue(r.headers().firstValue("Content-Type").get().startsWith("text/html"));
        String page = new String(r.body(), StandardCharsets.UTF_8);
        // The HTML template's placeholders are replaced in place, leaving the markup as written.
        assertTrue(page.contains("<h1>Anna</h1><p>City: Odense</p>"));
    }

    @Test
    public void xmlTemplateGivesAnHtmlTextAsWritten() throws Exception {
        String xml;
        try (Connection root = Install.root()) {
            // The XML template is applied through the show command with Template, and the reply is
            // read as text.
            xml = app.get("main?command=show&SagID=" + SagID + "&DataID=" + anna + "&Template=" + templateID(root, "data"));
        }
        org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // Parsing must succeed and give the memo text as stored, so & and < were escaped in the
        // output.
        assertEquals(xml, "Smith & Sons <b>", doc.getElementsByTagName("memo").item(0).getTextContent());
    }

    @Test
    public void wordTemplates() throws Exception {
        HttpResponse<byte[]> r = export("letter");
        // The download's Content-Disposition names a file ending in .docx.
        assertTrue(r.headers().firstValue("Content-Disposition").get().endsWith(".docx;"));
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(r.body())); XWPFWordExtractor x = new XWPFWordExtractor(doc)) {
            assertEquals("Dear Anna of Odense", x.getText().trim());
        }
        r = export("macro");
        assertEquals("application/vnd.ms-word.document.macroEnabled.12", r.headers().firstValue("Content-Type").get());
        try (OPCPackage pkg = OPCPackage.open(new ByteArrayInputStream(r.body()))) {
            // The export keeps the DOCM's macro-enabled content type on the main part.
            assertEquals("application/vnd.ms-word.document.macroEnabled.main+xml", pkg.getPartsByName(Pattern.compile("/word/document.xml")).get(0).getContentType());
            try (XWPFDocument doc = new XWPFDocument(pkg)) {
                assertEquals("Macro letter to Anna", new XWPFWordExtractor(doc).getText().trim());
            }
        }
    }

    @Test
    public void pdfTemplateFillsItsFormFields() throws Exception {
        HttpResponse<byte[]> r = export("form");
        assertEquals("application/pdf", r.headers().firstValue("Content-Type").get());
        PdfReader reader = new PdfReader(r.body());
        // the flattened fields are drawn in form XObjects of the page
        StringBuilder content = new StringBuilder();
        // Collects every stream object of the file, decoded as ISO-8859-1 so each byte maps to one
        // character, because the filled values sit in form XObjects and not only in the page
        // content.
        for (int i = 1; i < reader.getXrefSize(); i++) {
            if (reader.getPdfObject(i) instanceof PRStream)
                content.append(new String(PdfReader.getStreamBytes((PRStream) reader.getPdfObject(i)), StandardCharsets.ISO_8859_1));
        }
        // Each value is drawn as a text-showing operator, Anna and Odense each inside parentheses
        // followed by Tj.
        assertTrue(content.toString(), content.indexOf("(Anna)Tj") > 0 && content.indexOf("(Odense)Tj") > 0);
        // No form fields are left, so the fields were flattened into the page.
        assertTrue(reader.getAcroFields().getFields().isEmpty());
    }

    @Test
    public void powerpointTemplateKeepsTheSlideNumberField() throws Exception {
        try (XMLSlideShow ppt = new XMLSlideShow(new ByteArrayInputStream(export("slides").body()))) {
            XSLFTextParagraph p = ((XSLFTextBox) ppt.getSlides().get(0).getShapes().get(0)).getTextParagraphs().get(0);
            assertTrue(p.getText().startsWith("Anna from Odense, slide "));
            // The field stays a field, exactly one, and is not turned into plain text.
            assertEquals(1, p.getXmlObject().sizeOfFldArray());
            assertEquals("slidenum", p.getXmlObject().getFldArray(0).getType());
        }
    }

    @Test
    public void excelTemplateKeepsTheRowsOfOnePlaceholderRowTogether() throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(export("sheet").body()))) {
            // Each two-line value gets one row per line: note 1 and task 1 stay together in row 1,
            // note 2 and task 2 go into an inserted row 2, and end moves down from row 2 to row 3.
            XSSFSheet sheet = wb.getSheetAt(0);
            assertEquals("Anna", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("note 1", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("task 1", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals("note 2", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals("task 2", sheet.getRow(2).getCell(1).getStringCellValue());
            assertEquals("end", sheet.getRow(3).getCell(0).getStringCellValue());
        }
    }

    @Test
    public void exportButtonFieldExportsItsTemplate() throws Exception {
        String show = app.get("main?command=show&SagID=" + SagID + "&DataID=" + anna);
        // Captures the query string of the link whose button shows PRINT; the page writes & in it
        // as &amp;, which is undone before the request.
        Matcher m = Pattern.compile("<a href='\\?([^']*command=export[^']*)' class='codeunitButton[^>]*><span>PRINT</span>").matcher(show);
        assertTrue(m.find());
        HttpResponse<byte[]> r = app.client.send(HttpRequest.newBuilder(URI.create(app.url + "main?" + m.group(1).replace("&amp;", "&"))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(r.body())); XWPFWordExtractor x = new XWPFWordExtractor(doc)) {
            assertEquals("Dear Anna of Odense", x.getText().trim());
        }
    }

    @Test
    public void statusActionExportsOnEnteringTheStatus() throws Exception {
        int bo;
        try (Connection root = Install.root()) {
            bo = DbConnection.dLookupInt("DataID", Install.LIVE + ".data_contracts", "NAME='Bo'", root);
        }
        // Saving Bo with the Open status triggers the status action, which exports Bo's letter.
        app.post("main", Map.of("SagID", "" + SagID, "DataID", "" + bo, "command", "send", "DATA_UPDATE_ACTION", "1", "DATA_StatusID", "" + open,
                "DATA_Revision", "1"));
        File exported = new File(EXPORTS, "contract-" + bo + ".docx");
        // Polls up to 50 times, 200 ms apart (about 10 seconds), because the file may appear after
        // the save's reply.
        for (int i = 0; i < 50 && !exported.isFile(); i++)
            Thread.sleep(200);
        try (XWPFDocument doc = new XWPFDocument(Files.newInputStream(exported.toPath())); XWPFWordExtractor x = new XWPFWordExtractor(doc)) {
            assertEquals("Dear Bo of Aarhus", x.getText().trim());
        }
    }

    @Test
    public void distributionsExport() throws Exception {
        int TemplateID;
        try (Connection root = Install.root()) {
            TemplateID = templateID(root, "overview");
        }
        // QUERY_ShowAll=1 includes every record, so {RecordCount} becomes 2 for Anna and Bo.
        HttpResponse<byte[]> r = app.client.send(HttpRequest.newBuilder(URI.create(app.url + "main?command=dist&SagID=" + SagID + "&Template=" + TemplateID
                + "&QUERY_ShowAll=1")).build(), HttpResponse.BodyHandlers.ofByteArray());
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(r.body())); XWPFWordExtractor x = new XWPFWordExtractor(doc)) {
            assertEquals("Records: 2", x.getText().trim());
        }
    }
}
