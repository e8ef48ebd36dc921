/*
 * Builds an HTML report of the local premium types for one allocation unit and the units below it,
 * with one sub-report per premium group. execute works out the year, the unit and the report type,
 * then hands off to buildReport or to a selector form. buildReport loads the unit's header data
 * into a summary block that holds a form placeholder, then runs the premium query. Each time the
 * group changes it starts a new reportLinesType and fills in the form, the instruction, the
 * minimum premium and the totals from extractSums. The instance keeps state between these calls
 * (period, lastIGroup, allowEmptyCountryLines, style, mh), so a build relies on execute having set
 * period first.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Report of the local premiums of an allocation unit
 * It contains only the local premium types
 * It's combined with a form
 */
public class ReportAllocationUnit extends CodeunitPagecontent  {
    /**
     * Reporting period chosen in execute; buildReport and extractSums read it to scale amounts, so
     * it must be set before either of them runs.
     */
    ReportHelperPeriod period = null;

    public String getReportTitle(int year) {
        return getConfigurationValue("reportHeadTitle", "Local premium report") + " " + year;
    }

    /**
     * Passed to each reportLinesType; getQueryExtended sets it to true and nothing in this class
     * sets it back.
     */
    public boolean allowEmptyCountryLines = false;
    /**
     * Passed unchanged to each reportLinesType; nothing in this class changes it.
     */
    public boolean addExtraPremiumColumn = false;

    /**
     * Returns one row per premium type per unit, with amounts summed in company (CC) and local
     * (LC) currency. Primary premium takes the fee out of the total: TOTALCC 110 with FEE 10 gives
     * 110 / 1.10 = 100. Group 2 is reported as group 1, and rows are ordered by that group first,
     * so each group forms one unbroken run for buildReport. Only units and premiums whose status
     * is not hidden are kept, and only premium types marked LOCAL. Currency and CurrencyValue are
     * constant columns.
     */
    public String getQuery() {
        return  "SELECT data_allocationunit.DataID, " +
                "data_allocationunit.NAME AS Name, " +
                "data_allocationunit.ADDRESS AS Address, " +
                "data_allocationunit.COUNTRY AS Country, " +
                "'' AS Currency," +
                "0.0 AS CurrencyValue," +
                "data_premiumtype.NAME AS ValueType, " +
                "data_companyactivty.NAME AS Activity, " +
                "data_allocationunitpremium.RATE AS PrimaryPremiumRate, " +
                "Sum(data_allocationunitpremium.AMOUNTCC) AS ReportedValueCC, " +
                "Sum(data_allocationunitpremium.TOTALCC / (1.0+(FEE/100.0)))  AS PrimaryPremiumCC, " +
                "Sum(data_allocationunitpremium.AMOUNTLC) AS ReportedValueLC, " +
                "Sum(data_allocationunitpremium.TOTALLC / (1.0+(FEE/100.0)))  AS PrimaryPremiumLC, " +
                "IF(data_premiumtype.IGROUP=2,1,data_premiumtype.IGROUP) AS IGROUP " +
                "FROM data_allocationunit INNER JOIN data_allocationunitpremium ON data_allocationunitpremium.ALLOCATIONUNIT = data_allocationunit.DataID " +
                "INNER JOIN data_premiumtype ON data_allocationunitpremium.TYPE = data_premiumtype.DataID " +
                "LEFT  JOIN data_companyactivty ON data_allocationunit.ACTVITY = data_companyactivty.DataID " +
                "WHERE data_allocationunit.COMPANY = ? AND data_allocationunit.`YEAR` = ? AND data_allocationunit.PATH LIKE ? " +
                "AND data_allocationunit.StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) " +
                "AND data_allocationunitpremium.StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) " +
                "AND data_premiumtype.IGROUP BETWEEN ? AND ? " +
                "AND data_premiumtype.LOCAL = 1 "+
                "GROUP BY data_premiumtype.DataID,data_allocationunit.DataID " +
                "ORDER BY IF(data_premiumtype.IGROUP=2,1,data_premiumtype.IGROUP), data_allocationunit.PATH, data_allocationunitpremium.SORTORDER ";
    }

