/*
 * Exercises the premium allocation buttons, form events and reports through a running application
 * server on one company's allocation tree. The @BeforeClass method starts the server once, deploys
 * every table the solution reads and seeds one company, Globex, with currencies, default rates,
 * three units and two premiums for 2030. The static fields hold that shared server and the SagIDs
 * and DataIDs that every test reuses. The tests run in name order and build on each other's
 * changes: b adds the liability premium that e and f count, f locks and unlocks the structure
 * before g copies it, and h calculates and reports on the 2031 copy that g makes.
 */
package dk.p2e.blanket;

import static dk.p2e.blanket.SolutionCodeunits.count;
import static dk.p2e.blanket.SolutionCodeunits.data;
import static dk.p2e.blanket.SolutionCodeunits.dataID;
import static dk.p2e.blanket.SolutionCodeunits.deploy;
import static dk.p2e.blanket.SolutionCodeunits.sql;
import static dk.p2e.blanket.SolutionCodeunits.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The premium allocation solution (dk.p2e.blanket.solution.allocation) on a company's structure of
 * allocation units (its tables as SessionAllocation names them): the buttons that calculate,
 * build default premiums, change rates, copy the structure to the next year and lock or unlock
 * it; the form events of the premiums and units; the reports.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AllocationSolutionTest {

    /**
     * Ends in a dot so that a codeunit's simple name can be appended to form the command
     * parameter.
     */
    static final String PACKAGE = "dk.p2e.blanket.solution.allocation.";
    static final int YEAR = 2030;
    static AppServer app;
    /**
     * Filled in by start(): the SagIDs of the company, unit and premium solutions, and the DataIDs
     * of the company and its three units.
     */
    static int companies, units, premiums, globex, hq, denmark, copenhagen;

    /**
     * Deploys a solution of the allocation model from a header and a sample row that gives the
     * fields their types; new records start in its first status
     */
    static int table(String name, String header, String sample, String codeunit, String... designSql) throws Exception {
        // Copies the caller's design statements with one free slot at the end, so the initial
        // status update always runs after them.
        String[] sql = java.util.Arrays.copyOf(designSql, designSql.length + 1);
        // %s and %2$d are placeholders that the statements are formatted with; the subquery picks
        // the solution's lowest StatusID, which is also the status that the seeded rows in start()
        // use.
        sql[designSql.length] = "UPDATE %s.form SET InitialStatusID=(SELECT MIN(StatusID) FROM %1$s.formstatus WHERE SagID=%2$d) WHERE SagID=%2$d";
        // The header line and one sample row form the data text; the sample only sets the field
        // types.
        int SagID = deploy(app, name, header + "\n" + sample + "\n", codeunit, null, sql);
        // Removes every row of the new data table, the sample row included, so each table starts
        // empty apart from what the tests insert.
        sql("DELETE FROM " + data(name.toLowerCase()));
        return SagID;
    }

    /**
     * Deployment order matters: Premiumtype comes first, so its DataIDs 5, 6 and 7 stand for
     * Property, Liability and Marine DIC in the TYPE columns below.
     */
    @BeforeClass
    public static void start() throws Exception {
        app = SolutionCodeunits.start(Map.of());
        // Each status and flow string is formatted like the statement in table(); the flow insert
        // joins the solution's statuses with each other, giving a flow from every status to every
        // other one.
        String locked = "INSERT INTO %s.formstatus (SagID,Status,IsActive) VALUES (%d,'Locked',1)";
        String deleted = "INSERT INTO %s.formstatus (SagID,Status,IsActive,IsHidden) VALUES (%d,'Deleted',1,1)";
        String flows = "INSERT INTO %s.formstatusflow (SagID,FromStatusID,ToStatusID) SELECT a.SagID,a.StatusID,b.StatusID FROM %1$s.formstatus a"
                + " JOIN %1$s.formstatus b ON b.SagID=a.SagID AND b.StatusID<>a.StatusID WHERE a.SagID=%2$d";
        // the premium types: the first four records (DataID 1-4) are the minimum premiums of the groups 1-4
        deploy(app, "Premiumtype", "Name;Igroup;Local\nMinimum property;1;1\nMinimum liability;2;1\nMinimum marine;3;1\nMinimum other;4;1\n"
                + "Property;1;1\nLiability;2;1\nMarine DIC;3;0\n", null, null);
        // Deployed only for its form events, which test i configures; its sample row is deleted
        // again by table().
        table("Premiumtypegroup", "Igroup;Name;Reportheader;Minpremiumtype", "99;x;x;99", PACKAGE + "FormEventsSyncPremiumTypes");
        companies = deploy(app, "Company", "Name;Currencybase;Reportcomment\nGlobex;EUR;Group policy\n", null, null);
        globex = dataID("company", "NAME='Globex'");
        deploy(app, "Companyactivty", "Name\nProduction\n", null, null);
        table("Companycurrency", "Company;Year;Currency;Value;Copyid", "99;2030;EUR;1.5;99", null);
        table("Companydefaultrates", "Company;Year;Type;Policyis;Rate;Fee;Sortorder;Copyid", "99;2030;99;99;1.5;1.5;99;99", PACKAGE + "FormEventsRecursiveDelete",
                deleted, flows);
        table("Companyminimum", "Company;Year;Igroup;Minimum;Fee;Currency;Copyid", "99;2030;99;1.5;1.5;EUR;99", null);
        units = table("Allocationunit", "Name;Company;Year;Parentunit;Path;Policyis;Currency;Autocreate;Payment;Overriderate;Sortorder;Country;Address;Contactemail;Actvity;"
                + "Recentyear;Recentsum;Recentfee;Mastersum;Masterfee;Recentpayment;Recentpdbisum;Recentliabsum;Recentmarisum;Recentpdbidic;Recentliabdic;Recentmaridic;"
                + "Levelsummary;Copyid", "none;99;2030;99;x;99;EUR;1;0;1.5;99;DK;Street;a@example.com;x;99;1.5;1.5;1.5;1.5;1.5;1.5;1.5;1.5;1.5;1.5;1.5;x;99",
                PACKAGE + "FormEventsLevelControlledFieldSelection", locked,
                "INSERT INTO %s.formfield (SagID,BlockID,FeltTypeID,FeltNavn,FeltSystemNavn,SortOrder,StateID,IsActive) VALUES (%d,1,140,'Notes','NOTES',99,2,1)");
        premiums = table("Allocationunitpremium", "Allocationunit;Year;Type;Rate;Fee;Currency;Amount;Extra;Total;Totalcc;Totallc;Amountlc;Amountcc;Paymentunit;"
                + "Feelocked;Ratelocked;Sortorder;Valuereason;Copyid", "99;2030;99;1.5;1.5;EUR;1.5;1.5;1.5;1.5;1.5;1.5;1.5;99;0;1;99;x;99", PACKAGE + "FormEventsCalcPremium",
                locked, deleted, flows);
        table("Allocationunitsetup", "Allocationunit;Year;Igroup;Policyis;Dopremium;Dopayment;Dominimum;Dominimumoverride;Minimumoverride;Dominimumfeeoverride;"
                + "Minimumfeeoverride;Instruction;Copyid", "99;2030;99;99;1;1;0;0;1.5;0;1.5;x;99", null, locked);
        table("Allocationunitpayment", "Year;Igroup;Amount;Gross;Fee;Amountcc;Grosscc;Feecc;Currency;Allocationunit", "2030;99;1.5;1.5;1.5;1.5;1.5;1.5;EUR;99", null);
        table("Allocationunitsummary", "Year;Igroup;Sum;Fee;Allocationunit", "2030;99;1.5;1.5;99", null);

        // Globex in 2030: EUR and DKK, default rates of property and liability for policy type 7, a minimum property premium
        String status = "(SELECT MIN(StatusID) FROM " + Install.LIVE + ".formstatus WHERE SagID=?)";
        // table() returns this SagID, but it was not kept, so it is read back by the solution's
        // system name to bind the status subquery.
        int currencies = Integer.parseInt(value("SagID", Install.LIVE + ".form", "SagSystemNavn='companycurrency'"));
        // The parameters bind row by row: company, year and the SagID of the status subquery,
        // repeated for each of the two rows.
        sql("INSERT INTO " + data("companycurrency") + " (DataID,Revision,COMPANY,YEAR,CURRENCY,VALUE,StatusID) VALUES (9001,1,?,?,'EUR',1,"
                + status + "),(9002,1,?,?,'DKK',0.125," + status + ")", globex, YEAR, currencies, globex, YEAR, currencies);
        int rates = Integer.parseInt(value("SagID", Install.LIVE + ".form", "SagSystemNavn='companydefaultrates'"));
        // Rate 9003 gives Property (type 5) a rate of 1.5 and a fee of 10.5, and rate 9004 gives
        // Liability (type 6) 2.5 and 20, both for policy type 7.
        sql("INSERT INTO " + data("companydefaultrates") + " (DataID,Revision,COMPANY,YEAR,TYPE,POLICYIS,RATE,FEE,SORTORDER,StatusID) VALUES"
                + " (9003,1,?,?,5,7,1.5,10.5,2," + status + "),(9004,1,?,?,6,7,2.5,20,3," + status + ")", globex, YEAR, rates, globex, YEAR, rates);
        // the structure: headquarters, the country Denmark, and a location in Copenhagen (DKK)
        String unitStatus = "(SELECT MIN(StatusID) FROM " + Install.LIVE + ".formstatus WHERE SagID=" + units + ")";
        int production = dataID("companyactivty", "NAME='Production'");
        // HQ is the root (PARENTUNIT 0), Denmark hangs under HQ, and Copenhagen under Denmark;
        // Copenhagen has the lower DataID although it is the deeper unit, and it is the only unit
        // with AUTOCREATE set.
        sql("INSERT INTO " + data("allocationunit") + " (DataID,Revision,NAME,COMPANY,YEAR,PARENTUNIT,POLICYIS,CURRENCY,AUTOCREATE,SORTORDER,COUNTRY,ACTVITY,StatusID)"
                + " VALUES (9101,1,'HQ',?,?,0,7,'EUR',0,1,'DE',?," + unitStatus + "),(9103,1,'Denmark',?,?,9101,7,'DKK',0,2,'DK',?," + unitStatus + "),"
                + "(9102,1,'Copenhagen',?,?,9103,7,'DKK',1,3,'DK',?," + unitStatus + ")", globex, YEAR, production, globex, YEAR, production, globex, YEAR, production);
        // These must match the DataIDs in the insert above; the tests use them as unit keys.
        hq = 9101;
        denmark = 9103;
        copenhagen = 9102;
        String premiumStatus = "(SELECT MIN(StatusID) FROM " + Install.LIVE + ".formstatus WHERE SagID=" + premiums + ")";
        // Premium 9201 has rate and fee 0, so the calculation fills in the company defaults;
        // premium 9202 at HQ brings its own rate of 2.5 and fee of 0.5 in EUR.
        sql("INSERT INTO " + data("allocationunitpremium") + " (DataID,Revision,ALLOCATIONUNIT,YEAR,TYPE,CURRENCY,AMOUNT,EXTRA,RATE,FEE,FEELOCKED,RATELOCKED,StatusID)"
                + " VALUES (9201,1,9102,?,'5','DKK',1000000,0,0,0,0,0," + premiumStatus + "),(9202,1,9101,?,'7','EUR',200000,0,2.5,0.5,0,0," + premiumStatus + ")", YEAR, YEAR);
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /**
     * Runs a button codeunit for Globex in YEAR; more is appended as it is, so it must start with
     * "&" or be empty.
     */
    static String button(String codeunit, String more) throws Exception {
        return app.get("main?command=" + PACKAGE + codeunit + "&SagID=" + companies + "&DataID=" + globex + "&YEAR=" + YEAR + more);
    }

    /**
     * Looks a status up by its solution's system name and status text; both are pasted into the
     * SQL as they are.
     */
    static int statusID(String solution, String status) throws Exception {
        return Integer.parseInt(value("StatusID", Install.LIVE + ".formstatus f JOIN " + Install.LIVE + ".form s ON s.SagID=f.SagID",
                "s.SagSystemNavn='" + solution + "' AND f.Status='" + status + "'"));
    }

    /**
     * Takes name/value pairs, so an odd count fails at pairs[i + 1]; the cache is cleared
     * afterwards so that the server reads the new configuration rows.
     */
    static void config(int SagID, String... pairs) throws Exception {
        for (int i = 0; i < pairs.length; i += 2) {
            sql("INSERT INTO " + Install.LIVE + ".formconfig (SagID,ConfigName,ConfigValue) VALUES (?,?,?)", SagID, pairs[i], pairs[i + 1]);
        }
        app.get("service?CacheClear");
    }

    static final String PREMIUM = data("allocationunitpremium");

    @Test
    public void a_calculationTotalsThePremiumsAndTheirPayments() throws Exception {
        // Worked numbers: 1000000 * 1.5 / 1000 = 1500, times 1.105 for the 10.5 fee gives 1657.5
        // DKK, and times 0.125 gives 207.1875 EUR.
        assertTrue(button("ButtonActionCalculation", "").contains("<h3>Calculation complete</h3>"));
        // the branch's property premium takes the company's default rate and fee: (1000000 * 1.5 / 1000) * 1.105 DKK, 0.125 EUR a DKK
        assertEquals("1.500000 10.500000 1657.500000", value("CONCAT(RATE,' ',FEE,' ',TOTAL)", PREMIUM, "DataID=9201"));
        assertEquals(207.1875, Double.parseDouble(value("TOTALCC", PREMIUM, "DataID=9201")), 0.0001);
        // HQ's own rates apply: 200000 * 2.5 / 1000 = 500, times 1.005 for the 0.5 fee gives
        // 502.5, and EUR converts at 1.
        assertEquals(502.5, Double.parseDouble(value("TOTALCC", PREMIUM, "DataID=9202")), 0.0001);
        // the tree's paths, and the payments at headquarters: the local property premium, the non-local marine premium (group 3 + 1000)
        assertEquals("1 1.1.1 1.1", value("GROUP_CONCAT(PATH ORDER BY DataID SEPARATOR ' ')", data("allocationunit"), "1=1"));
        String payment = "CONCAT(ROUND(AMOUNT,4),' ',ROUND(GROSS,4),' ',ROUND(FEE,4))";
        // For group 1, the gross of 187.5 is 1500 * 0.125 and the fee of 19.6875 is 157.5 * 0.125;
        // together they make the amount of 207.1875.
        assertEquals("207.1875 187.5000 19.6875", value(payment, data("allocationunitpayment"), "ALLOCATIONUNIT=" + hq + " AND IGROUP=1"));
        // Here the gross of 499.9875 and the fee of 2.5125 again add up to the amount of 502.5.
        assertEquals("502.5000 499.9875 2.5125", value(payment, data("allocationunitpayment"), "ALLOCATIONUNIT=" + hq + " AND IGROUP=1003"));
        // Copenhagen's recent property sum equals the EUR gross of its property premium, 187.5.
        assertEquals(187.5, Double.parseDouble(value("RECENTPDBISUM", data("allocationunit"), "DataID=" + copenhagen)), 0.0001);
    }

    @Test
    public void b_premiumBuilderAddsTheDefaultPremiumsToAutocreateUnits() throws Exception {
        assertTrue(button("ButtonActionPremiumBuilder", "").contains("<h3>Premiums added</h3>"));
        // Only the Liability premium is new; the existing Property premium 9201 is not duplicated,
        // and HQ, without AUTOCREATE, gets no premiums.
        assertEquals(1, count(PREMIUM, "ALLOCATIONUNIT=" + copenhagen + " AND TYPE=6"));
        assertEquals(1, count(PREMIUM, "ALLOCATIONUNIT=" + copenhagen + " AND TYPE=5"));
        assertEquals(0, count(PREMIUM, "ALLOCATIONUNIT=" + hq + " AND TYPE IN (5,6)"));
    }

    @Test
    public void c_ratesAreChangedForTheLocationsOfTheCountriesChosen() throws Exception {
        // Points the company solution at the unit solution and at the NOTES field that start()
        // added, so the rate change can write its note.
        config(companies, "AllocationUnitSagID", "" + units, "AllocationUnitCommentFeltID", value("FeltID", Install.LIVE + ".formfield", "FeltSystemNavn='NOTES'"));
        String form = app.get("main?command=" + PACKAGE + "ButtonActionChangeRates&SagID=" + companies + "&YEAR=" + YEAR + "&COMPANY=" + globex);
        // The label "1.1 Denmark" is the path that test a calculated, so this test needs a to have
        // run first.
        assertTrue(form.contains("<h3>Mass update rates</h3>") && form.contains("<option value='" + denmark + "'>1.1 Denmark </option>")
                && form.contains("<option value='6'>Liability </option>"));
        // the form sent for Denmark and the property premium
        String result = app.get("main?command=" + PACKAGE + "ButtonActionChangeRates&COMPANY=" + globex + "&HideLinks=1&ALLOCATIONUNIT=" + denmark
                + "&REPORTTYPE=5&NewRateValue=2,5&SagID=" + companies + "&YEAR=" + YEAR);
        assertTrue(result, result.contains("<p>Found 1 value lines</p><p>Updated 1 value lines</p><p>Complete succes</p>"));
        // Besides the new rate, RATELOCKED is set to 1 on the premium that changed.
        assertEquals("2.500000 1", value("CONCAT(RATE,' ',RATELOCKED)", PREMIUM, "DataID=9201"));
        assertEquals("Property was set to 2.5", value("Comment", data("allocationunit") + "_comment", "DataID=" + copenhagen));
    }

    @Test
    public void c_ratesFormSentWithoutCountryIsShownAgain() throws Exception {
        // The same request as above but with no ALLOCATIONUNIT parameter, which the test expects
        // to bring back the selection form.
        String page = app.get("main?command=" + PACKAGE + "ButtonActionChangeRates&COMPANY=" + globex + "&HideLinks=1&REPORTTYPE=5&NewRateValue=2,5&SagID="
                + companies + "&YEAR=" + YEAR);
        assertTrue(page, page.contains("<h3>Mass update rates</h3>"));
    }

    @Test
    public void d_premiumAndUnitFormsCalculateAndShowByLevel() throws Exception {
        // a premium saved in its form gets its totals in company and local currency
        SolutionCodeunits.save(app, premiums, 9202, "DATA_AMOUNT", "300000");
        assertEquals("753.750000 753.750000 300000.000000", value("CONCAT(TOTALCC,' ',TOTALLC,' ',AMOUNTCC)", PREMIUM, "DataID=9202"));
        // the unit's fields by its level in the tree
        config(units, "FormEventsLevelControlledFieldSelection.RecordForm.HideFields.Level3", "ADDRESS COUNTRY");
        sql("UPDATE " + data("allocationunit") + " SET ADDRESS='Main street'");
        String branch = app.get("main?command=show&SagID=" + units + "&DataID=" + copenhagen);
        String head = app.get("main?command=show&SagID=" + units + "&DataID=" + hq);
        assertTrue(head.contains("Main street") && head.contains("id='VB_DATA_COUNTRY'") && !head.contains("id='VB_DATA_RECENTFEE'"));
        assertTrue(branch.contains("id='VB_DATA_NAME'>Copenhagen") && !branch.contains("Main street") && !branch.contains("id='VB_DATA_COUNTRY'"));
    }

    @Test
    public void e_aDeletedDefaultRateDeletesItsPremiums() throws Exception {
        int rates = Integer.parseInt(value("SagID", Install.LIVE + ".form", "SagSystemNavn='companydefaultrates'"));
        // "Data import" serves as the active status of both solutions, and each ID is looked up by
        // status name.
        int rateDeleted = statusID("companydefaultrates", "Deleted"), rateActive = statusID("companydefaultrates", "Data import");
        int premiumDeleted = statusID("allocationunitpremium", "Deleted"), premiumActive = statusID("allocationunitpremium", "Data import");
        config(rates, "FormEventsRecursiveDelete.deletedSetupStatusID", "" + rateDeleted, "FormEventsRecursiveDelete.deletedPremiumStatusID", "" + premiumDeleted,
                "FormEventsRecursiveDelete.newSetupStatusID", "" + rateActive, "FormEventsRecursiveDelete.newPremiumStatusID", "" + premiumActive);
        // Rate 9004 is the Liability default; saving it as Deleted must move the type 6 premium
        // that test b created, and saving it back must return that premium to the active status.
        SolutionCodeunits.save(app, rates, 9004, "DATA_StatusID", "" + rateDeleted);
        assertEquals("" + premiumDeleted, value("StatusID", PREMIUM, "ALLOCATIONUNIT=" + copenhagen + " AND TYPE=6"));
        SolutionCodeunits.save(app, rates, 9004, "DATA_StatusID", "" + rateActive);
        assertEquals("" + premiumActive, value("StatusID", PREMIUM, "ALLOCATIONUNIT=" + copenhagen + " AND TYPE=6"));
    }

    @Test
    public void f_aLockedStructureIsNotCalculated() throws Exception {
        int unitLocked = statusID("allocationunit", "Locked"), unitActive = statusID("allocationunit", "Data import");
        int premiumLocked = statusID("allocationunitpremium", "Locked"), premiumActive = statusID("allocationunitpremium", "Data import");
        // Gives the lock and unlock buttons their status pairs; the unit solution only has a
        // Locked status because start() added one.
        config(companies, "ButtonActionUnlockStructure.statusLocationDefined", "" + unitActive, "ButtonActionUnlockStructure.statusLocationLocked", "" + unitLocked,
                "ButtonActionUnlockStructure.statusPremiumDefined", "" + premiumActive, "ButtonActionUnlockStructure.statusPremiumLocked", "" + premiumLocked);
        assertTrue(button("ButtonActionLockStructure", "").contains("Structure is now locked"));
        assertEquals(3, count(data("allocationunit"), "StatusID=" + unitLocked));
        // Three premiums: 9201, 9202 and the Liability premium from test b.
        assertEquals(3, count(PREMIUM, "StatusID=" + premiumLocked));
        // While the structure is locked, the calculation refuses to run, and after unlocking it
        // runs again.
        assertTrue(button("ButtonActionCalculation", "").contains("This year is locked from editing"));
        assertTrue(button("ButtonActionUnlockStructure", "").contains("Structure is now UNLOCKED"));
        assertEquals(3, count(data("allocationunit"), "StatusID=" + unitActive));
        assertTrue(button("ButtonActionCalculation", "").contains("<h3>Calculation complete</h3>"));
    }

    @Test
    public void g_theStructureIsCopiedToTheNextYear() throws Exception {
        // The YEAR sent here is the target year, so button(), which always sends YEAR, is not
        // used.
        String page = app.get("main?command=" + PACKAGE + "ButtonActionStructureCopy&SagID=" + companies + "&DataID=" + globex + "&YEAR=" + (YEAR + 1) + "&CopyPDBI=1");
        assertTrue(page, page.contains("All units copied from 2030 to 2031, and autocreate was fixed"));
        int hq2031 = dataID("allocationunit", "YEAR=2031 AND NAME='HQ'");
        int copenhagen2031 = dataID("allocationunit", "YEAR=2031 AND NAME='Copenhagen'");
        int denmark2031 = dataID("allocationunit", "YEAR=2031 AND NAME='Denmark'");
        assertEquals("" + hq2031, value("PARENTUNIT", data("allocationunit"), "DataID=" + denmark2031));
        assertEquals("" + denmark2031, value("PARENTUNIT", data("allocationunit"), "DataID=" + copenhagen2031));
        // COPYID points the new unit back at its 2030 source.
        assertEquals("" + copenhagen, value("COPYID", data("allocationunit"), "DataID=" + copenhagen2031));
        // the property amount (group 1) is carried over, the others start at zero; the rates of the company come along
        assertEquals(1000000.0, Double.parseDouble(value("AMOUNT", PREMIUM, "YEAR=2031 AND TYPE=5")), 0.001);
        // Type 7 is Marine DIC in group 3, so its amount is not carried over.
        assertEquals(0.0, Double.parseDouble(value("AMOUNT", PREMIUM, "YEAR=2031 AND TYPE=7")), 0.001);
        assertEquals(2, count(data("companydefaultrates"), "YEAR=2031 AND COMPANY=" + globex));
        // After the copy, all three 2030 units are expected to be in the Locked status.
        assertEquals(3, count(data("allocationunit"), "YEAR=2030 AND StatusID=" + statusID("allocationunit", "Locked")));
        // the premium's form shows last year's values
        int property2031 = dataID("allocationunitpremium", "YEAR=2031 AND TYPE=5");
        assertTrue(app.get("main?command=edit&SagID=" + premiums + "&DataID=" + property2031).contains("<p>2030: 1000000</p>"));
    }

    @Test
    public void h_reportsShowTheUnitsPremiums() throws Exception {
        String selector = app.get("main?command=" + PACKAGE + "ReportAllocationUnit&YEAR=" + YEAR + "&COMPANY=" + globex);
        assertTrue(selector.contains("<h3>Select report content</h3>") && selector.contains(">PD/BI</option>"));
        // in 2031 (with its exchange rates filled in) Denmark pays the property premiums of its locations
        sql("UPDATE " + data("companycurrency") + " SET VALUE=IF(CURRENCY='EUR',1,0.125) WHERE YEAR=2031");
        int denmark2031 = dataID("allocationunit", "YEAR=2031 AND NAME='Denmark'");
        // Turning on payment for group 1 at Denmark's 2031 setup makes Denmark the payment unit of
        // its locations' property premiums, as the assertion below checks.
        sql("UPDATE " + data("allocationunitsetup") + " SET DOPAYMENT=1 WHERE ALLOCATIONUNIT=? AND IGROUP=1", denmark2031);
        assertTrue(app.get("main?command=" + PACKAGE + "ButtonActionCalculation&SagID=" + companies + "&DataID=" + globex + "&YEAR=2031").contains("Calculation complete"));
        assertEquals("" + denmark2031, value("PAYMENTUNIT", PREMIUM, "YEAR=2031 AND TYPE=5"));
        for (String report : new String[] { "ReportAllocationUnit", "ReportAllocationUnitBilling", "ReportAllocationUnitControl", "ReportAllocationUnitInherit",
                "ReportAllocationUnitWrapper", "ReportAllocationUnitBillingWrapper", "ReportAllocationUnitInheritWrapper" }) {
            // the billing of the countries that pay (2031); the others of 2030, where headquarters pays
            int year = report.equals("ReportAllocationUnitBillingWrapper") ? 2031 : YEAR;
            String page = app.get("main?command=" + PACKAGE + report + "&YEAR=" + year + "&COMPANY=" + globex + "&REPORTTYPE=1");
            assertTrue(report + ": " + page, page.contains("<h1>Property Damage & Business Interruption Insurance</h1>") && page.contains("Copenhagen"));
        }
    }

    @Test
    public void i_premiumTypeGroupsReloadAndReachTheChoiceFields() throws Exception {
        int groups = Integer.parseInt(value("SagID", Install.LIVE + ".form", "SagSystemNavn='premiumtypegroup'"));
        // The IGROUP fields of the premium type and payment solutions, which the sync events fill
        // with the group choices.
        String regular = value("FeltID", Install.LIVE + ".formfield", "FeltSystemNavn='IGROUP' AND SagID=(SELECT SagID FROM " + Install.LIVE
                + ".form WHERE SagSystemNavn='premiumtype')");
        String minimum = value("FeltID", Install.LIVE + ".formfield", "FeltSystemNavn='IGROUP' AND SagID=(SELECT SagID FROM " + Install.LIVE
                + ".form WHERE SagSystemNavn='allocationunitpayment')");
        config(groups, "FormEventsSyncPremiumTypes.IgroupRegularFieldId", regular, "FormEventsSyncPremiumTypes.IgroupMinimumFieldId", minimum);
        // Group 9 is a new group with no minimum premium type.
        sql("INSERT INTO " + data("premiumtypegroup") + " (DataID,Revision,IGROUP,NAME,REPORTHEADER,MINPREMIUMTYPE,StatusID) VALUES (9301,1,9,'Cyber','Cyber insurance',0,"
                + "(SELECT MIN(StatusID) FROM " + Install.LIVE + ".formstatus WHERE SagID=" + groups + "))");
        assertTrue(app.get("main?command=" + PACKAGE + "TypeHandlerReload").contains("Base policy definitions reloaded<ol><li>PD</li><li>BI</li><li>Liability</li>"
                + "<li>Marine</li><li>Cyber</li></ol>"));
        SolutionCodeunits.save(app, groups, 9301, "DATA_REPORTHEADER", "Cyber risk insurance");
        // Configuration1 holds the group names and Configuration2 their numbers, in the same
        // order, so line n of one matches line n of the other.
        assertEquals("PD\nBI\nLiability\nMarine\nCyber|1\n2\n3\n4\n9", value("CONCAT(Configuration1,'|',Configuration2)", Install.LIVE + ".formfield", "FeltID=" + regular));
        // The minimum field's choices end with the regular group 9 followed by the minimum groups
        // 1001 to 1004.
        assertTrue(value("Configuration2", Install.LIVE + ".formfield", "FeltID=" + minimum).endsWith("9\n1001\n1002\n1003\n1004\n"));
    }

    @Test
    public void j_aTaskListMailsItsInstructions() throws Exception {
        String address = SolutionCodeunits.address("controller");
        // The fifth argument is a list of name/value configuration pairs; the sample row points
        // the task at HQ.
        int tasks = deploy(app, "Tasklist", "Email;Subject;Igroup;Igroup2;Igroup3;Intruction;Allocationunit\nnone;Figures;11;12;13;Send the figures;" + hq + "\n",
                PACKAGE + "FormEventsTasklistEmail", new String[] { "FormEventsTasklistEmail.emailHeader", "Dear controller",
                        "FormEventsTasklistEmail.emailFooter", "Regards, HQ" });
        // Saving an address into the task's email field is what queues the mail that is checked
        // below.
        SolutionCodeunits.save(app, tasks, dataID("tasklist", "SUBJECT='Figures'"), "DATA_EMAIL", address);
        assertEquals("Figures", value("subj", Install.LIVE + ".queuemail", "mail='" + address + "'"));
        // the instruction, then for each country a link to create a new location in it
        String body = value("body", Install.LIVE + ".queuemail", "mail='" + address + "'");
        assertTrue(body, body.startsWith("Dear controller<br>") && body.contains("Send the figures") && body.endsWith("Regards, HQ"));
        // The link pre-fills a new unit with HQ as its parent and with the year and company of the
        // task.
        assertTrue(body.contains("<hr>DK<hr><ul><li><a href='http://localhost:8080/" + AppServer.APP + "/webinterface?apcreateunit=1&DATA_PARENTUNIT_NEW=" + hq
                + "&DATA_YEAR_NEW=2030&DATA_COMPANY_NEW=" + globex + "'>Create new location</a>"));
    }
}
