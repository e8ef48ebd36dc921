/*
 * Builds HTML fragments as strings through static helpers for stylesheet links, script links,
 * table cells, rows, tables and forms. Arguments are concatenated exactly as given, so callers
 * pass text already in HTML form. Cell helpers indent with a tab and end with a newline, and the
 * row and table helpers wrap such cell strings. The Mk2 and StringBuilder overloads append into
 * builders and skip building intermediate strings.
 */
package dk.p2e.blanket.html;

import dk.lanlarex.util.StringBuilderToFile;

public class Element {

    /**
     * Shared by all callers; of the methods shown, only getStylesheetHeaderLink reads it.
     */
    static boolean useXhtmlEncoding = false;

    /**
     * formStart plus content plus formEnd gives the same markup as wrapForm(content).
     */
    public static final String formStart = "\n<form method='post' action='' novalidate>\n";
    public static final String formEnd = "</form>\n";

    public static String getStylesheetHeaderLink(int stylesheetID) {
        // With id 7 this links to SERVLET_CSS followed by "?", the STYLESHEETID parameter name and
        // "=7".
        return getStylesheetHeaderLink(HttpNames.SERVLET_CSS + "?" + HttpNames.STYLESHEETID + "=" + stylesheetID);
    }

    public static String getStylesheetHeaderLink(String url) {
        if (useXhtmlEncoding) {
            // XHTML mode adds an explicit closing tag for the link element.
            return "<link href='" + url + "' rel='stylesheet' type='text/css'></link>";
        } else {
            return "<link href='" + url + "' rel='stylesheet' type='text/css'>";
        }
    }

    public static String getStylesheetInline(String css) {
        return "<style type='text/css'>\n" + css + "\n</style>";
    }

    public static String linkScript(String linkValue, String scriptCode) {
        // The onclick runs scriptCode and then returns false, so the empty href is not followed.
        // Because "return false;" is appended directly, scriptCode must end with a semicolon.
        return "<a href='' onclick=\"javascript:" + scriptCode + "return false;\">" + linkValue + "</a>";
    }

    public static String linkScript(String linkValue, String scriptCode, String className) {
        return "<a class='" + className + "' href='' onclick=\"javascript:" + scriptCode + "return false;\">" + linkValue + "</a>";
    }

    public static String linkScriptPagetab(String linkValue, String scriptCode) {
        return "<a href='' class='" + StyleNames.SELECTOR_LINK + "' onclick=\"javascript:" + scriptCode + "return false;\">" + linkValue + "</a>";
    }

    public static String linkScriptMenu(String id, String linkValue, String scriptCode) {
        return "<a href='' id='" + id + "' class='" + StyleNames.MENU_ITEM + "' onclick=\"javascript:" + scriptCode + "return false;\">" + linkValue + "</a>";
    }

    public static String wrapTableCellHeader(String content) {
        return "\t" + "<th>" + content + "</th>" + "\n";
    }

    public static String wrapTableCellHeader(String content, String id) {
        return "\t" + "<th id='" + id + "'>" + content + "</th>" + "\n";
    }

    public static String wrapTableCellValue(String content) {
        return "\t" + "<td>" + content + "</td>" + "\n";
    }

    public static String wrapTableCellValue(String content, String stylename) {
        return "\t" + "<td class='" + stylename + "'>" + content + "</td>" + "\n";
    }

    public static String wrapTableCellValue(String content, boolean rightAlign) {
        if (rightAlign) {
            // The alignRight class carries the right alignment; otherwise this is the plain cell.
            return "\t" + "<td class='alignRight'>" + content + "</td>" + "\n";
        } else {
            return "\t" + "<td>" + content + "</td>" + "\n";
        }
    }