    /**
     * Variant used for the PDBI scope. Left joins keep units that have no premium at all (premium
     * DataID IS NULL), and every row is put in group 1, so the whole result becomes one
     * sub-report. Calling it also sets allowEmptyCountryLines, which buildReport reads after
     * choosing the query, so this order matters.
     */
    public String getQueryExtended() {
        allowEmptyCountryLines = true;
        return  "SELECT data_allocationunit.DataID, " +
                "data_allocationunit.NAME AS Name, " +
                "data_allocationunit.ADDRESS AS Address, " +
                "data_allocationunit.COUNTRY AS Country, " +
                "'' AS Currency," +
                "0.0 AS CurrencyValue," +
                "data_premiumtype.NAME AS ValueType, " +
                "data_companyactivty.NAME AS Activity, " +
                "data_allocationunitpremium.RATE AS PrimaryPremiumRate, " +
                "Sum(data_allocationunitpremium.AMOUNTCC) AS ReportedValueCC, " +
                "Sum(data_allocationunitpremium.TOTALCC / (1.0+(FEE/100.0)))  AS PrimaryPremiumCC, " +
                "Sum(data_allocationunitpremium.AMOUNTLC) AS ReportedValueLC, " +
                "Sum(data_allocationunitpremium.TOTALLC / (1.0+(FEE/100.0)))  AS PrimaryPremiumLC, " +
                "1 AS IGROUP " +
                "FROM data_allocationunit " +
                "LEFT JOIN data_allocationunitpremium ON data_allocationunitpremium.ALLOCATIONUNIT = data_allocationunit.DataID " +
                "LEFT JOIN data_premiumtype ON data_allocationunitpremium.TYPE = data_premiumtype.DataID " +
                "LEFT JOIN data_companyactivty ON data_allocationunit.ACTVITY = data_companyactivty.DataID " +
                "WHERE data_allocationunit.COMPANY = ? AND data_allocationunit.`YEAR` = ? AND data_allocationunit.PATH LIKE ? " +
                "AND data_allocationunit.StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) " +
                "AND ( ( data_allocationunitpremium.StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) " +
                "AND data_premiumtype.LOCAL = 1 " +
                "AND data_premiumtype.IGROUP BETWEEN ? AND ? ) OR data_allocationunitpremium.DataID IS NULL ) " +
                "GROUP BY data_premiumtype.DataID,data_allocationunit.DataID " +
                "ORDER BY data_allocationunit.PATH, data_allocationunitpremium.SORTORDER ";
    }

    /**
     * Binds the five placeholders that both queries share. The path pattern matches descendants
     * only: path 1 gives 1.%, which matches 1.2 and 1.2.3 but not 1 itself. TypeHandler turns the
     * report type into an IGROUP range. allocationUnitID is not bound.
     */
    public void setParameters(PreparedStatement ps2, long organisationId, int year, String path, long allocationUnitID, int reportType) throws SQLException {
        ps2.setLong(1,organisationId);
        ps2.setInt(2,year);
        ps2.setString(3,path+".%");
        int typeA = TypeHandler.getDbTypeFrom(reportType);
        int typeZ = TypeHandler.getDbTypeTo(reportType);
        ps2.setInt(4,typeA);
        ps2.setInt(5,typeZ);
    }

    @Override
    public String execute(Command c, Security user, Hashtable parameters) {
        // The year comes from the session first and falls back to the YEAR parameter only when the
        // session has none.
        int year = 0;
        if (user.sessionValues.hasSessionValue("PremiumAllocationYear")) {
            year = user.sessionValues.getSessionInteger("PremiumAllocationYear");
        }
        else if (parameters.containsKey("YEAR")) {
            year = Parser.getInteger((String) parameters.get("YEAR"));
        }

        // Rejects a year that is still unset (0) or below 1900 before any database work is done.
        if (year<1900) {
            return "ERROR: No valid year selected";
        }

        int companyId = 0;
        long allocationUnitID = 0;
        // An explicit allocation unit wins. Otherwise the company's root unit for the year, the
        // one with PATH '1', is looked up. With neither parameter the ID stays 0, and companyId
        // stays 0 unless the company branch runs.
        if (parameters.containsKey(ReportHelper.PARAMETER_ALLOCATIONUNIT)) {
            allocationUnitID = Parser.getInteger((String) parameters.get(ReportHelper.PARAMETER_ALLOCATIONUNIT));
        }
        else if (parameters.containsKey(ReportHelper.PARAMETER_COMPANY)) {
            companyId = Parser.getInteger((String) parameters.get(ReportHelper.PARAMETER_COMPANY));
            String rootSql = "COMPANY="+ companyId +" AND YEAR="+ year +" AND PATH='1'";
            allocationUnitID = DbConnection.dLookupInt("DataID", "data_allocationunit",rootSql,c.getConnection());
        }

        int reportType=0;
        // A report type means a choice has been made, so the period is read and the report is
        // built. Without one, a selector form is returned instead, using the year, company and
        // unit found so far.
        if (parameters.containsKey(ReportHelper.PARAMETER_REPORTTYPE)) {
            reportType = Parser.getInteger((String) parameters.get(ReportHelper.PARAMETER_REPORTTYPE));
            period = ReportHelper.getReportHelperPeriod(parameters, year);
            try {
                return buildReport(allocationUnitID, year, c.getConnection(),reportType);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return "ERROR: " + ex.getMessage();
            }
        }
        else {
            return ReportHelper.getReportSelector2(this, year, companyId, allocationUnitID);
        }
    }

