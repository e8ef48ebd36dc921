package dk.p2e.blanket;

import static dk.p2e.blanket.SolutionCodeunits.deploy;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The contracts solution (dk.lanlarex.solution.contracts): its dashboard page counts and sums the
 * contracts, those expired and those expiring within one and three months, of the contracts
 * solution or of the variant named.
 */
public class ContractsSolutionTest {

    static AppServer app;

    @BeforeClass
    public static void start() throws Exception {
        app = SolutionCodeunits.start(Map.of());
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    static String row(String label, int value) {
        return "<tr><td>" + label + "</td><td>" + value + "</td></tr>";
    }

    @Test
    public void dashboardSummarisesTheContractsByExpiry() throws Exception {
        LocalDate today = LocalDate.now();
        int kontrakter = deploy(app, "Kontrakter", "Navn;Kontraktsum;Datoudlb\nOld lease;100;2020-01-01\nCleaning;200;" + today.plusDays(20) + "\nPrinters;300;"
                + today.plusDays(60) + "\nSoftware;400;" + today.plusYears(2) + "\n", null, null);
        deploy(app, "Leasing", "Navn;Kontraktsum;Datoudlb\nCars;1000;" + today.plusDays(10) + "\n", null, null);
        String page = app.get("main?command=dk.lanlarex.solution.contracts.PageDashboardContracts");
        assertTrue(page, page.contains("<div class='contractsDashboard'>"));
        assertTrue(page.contains(row("Kontrakter antal", 4) + row("Kontrakter sum", 1000)));
        assertTrue(page.contains(row("Forfaldne antal", 1) + row("Forfaldne sum", 100)));
        assertTrue(page.contains(row("Udløb &lt;1 mdr", 2) + row("Udløb &lt;3 mdr", 3)) || page.contains(row("Udløb <1 mdr", 2) + row("Udløb <3 mdr", 3)));
        // the twelve months ahead link to the list of the contracts expiring in each
        LocalDate cleaning = today.plusDays(20);
        assertTrue(page.contains("QUERY_VALUE_1=01/" + String.format("%02d", cleaning.getMonthValue()) + "/" + cleaning.getYear() + "&QUERY_OPERATOR_1=16&QUERY_NEW=1'>1</a>"));
        // without a variant they link to the contracts solution's own list
        assertTrue(page.contains("'main?SagID=" + kontrakter + "&command=list"));

        String leasing = app.get("main?command=dk.lanlarex.solution.contracts.PageDashboardContracts&Variant=leasing");
        assertTrue(leasing.contains(row("Kontrakter antal", 1) + row("Kontrakter sum", 1000)));
    }
}