    public static String wrapTableLine(String[] cells) {
        StringBuilder result = new StringBuilder("<tr>\n");
        for (int i = 0; i < cells.length; i++) {
            String cell = cells[i];
            if (cell.isEmpty()) {
                // An empty cell is replaced by one space; a null entry throws NullPointerException
                // in isEmpty.
                cell = " ";
            }
            result.append("\t" + "<td>" + cell + "</td>" + "\n");
        }
        result.append("</tr>\n");
        return result.toString();
    }

    public static String wrapTableRow(String lines) {
        return "<tr>\n" + lines + "</tr>\n";
    }

    public static String wrapTableRow(String lines, String className) {
        return "<tr class='" + className + "'>\n" + lines + "</tr>\n";
    }

    public static void wrapTableRowMk2(StringBuilder s, StringBuilder lines, String className) {
        // Appends into the caller's builder, so long tables are built without copying each row
        // into a new string.
        s.append("<tr class='").append(className).append("'>\n").append(lines).append("</tr>\n");
    }

    public static void wrapTableRowMk2(StringBuilderToFile s, StringBuilder lines, String className) {
        // Same markup as the StringBuilder overload, written to a StringBuilderToFile.
        s.append("<tr class='").append(className).append("'>\n").append(lines).append("</tr>\n");
    }

    public static String wrapTableHeaderRow(String content, int colspan) {
        // A single header cell spanning colspan columns, used as a full-width title row.
        return wrapTableRow("\t" + "<th colspan=\"" + colspan + "\">" + content + "</th>" + "\n");
    }

    public static String wrapTableHeaderRowGroup(String content, int colspan) {
        return wrapTableRow("\t" + "<th class='tableListGroup' colspan=\"" + colspan + "\">" + content + "</th>" + "\n");
    }

    public static String wrapTableLineHeader(String[] cells) {
        StringBuilder result = new StringBuilder("<tr>\n");
        for (int i = 0; i < cells.length; i++) {
            // Unlike wrapTableLine, empty entries are not replaced here.
            result.append("\t" + "<th>" + cells[i] + "</th>" + "\n");
        }
        result.append("</tr>\n");
        return result.toString();
    }

    public static String wrapTableLine(String content) {
        return "<tr>\n" + "\t" + "<td>" + content + "</td>" + "\n" + "</tr>\n";
    }

    public static String wrapTableLine(String content, int colspan) {
        return "<tr>\n" + "\t" + "<td colspan=\"" + colspan + "\">" + content + "</td>" + "\n" + "</tr>\n";
    }

    public static String wrapTable(String lines) {
        return "<table>\n" + lines + "</table>\n";
    }

    public static String wrapTable(String lines, String stylename) {
        return "<table class='" + stylename + "'>\n" + lines + "</table>\n";
    }

    public static StringBuilder wrapTable(StringBuilder lines, String stylename) {
        // Returns a new builder; the lines argument is appended, not changed.
        StringBuilder s = new StringBuilder();
        s.append("<table class='").append(stylename).append("'>\n");
        s.append(lines);
        s.append("</table>\n");
        return s;
    }

    public static String wrapForm(String content) {
        return "\n<form method='post' action='' novalidate>\n" + content + "</form>\n";
    }

    public static String wrapFormAndTable(String content, String style) {
        return wrapForm("<table class='" + style + "'>\n" + content + "\n</table>\n");
    }

    public static StringBuilder wrapForm(StringBuilder content) {
        // Changes and returns the builder it was given, unlike the String overload, which returns
        // a new string.
        content.insert(0, "\n<form method='post' action='' novalidate>\n").append("</form>\n");
        return content;
    }

    public static String wrapFormGet(String content) {
        // Uses GET and omits novalidate, unlike the POST form helpers.
        return "\n<form method='get' action=''>\n" + content + "</form>\n";
    }

    public static String wrapFormGetVertical(String content) {
        return "\n<form method='get' class='form-inline' action=''>\n" + content + "</form>\n";
    }

    public static String wrapForm(String content, String href) {
        // Submits by GET to href instead of to the current page.
        return "\n<form method='get' action='" + href + "'>\n" + content + "</form>\n";
    }
}
