package dk.p2e.blanket.form.objects;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.queries.NamedQuery;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.util.DbClose;
import dk.p2e.util.HttpContent;
import dk.p2e.util.Parser;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Page chrome around generated content: either fixed text, a database row, or text cut from a
 * remote page around a start token and refreshed every lookupUpdateFrequency minutes.
 */
public class Wrapper {

    String header = "";
    String footer = "";
    String beforeHeader = "";
    String beforeFooter = "";

    public boolean doHeader = true;
    boolean doLookup = false;
    boolean doRemoveScripts = false;

    String lookupURL;
    String lookupTokenStart;
    String lookupTokenEnd;

    int lookupUpdateFrequency = 0;
    //in minutes. Zero = no update

    long timestampRead = System.currentTimeMillis();


    public Wrapper() {
        //empty header
        header = "<!-- empty header start -->";
        footer = "<!-- empty header end -->";

    }

    public Wrapper(String lookupURL, String lookupTokenStart, String lookupTokenEnd) {
        this.doLookup = true;
        this.lookupURL = lookupURL;
        this.lookupTokenStart = lookupTokenStart;
        this.lookupTokenEnd = lookupTokenEnd;
        // Frequency 1 with a zero read timestamp makes the age huge, so the first update()
        // rebuilds from the URL.
        this.lookupUpdateFrequency = 1;
        //force an update on the first call
        timestampRead = 0;
    }

    public Wrapper(int WrapperID, Connection conn) {
        // WrapperID is an int, so concatenating it into the SQL cannot inject text.
        String sql = "SELECT * FROM " + DbNames.WRAPPER + " WHERE WrapperID=" + WrapperID;

        ResultSet rs = null;
        try {
            rs = conn.createStatement().executeQuery(sql);
            if (rs.next()) {
                header = rs.getString("Header");
                // Null columns become empty strings so the concatenations in getHeader and
                // getFooter never print "null".
                if (header == null) {
                    header = "";
                }
                footer = rs.getString("Footer");
                if (footer == null) {
                    footer = "";
                }
                beforeHeader = rs.getString("HeaderPadding");
                if (beforeHeader == null) {
                    beforeHeader = "";
                }
                beforeFooter = rs.getString("FooterPadding");
                if (beforeFooter == null) {
                    beforeFooter = "";
                }
                doHeader = rs.getBoolean("doHeader");
                doLookup = rs.getBoolean("doLookup");
                doRemoveScripts = rs.getBoolean("doRemoveScripts");
                lookupURL = rs.getString("lookupURL");
                lookupTokenStart = rs.getString("lookupTokenStart");
                lookupTokenEnd = rs.getString("lookupTokenEnd");
                lookupUpdateFrequency = rs.getInt("lookupFrequency");
                // A refreshing wrapper is rebuilt at load and the fresh header and footer are
                // written back to its row before fixWrapper splits them.
                if (doLookup && lookupUpdateFrequency > 0) {
                    buildWrapper();
                    PreparedStatement ps = conn.prepareStatement(NamedQuery.wrapperPopulate);
                    ps.setString(1, this.header);
                    ps.setString(2, this.footer);
                    ps.setInt(3, WrapperID);
                    ps.execute();

                }
                // Runs only when a row was found; with no row the fields keep their empty defaults
                // and doHeader stays true.
                fixWrapper();
            }

        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            DbClose.close(rs);
        }
    }

    /**
     * Fix up the wrapper according to problems or deficiencies
     */
    String headerEnd = "";

