/*
 * Tests the codeunit API through a page codeunit run over HTTP against four imported customers.
 * Each test sends an op parameter to the page, gets back only the bracketed parts of its output,
 * and compares them with values read straight from the live table. Create adds Gus in Skagen and
 * move sends Eva to Vejle. The Odense query therefore always sees only Anna and Dita, whatever
 * order the tests run in.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;

import java.sql.Connection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Java API for codeunits (dk.lanlarex.api: SessionFactory, Session, SolutionQuery,
 * SolutionQueryResultSet, SolutionRecord, SolutionRecordNew), used by a page codeunit
 * (api.CustomerDesk) that main?command=&lt;class&gt; runs: query, read, create and update records.
 */
public class CodeunitApiTest {

    static AppServer app;
    static final String TABLE = Install.LIVE + ".data_customers";
    /**
     * Every call goes to this URL with the op and its parameters appended after an ampersand.
     */
    static final String DESK = "main?command=dk.p2e.blanket.api.CustomerDesk";

    @BeforeClass
    public static void install() throws Exception {
        Install.fresh();
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of());
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
        SolutionImportTest.importAndDeploy(app, "Customers", "Name;City\nAnna;Odense\nBo;Aarhus\nDita;Odense\nEva;Ribe\n");
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    static String value(String column, String where) throws Exception {
        try (Connection root = Install.root()) {
            return DbConnection.dLookup(column, TABLE, where, root);
        }
    }

    /** What the codeunit wrote between its square brackets */
    static String desk(String parameters) throws Exception {
        // Matches a bracket pair whose content has no closing bracket or '<', which skips the
        // page's markup. The matches are joined with nothing between them, for example
        // "[12:Anna][14:Dita]"; a page with no brackets gives "".
        Matcher m = Pattern.compile("\\[[^\\]<]*\\]").matcher(app.get(DESK + "&" + parameters));
        StringBuilder s = new StringBuilder();
        while (m.find()) {
            s.append(m.group());
        }
        return s.toString();
    }

    @Test
    public void queryFindsTheRecordsOfACity() throws Exception {
        assertEquals("[" + value("DataID", "NAME='Anna'") + ":Anna][" + value("DataID", "NAME='Dita'") + ":Dita]", desk("op=query&city=Odense"));
        assertEquals("", desk("op=query&city=Tarm"));
    }

    @Test
    public void readShowsTheValuesOfARecord() throws Exception {
        assertEquals("[Bo lives in Aarhus]", desk("op=read&id=" + value("DataID", "NAME='Bo'")));
    }

    @Test
    public void createStoresANewRecord() throws Exception {
        String page = desk("op=create&name=Gus&city=Skagen");
        // The page text is passed as the assertion's message, so a failure shows what the codeunit
        // wrote.
        assertTrue(page, page.matches("\\[created \\d+\\]"));
        // Stripping every non-digit turns "[created 42]" into "42", the new record's DataID.
        String DataID = page.replaceAll("\\D", "");
        assertEquals("Gus", value("NAME", "DataID=" + DataID));
        assertEquals("Skagen", value("CITY", "DataID=" + DataID));
    }

    @Test
    public void updateChangesTheRecord() throws Exception {
        String DataID = value("DataID", "NAME='Eva'");
        String revision = value("Revision", "DataID=" + DataID);
        assertEquals("[moved]", desk("op=move&city=Vejle&id=" + DataID));
        assertEquals("Vejle", value("CITY", "DataID=" + DataID));
        assertEquals("Eva", value("NAME", "DataID=" + DataID));
        // One update through the API raises the record's Revision by exactly one.
        assertEquals(Integer.parseInt(revision) + 1, Integer.parseInt(value("Revision", "DataID=" + DataID)));
        // and the API reads the change back
        assertEquals("[Eva lives in Vejle]", desk("op=read&id=" + DataID));
    }

    @Test
    public void statusNameIsLookedUpInTheRecordsOwnSolution() throws Exception {
        // both solutions have a status named "Data import"
        SolutionImportTest.importAndDeploy(app, "Suppliers", "Name\nIda\n");
        try (Connection root = Install.root()) {
            String DataID = DbConnection.dLookup("DataID", Install.LIVE + ".data_suppliers", "NAME='Ida'", root);
            // The Suppliers record must match the status named "Data import" in its own solution,
            // although Customers has a status with the same name.
            assertEquals("[true]", desk("op=status&solution=suppliers&status=Data%20import&id=" + DataID));
        }
    }
}
