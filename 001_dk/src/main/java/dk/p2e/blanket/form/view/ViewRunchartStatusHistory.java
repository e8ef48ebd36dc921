/*
 * Shows the status history diagram of the current case type for a chosen period and status filter,
 * with a form for changing both. showData checks analyst rights, case access and that status
 * logging is enabled, then fills the period and filter fields from the request. getPage passes
 * those fields to StatusHistoryBuilder, which loads the date points and draws the diagram, and it
 * appends the selector form beneath.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.handler.status.StatusHistoryBuilder;
import dk.p2e.blanket.form.objects.IndicatorData;
import dk.p2e.blanket.form.objects.IndicatorView;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.MenuBuilder;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.util.Current;
import dk.p2e.util.Parser;

import java.util.Calendar;
import java.util.Hashtable;

public class ViewRunchartStatusHistory {

    Command command = null;
    Security security = null;

    // data query
    String periodStart = "1/1/2012";
    String periodEnd = "31/12/2012";
    // filter aka viewpoint
    int filterStatusID = 0;

    // data in query
    IndicatorData data = null;
    IndicatorView view = null;

    public ViewRunchartStatusHistory(Command command, Security security) {
        this.command = command;
        this.security = security;

        // init dates
        periodStart = Current.Day() + "/" + Current.Month() + "/" + (Current.Year() - 1);
        periodEnd = Current.Day() + "/" + Current.Month() + "/" + Current.Year();
    }

    public StringBuilder showData(Hashtable parameters) {
        if (!security.isAnalyst()) {
            return new StringBuilder("");
        }

        if (!security.displaySolutions.allow(command.SagID)) {
            return new StringBuilder("");
        }

        // Without status logging there is no history to draw, so a plain message is returned.
        if (!command.getDefinition().DOSTATUSLOG) {
            return new StringBuilder("No valid status log found");
        }

        Calendar now = Calendar.getInstance();
        periodStart = (String) parameters.get(HttpNames.QUERY_RUNCHART_FROM);
        periodEnd = (String) parameters.get(HttpNames.QUERY_RUNCHART_ENDS);
        // The view parameter is used here as the status filter; the form's select box sends the
        // chosen StatusID under that name.
        filterStatusID = Parser.getInteger(parameters.get(HttpNames.QUERY_RUNCHART_VIEW));

        if (periodEnd == null) {
            // Missing dates default to the whole current calendar year. Both use the year of the
            // same Calendar, which set leaves unchanged, and the month is shown +1 because
            // Calendar months start at 0.
            now.set(now.get(Calendar.YEAR), Calendar.DECEMBER, 31);
            periodEnd = now.get(Calendar.DATE) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR);
        }

        if (periodStart == null) {
            now.set(now.get(Calendar.YEAR), Calendar.JANUARY, 1);
            periodStart = now.get(Calendar.DATE) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR);
        }

        return getPage();
    }

    private StringBuilder getPage() {
        StringBuilder page = new StringBuilder();

        if (!command.flagNoLinks) {
            page.append(MenuBuilder.getListMenu(command, security));
            // Inserting at position 0 puts the script imports ahead of the menu that was just
            // appended.
            page.insert(0, ScriptElements.jsImports(command));
        }

        page.append(ElementContent.getContentStart());

        page.append(getHeaderTitle());
        StatusHistoryBuilder session = new StatusHistoryBuilder();
        // loadDatePointList has to run before getDiagram, which draws the points loaded here.
        session.loadDatePointList(periodStart, periodEnd, filterStatusID, command);

        page.append(session.getDiagram(command));

        page.append(getFormSelector());

        page.append(ElementContent.getContentEnd());
        return page;
    }

    /**
     * Header for data dashboard...
     */
    public String getHeaderTitle() {
        return ElementContent.wrapTableHeader(command.SagID,
                command.getDefinition(command.SagID).getDisplayName(command.getLanguageID()),
                command.language.HeaderStatusHistory);
    }

    private String getFormSelector() {
        StringBuilder form = new StringBuilder();
        form.append("<br/>");
        form.append(ElementInput.htmlHidden("SagID", command.SagID));
        // Submitting sends the open command with SagID, period and status filter as GET
        // parameters.
        form.append(ElementInput.htmlHidden(HttpNames.COMMAND, HttpNames.COMMAND_OPEN));
        form.append(" &nbsp; ");
        form.append(command.language.RunchartPeriod).append(": ");
        form.append(ElementInput.htmlInput(HttpNames.QUERY_RUNCHART_FROM, periodStart, 10, false) + " - ");
        form.append(ElementInput.htmlInput(HttpNames.QUERY_RUNCHART_ENDS, periodEnd, 10, false));
        form.append(" &nbsp; ");
        form.append(command.language.RunchartViewtype).append(": ");
        // Status options are limited to the current case type, and the current filter is
        // preselected.
        form.append(ElementInput.renderSelectBox(
                HttpNames.QUERY_RUNCHART_VIEW,
                "" + filterStatusID,
                "SELECT StatusID, Status FROM formstatus WHERE SagID = " + command.SagID,
                command.getConnection(),
                true));
        form.append(" &nbsp; ");
        form.append(ElementInput.htmlSubmitButton("Show", ""));
        return ElementContent.wrapFormGet(form.toString());
    }
}