    /**
     * Splits the header so styling can be placed inside the head: everything from "</head>" moves
     * to headerEnd. A match at position 0 is treated as no match.
     */
    private void fixWrapper() {
        int headEndPosition = header.indexOf("</head>");
        if (headEndPosition > 0) {
            headerEnd = header.substring(headEndPosition);
            //this is to be included later
            header = header.substring(0, headEndPosition);
        } else {
            //also fix
            int bodyStartPosition = header.indexOf("<body");
            if (bodyStartPosition > 0) {
                // Without a head close, the text after "<body" is reopened as a body after a
                // generated title; the +5 skips the "<body" itself.
                headerEnd = "</head>\n<body" + header.substring(bodyStartPosition + 5);
                // Assumes one character before "<body" is dropped, so bodyStartPosition must be at
                // least 1.
                header = header.substring(0, bodyStartPosition - 1)
                        + "\n<head><title>" + Policy.applicationDisplayName + "</title>\n";
            }
        }
    }

    public static String mobileEnabling = "<meta name='viewport' content='user-scalable=no, initial-scale=1.0, maximum-scale=1.0, width=device-width'>\n"
            + "<meta name='apple-mobile-web-app-capable' content='yes' />\n"
            + "<meta name='apple-mobile-web-app-status-bar-style' content='black' />\n";

    public String getHeader(String defaultHeader, String stylingCode) {
        update();
        if (!doHeader) {
            // When doHeader is off the page uses the built-in frame and the stored header is
            // ignored.
            return ElementContent.wrapPageHeader(defaultHeader, stylingCode);
        }
        //add bootstrap/css
        return header + stylingCode + headerEnd + beforeHeader;

    }

    public String getFooter(String defaultFooter) {
        // getFooter does not call update(), so a refresh only happens through getHeader.
        if (!doHeader) {
            return ElementContent.wrapPageFooter(defaultFooter);
        }

        return beforeFooter + footer;
    }

    /**
     * called from getHeader(..)
     * @return false if a due refresh failed and surrogate content is used
     */

    public boolean update() {
        //ok to refresh input
        if (doLookup && lookupUpdateFrequency > 0) {

            //test if we should refresh content
            if (ageInMinutes() > lookupUpdateFrequency) {

                if (buildWrapper()) {
                    headerEnd = "";
                    fixWrapper();
                    // The timestamp only advances on success, so a failing source is retried on
                    // every call.
                    timestampRead = System.currentTimeMillis();
                    return true;
                } else {
                    // On failure the header and footer fall back to fixed comments rather than the
                    // partial page.
                    header = "\n<!-- This is a surrogate header -->\n";
                    footer = "\n<!-- This is a surrogate footer -->\n";
                    return false;
                }

            } else {
                return true;
            }
        }

        return true;
    }

    /**
     *
     * Calculates age of page in minutes. Used to determine if it is time to
     * refresh.
     */
    private long ageInMinutes() {

        return (System.currentTimeMillis() - this.timestampRead) / 60000;
    }

