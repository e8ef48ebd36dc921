/*
 * Builds the in-memory set of dashboards from the database: first one Dashboard per widgetview
 * row, keyed by WidgetViewID, then one Widget per widget row, created by WidgetTypeID, filled from
 * its columns and added to the dashboard of its WidgetViewID. The constructor runs the two loads
 * in that order because loadWidgets looks dashboards up in the table loadDashboards fills. Errors
 * are swallowed: a failing row is left out and a failing query leaves the set partly or wholly
 * empty. renderDashboard delegates to the Dashboard with the given id.
 */
package dk.lanlarex.dashboard;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.util.DbClose;

import java.sql.ResultSet;
import java.util.Hashtable;

public class DashboardContainer {
    
    /*
        Holds all dashboards with their widgets, loaded from the database
    */

    Hashtable<Integer,Dashboard> dashboards; // dashboards from widgetview, keyed by WidgetViewID

    public DashboardContainer(Command c){

        loadDashboards(c);
        loadWidgets(c); // all widgets in a single query, sorted by view and sort order
    }
    
    /**
     * Sorting by WidgetViewID and then SortOrder makes the addWidget calls for each dashboard
     * arrive in sort order, which is the order Dashboard renders them in.
     */
    final String sqlWidgets = "SELECT * FROM widget ORDER BY WidgetViewID, SortOrder";
    public void loadWidgets(Command c) {

        ResultSet rs = null;

        try {

            rs = c.getConnection().createStatement().executeQuery(sqlWidgets);

            while (rs.next()) {

                try {

                    String content = rs.getString("Content");
                    Widget widget = null;

                    int type = rs.getInt("WidgetTypeID");

                    // Maps type codes 1 to 12 to widget classes; any other code leaves widget
                    // null, so the first field assignment below throws and the inner catch drops
                    // the row.
                    switch (type) {

                        case 1:
                            widget = new WidgetHtml(content);
                            break;

                        case 2:
                            widget = new WidgetButton( rs.getString("ButtonGlyph"), content);
                            break;

                        case 3:
                            widget = new WidgetQuery(content ,rs.getInt("WidgetLayoutID"), rs.getString("ButtonGlyph"));
                            break;

                        case 4:
                            widget = new WidgetDataListing();
                            break;

                        case 5:
                            widget = new WidgetDataAggregate();
                            break;

                        case 6:
                            widget = new WidgetControlChart();
                            break;

                        case 7:
                            widget = new WidgetPersonalRecent();
                            break;

                        case 8:
                            widget = new WidgetPersonalViews();
                            break;

                        case 9:
                            widget = new WidgetIndexSolutions();
                            break;

                        case 10:
                            widget = new WidgetIndexDashboards();
                            break;

                        case 11:
                            widget = new WidgetCodeunit(content);
                            break;

                        case 12:
                            widget = new WidgetListCommand(content);
                            break;

                    }

                    widget.WidgetId = rs.getInt("WidgetID");
                    widget.GroupId = rs.getInt("GroupID");
                    widget.title = rs.getString("Title");
                    widget.section = rs.getString("Section");

                    // A zero height or width column leaves the value the widget already has
                    // instead of overwriting it.
                    int h = rs.getInt("BoxHeight");
                    if (h != 0) {
                        widget.layoutHeight = h;
                    }

                    int w = rs.getInt("BoxWidth");
                    if (w != 0) {
                        widget.layoutWidth = w;
                    }

                    widget.layoutPosition = rs.getInt("Position");
                    widget.maxLength = rs.getInt("MaxLength");

                    // These feed Widget.useCache and renderOuter; cacheMaxAge counts minutes.
                    widget.cache = rs.getBoolean("CacheAllow");
                    widget.cacheMaxAge = rs.getInt("CacheMaxAge");

                    widget.solution = rs.getString("Solution");
                    widget.classesAdded = rs.getString("CssClassWidget");

                    // If no dashboard has this WidgetViewID, getDashboard returns null and the
                    // inner catch drops the widget.
                    getDashboard(rs.getInt("WidgetViewID")).addWidget(widget);

                } catch (Exception inner) {
                    // ignored - this widget failed don't show on dashboard
                }
            }

        } catch (Exception outer) {
            // ignored, listing failed
        } finally {
            DbClose.close(rs);
        }
    }

    final String sqlDashboards = "SELECT * FROM widgetview";
    public void loadDashboards(Command c){

        // A fresh table on each call, so calling it again discards every dashboard and widget
        // loaded before.
        dashboards = new Hashtable <Integer,Dashboard>();

        ResultSet rs = null;
        try {

            rs = c.getConnection().createStatement().executeQuery(sqlDashboards);

            while (rs.next()) {

                try {
                    
                    int ID = rs.getInt("WidgetViewID");
                    String title = rs.getString("ViewName");
                    String glyph = rs.getString("ViewGlyph");
                    String classes = rs.getString("CssClassWidgetView");

                    // Only glyph values starting with fa- are kept, e.g. fa-home stays while home
                    // or null becomes empty.
                    if(glyph == null || !glyph.startsWith("fa-")){ 
                        glyph=""; 
                    }

                    Dashboard dashboard = new Dashboard(title, glyph, classes);
                    // A repeated WidgetViewID replaces the earlier dashboard under that key.
                    dashboards.put(ID, dashboard);
                }
                catch (Exception ignored){

                }
            }

        } 
        catch (Exception e){}
        finally {
            DbClose.close(rs);
        }

    }

    private Dashboard getDashboard(int id){
        return dashboards.get(id);
    }

    public String renderDashboard(int DashboardID, Command c, Security s, Hashtable parameters){
        // An unknown id yields null here, so this call throws a NullPointerException;
        // DashboardViewer catches it and returns an error string.
        return getDashboard(DashboardID).renderDashboard(c, s, parameters);
    }

}
