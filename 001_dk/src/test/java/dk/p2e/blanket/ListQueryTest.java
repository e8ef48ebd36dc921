package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * The rules of the list query: what each filter operator selects, how OR/AND blocks and deletes
 * edit the query kept in the session, the pager's arithmetic, sorting and grouping, and saved
 * views that bring a query back.
 */
public class ListQueryTest {

    static AppServer app;
    static int SagID;
    /**
     * Indexed by DataID. The import numbers records from 1 in file order, so index 0 is unused.
     */
    static final String[] NAMES = { "", "Anna", "Bo", "Carl", "Dora", "Erik" };

    @BeforeClass
    public static void install() throws Exception {
        Install.fresh();
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of());
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
        // Erik's City is empty, which the empty-value operators and the grouping checks rely on.
        SagID = SolutionImportTest.importAndDeploy(app, "Customers", "Name;City;Age;Joined\nAnna;Odense;34;2020-01-05\nBo;Aarhus;51;2019-11-30\n"
                + "Carl;Vejle;40;2021-02-03\nDora;Odense;28;2022-07-14\nErik;;62;2018-03-01\n");
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /**
     * The query lives in the session, so each call edits the one before unless it sends
     * QUERY_NEW=1.
     */
    static String list(String parameters) throws Exception {
        return app.get("main?command=list&SagID=" + SagID + "&" + parameters);
    }

    /** The names of the records listed on the page, in their order */
    static String rows(String page) {
        StringBuilder names = new StringBuilder();
        // Every listed record has a link with DataID=n&command=show, and n indexes NAMES.
        Matcher m = Pattern.compile("DataID=(\\d+)&command=show").matcher(page);
        while (m.find()) {
            names.append(names.length() == 0 ? "" : " ").append(NAMES[Integer.parseInt(m.group(1))]);
        }
        return names.toString();
    }

    /** The query parts shown under the list */
    static String parts(String page) {
        StringBuilder parts = new StringBuilder();
        // Takes the text after each part's delete link. It stays HTML-escaped, so ≥ reads as &ge;.
        Matcher m = Pattern.compile("QUERY_DELETE=\\d+'><img[^>]*></a> ([^<]*)</div>").matcher(page);
        while (m.find()) {
            parts.append(parts.length() == 0 ? "" : " | ").append(m.group(1).trim());
        }
        return parts.toString();
    }

    static String filter(String field, int operator, String value) throws Exception {
        // Starts a new query each time, so each operator is checked alone.
        return rows(list("QUERY_NEW=1&QUERY_FIELD_1=" + field + "&QUERY_OPERATOR_1=" + operator + "&QUERY_VALUE_1=" + value));
    }

    @Test
    public void operatorsSelectTheirRecords() throws Exception {
        // Results come in the default order, newest DataID first: Dora (4) before Anna (1).
        assertEquals("Dora Anna", filter("CITY", 1, "Odense"));
        // Erik's empty City is left out here too; of the operators shown only 10 picks him out.
        assertEquals("Carl Bo", filter("CITY", 4, "Odense"));
        assertEquals("Dora", filter("AGE", 2, "34"));
        assertEquals("Erik", filter("AGE", 3, "51"));
        assertEquals("Dora Anna", filter("AGE", 5, "34"));
        assertEquals("Erik Bo", filter("AGE", 6, "51"));
        assertEquals("Erik Dora Carl", filter("NAME", 7, "r"));
        assertEquals("Bo", filter("NAME", 8, "B"));
        assertEquals("Dora Anna", filter("NAME", 9, "a"));
        assertEquals("Erik", filter("CITY", 10, ""));
        assertEquals("Dora Carl Bo Anna", filter("CITY", 11, ""));
        // dates are entered as the user's language writes them
        assertEquals("Dora", filter("JOINED", 15, "14/7/2022"));
        assertEquals("Dora", filter("JOINED", 16, "1/7/2022"));
        assertEquals("Bo", filter("JOINED", 17, "1/1/2019"));
        // an empty value is ignored where the operator needs one
        assertEquals("Erik Dora Carl Bo Anna", filter("CITY", 1, ""));
    }

    @Test
    public void orAndBlocksAndDeletesEditTheKeptQuery() throws Exception {
        list("QUERY_NEW=1&QUERY_FIELD_1=CITY&QUERY_OPERATOR_1=1&QUERY_VALUE_1=Odense");
        String or = list("QUERY_ADD_OR=1&QUERY_FIELD_1=CITY&QUERY_OPERATOR_1=1&QUERY_VALUE_1=Vejle");
        assertEquals("Dora Carl Anna", rows(or));
        assertEquals("City = Odense | OR | City = Vejle", parts(or));
        // The AND block applies to the whole OR. Of Dora, Carl and Anna only Dora, at 28, is under
        // 34.
        String and = list("QUERY_ADD_AND=1&QUERY_FIELD_1=AGE&QUERY_OPERATOR_1=6&QUERY_VALUE_1=34");
        assertEquals("Carl Anna", rows(and));
        assertEquals("City = Odense | OR | City = Vejle | AND | Age &ge; 34", parts(and));
        // without the AND block the age only joins the last OR branch
        String deleted = list("QUERY_DELETE=3");
        assertEquals("City = Odense | OR | City = Vejle | Age &ge; 34", parts(deleted));
        assertEquals("Dora Carl Anna", rows(deleted));

        // a second equals on the same field with a number widens the condition to a list
        list("QUERY_NEW=1&QUERY_FIELD_1=AGE&QUERY_OPERATOR_1=1&QUERY_VALUE_1=34");
        assertEquals("Bo Anna", rows(list("QUERY_FIELD_1=AGE&QUERY_OPERATOR_1=1&QUERY_VALUE_1=51")));
    }

