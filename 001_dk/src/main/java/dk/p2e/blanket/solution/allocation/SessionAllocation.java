package dk.p2e.blanket.solution.allocation;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.util.DbClose;

import org.apache.commons.lang.StringEscapeUtils;

import java.sql.Connection;
import java.util.HashSet;

/**
 * One premium allocation run: the table names of the allocation solution, the database connection, the
 * organisation structure of one company and year (root), currency conversion and the report text of the run.
 */
public class SessionAllocation {

    /** Companies (NAME, CURRENCYBASE) */
    static final String tablenameOrganisation = DbNames.DATA_PREFIX + "company";
    /** Exchange rates per company and year (COMPANY, YEAR, CURRENCY, VALUE) */
    static final String tablenameOrganisationCurrency = DbNames.DATA_PREFIX + "companycurrency";
    /** Default premium rates per company and year (TYPE, POLICYIS, RATE, FEE, SORTORDER) */
    static final String tablenameOrganisationDPremium = DbNames.DATA_PREFIX + "companydefaultrates";
    /** Minimum premium per company, year and premium group (IGROUP, MINIMUM, FEE, CURRENCY) */
    static final String tablenamePremiumTypeMinimum = DbNames.DATA_PREFIX + "companyminimum";
    /** Premium types (NAME, IGROUP, LOCAL) */
    static final String tablenameMetaPremium = DbNames.DATA_PREFIX + "premiumtype";
    /** Allocation units, the nodes of the structure (COMPANY, YEAR, PARENTUNIT, PATH, CURRENCY, sums) */
    static final String tablenameItemnode = DbNames.DATA_PREFIX + "allocationunit";
    /** Premium lines of the units (ALLOCATIONUNIT, TYPE, AMOUNT, RATE, FEE, TOTAL...) */
    static final String tablenameItemnodePremium = DbNames.DATA_PREFIX + "allocationunitpremium";
    /** Setup per unit and premium group (DOPREMIUM, DOPAYMENT, DOMINIMUM...) */
    static final String tablenameItemnodeSetup = DbNames.DATA_PREFIX + "allocationunitsetup";
    /** Payment sum lines per unit and premium group (AMOUNT, GROSS, FEE and CC values) */
    static final String tablenameItemnodeSumline = DbNames.DATA_PREFIX + "allocationunitpayment";
    /** Sum and fee per unit and premium group */
    static final String tablenameItemnodeSummary = DbNames.DATA_PREFIX + "allocationunitsummary";

    /**
     * Either opened by getConnection or set by the caller; ownConnection tells which.
     */
    Connection conn = null;
    /** True when the session opened conn itself and so must close it */
    private boolean ownConnection = false;

    /** Debug runs calculate without writing the unit sums */
    boolean debugMode = false;
    /** Include records with a hidden status */
    boolean disableFilter = false;
    /** Include premium lines with a hidden status (so that hidden premiums are not created again) */
    boolean disableFilterPremium = false;

    MinimumHandler minLookup = new MinimumHandler();
    ItemOrganisation root = null;
    int yearContext = 0;

    private final StringBuilder headers = new StringBuilder();
    private final StringBuilder errors = new StringBuilder();
    private final StringBuilder texts = new StringBuilder();

    /**
     * @param disableFilterPremium true to load premium lines whatever their status
     */
    public SessionAllocation(boolean disableFilterPremium) {
        this.disableFilterPremium = disableFilterPremium;
    }

    /** The session connection; a live connection is opened on first use unless one was set */
    public Connection getConnection() {
        // A null from getConnectionLive leaves ownConnection false, and the next call tries again.
        if (conn == null) {
            conn = DbConnection.getConnectionLive();
            ownConnection = conn != null;
        }
        return conn;
    }

    /** Use a connection owned by the caller; it is not closed by closeSession */
    public void setConnection(Connection connection) {
        // A connection the session opened itself is closed before it is replaced, so it is not
        // left open.
        if (ownConnection) DbClose.close(conn);
        conn = connection;
        ownConnection = false;
    }

    public void closeSession() {
        if (ownConnection) DbClose.close(conn);
        // Cleared even when owned by the caller, so the next getConnection opens a new live
        // connection.
        conn = null;
        ownConnection = false;
    }

    /** Load the organisation structure of a company for a year; it becomes the session root */
    public ItemOrganisation getStructure(long organisationId, int year, boolean debugMode) throws Exception {
        // Year and debug mode are set before the root is built with this session, so they are in
        // place during load.
        this.yearContext = year;
        this.debugMode = debugMode;
        root = new ItemOrganisation(organisationId, this);
        root.load();
        return root;
    }

    /** The premium groups of the default premiums of the organisation */
    public HashSet<Integer> getActiveIGroupHashSet() {
        // Empty before a structure is loaded. Afterwards it is the root's own set, so changes to
        // it change the root.
        return root == null ? new HashSet<Integer>() : root.defaultIGroupList;
    }

    /** The premium type used for minimum premiums of a premium group (0 if none) */
    public int lookupMinimumPremiumId(int group) {
        // May open the session connection on first use.
        return minLookup.getMinimumPremiumTypeId(group, getConnection());
    }

    /** Convert an amount between two currencies with the exchange rates of the organisation */
    public double calcCurrency(double value, String fromCurrency, String toCurrency) {
        // Equal or missing currencies return the amount unchanged without touching root. Any other
        // pair needs a loaded structure.
        if (fromCurrency == null || toCurrency == null || fromCurrency.equals(toCurrency)) return value;
        return root.getExchangeRateValue(value, fromCurrency, toCurrency);
    }

    public void addHeader(String s) {
        // Report texts are HTML-escaped; null gives an empty heading.
        headers.append("<h3>").append(escape(s)).append("</h3>\n");
    }

    public void addError(String s) {
        errors.append(ElementContent.wrapErrorMessage(escape(s))).append("\n");
    }

    public void addText(String s) {
        texts.append("<div>").append(escape(s)).append("</div>\n");
        // Debug runs also echo the unescaped text to standard output.
        if (debugMode) System.out.println(s);
    }

    /** The report of the run: headers, then errors, then the texts */
    public String getString() {
        // The sections are grouped in this order regardless of the order the add calls were made.
        return headers.toString() + errors + texts;
    }

    private static String escape(String s) {
        return s == null ? "" : StringEscapeUtils.escapeHtml(s);
    }
}
