/*
 * Turns one request into page content by choosing a handler from the mode flags on the Command.
 * List, item and log requests go to the sibling controllers. Sync, recalculation, code-unit and
 * the main menu or dashboard are handled here. Every path returns the built content as a
 * StringBuilder and does not write to the response. The administrator-only paths refuse by
 * throwing an exception, which the caller must handle.
 */
package dk.p2e.blanket.controller;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.Synchronize;
import dk.p2e.blanket.form.ValueRecalculate;
import dk.p2e.blanket.form.server.ServerInstance;
import dk.p2e.blanket.form.synchronize.SynchronizeWizardView;
import dk.p2e.blanket.form.synchronize.uuid.UuidHandler;
import dk.p2e.blanket.form.view.ViewCodeunit;
import dk.p2e.blanket.form.view.ViewMainMenu;
import dk.p2e.blanket.form.view.ViewMainMenuAccordion;
import dk.p2e.blanket.form.view.ViewMainMenuSearch;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.RequestHelper;
import dk.lanlarex.dashboard.DashboardViewer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dispatches a request to the controller matching the command mode.
 */
public class Controller {
    /**
     * Flags are tested in a fixed order and the first true one wins, so a Command with both
     * listMode and itemMode set is handled as a list request. With no flag set, the main page is
     * shown.
     */
    public static StringBuilder handleResponse(HttpServletRequest request,
            HttpServletResponse response, Command c, Security security)
            throws Exception {
        if (c.listMode) {
            return ControllerList.handleResponse(request, response, c, security);
        } else if (c.itemMode) {
            return ControllerItem.handleResponse(request, response, c, security);
        } else if (c.logsMode) {
            return ControllerLogs.handleResponse(request, response, c, security);
        } else if (c.syncMode) {
            return doSync(request, c, security);
        } else if (c.calcMode) {
            return doCalc(request, c, security);
        } else if (c.codeMode) {
            return doCode(request, c, security);
        } else {
            return doMain(request, c, security);
        }
    }

    private static StringBuilder doMain(HttpServletRequest request, Command c,
            Security security) {
        // Only presence counts, so a parameter sent with an empty value still turns hidden menu
        // entries on.
        boolean showHidden = request.getParameter(HttpNames.MENU_SHOW_HIDDEN) != null;
        if (c.flagSearchSession) {
            ViewMainMenuSearch v = new ViewMainMenuSearch();
            return v.showList(c, security, showHidden);
        } else if (c.mainDashboard) {
            DashboardViewer board = new DashboardViewer();
            return board.renderAsPage(c, security, RequestHelper
                    .buildHashtableFromRequest(request, ""));
        } else {
            if (Policy.doMainMenuAccordion) {
                ViewMainMenuAccordion v = new ViewMainMenuAccordion();
                return v.showList(c, security, showHidden);
            } else {
                ViewMainMenu v = new ViewMainMenu();
                return v.showList(c, security, showHidden);
            }
        }
    }

    /**
     * Without STEP_WANTED, the one-shot deploy or build runs. Once the wizard posts a step, the
     * request goes to the wizard instead.
     */
    private static StringBuilder doSync(HttpServletRequest request, Command c,
            Security security) throws Exception {
        if (!security.isAdministrator()) {
            throw new Exception("Operation only allowed for administrators");
        }
        if (request.getParameter(HttpNames.STEP_WANTED) == null) {
            // Newlines in the plain-text report become <br/> so it shows line by line as HTML.
            String display = Synchronize.deployToLiveOrBuildTest(c).toString()
                    .replaceAll("\n", "<br/>");
            // These run only after the deploy has returned, so caches, permissions and missing
            // UUIDs are refreshed against the deployed state. If the deploy throws, none of them
            // run.
            ServerInstance.clearCacheAll();
            ServerInstance.permissionsChanged();
            UuidHandler.updateMissingUUID();
            return new StringBuilder(display);
        }
        return SynchronizeWizardView.execute(request, c, security);
    }

    private static StringBuilder doCalc(HttpServletRequest request, Command c,
            Security security) throws Exception {
        // only allow this function for administrators
        if (!security.isAdministrator()) {
            throw new Exception("Operation only allowed for administrators");
        }
        String display = ValueRecalculate.refreshValues(c.SagID).toString()
                .replaceAll("\n", "<br/>");
        return new StringBuilder(display);
    }

    private static StringBuilder doCode(HttpServletRequest request, Command c,
            Security security) {
        ViewCodeunit v = new ViewCodeunit();
        return v.showList(c, security, RequestHelper.buildHashtableFromRequest(
                request, ""));
    }
}