    /**
     * Builds the wrapper header and footer
     */
    private boolean buildWrapper() {
        String urlload = this.getHttp(lookupURL);
        // null: the page could not be fetched
        if (urlload == null) {
            return false;
        }

        // ASP.NET view state inputs are replaced so the form state of the remote page is not
        // posted back.
        urlload = urlload.replaceAll("<input[^>]*id=\\\"__VIEWSTATE\\\"[^>]*>", "<!-- REMOVED VIEWSTATE -->");

        if (doRemoveScripts) {
            // Case-insensitive, DOTALL and lazy, so each script block, even spanning lines, is
            // removed separately.
            String regex = "(?i)(?:<[ \n\r]*script[^>]*>)(.*?)(?:<[ \n\r]*/script[^>]*>)";
            Pattern regexp = Pattern.compile(regex, Pattern.DOTALL);
            urlload = regexp.matcher(urlload).replaceAll("<!-- REMOVED SCRIPT -->");
        }

        urlload = replaceRelativeUrl(urlload);

        //Now let's assume we have a value to find: "<div id="main_start">"
        //there are two options
        //pick from <div to outer /div, basically going one level up (only works for simple div constructs).
        // or goto the closing </div> and jump to after that
        int start = urlload.indexOf(lookupTokenStart) - 1;
        //-1 since next index function starts at 0
        if (start > -1) {
            int end = 0;
            //assume we should try and pick the end-tag automatically (the two first variants)
            if (Parser.isEmpty(lookupTokenEnd)) {
                //for case 2
                String tag = getFirstTagName(this.lookupTokenStart);
                // With no end token, the end is found by balancing the start tag's name; 0 means
                // failure.
                end = getLastPosition(urlload, tag, start);

            } //strict variant #3 where the end is manually defined
            else {
                end = urlload.indexOf(lookupTokenEnd, start);
                if (end > -1) {
                    // The end token itself is cut out along with the wrapped region.
                    end += lookupTokenEnd.length();
                }
            }
            if (end <= 0) {
                // Fallback when the explicit end token is missing or tag balancing fails (0): cut
                // just past the start token.
                end = start + lookupTokenStart.length() + 1;
            }

            //now stitch it to one another
            header = urlload.substring(0, start);
            footer = urlload.substring(end, urlload.length());

            //remove form
            if (header.contains("<form") && footer.contains("</form")) {
                // A form opened in the header is closed there and reopened in the footer, so the
                // embedded content is not nested inside the remote form.
                header += "\n\n</form><!-- REMOVED INNER FORM -->";
                footer = "<form><!-- REMOVED INNER FORM -->\n\n" + footer;
            }
            return true;
        }

        //worst case scenario
        header = urlload;
        return false;

    }

    //lookupURL
    private String replaceRelativeUrl(String urlload) {

        String baseHref = this.lookupURL;

        //now try to extract.
        int firstSlash = lookupURL.indexOf("/", 10);
        if (firstSlash > -1) {
            //set baseref
            baseHref = lookupURL.substring(0, firstSlash);
        }

        //extract base reference. this may be the current url or some specified by the system
        String baseHrefFixed = extractBaseReference(urlload, lookupURL);

        //now let's strip of the <base tag - we don't need it
        int strip = urlload.indexOf("<base");
        if (strip > -1) {
            //this is not generic
            int stripEnd = urlload.indexOf(">", strip);

            StringBuilder t = new StringBuilder(urlload);

            // Only the first base tag is removed; assumes a ">" follows it.
            urlload = t.replace(strip, stripEnd + 1, "<!--base tag removed-->").toString();
        }

        WrapperLinkExtractor linkHandler = new WrapperLinkExtractor();
        Vector<String> allRelativeLinks = linkHandler.grabHTMLLinks(urlload, false);
        // Root-relative links get the server, other relative links get the base path.
        urlload = linkHandler.cleanupReferences(urlload, allRelativeLinks, baseHref, baseHrefFixed);

        //finally replace with  style sheet references and scripts
        if (baseHrefFixed.length() > 0) {
            //hand replace relative url's in css - often occuring
            //url(/gfx/fo
            urlload = urlload.replaceAll("url\\(/", "url\\(" + baseHrefFixed + "/");
            // CSS url(/...) references are made absolute because the link extractor does not see
            // them.
            urlload = urlload.replaceAll("url\\('/", "url\\('" + baseHrefFixed + "/");

        }

        return urlload;

    }

