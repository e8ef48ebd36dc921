/*
 * Holds one dashboard's title, glyph, extra CSS classes and widgets in the order they were added,
 * and renders them as HTML for one user. Widgets the user may see go either into the main block,
 * grouped into section divs, or into a separate alternate block, chosen by their position value.
 * The chart script is prepended once if any widget needs it.
 */
package dk.lanlarex.dashboard;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ScriptDiagrams;
import dk.p2e.util.Parser;

import java.util.ArrayList;
import java.util.Hashtable;

public class Dashboard {

    String title;
    String glyph = "";
    ArrayList<Widget> widgets;
    /**
     * Stored with a leading space so it can follow the base class name directly, e.g. classes
     * "wide" gives tsDashboard wide; it stays empty when classes is empty.
     */
    String classesAdded = "";

    public Dashboard(String title, String glyph, String classes) {
        this.title = title;
        this.glyph = glyph;
        this.widgets = new ArrayList<Widget>();
        if (!Parser.isEmpty(classes)) {
            classesAdded = " " + classes;
        }
    }

    public void addWidget(Widget w) {
        widgets.add(w);
    }

    public String renderDashboard(Command c, Security s, Hashtable parameters) {
        StringBuilder dashboard = new StringBuilder();
        StringBuilder alternate = new StringBuilder();

        boolean requireChartCode = false;
        boolean isFirst = true;
        String lastSection = "";

        dashboard.append("<div class='tsDashboard" + classesAdded + "'>\n");
        if (Policy.dashboardDisplayTitle) {
            // Glyph and title are HTML-escaped before output, and the icon appears only when both
            // title and glyph display are on in Policy.
            String icon = Policy.dashboardDisplayGlyph ? "<i class='fa " + escapeHtml(glyph) + "'></i> " : "";
            dashboard.append("<h2>").append(icon).append(escapeHtml(title)).append("</h2>\n");
        }

        for (int i = 0; i < widgets.size(); i++) {
            Widget w = widgets.get(i);

            // only widgets for one of the user's groups, or for everyone (group 0)
            if (s.hasGroup(w.getGroupId()) || w.getGroupId() == 0) {
                String result = w.renderOuter(c, s, parameters);

                if (w.layoutPosition == 0) {

                    // Opens a section div for the first main widget and whenever the section
                    // changes, closing the previous one first. E.g. sections A, A, B give
                    // section_A holding w1 and w2, then section_B holding w3, with the last div
                    // closed after the loop. Equal sections that are not adjacent get separate
                    // divs.
                    if (isFirst || !java.util.Objects.equals(w.section, lastSection)) {

                        result = "<div class='tsWidgetSection section_" + w.section + "'>\n" + result;
                        if (!isFirst) {
                            result = "</div>\n" + result;
                        }

                        lastSection = w.section;
                        isFirst = false;
                    }

                    dashboard.append(result);
                } else {
                    // Any nonzero position skips section grouping and sends the widget to the
                    // alternate block.
                    alternate.append(result);
                }
            }

            // Checked for every widget in the list, including ones the group test skipped.
            if (w.requireChartCode) {
                requireChartCode = true;
            }
        }

        // isFirst still true means no main widget was rendered, so no section div is open.
        if (!isFirst) {

            dashboard.append("</div>\n");
        }
        dashboard.append("</div>\n");

        if (alternate.length() > 0) {
            dashboard.append("<div class='tsDashboardAlt" + classesAdded + "'>\n");
            dashboard.append(alternate);
            dashboard.append("</div>\n");
        }

        if (requireChartCode) {
            // Inserted at position 0 so the chart script comes before both blocks.
            dashboard.insert(0, ScriptDiagrams.getDiagram());
        }

        return dashboard.toString();
    }

    /**
     * Replaces & first so the entities added by the later replacements are not escaped again; null
     * comes back as null.
     */
    private static String escapeHtml(String v) {
        if (v == null) return null;
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