    /**
     * Loads the header fields of one unit together with its company's base currency; buildReport
     * treats a missing row as an error.
     */
    static String sqlSummary = "SELECT DISTINCT " +
                               "data_allocationunit.COMPANY, " +
                               "data_allocationunit.NAME as NAME, " +
                               "PATH, " +
                               "CURRENCYBASE, " +
                               "data_allocationunit.CURRENCY, " +
                               "ADDRESS, " +
                               "COUNTRY, " +
                               "REPORTCOMMENT " +
                               " FROM data_allocationunit " +
                               "INNER JOIN data_company ON data_allocationunit.COMPANY = data_company.DataID " +
                               " WHERE data_allocationunit.DataID = ? ";

    /**
     * Column headings for the two amount sets, company currency first and local currency second,
     * passed to the toString of each sub-report.
     */
    public String[] getHeaders() {
        String[] s = {"Company currency","Local currency"};
        return s;
    }

    /**
     * Default stylesheet. buildReport replaces it with the stored stylesheet named
     * ReportAllocationUnit, or stores this one when none exists.
     */
    String style =
            // Internal stylesheet
            "\n\n<style>\n" +
                    "h1 { font-variant:small-caps; margin-bottom: 0px; padding-bottom: 0px; } " +
                    "table, td { border: 1px solid #132647; border-spacing:0px; } " +
                    "table.layout { width: 1000px; } table.layout, table.layout td { border: 0px; } " +
                    "td, th { vertical-align: top;  } " +
                    "table.layout table td { padding: 5px; } " +
                    ".blue, .sum { background-color: #132647; color: white; } " +
                    ".number, .sum { text-align: right } " +
                    ".right { float: right; } " +
                    ".pageBreak { page-break-after:always; }" +
            "</style>\n";

    /**
     * When true the summary shows both currencies with their rates; when false it shows only the
     * company currency code.
     */
    public boolean getIsMasterCurrency() {
        return true;
    }


    /**
     * Group of the sub-report being filled. It is reset to 0 at each build, so the first row with
     * a non-zero group starts a new sub-report.
     */
    long lastIGroup = 0;
    String lastCountry = "";
    /**
     * Placeholder in the summary HTML, replaced with the form value of each group.
     */
    static final String formTag = "@@@FORM@@@";

    /**
     * Created the first time extractSums needs it and kept for later groups.
     */
    MinimumHandler mh;

    /**
     * A new sub-report starts only when the group changes; Country does not affect the result.
     */
    boolean isDifferentReport(int IGroup, String Country) {
        if (IGroup != lastIGroup) {
            return true;
        }
        return false;
    }

    /**
     * Returns the instruction text stored for the unit and group, or an empty string when there is
     * none; buildReport passes the row's group as reportType.
     */
    public String getLocalInstruction(long allocationUnitID, int reportType, Connection conn) throws Exception {
        String s = DbConnection.dLookup("INSTRUCTION",
                SessionAllocation.tablenameItemnodeSetup,
                "ALLOCATIONUNIT=" + allocationUnitID + " AND IGROUP=" + reportType,
                conn);
        return s==null?"":s;
    }