    /**
     * Returns the directory URL used for relative links: from the page's base tag if present, else
     * from the given URL; empty when the URL has no dot.
     */
    public String extractBaseReference(String urlload, String baseHrefOriginal) {
        String baseHref = "";
        String baseHrefFixed = "";
        int baseTagPosition = urlload.indexOf("<base href=\"");
        if (baseTagPosition > -1) {
            //extract what's in between
            int baseTagEnd = urlload.indexOf("\">", baseTagPosition + 1);

            //get the url
            baseHref = urlload.substring(baseTagPosition + "<base href=\"".length(), baseTagEnd);
            try {

                //get the filename from the url - use that as base href if it exists
                String baseHrefFilename = new URL(baseHref).getFile();

                //if there is an "." in fileame this implies a filename which we strip off
                if (baseHrefFilename.indexOf(".") > 0) {
                    int lastSlash = baseHrefFilename.lastIndexOf("/");
                    // Drops the file part: "/dir/page.aspx" becomes "/dir/".
                    baseHrefFilename = baseHrefFilename.substring(0, lastSlash + 1);
                }

                //extract the href to be used in HTML code
                baseHrefFixed = "http://" + new URL(baseHref).getHost() + baseHrefFilename;
                return baseHrefFixed;

            } catch (MalformedURLException ex) {
                return baseHrefOriginal;
            }

        }

        //nope - not existing - lets build up one from the current url, well, we just supplied it anyway.
        int filePos = baseHrefOriginal.lastIndexOf(".");
        if (filePos > 0) {
            int lastSlash = baseHrefOriginal.substring(0, filePos - 1).lastIndexOf("/");
            baseHrefFixed = (lastSlash > "https://".length() ? baseHrefOriginal.substring(0, lastSlash + 1) : baseHrefOriginal + "/");
        }
        return baseHrefFixed;

    }
    //get content of url

    private String getHttp(String url) {

        return HttpContent.getHttp(url);

    }

    /**
     * Get the last position of the same tag. For instance here the first i is
     * not big enough:
     * <pre>
     * &lt;div&gt;
     * &lt;i&gt;
     * &lt;hr /&gt;
     * &lt;/i&gt;
     * &lt;i&gt;
     * &lt;/i&gt;
     * &lt;/div&gt;
     * </pre>
     *
     * @param code the code to look inside
     * @param tag the tag to look for. It only works for simple tags such as <code>a</code>, <code>i</code> or <code>p</code>
     * @param startPos where should look start
     * @return the position just after the matching closing tag, or 0 on failure
     */
    private static int getLastPosition(String code, String tag, int startPos) {
        // Tags are matched by plain text, so "<i" also counts "<img" and similar prefixes.
        String tagA = "<" + tag;
        String tagZ = "</" + tag + ">";

        int pos = startPos;
        int balance = 0;

        while (pos < (code.length())) {
            //find next a tag
            int nextA = code.indexOf(tagA, pos);
            //find next z tag
            int nextZ = code.indexOf(tagZ, pos);
            //no more z-tag which is a failure
            if (nextZ == -1) {
                //return zero as a failure
                return 0;
            } else if (nextA < nextZ && nextA != -1) {
                //we have a new a-tag - add balance
                balance++;
                //continue looking
                pos = nextA + 1;

            } else //get z
            if (nextZ != -1) {
                // Every closing tag from startPos on lowers the balance; a match is only accepted
                // after startPos at zero balance.
                balance--;
                pos = nextZ + 1;
                //now here is an extra condition - we must also match the start position
                if (nextZ > (startPos) && balance == 0) {
                    //we've found the tag!
                    return (nextZ + tagZ.length());
                }
            }
        }

        //return zero as a failure
        return 0;

    }

    private static void getLastPositionTest(String code, String tag, int startPos) {
        getLastPosition(code, tag, startPos);

    }

    /**
     * Get the first tag name
     *
     * @param code The code to cut only the first part of. Extract from a html
     * tag or a url for example.
     * @return the tag name without the leading &lt;
     */
    private static String getFirstTagName(String code) {
        //if there is a space character, then just pick the part until space
        if (code.indexOf(" ") > -1) {
            // "<div id='x'>" yields "<div", then "div" after removing "<".
            code = code.split(" ")[0];
        }
        //remove<
        code = code.replace("<", "");
        //already without >

        return code;

    }

    public static void main(String[] args) {

        Wrapper w = new Wrapper("", "", "");
        System.out.println(w.extractBaseReference("", "http://www.sample-site.example/default.aspx"));
        System.out.println(w.extractBaseReference("", "http://www.sample-site.example"));

    }
}
