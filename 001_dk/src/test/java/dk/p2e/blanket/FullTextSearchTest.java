package dk.p2e.blanket;

import static dk.p2e.blanket.FileIndexingTest.document;
import static dk.p2e.blanket.FileIndexingTest.elastic;
import static dk.p2e.blanket.FileIndexingTest.lookup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The full-text index and its search: a saved record goes to the index (DataProcessStore, at once,
 * or by the Data index builder, ServiceIndexDataStore, from the service console when blobs are
 * batch processed), and the quick search of the solution (the autocomplete servlet) answers from
 * the index through Search/SearchHandler: records by their words and by the text of their files,
 * not those in a hidden (deleted) status.
 */
public class FullTextSearchTest {

    static AppServer app;
    /**
     * The StatusID of the Deleted status that install adds.
     */
    static int SagID, FeltID, deleted;

    @BeforeClass
    public static void install() throws Exception {
        Install.fresh();
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of());
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
        SagID = FileIndexingTest.importWithFileField(app, "Tickets", "Title;Owner;Notes\nPrinter jam;Ann;paper stuck\nNo network;Ben;cable\n"
                + "Broken chair;Cy;leg\nNew laptop;Dan;memory\n");
        // the designer's Deleted status: hidden, reachable from any status
        try (Connection root = Install.root()) {
            // IsHidden=1 is what keeps records in this status out of the quick search.
            RecordTest.sql(root, "INSERT INTO " + Install.TEST + ".formstatus (SagID,Status,StatusMasterID,IsActive,IsHidden,IsEndstate,IsGeneral) VALUES (?,'Deleted',4,1,1,1,1)", SagID);
            deleted = DbConnection.dLookupInt("StatusID", Install.TEST + ".formstatus", "Status='Deleted' AND SagID=" + SagID, root);
            // Done in the design schema before the sync, so the live form gets both the status and
            // the pointer to it.
            RecordTest.sql(root, "UPDATE " + Install.TEST + ".form SET DeletedStatusID=? WHERE SagID=?", deleted, SagID);
        }
        assertTrue(app.get("main?command=sync&SagID=" + SagID).contains("Design-Live synchronization completed"));
        FeltID = Integer.parseInt(lookup("FeltID", "formfield", "FeltSystemNavn='ATTACHMENTS'"));
        // Records and files are both indexed here, unlike in FileIndexingTest.
        FileIndexingTest.indexing(app, "fulltextIndexData", "fulltextIndexFile");
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    static String send(int DataID, String... fields) throws Exception {
        // fields holds name-value pairs in turn; an odd count throws. The LinkedHashMap sends the
        // base keys first and the fields in the order given.
        Map<String, String> form = new LinkedHashMap<>(Map.of("SagID", "" + SagID, "DataID", "" + DataID, "command", "send", "DATA_UPDATE_ACTION", "1"));
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        return app.post("main", form).body();
    }

    /** The quick search of the solution, as its input's autocomplete asks */
    static String quickSearch(String term) throws Exception {
        // The term is not encoded here, so a caller encodes any non-ASCII term itself.
        return app.get("autocomplete?type=dk.p2e.blanket.form.handler.QuicksearchAutocomplete&subtype=" + SagID + "&term=" + term);
    }

    static String line(String title, int DataID) {
        // Gives, for example, "Printer jam <i>7</i>" in quotes, one entry of the JSON answer.
        return "\"" + title + " <i>" + DataID + "</i>\"";
    }

    @Test
    public void savedRecordIsFoundByTheQuickSearch() throws Exception {
        int DataID = FileIndexingTest.dataID("Printer jam");
        send(DataID, "DATA_NOTES", "paper stuck in the upper tray in Køge", "DATA_Revision", "1");
        assertTrue(document(app, "tickets", DataID, 0, "upper tray").contains("\"title\": \"Printer jam\""));
        assertTrue(quickSearch("tray").contains(line("Printer jam", DataID)));
        // the letters as typed in the form (sent UTF-8, no charset in its Content-Type)
        assertTrue(quickSearch(URLEncoder.encode("Køge", StandardCharsets.UTF_8)).contains(line("Printer jam", DataID)));
        // a part of a word: the search is tried again with wildcards
        assertTrue(quickSearch("upp").contains(line("Printer jam", DataID)));
        // The answer when nothing matches.
        assertEquals("[\n\n]", quickSearch("zebra"));
    }

    @Test
    public void recordInTheDeletedStatusIsNotFound() throws Exception {
        int DataID = FileIndexingTest.dataID("Broken chair");
        send(DataID, "DATA_NOTES", "wobbly leg", "DATA_Revision", "1");
        assertTrue(quickSearch("wobbly").contains(line("Broken chair", DataID)));
        // The second save of this record, so the revision is 2.
        send(DataID, "DATA_StatusID", "" + deleted, "DATA_Revision", "2");
        assertEquals("" + deleted, lookup("StatusID", "data_tickets", "DataID=" + DataID));
        assertFalse(quickSearch("wobbly").contains("Broken chair"));
    }

    @Test
    public void textOfAFileFindsItsRecord() throws Exception {
        int DataID = FileIndexingTest.dataID("No network");
        int file = FileIndexingTest.saveFile(app, SagID, FeltID, DataID, "dog.txt", "Cable chewed by the golden retriever".getBytes(StandardCharsets.UTF_8));
        assertTrue(document(app, "tickets", DataID, file, "golden retriever").contains("\"found\": true"));
        // A hit on a file shows the file's name, not the record's title.
        assertTrue(quickSearch("retriever").contains(line("dog.txt", DataID)));
    }

    @Test
    public void batchProcessedRecordWaitsForTheDataIndexBuilder() throws Exception {
        int DataID = FileIndexingTest.dataID("New laptop");
        // Reset in finally so that the other tests still have records indexed at once.
        FileIndexingTest.setPolicies(app, "true", "fulltextBatchProcessBlobs");
        try {
            send(DataID, "DATA_NOTES", "needs sixteen gigabytes", "DATA_Revision", "1");
            assertEquals("0", lookup("IsProcessed", "lucenedatastore", "FieldID=0 AND DataID=" + DataID));
            assertTrue(elastic("GET", "/" + FileIndexingTest.INDEX + "/tickets/" + DataID).contains("\"found\": false"));
            assertTrue(app.get("service?IndexBlobs").contains("Blob indexer started"));
            // Checked straight after the call, so the builder must have processed the row before
            // IndexBlobs answers.
            assertEquals("1", lookup("IsProcessed", "lucenedatastore", "FieldID=0 AND DataID=" + DataID));
            assertTrue(quickSearch("sixteen").contains(line("New laptop", DataID)));
        } finally {
            FileIndexingTest.setPolicies(app, "false", "fulltextBatchProcessBlobs");
        }
    }
}