    /**
     * Returns the full HTML report, or error when the unit is not found. The finally block closes
     * the statements and result sets on every path.
     */
    public String buildReport(long allocationUnitID, int year, Connection conn,int reportType) throws Exception{
        String styleFix = DbConnection.dLookup("CSS", DbNames.STYLESHEET, "StylesheetName='ReportAllocationUnit'" ,conn);
        // The stylesheet is read from the database on every build; the first build that finds none
        // writes the default.
        if (styleFix!=null) {
            style = "<style>\n" +
                    styleFix +
                    "</style>\n";
        }
        else {
            String insert = "INSERT INTO " + DbNames.STYLESHEET + " (StylesheetName,CSS) VALUES (" +
                    "'ReportAllocationUnit','"+style+"')";
            DbConnection.executeUpdate(insert,conn);
        }

        StringBuilder summary = new StringBuilder();
        PreparedStatement ps1 = null;
        PreparedStatement ps2 = null;
        ResultSet rs = null;
        ResultSet lines = null;

        try {
            ps1 = conn.prepareStatement(sqlSummary);
            ps1.setLong(1,allocationUnitID);
            rs = ps1.executeQuery();
            if (rs.next()) {
                long organisationId = rs.getLong("COMPANY");
                String address = rs.getString("ADDRESS"); address = address==null?"":escapeHtml(address).replace(",","<br>").replace("\n","<br>");
                String country = rs.getString("COUNTRY");
                String path = rs.getString("PATH");
                String name = rs.getString("NAME");
                String currencyCC = rs.getString("CURRENCYBASE");
                String currencyLC = rs.getString("CURRENCY");
                // The company currency is the base, so its rate is shown as 1.
                String currencyValueCC = "1.000000";

                // Rate of the unit's local currency for this company and year; it is null when no
                // rate is stored.
                String where = "COMPANY=" + organisationId + " AND YEAR=" + year + " AND Currency='" + DbConnection.escapeSQL(currencyLC)+"'";
                String currencyValueLC = DbConnection.dLookup("VALUE", SessionAllocation.tablenameOrganisationCurrency,where,conn);
                String displayCurrencyValueLC = "0.0";
                // Pads the rate string with zeros to six characters for display: 7.45 becomes
                // 7.4500. If the rate is null or not a number, parsing throws and the display
                // stays 0.0.
                try {
                    double lc = Double.parseDouble(currencyValueLC);
                    if (period.isPartialPeriod()) {
                        lc = period.periodize(lc);
                    }

                    if (currencyValueLC.length()<8) {
                        int padZero = 6 - currencyValueLC.length();
                        for (int i=0;i<padZero;i++) {
                            currencyValueLC += "0";
                        }
                    }
                    displayCurrencyValueLC = currencyValueLC;
                }
                catch (Exception ex) {}

                // Summary block shared by all sub-reports; the form cell holds formTag until each
                // group fills it in.
                summary.append("<table class='layout'>")
                        .append("<tr>")
                        .append("<td>")
                        .append("<table>")
                        .append("<tr>")
                        .append("<td>Policyholder</td>").append("<td>").append(escapeHtml(name)).append("</td>").append("<tr>")
                        .append("<tr>")
                        .append("<td>Address").append("</td>").append("<td>").append(address).append("</td>").append("<tr>")
                        .append("<tr>")
                        .append("<td>Country").append("</td>").append("<td>").append(escapeHtml(country)).append("</td>").append("<tr>")
                        .append("<tr>")
                        .append("<td>Form").append("</td>").append("<td>").append(formTag).append("</td>").append("<tr>")
                        .append("</table>")
                        .append("</td>");

                if (getIsMasterCurrency()) {
                    summary.append("<td class='number'>").append("<div class='right'>").append("<table>")
                            .append("<tr>")
                            .append("<th class='blue' colspan='3'>Currency used</th>")
                            .append("<tr>")
                            .append("<tr>")
                            .append("<td>Company").append("</td>").append("<td>").append(escapeHtml(currencyCC)).append("</td>").append("<td>").append(currencyValueCC).append("</td>").append("<tr>")
                            .append("<tr>")
                            .append("<td>Local").append("</td>").append("<td>").append(escapeHtml(currencyLC)).append("</td>").append("<td>").append(escapeHtml(displayCurrencyValueLC)).append("</td>").append("<tr>")
                            .append("</table>").append("</div>").append("</td>");
                }
                else {
                    summary.append("<td class='number'>").append("Company currency: ").append(escapeHtml(currencyCC)).append("</td>");
                }
                // Shows the period text only for a partial period.
                if (period.isPartialPeriod()) {
                    summary.append("<td>")
                           .append("Period: ").append(period.getPeriodDescription())
                           .append("</td>");
                }
                summary.append("<tr>").append("</table>");

                reportLinesType current = null;
                // Resets the group tracking so that an earlier build on this instance cannot
                // suppress the first sub-report.
                lastIGroup = 0;
                lastCountry = "";

                Vector<reportLinesType> linesTypes = new Vector<reportLinesType>();

                // PDBI uses the extended query; every other report type uses the normal one.
                String query = (reportType!=TypeHandler.REPORT_SCOPE_PDBI)?getQuery():getQueryExtended();

                ps2 = conn.prepareStatement(query);
                setParameters(ps2, organisationId, year, path, allocationUnitID, reportType);
                lines = ps2.executeQuery();
                while (lines.next()) {
                    int IGroup = lines.getInt("IGROUP");
                    String Country = lines.getString("Country");
                    // Rows arrive ordered by group, so this runs once per group and each
                    // sub-report is set up before its first premium is added.
                    if (isDifferentReport(IGroup,Country)) {
                        String form = getForm(allocationUnitID, year, IGroup,conn);
                        // Each group gets its own copy of the summary, with the escaped form value
                        // in place of the placeholder.
                        String summaryFinal = summary.toString().replace(formTag,escapeHtml(form));
                        String comment = getLocalInstruction(allocationUnitID,IGroup, conn);
                        current = new reportLinesType(IGroup,getReportTitle(year),summaryFinal,this.allowEmptyCountryLines,this.addExtraPremiumColumn,comment);

                        // Decide minimum premium:
                        // Look for override first:
                        String w2 = "ALLOCATIONUNIT=" + allocationUnitID + " AND YEAR=" + year + " AND IGROUP=" + IGroup + " AND DOMINIMUMOVERRIDE=1";
                        // Minimum premium: an active override on the unit setup wins and is shown
                        // in local currency. Otherwise the company minimum is used with its own
                        // currency. With neither, no minimum is set.
                        String min2 = DbConnection.dLookup("ROUND(MINIMUMOVERRIDE)", "data_allocationunitsetup",w2,conn);
                        if (min2!=null) {
                            current.setMinimumDetails(min2 + " " + currencyLC);
                        }
                        else {
                            String w = "COMPANY=" + organisationId + " AND YEAR=" + year + " AND IGROUP=" + IGroup;
                            String min = DbConnection.dLookup("CONCAT(ROUND(MINIMUM),' ',CURRENCY)", "data_companyminimum",w,conn);
                            if (min!=null) {
                                current.setMinimumDetails(min);
                            }
                        }

                        // Adds the broker fee and minimum premium totals for the whole unit
                        // subtree, in local currency.
                        extractSums(current,organisationId,allocationUnitID,year,IGroup,path,currencyLC,currencyValueLC,conn);
                        linesTypes.add(current);

                        lastIGroup = IGroup;
                        lastCountry = Country;
                    }

                    // All four amounts go through the period before they are added; the rate and
                    // currency fields are passed as read.
                    current.addPremium(lines.getLong("DataID"),
                                             lines.getString("Name"),
                                             lines.getString("Address"),
                                             lines.getString("Activity"),
                                             Country,
                                             lines.getString("Currency"),
                                             lines.getDouble("CurrencyValue"),
                                             lines.getString("ValueType"),
                                             lines.getDouble("PrimaryPremiumRate"),
                                             period.periodize(lines.getDouble("ReportedValueCC")),
                                             period.periodize(lines.getDouble("PrimaryPremiumCC")),
                                             period.periodize(lines.getDouble("ReportedValueLC")),
                                             period.periodize(lines.getDouble("PrimaryPremiumLC")));
                }

                StringBuilder report = new StringBuilder();

                report.append(style);

                // Renders each sub-report. A footer follows only a non-empty one, and isMore is
                // false only for the last sub-report.
                for (int i=0;i<linesTypes.size();i++) {
                    String subReport = linesTypes.get(i).toString(getHeaders());
                    report.append(subReport);
                    boolean isMore = (i<(linesTypes.size()-1));
                    if (!subReport.isEmpty())  {
                        report.append(ReportHelper.buildReportFooter(isMore));
                    }
                }

                return  report.toString() + "\n\n";

            } //end of if (rs.next())
            else {
                return "error";
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            DbClose.close(rs);
            DbClose.close(lines);
            DbClose.close(ps1);
            DbClose.close(ps2);
        }
    }

    public String formatComment(String s) {
        return s;
    }

    /**
     * Escapes the five HTML special characters. & is replaced first so that entities made by later
     * replacements are not escaped again: <a&b> becomes &lt;a&amp;b&gt;. Null stays null.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Returns the lookup value linked through the unit setup's POLICYIS field for this unit, year
     * and group, or an empty string when there is none.
     */
    public String getForm(long allocationUnitID, int year,int IGroup, Connection conn ) {
        String lfrom = "sharelookupvalues " +
                "JOIN data_allocationunitsetup ON data_allocationunitsetup.POLICYIS = sharelookupvalues.LookupID";
        String lwhere = "data_allocationunitsetup.ALLOCATIONUNIT=" + allocationUnitID + " AND " +
                "data_allocationunitsetup.YEAR=" + year + " AND " +
                "data_allocationunitsetup.IGROUP=" + IGroup;
        String form = DbConnection.dLookup("sharelookupvalues.Value",lfrom,lwhere,conn);
        return form!=null?form:"";
    }
    

    /**
     * Sums over the unit and all its descendants, unlike the line queries, which match descendants
     * only: path 1 covers 1, 1.2 and 1.2.3.
     */
    public void extractSums(reportLinesType current, long organisationId, long allocationUnitID,int year,int IGroup, String path, String currencyLC, String currencyValueLC, Connection conn) {
        String subitemWhere = "ALLOCATIONUNIT IN (SELECT DataID FROM data_allocationunit WHERE COMPANY=" + organisationId + " AND (PATH='" + path + "' OR PATH LIKE '" + path + ".%')) AND YEAR=" + year;

        String selectPayment = "SUM(FEECC)";
        String fromPayment = "data_allocationunitpayment";
        String wherePayment = subitemWhere + " AND IGROUP=" + IGroup;
        try {
            // Broker fee is the summed FEECC divided by the local rate, then scaled for a partial
            // period. A null sum or a missing rate throws; the query is then printed and brokerFee
            // keeps its previous value.
            current.brokerFee = Double.parseDouble(DbConnection.dLookup(selectPayment,fromPayment,wherePayment,conn));
            current.brokerFee = current.brokerFee / Double.parseDouble(currencyValueLC);
            if (period.isPartialPeriod()) {
                current.brokerFee = period.periodize(current.brokerFee );
            }
        }
        catch (Exception x) {
            System.out.println("SELECT " + selectPayment + " FROM " + fromPayment + " WHERE " + wherePayment);
        }

        // Groups up to NORMAL_PREMIUM_COUNT use their own number as the premium type; higher
        // groups are mapped through MinimumHandler.
        int minPremiumID = IGroup;
        if (IGroup > MinimumHandler.NORMAL_PREMIUM_COUNT) {
            if (mh == null) {
                mh = new MinimumHandler();
            }
            minPremiumID = mh.getMinimumPremiumTypeId(minPremiumID, conn);
        }

        // Minimum is the fee-free premium total of that type: TOTALCC 210 with FEE 5 gives 200. It
        // is converted and scaled like the broker fee, and a failure prints the query and leaves
        // minimum unchanged.
        String selectPremiun = "SUM(TOTALCC/(1+FEE/100))";
        String fromPremium = "data_allocationunitpremium";
        String wherePremium = subitemWhere + " AND TYPE=" + minPremiumID;
        try {
            current.minimum = Double.parseDouble(DbConnection.dLookup(selectPremiun,fromPremium,wherePremium,conn));
            current.minimum = current.minimum / Double.parseDouble(currencyValueLC);
            if (period.isPartialPeriod()) {
                current.minimum = period.periodize(current.minimum);
            }
        }
        catch (Exception x) {
            System.out.println("SELECT " + selectPremiun + " FROM " + fromPremium + " WHERE " + wherePremium);
        }
    }

    /**
     * Builds one report for a fixed unit and year against a local database and prints the HTML.
     */
    public static void main(String[] args) throws Exception {
        DbConnection.setConnectionInformation(1,"localhost","sandboxlive","ts_unit_test","root","PASSWORD");
        Policy.connectionPoolActive = false;
        Policy.debugExceptions = true;
        Connection conn = DbConnection.getConnectionLive();
        ReportAllocationUnit r = new ReportAllocationUnit();
        String s = r.buildReport(76491113,2011,conn,0);
        System.out.println(s);
    }
}