    @Test
    public void pagerCountsThePagesOfTheMatches() throws Exception {
        list("QUERY_NEW=1");
        // The page size stays in the session. Five records at 2 a page make 3 pages.
        String first = list("QUERY_PageSize=2");
        assertEquals("Erik Dora", rows(first));
        assertTrue(first.contains("<span class='pagerInfo'>Page 1 of 3</span>"));
        assertTrue(first.contains("<span class='pagerCount'>Records 5</span>"));
        // The offset counts pages from 0, so 2 is page 3, which holds only the fifth record.
        String last = list("QUERY_PageOffset=2");
        assertEquals("Anna", rows(last));
        assertTrue(last.contains("Page 3 of 3"));

        // a new condition starts again on page 1; four matches fill exactly two pages
        String four = list("QUERY_FIELD_1=AGE&QUERY_OPERATOR_1=6&QUERY_VALUE_1=34");
        assertEquals("Erik Carl", rows(four));
        assertTrue(four.contains("Page 1 of 2"));
        assertTrue(four.contains("QUERY_PageOffset=1"));
        assertFalse(four.contains("QUERY_PageOffset=2"));
        // all on one page: no pager
        assertFalse(list("QUERY_PageSize=10").contains("class='pagerInfo'"));
    }

    @Test
    public void sortingAndGroupingOrderTheRows() throws Exception {
        list("QUERY_NEW=1");
        String byName = list("QUERY_SortOrder=NAME");
        assertEquals("Anna Bo Carl Dora Erik", rows(byName));
        assertTrue(byName.contains("Name A-Z"));
        // the same column again turns the order round
        assertEquals("Erik Dora Carl Bo Anna", rows(list("QUERY_SortOrder=NAME")));
        // Descending age: 62, 51, 40, 34, 28.
        assertEquals("Erik Bo Carl Anna Dora", rows(list("QUERY_SortOrderDesc=AGE")));
        // grouping comes before the sort order
        String grouped = list("QUERY_Grouping=CITY");
        // Groups by City with the empty value first, then Aarhus, Odense and Vejle. Inside Odense
        // the kept age order puts Anna (34) before Dora (28).
        assertEquals("Erik Bo Anna Dora Carl", rows(grouped));
        assertTrue(grouped.contains("Group City A-Z"));
        // Descending groups keep the inner age order: Vejle, Odense, Aarhus, then the empty City.
        assertEquals("Carl Anna Dora Bo Erik", rows(list("QUERY_GroupingDesc=CITY")));
        // without the grouping the sort order stays; without both the default order is back
        assertEquals("Erik Bo Carl Anna Dora", rows(list("QUERY_Grouping=")));
        assertEquals("Erik Dora Carl Bo Anna", rows(list("QUERY_SortOrder=")));
    }

    @Test
    public void savedViewBringsTheQueryBack() throws Exception {
        // A query with a filter, a sort and one shown column, so the saved link must carry all
        // three.
        list("QUERY_NEW=1&QUERY_FIELD_1=CITY&QUERY_OPERATOR_1=1&QUERY_VALUE_1=Odense&QUERY_SortOrder=NAME&QUERY_SHOWFIELD=NAME");
        // Option=1 opens the views window; saving stores the session's query as a link for this
        // user.
        String saved = app.post("main?command=list&SagID=" + SagID + "&Option=1", Map.of("saveNewQueryName", "Odense by name", "submit", "Save")).body();
        String link;
        int ViewID;
        try (Connection root = Install.root()) {
            link = DbConnection.dLookup("ViewLink", Install.LIVE + ".userview", "ViewTitle='Odense by name' AND UserID=1 AND SagID=" + SagID, root);
            ViewID = DbConnection.dLookupInt("ViewID", Install.LIVE + ".userview", "ViewTitle='Odense by name'", root);
        }
        // QUERY_NEW=1 is part of the link, so opening the view starts from a new query, as checked
        // after another query below.
        assertEquals("?SagID=" + SagID + "&command=list&QUERY_FIELD_1=CITY&QUERY_OPERATOR_1=1&QUERY_VALUE_1=Odense&QUERY_SHOWFIELD=NAME"
                + "&QUERY_SortOrder=NAME&QUERY_NEW=1", link);
        assertTrue(saved.contains("<li><a href='" + link + "'>Odense by name</a>"));

        // another query, then the view: its records, order and columns are back
        list("QUERY_NEW=1&QUERY_SortOrderDesc=AGE");
        String view = app.get("main" + link);
        // Only Odense, sorted by name, and the City column is no longer shown.
        assertEquals("Anna Dora", rows(view));
        assertFalse(view.contains("id='DATA_CITY'"));

        String deleted = list("Option=1&LinkDelete=" + ViewID);
        assertFalse(deleted.contains("Odense by name"));
        try (Connection root = Install.root()) {
            // Counts every saved view, so this holds only while no other test leaves one behind.
            assertEquals(0, DbConnection.dLookupInt("COUNT(*)", Install.LIVE + ".userview", "", root));
        }
    }
}
