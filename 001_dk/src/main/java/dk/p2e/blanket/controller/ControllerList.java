/*
 * Builds list-style pages: plain and exported tables, counts, crosstabs, heatmaps, statistics,
 * calendars, charts, maps, and subtables of files, contacts, tasks and mails. handleResponse
 * applies saved-view changes and picks one FormViewList subclass from command.COMMAND. It then
 * runs that view with the query conditions taken from the request and writes the resulting
 * listQuery back to the session, so a later request can reuse it. buildQueryValues is shared with
 * the log controller, which extends this class.
 */
package dk.p2e.blanket.controller;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SessionNames;
import dk.p2e.blanket.form.handler.Query;
import dk.p2e.blanket.form.handler.ViewHandler;
import dk.p2e.blanket.form.view.FormViewCalendarMonth;
import dk.p2e.blanket.form.view.FormViewGantChart;
import dk.p2e.blanket.form.view.FormViewList;
import dk.p2e.blanket.form.view.FormViewListCount;
import dk.p2e.blanket.form.view.FormViewListDenormalize;
import dk.p2e.blanket.form.view.FormViewListDistributions;
import dk.p2e.blanket.form.view.FormViewListDistributionsExport;
import dk.p2e.blanket.form.view.FormViewListExport;
import dk.p2e.blanket.form.view.FormViewListGeoLocation;
import dk.p2e.blanket.form.view.FormViewListHeatmap;
import dk.p2e.blanket.form.view.FormViewListHeatmapInverse;
import dk.p2e.blanket.form.view.FormViewListPivotGrid;
import dk.p2e.blanket.form.view.FormViewListSearch;
import dk.p2e.blanket.form.view.FormViewListSubtableContacts;
import dk.p2e.blanket.form.view.FormViewListSubtableFiles;
import dk.p2e.blanket.form.view.FormViewListSubtableMails;
import dk.p2e.blanket.form.view.FormViewListSubtableTasks;
import dk.p2e.blanket.form.view.FormViewListSystem;
import dk.p2e.blanket.form.view.FormViewStatisticsANOVA2W;
import dk.p2e.blanket.form.view.FormViewStatisticsCategorize;
import dk.p2e.blanket.form.view.FormViewStatisticsFischerExact;
import dk.p2e.blanket.form.view.FormViewStatisticsPareto;
import dk.p2e.blanket.form.view.FormViewStatisticsRunchart;
import dk.p2e.blanket.form.view.FormViewStatisticsScatter;
import dk.p2e.blanket.form.view.FormViewStatisticsTest;
import dk.p2e.blanket.form.view.FormViewStatisticsVariable;
import dk.p2e.blanket.form.view.FormViewXtabulate;
import dk.p2e.blanket.form.view.RestContentListXML;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.RequestHelper;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ControllerList extends Controller {

    /**
     * Order matters here. Saved views are added or deleted first, then the view is chosen and
     * rendered. The query that is saved is whatever command.listQuery holds after showList has
     * run.
     */
    public static StringBuilder handleResponse(HttpServletRequest request,
            HttpServletResponse response, Command command, Security security) {
        // deny this operation during impersonation
        if (security.isImpersonation() && Policy.securityImpersonationDenyList) {
            // Impersonating users are refused only when the policy switch is on. The refusal is
            // returned as an error message, not thrown.
            return new StringBuilder(ElementContent.wrapErrorMessage(command.language.ErrorPermissionDenied));
        }
        if (command.flagSearchSession) {
            // search box
            FormViewListSearch list = new FormViewListSearch(command, security);
            // The search box starts from an empty condition table, so request query parameters are
            // ignored and nothing is saved to the session.
            return list.showList(new Hashtable());
        } else {
            // show list and add query to navigation
            handleViews(request, command, security);
            // handle different commands
            FormViewList table = null;
            // Each case only constructs the view. Rendering happens once after the switch, with
            // the shared query values.
            switch (command.COMMAND) {
            // show list of table with query parameters
            case Command.COMMAND_LIST:
                // This must run before the checks below, because it can set listAllRecords, which
                // selects the export view.
                handleListSubCommands(request, command);
                // When several options are present, the order of precedence is: denormalized, then
                // system format, then XML, then all records, with the plain list last.
                if (RequestHelper.has(request, HttpNames.LIST_DENORMALIZE)) {
                    table = new FormViewListDenormalize(command, security);
                } else if (RequestHelper.has(request, HttpNames.LIST_SYSFORMAT)) {
                    table = new FormViewListSystem(command, security);
                } else if (command.itemExportXML) {
                    table = new RestContentListXML(command, security);
                } else if (command.listAllRecords) {
                    table = new FormViewListExport(command, security);
                } else {
                    table = new FormViewList(command, security);
                }
                break;
            // show the total count without displaying values
            case Command.COMMAND_SUMS:
                table = new FormViewListCount(command, security);
                break;
            case Command.COMMAND_STAT:
                table = new FormViewStatisticsTest(command, security);
                break;
            // show crosstable and a pivot variable
            case Command.COMMAND_XTAB:
                table = new FormViewXtabulate(command, security);
                break;
            // show heatmap
            case Command.COMMAND_HEAT:
                // Heatmaps honour the same list options as COMMAND_LIST. A static policy switch
                // chooses between the two heatmap views.
                handleListSubCommands(request, command);
                if (Policy.heatmapInvertAxis) {
                    table = new FormViewListHeatmapInverse(command, security);
                } else {
                    table = new FormViewListHeatmap(command, security);
                }
                break;
            // show distributions
            case Command.COMMAND_DIST:
                // A template ID selects the export variant of the distribution view.
                if (command.hasTemplateID()) {
                    table = new FormViewListDistributionsExport(command,
                            security);
                } else {
                    table = new FormViewListDistributions(command, security);
                }
                break;
            // show all related files
            case Command.COMMAND_FILE:
                table = new FormViewListSubtableFiles(command, security);
                // Hands the view the files query saved by an earlier request. The attribute is
                // null until one has been saved. Its key does not include SagID, so only one such
                // query is kept per session.
                command.subtableQuery = (Query) request.getSession()
                        .getAttribute(SessionNames.SESSION_FILEQUERY);
                break;
            // show all related contacts
            case Command.COMMAND_NAME:
                table = new FormViewListSubtableContacts(command, security);
                command.subtableQuery = (Query) request.getSession()
                        .getAttribute(SessionNames.SESSION_NAMEQUERY);
                break;
            // show all related tasks
            case Command.COMMAND_TASK:
                table = new FormViewListSubtableTasks(command, security);
                command.subtableQuery = (Query) request.getSession()
                        .getAttribute(SessionNames.SESSION_TASKQUERY);
                break;
            // show all related mails
            case Command.COMMAND_MAIL:
                table = new FormViewListSubtableMails(command, security);
                command.subtableQuery = (Query) request.getSession()
                        .getAttribute(SessionNames.SESSION_MAILQUERY);
                break;
            // A find command renders with the plain list view. Unlike COMMAND_LIST, it skips the
            // sub-command flags and its query is not saved afterwards.
            case Command.COMMAND_FIND:
                table = new FormViewList(command, security);
                break;
            case Command.COMMAND_STAV:
                table = new FormViewStatisticsVariable(command, security);
                break;
            case Command.COMMAND_STAS:
                table = new FormViewStatisticsScatter(command, security);
                break;
            case Command.COMMAND_STAA:
                table = new FormViewStatisticsANOVA2W(command, security);
                break;
            case Command.COMMAND_STAP:
                table = new FormViewStatisticsPareto(command, security);
                break;
            case Command.COMMAND_STAC:
                table = new FormViewStatisticsCategorize(command, security);
                break;
            case Command.COMMAND_STAF:
                table = new FormViewStatisticsFischerExact(command, security);
                break;
            case Command.COMMAND_STAR:
                table = new FormViewStatisticsRunchart(command, security);
                break;
            case Command.COMMAND_CALM:
                table = new FormViewCalendarMonth(command, security);
                break;
            case Command.COMMAND_GANT:
                table = new FormViewGantChart(command, security);
                break;
            case Command.COMMAND_MAPS:
                table = new FormViewListGeoLocation(command, security);
                break;
            case Command.COMMAND_GRID:
                table = new FormViewListPivotGrid(command, security);
                break;
            default:
                break;
            }
            // show list
            Hashtable parameters = buildQueryValues(request);
            // Also stored on the command, so views can read the same conditions through
            // requestParameters.
            command.requestParameters = parameters;
            StringBuilder display = table.showList(parameters);
            // save query to session
            switch (command.COMMAND) {
            // The last list query is kept twice. The first copy goes in the session under
            // SESSION_LASTQUERY plus "-" plus the SagID, so SagID 42 gives a key ending in "-42".
            // The second goes in the user's security queries for that SagID.
            case Command.COMMAND_LIST:
                request.getSession().setAttribute(
                        SessionNames.SESSION_LASTQUERY + "-" + command.SagID,
                        command.listQuery);
                // save last query to user security
                security.queries.setQuery(command.SagID, command.listQuery);
                break;
            // child querys
            case Command.COMMAND_FILE:
                // Subtable queries are written back under the same keys they were read from before
                // rendering, which closes the round trip started in the first switch.
                request.getSession().setAttribute(
                        SessionNames.SESSION_FILEQUERY, command.listQuery);
                break;
            case Command.COMMAND_NAME:
                request.getSession().setAttribute(
                        SessionNames.SESSION_NAMEQUERY, command.listQuery);
                break;
            case Command.COMMAND_TASK:
                request.getSession().setAttribute(
                        SessionNames.SESSION_TASKQUERY, command.listQuery);
                break;
            case Command.COMMAND_MAIL:
                request.getSession().setAttribute(
                        SessionNames.SESSION_MAILQUERY, command.listQuery);
                break;
            default:
                break;
            }
            return display;
        }
    }

    /**
     * Flags are only switched on, never off, so a value already set on the Command stays set. All
     * fields and all records also need their Policy switch. The other options take effect whenever
     * their parameter is present.
     */
    private static void handleListSubCommands(HttpServletRequest request,
            Command c) {
        // expand fields
        if ((RequestHelper.has(request, HttpNames.LIST_ALLFIELDS) && Policy.doListShowAllFields)) {
            c.listAllColumns = true;
        }
        // expand records
        if ((RequestHelper.has(request, HttpNames.LIST_ALLRECORDS) && Policy.doListShowAllRecords)) {
            c.listAllRecords = true;
        }
        // get parents
        if (RequestHelper.has(request, HttpNames.LIST_GETPARENTS)) {
            c.listGetParents = true;
        }
        // get children
        if (RequestHelper.has(request, HttpNames.LIST_GETCHILDREN)) {
            c.listGetChildren = true;
        }
        // get view/edit links
        if (RequestHelper.has(request, HttpNames.LIST_VIEWEDIT)) {
            c.listViews = true;
        }
        // search link
        if (RequestHelper.has(request, HttpNames.LIST_SEARCH)) {
            c.listSearch = true;
            // The search type is read from the same parameter that enables the search link.
            c.listSearchType = RequestHelper
                    .getInteger(request, HttpNames.LIST_SEARCH);
        }
    }

    /**
     * Both actions use the current user ID and the Command's connection. If a request carries
     * both, the new link is added before the delete runs.
     */
    private static void handleViews(HttpServletRequest request, Command c,
            Security security) {
        if (RequestHelper.has(request, HttpNames.NEWQUERYNAME)) {
            String qName = RequestHelper.get(request, HttpNames.NEWQUERYNAME);
            // The saved link stores the Command's current link parameters under the given name for
            // this SagID.
            ViewHandler
                    .addNewLink(c.SagID, security.getUserID(), qName, c
                            .getLinkParameters(), c.getConnection());
        }
        // if delete was given
        if (RequestHelper.has(request, HttpNames.LINKDELETE)) {
            // A LINKDELETE value that is not a whole number makes Integer.parseInt throw
            // NumberFormatException, which propagates out of handleResponse.
            ViewHandler.deleteLink(Integer.parseInt(RequestHelper.get(request,
                    HttpNames.LINKDELETE)), security.getUserID(), c
                    .getConnection());
        }
    }

    /**
     * Collects every parameter whose name starts with QUERY_PREFIX. List and log views receive
     * this Hashtable as their conditions.
     */
    protected static Hashtable buildQueryValues(HttpServletRequest request) {
        Hashtable result = RequestHelper.buildHashtableFromRequest(request,
                HttpNames.QUERY_PREFIX);
        // alias field/value pair becomes the first query condition
        if (Policy.allowAliasQueryParameters
                && RequestHelper.has(request, HttpNames.ALIAS_FIELD)
                && RequestHelper.has(request, HttpNames.ALIAS_VALUE)) {
            // The alias is written as condition number 1, so it replaces any field, value and
            // operator already sent for slot 1. Both alias parameters must be present and the
            // policy must be on. Values are read with getSafe, not get.
            result.put(HttpNames.QUERY_FIELD_PREFIX + "1", RequestHelper
                    .getSafe(request, HttpNames.ALIAS_FIELD));
            result.put(HttpNames.QUERY_VALUE_PREFIX + "1", RequestHelper
                    .getSafe(request, HttpNames.ALIAS_VALUE));
            result.put(HttpNames.QUERY_OPERATOR_PREFIX + "1", "1");
        }
        return result;
    }
}
