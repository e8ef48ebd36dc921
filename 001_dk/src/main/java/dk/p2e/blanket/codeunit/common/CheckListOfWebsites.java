/*
 * Serves an XML health report on a list of websites: each URL from the monitor policy is fetched
 * and counts as up only if its page contains the configured good word. Results sit in static
 * fields shared by every instance, so a scan runs at most once per configured interval and calls
 * within it reuse the last report. A failed site resets the timer so the next call scans again.
 */
package dk.p2e.blanket.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitPagecontentPublic;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.util.HttpContent;

import java.util.ArrayList;
import java.util.Hashtable;

public class CheckListOfWebsites extends CodeunitPagecontentPublic {

    String goodword = Policy.serviceWebsiteMonitorGW;
    int maxScanFrequencyMinutes = Policy.serviceWebsiteMonitorFreq;
    static long lastScan = 0;
    static boolean scanFailure = false;
    static StringBuilder sitePollResults;

    private long getPollAgeSeconds() {
        return (System.currentTimeMillis() - lastScan) / 1000;
    }

    /**
     * The policy holds one URL per line; trimming and removing carriage returns accepts Windows
     * line ends, and blank lines are dropped.
     */
    private ArrayList<String> getWebsites() {
        String [] urls = Policy.serviceWebsiteMonitorURL.split("\n");
        ArrayList <String> sites = new ArrayList<>();
        for (int i=0; i<urls.length; i++) {
            String url = urls[i].trim().replace("\r", "");
            if (url.length() > 0) sites.add(url);
        }
        return sites;
    }

    /* Return true if scan was successful */
    private boolean scanWebsite(String url) {
        try {
            String test = HttpContent.getHttp(url);
            if (test == null) return false;
            if (!test.contains(goodword)) return false;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void checkSites() {
        int secAge = (int)getPollAgeSeconds();
        // Example: with a 5 minute frequency a new scan starts once more than 300 seconds have
        // passed since the last one; lastScan 0 makes the age huge, so the first call scans.
        if (secAge > (maxScanFrequencyMinutes*60)) {
            lastScan = System.currentTimeMillis();
            scanFailure = false;
            sitePollResults = new StringBuilder();
            ArrayList<String> sites = getWebsites();
            for (int i=0; i<sites.size(); i++) {
                String url = sites.get(i);
                boolean scanOk = scanWebsite(url);
                if (!scanOk) {
                    scanFailure = true;
                    lastScan = 0; // now the next person will perform a new scan
                }
                sitePollResults.append("<siteItem><url>").append(url).append("</url><status>").append(scanOk).append("</status></siteItem>");
            }
        }
    }
    @Override
    public String execute(Command c, Security user, Hashtable parameters) {
        // The request must carry a parameter whose key is the health monitor password; the value
        // of that parameter is not read.
        if (!parameters.containsKey(Policy.healthMonitorPassword)) {
            return "Please apply password";
        }
        c.setResponseType("xml");
        c.flagFileResponse = false;
        displaySimpleMenu = false; // never return anything else but the above service page

        checkSites();
        String result = scanFailure ? "NEGATIVE" : "POSITIVE";
        return "<?xml version='1.0' encoding='UTF-8' standalone='no' ?><siteCheck><result>" + result + "</result>"+
                "<siteList>" + sitePollResults.toString() + "</siteList>"+
                "</siteCheck>"+"";
    }
    
}
