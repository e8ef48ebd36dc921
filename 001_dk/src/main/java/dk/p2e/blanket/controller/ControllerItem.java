/*
 * Serves single-record requests. It first adjusts the Command for edit rights and session state,
 * then hands it to exactly one form view, checking exports and the test builder before ordinary
 * display. Form data comes from parameters with the data prefix and is stored on the Command for
 * the view. Only the plain form path can answer with a redirect, which is set on the response
 * while the page body is still returned.
 */
package dk.p2e.blanket.controller;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.view.FormViewSingle;
import dk.p2e.blanket.form.view.FormViewSingleExport;
import dk.p2e.blanket.form.view.FormViewSingleQuestionaire;
import dk.p2e.blanket.form.view.FormViewSingleSearch;
import dk.p2e.blanket.form.view.FormViewSingleSelenium;
import dk.p2e.blanket.form.view.FormViewSingleXML;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.RequestHelper;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ControllerItem extends Controller {

    public static StringBuilder handleResponse(HttpServletRequest request,
            HttpServletResponse response, Command c, Security security) {
        // The parent data ID is taken only for edit requests. An edit is downgraded to a show
        // request when data is read-only for this user or a search session is active, so later
        // views see a non-editing Command.
        if (c.itemEdit) {
            if (RequestHelper.has(request, HttpNames.REF_PARENTDATAID)) {
                c.setParentDataID(RequestHelper.get(request,
                        HttpNames.REF_PARENTDATAID));
            }
            // check for readonly
            if (security.isDataReadOnly() || c.flagSearchSession) {
                c.itemEdit = false;
                c.COMMAND = Command.COMMAND_SHOW;
            }
        }
        // A search session returns here, before subform marking, exports and parameter collection.
        if (c.flagSearchSession) {
            FormViewSingleSearch page = new FormViewSingleSearch();
            return page.showForm(c, security, null);
        }
        // subform
        if (RequestHelper.has(request, HttpNames.SUBFORM_SESSION)) {
            c.flagSubform = true;
        }
        // if xml
        if (c.itemExportXML) {
            // Exports and the test builder are checked in this order and return before
            // requestParameters is set from this request.
            FormViewSingleXML table = new FormViewSingleXML();
            return table.showForm(c, security);
        } else if (c.itemExportFile) {
            FormViewSingleExport table = new FormViewSingleExport();
            return table.showForm(c, security, null);
        } else if (c.itemBuildTest) {
            FormViewSingleSelenium v = new FormViewSingleSelenium();
            return v.showForm(c, security, RequestHelper
                    .buildHashtableFromRequest(request, ""));
        }
        // build hashtable
        Hashtable parameters = RequestHelper.buildHashtableFromRequest(request,
                HttpNames.DATA_PREFIX);
        c.requestParameters = parameters;
        // if questionaire
        if (RequestHelper.has(request, HttpNames.STEP_WANTED)) {
            // questionaire
            int nextStepNumber = RequestHelper.getIntegerLast(request,
                    HttpNames.STEP_WANTED);
            int thisStepNumber = RequestHelper.getIntegerLast(request,
                    HttpNames.STEP_CURRENT);
            int prevStepNumber = RequestHelper.getIntegerLast(request,
                    HttpNames.STEP_CURRENT);
            // The presence of STEP_WANTED alone switches to the stepped questionnaire form.
            c.flagStepping = true;
            FormViewSingleQuestionaire table = new FormViewSingleQuestionaire();
            return table.showForm(c, security, parameters, prevStepNumber,
                    thisStepNumber, nextStepNumber);
        } else {
            FormViewSingle table = new FormViewSingle();
            StringBuilder output = table.showForm(c, security, parameters);
            // The Location header with status 301 sends the browser to urlRedirect. The returned
            // output still becomes the body.
            if (table.isRedirect) {
                // goto next page
                response.setHeader("Location", table.urlRedirect);
                response.setStatus( HttpServletResponse.SC_MOVED_PERMANENTLY );
            }
            return output;
        }
    }
}
