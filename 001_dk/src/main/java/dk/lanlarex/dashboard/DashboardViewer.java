/*
 * Page-content codeunit that shows one dashboard: it reads the dashboard id from the request
 * parameters, falls back to id 1 when that is zero, removes the control parameters and renders
 * through the shared DashboardContainer. renderAsPage adds a simple menu with logout, the content
 * wrapper unless exporting, and script imports unless links are turned off.
 */
package dk.lanlarex.dashboard;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.MenuBuilder;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.util.Parser;

import java.util.Hashtable;

public class DashboardViewer extends CodeunitPagecontent {

    static int defaultDashboardID = 1;
    String sqlWidgets = "SELECT * FROM widget ORDER BY SortOrder";
         
    @Override
    public String execute(Command c, Security s, Hashtable parameters) {

        displaySimpleMenuLogout=true;

        int dashboardID = Parser.getInteger((String) parameters.get(HttpNames.DASHBOARDID));
        if( dashboardID==0) dashboardID=defaultDashboardID;
        // Removing these leaves only widget parameters, which StatementHandler turns into %name%
        // values and whose emptiness lets Widget.renderOuter use its cache.
        parameters.remove(HttpNames.DASHBOARDID);
        parameters.remove(HttpNames.COMMAND);
        parameters.remove(HttpNames.HIDELINKS);

        try{
            return CacheWidgetOutput.getDashboardContainer(c).renderDashboard(dashboardID, c, s, parameters);
        } catch(Exception e){
            // Any failure, including an unknown dashboard id, is returned as page text instead of
            // thrown.
            return "Error: " + e.getMessage();
        }

    }

    public StringBuilder renderAsPage(Command c, Security s, Hashtable parameters) {

        boolean logoutButton = true;
        StringBuilder page = new StringBuilder();

        page.append(MenuBuilder.getSimpleMenu(c, s,logoutButton));

        if(!c.flagExport) page.append(ElementContent.getContentStart());
        page.append(execute(c, s, parameters));
        if(!c.flagExport) page.append(ElementContent.getContentEnd());

        if(!c.flagNoLinks) page.append(ScriptElements.jsImports(c));

        return page;
    }

}
