package dk.p2e.blanket.form.objects;

import dk.p2e.util.HttpContent;

import java.util.HashSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 Extracts links from an HTML page and rewrites relative references to absolute ones.
 A HashSet is used to keep the collected links unique.
 */
public class WrapperLinkExtractor {

    /**
     * Debug output is on by default, so every link found is printed to standard output.
     */
    public static boolean debug = true;
    //HTML_A_TAG_PATTERN matches img, a, script, link and style tags
    private Pattern patternTag = Pattern.compile(HTML_A_TAG_PATTERN);

    //HTML_A_HREF_TAG_PATTERN matches href, src and background attributes
    private Pattern patternLink = Pattern.compile(HTML_A_HREF_TAG_PATTERN);

    private Matcher matcherTag;
    private Matcher matcherLink;

    /**
     * The brackets form a character class, not alternatives, so any tag starting with those
     * letters matches, such as "<table".
     */
    private static final String HTML_A_TAG_PATTERN = "(?i)<[a|img|link|script|style]+(.+?)>";
    /**
     * Group 1 is the attribute name, group 2 the value with its quotes, which cleanupReferences
     * relies on.
     */
    private static final String HTML_A_HREF_TAG_PATTERN
            = "\\s*(?i)([href|src|background]+)\\s*=\\s*(\"([^\"]*\")|'[^']*'|([^'\">\\s]+))";

    static final int attributeNameGroup = 1;

    /**
     * This method parses an HTML page and returns a list of hyperlinks
     *
     * @param html
     * @param includeAbsolute - whether absolute links such as http.. should be included
     * @return
     */
    public Vector<String> grabHTMLLinks(final String html, boolean includeAbsolute) {

        //HashSet holds the links already collected
        HashSet<String> unique = new HashSet<>();
        //but in this case we also want to create links - so a vector is also necessary
        Vector<String> result = new Vector<>();
        //now looking for link
        matcherTag = patternTag.matcher(html);
        while (matcherTag.find()) {
            String href = matcherTag.group(1); // href
            //now lets find types
            matcherLink = patternLink.matcher(href);
            //link will be of the form a=b - the first group is the name
            while (matcherLink.find()) {
                //extract the attribute name (href, src, background) in lowercase
                String attr = matcherLink.group(attributeNameGroup).trim().toLowerCase();
                //only these attributes hold links
                boolean isLink = attr.equals("href") || attr.equals("src") || attr.equals("background");
                //2: contains the link itself
                String link = matcherLink.group(2); // link
                if (debug) {
                    System.out.println("-> [" + attr + "] " + isLink + " :: " + link);
                }
                //only use the link if it is unique (not same link encountered already) and is marked as a link.
                String strippedLink = link.replaceAll("'", "").replaceAll("\"", "");
                boolean addToCollection = true;

                // Duplicates are compared with quotes included, so 'a' and "a" are collected
                // separately.
                if (!unique.contains(link) && isLink) {

                    //absolute test
                    if (!includeAbsolute) {
                        if (strippedLink.startsWith("http")) {
                            addToCollection = false;
                        }
                    }

                    //not a real link
                    if (strippedLink.startsWith("javascript") || strippedLink.endsWith(";") || strippedLink.endsWith("()")) {
                        addToCollection = false;
                    }

                    //no space and not contains mailto
                    if (strippedLink.contains(" ") || strippedLink.startsWith("mailto")) {
                        addToCollection = false;
                    }

                    //stitch it all together
                    if (addToCollection) {
                        result.add(link);
                        unique.add(link);
                    }
                }
            }
        }

        return result;
    }

    /**
     * server gets no trailing slash and fullpath gets one, so both joins produce exactly one
     * slash.
     */
    public String cleanupReferences(String html, Vector<String> links, String server, String fullpath) {

        //strip slash
        if (!fullpath.endsWith("/")) {
            fullpath += "/";
        }

        //strip slash
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }

        //whether the references looked like: "... and not '...
        boolean doubleQuote = false;

        String newUrl = "";
        String oldUrl = "";

        for (int i = 0; i < links.size(); i++) {
            oldUrl = links.get(i);
            // Values not starting with a double quote are re-wrapped in single quotes, so unquoted
            // attributes are never found and stay unchanged.
            doubleQuote = oldUrl.startsWith("\"");
            //remove anything
            oldUrl = oldUrl.replaceAll("'", "").replaceAll("\"", "");
            if (oldUrl.startsWith("//") || oldUrl.matches("(?is)[a-z][a-z0-9+.-]*:.*")) {
                newUrl = oldUrl;
            } else {
                newUrl = ((oldUrl.startsWith("/") ? server + oldUrl : fullpath + oldUrl));
            }
            newUrl = (doubleQuote ? "\"" + newUrl + "\"" : "'" + newUrl + "'");
            oldUrl = (doubleQuote ? "\"" + oldUrl + "\"" : "'" + oldUrl + "'");

            if (WrapperLinkExtractor.debug) {
                System.out.println(oldUrl + " > " + newUrl);
            }
            // Replaces every occurrence of the quoted text anywhere in the page, not only in
            // attributes.
            html = html.replace(oldUrl, newUrl);
        }

        return html;
    }


    public static void main(String[] args) {
        boolean includeAbsolute = false;
        String input = HttpContent.getHttp("http://www.sample-firm.example/cms/Startside-1437.aspx");
        String server = "http://www.sample-firm.example";
        String path = "http://www.sample-firm.example/cms/";

        WrapperLinkExtractor grabber = new WrapperLinkExtractor();

        Vector<String> result = grabber.grabHTMLLinks(input, includeAbsolute);
        String html = grabber.cleanupReferences(input, result, server, path);
        if (!WrapperLinkExtractor.debug) {
            System.out.println(html);
        }
    }

}
