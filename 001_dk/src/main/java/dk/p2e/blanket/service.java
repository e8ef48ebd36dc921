/*
 * Renders an administrator console as a single HTML page: it runs whichever maintenance actions
 * the request names and reports the result as a heading plus details. Three password-gated
 * shortcuts come before any session handling: an XML status report, the OLAP schema and a full
 * cache reset. Otherwise the session user is resolved or the client is redirected to login, and
 * only administrators get further. Each menu action is tested through doExcute, which also appends
 * that action's link to menuFunctions while menuMissing is set. addSectionFirst, addSection and
 * addSectionEnd wrap those links into nested sections, and menuMissing is cleared once a page has
 * been written, so the menu is built once per servlet instance.
 */
package dk.p2e.blanket;

import dk.p2e.blanket.builder.appstore.InstallPackageDialog;
import dk.p2e.blanket.codeunit.ImportJarLibrary;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.ApplicationCacheHandler;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.ResumeHandler;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.SessionNames;
import dk.p2e.blanket.form.server.MaintenenceWarning;
import dk.p2e.blanket.form.server.ServerInstance;
import dk.p2e.blanket.form.server.ServerInterface;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.blanket.form.server.UserOnlineList;
import dk.p2e.blanket.form.server.function.Actions;
import dk.p2e.blanket.form.server.function.InfoApplication;
import dk.p2e.blanket.form.server.function.InfoEnvironment;
import dk.p2e.blanket.form.server.function.Rebuild;
import dk.p2e.blanket.form.server.function.SqlHandlerUI;
import dk.p2e.blanket.form.server.function.StatusReport;
import dk.p2e.blanket.form.server.function.TokenGeneratorUI;
import dk.p2e.blanket.form.template.FileTemplateLoader;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.blanket.olap.SaikuDataSource;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.RequestHelper;
import dk.lanlarex.codeunit.common.MemoryStatistics;
import dk.lanlarex.lucene.index.ServiceIndexDataStore;
import dk.lanlarex.lucene.index.ServiceIndexFileQueue;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Administrator service pages
 */
public class service extends HttpServlet {

	/**
	 * There is no setup here; the first request builds the menu lazily.
	 */
	public void init() throws ServletException {
	}

	/**
	 * Processes requests for both HTTP
	 * <code>GET</code> and
	 * <code>POST</code> methods.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @throws ServletException
	 *             if a servlet-specific error occurs
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// Output management
		if (RequestHelper.has(request, Policy.healthMonitorPassword)) {
			// The health monitor password serves as a parameter name. Its presence alone returns
			// the XML status report, before any session or administrator check.
			response.setContentType("text/xml");
			PrintWriter out = response.getWriter();
			try {
				out.println(StatusReport.getXmlStatusReport());
				// The return inside try still runs the finally block, so the writer is closed.
				return;
			} finally {
				out.close();
			}
		}

		// Schema export and cache reset need both their policy switch and the matching password
		// parameter, whereas the health report needs only the parameter.
		if (Policy.allowRemoteOlapSchema
				&& RequestHelper.has(request, Policy.olapSchemaPassword)) {
			SaikuDataSource.parseSchemaContent(response.getWriter());
			return;
		}

		if (Policy.allowRemoteCacheReset
				&& RequestHelper.has(request, Policy.cacheResetNowPassword)) {
			ServerInstance.clearCacheAll();

			PrintWriter out = response.getWriter();
			try {
				// An empty body is written only so that a response exists. Write errors are
				// ignored.
				out.write("");
			} catch (Exception e) {
			} finally {
				out.close();
			}

			return;
		}

		HttpSession session = request.getSession(true);
		// A Security object already cached in the session is reused as is. Otherwise it is rebuilt
		// from the stored user id.
		Security user = (Security) session.getAttribute(SessionNames.SESSION_SECURITY);

		// Not logged in
		if (user == null) {

			int UserID = Parser.getInteger((String) session
					.getAttribute(SessionNames.SESSION_USERID));

			// Rebuilding also caches the Security in the session and registers the user as online,
			// so later requests skip this branch.
			if (UserID > 0) {
				user = SecurityFactory.getUser(UserID);
				session.setAttribute(SessionNames.SESSION_SECURITY, user);
				UserOnlineList.addUser(user.getUserID(), user);

			} else {
				// Save parameters and request login
				session.setAttribute(SessionNames.SESSION_LASTPARAMETERS, request.getQueryString());
				// Nothing else runs for a session without a user. The pending query string stays
				// in the session under SESSION_LASTPARAMETERS.
				response.sendRedirect("./" + HttpNames.SERVLET_LOGIN);
				return;
			}
		}

		// Non-administrators get a ServletException rather than a page.
		if (!user.isAdministrator()) {
			throw new ServletException("Administrator priviliges required");
		}

		// Jump from the SystemFields list :)
		if (RequestHelper.has(request, "SystemFieldName")) {
			Connection conn = null;
			try {
				conn = DbConnection.getConnectionLive();
				int SagID = RequestHelper.getInteger(request, "SagID");
				// The field name is the text after the NB_DATA_ marker, so "NB_DATA_Amount" gives
				// "Amount". Without the marker, index 1 is out of range and the catch skips the
				// redirect.
				String fieldName = (request.getParameter("SystemFieldName").split("NB_DATA_"))[1];
				// Looks up the FeltID of that system field name within form SagID to build the
				// single-field editor URL.
				int fieldId = DbConnection.dLookupInt("FeltID", DbNames.FORMFELT,
						"FeltSystemNavn='" + DbConnection.escapeSQL(fieldName) + "' AND SagID="
								+ SagID, conn);
				String redirectUrl = "FormFieldSingle.do?SagID=" + SagID + "&FeltID=" + fieldId;
				response.sendRedirect(redirectUrl);
			} catch (Exception e) {
			} finally {
				DbClose.close(conn);
			}
		}

		// These defaults are shown when the request names no action. Each matching action below
		// overwrites message and either replaces or appends to details, so with several action
		// parameters the last match sets the heading.
		String message = "No actions executed";
		StringBuilder details = new StringBuilder();

		// isLive is read once here and used only by the measurement save action.
		boolean isLive = RequestHelper.isSessionLive(request);

		// /////////////////////////////////////////////////////////
		// /////////////////////////////////////////////////////////
		// Actions
		// /////////////////////////////////////////////////////////
		// /////////////////////////////////////////////////////////

		addSectionFirst("Admin tools");

		// Each doExcute call both registers a menu link while the menu is being built and tests
		// for its parameter. The order of these blocks is therefore also the menu order within
		// each section.
		if (doExcute(request, HttpNames.SERVICE_BUILDTOKEN)) {
			message = "Security token generator";
			details = TokenGeneratorUI.getFormAndResults(request);
		}

		if (doExcute(request, HttpNames.SERVICE_SQLCLIENT)) {

			// Statements are handled only under allowSqlStatements. An empty statement shows the
			// input form; otherwise the statement and its verification code are passed to
			// SqlHandlerUI.
			if (Policy.allowSqlStatements) {

				String sql = RequestHelper.get(request, HttpNames.SQL_STATEMENT);
				String verificationCode = RequestHelper.get(request, HttpNames.SQL_RESPONSE);

				if (Parser.isEmpty(sql)) {
					message = "Define statement";
					details = SqlHandlerUI.getForm();

				} else {
					message = "Statement result";
					details = new StringBuilder(SqlHandlerUI.getResults(sql, verificationCode));
				}

			} else {
				message = "SQL statements diabled";
				details = new StringBuilder("Set policy [allowSqlStatements] to 'true'");
			}
		}

		if (doExcute(request, HttpNames.SERVICE_PACKAGEINSTALL)) {

			// The action parameter's value is the package id. Installing takes two requests: first
			// an accept form, then, once an SSO challenge value is present, the install result.
			String packageID = request.getParameter(HttpNames.SERVICE_PACKAGEINSTALL);

			if (Parser.isEmpty(packageID)) {
				message = "Choose package to install";
				details = InstallPackageDialog.getAppstoreLinkAndForm();
			} else {

				String challenge = request.getParameter(HttpNames.LOGIN_SSOCHALLENGE);

				if (challenge == null) {
					message = "Verify package";
					details.append(InstallPackageDialog.getAcceptForm(packageID));
				} else {
					message = "Package installed";
					details.append(InstallPackageDialog.getInstallResult(packageID, challenge));
				}

			}

		}

		if (doExcute(request, HttpNames.SERVICE_MONITORLINK)) {
			message = "Monitor page opened";
			// Opens the status page by using the health monitor password as the query string,
			// which the shortcut at the top of processRequest answers.
			details = new StringBuilder("<script>window.open('?" + Policy.healthMonitorPassword
					+ "');</script>");
		}

		// /////
		// /////
		// Information
		// /////
		// /////

		addSection("Information");

		if (doExcute(request, HttpNames.SERVICE_USERSONLINE)) {
			// The heading carries the online count, for example "Users online (3)", and the list
			// is appended to details.
			message = "Users online (" + UserOnlineList.countUsersOnline() + ")";
			details.append(UserOnlineList.getHtmlListName());
		}

		if (doExcute(request, HttpNames.SERVICE_RECENTERRORS)) {
			message = "Last 10 errors";
			details.append(EventHandler.getRenderRecentErrorList());
		}

		if (doExcute(request, HttpNames.SERVICE_SERVERSTATUS)) {
			message = "Server status";
			details.append(InfoApplication.getServerStatus());
		}

		if (doExcute(request, HttpNames.SERVICE_SYSTEMINFO)) {
			message = "System information";
			details = InfoEnvironment.getSystemInformation();
		}

		if (doExcute(request, HttpNames.SERVICE_MEMORYUSAGE)) {
			message = "Memory statistics";
			details = MemoryStatistics.getReportSafe(false);
		}

		if (doExcute(request, HttpNames.SERVICE_DBCATALOG)) {
			message = "Database runtime variables";
			details = InfoEnvironment.listDatabaseVariables();
		}

		if (doExcute(request, HttpNames.SERVICE_LICENSEINFO)) {
			message = "Usage information";
			details.append(InfoApplication.getUsageInformationReport());
		}

		if (doExcute(request, HttpNames.SERVICE_LISTFOLDERS)) {
			message = "Listing folders";
			details = InfoApplication.listSystemFolders();
		}

		if (doExcute(request, HttpNames.SERVICE_DBCHANGES)) {
			message = "Changes needed " + request.getContextPath();
			details = InfoApplication.listRequiredDbChanges(getServletContext());
		}

		addSection("Cache control");

		// This is the same full clear as the password shortcut at the top, but it sits behind the
		// administrator check.
		if (doExcute(request, HttpNames.SERVICE_CACHECLEAR)) {
			ServerInstance.clearCacheAll();
			message = "Cache cleared";
		}

		if (doExcute(request, HttpNames.SERVICE_CACHEENABLE)) {
			ApplicationCacheHandler.enableCache();
			message = "Cache ENABLED";
		}

		if (doExcute(request, HttpNames.SERVICE_CACHEDISABLE)) {
			ApplicationCacheHandler.disableCache();
			message = "Cache DISABLED";
		}

		// After reloading, the overloaded policy details are appended so the page shows which
		// values took effect.
		if (doExcute(request, HttpNames.SERVICE_RELOADPOLICY)) {
			ServerInstance.handlePoliciesChanged();
			message = "Policies reloaded";
			details.append(ServerInterface.getOverloadedPolicyDetails());
		}

		if (doExcute(request, HttpNames.SERVICE_RELOADPERMISSIONS)) {
			ServerInstance.permissionsChanged();
			message = "Permissions reloaded";
		}

		if (doExcute(request, HttpNames.SERVICE_SESSIONTIMEOUT)) {
			// A limit of 1800 seconds reads "1800 seconds (30 min)". Integer division drops
			// partial minutes, so 90 seconds shows as 1 min.
			int sec = session.getMaxInactiveInterval();
			message = "Session lifetime is " + sec + " seconds (" + sec / 60 + " min)";
		}

		// /////////////////////////////////////////////////////////
		// /////
		// Rebuild resources
		// /////
		// /////////////////////////////////////////////////////////

		addSection("Rebuild artifacts");

		if (doExcute(request, HttpNames.SERVICE_LANGUAGE)) {
			// Language reset takes two requests. The first shows a button linking back with the
			// confirm parameter, and only that confirmed request rebuilds the languages.
			if (RequestHelper.has(request, HttpNames.SERVICE_CONFIRM_ACTION)) {
				message = "Langauge reset complete";
				details = Rebuild.rebuildLanguages();
			} else {
				// Builds "service?" followed by the language action and the confirm action, each
				// set to 1, so the confirmed request reaches both tests above.
				String url = "service?" + HttpNames.SERVICE_LANGUAGE + "=1&"
						+ HttpNames.SERVICE_CONFIRM_ACTION + "=1";
				message = "Please confirm langauge reset";
				details.append("<a class='btn btn-primary codeunitButton' href='").append(url)
						.append("'><span>Confirm language overwrite</span></a>");
			}
		}

		if (doExcute(request, HttpNames.SERVICE_REBUILDFOLDER)) {
			message = "System folders recreated";
			ServerInstance.ensureAllFolders();
		}

		if (doExcute(request, HttpNames.SERVICE_REBUILDCUBES)) {
			message = "Cubes rebuilt succesfully !";
			details = Rebuild.rebuildCubes();
		}

		if (doExcute(request, HttpNames.SERVICE_REFRESHBASEDATA)) {
			message = "Base data reinstalled !";
			details = Rebuild.rebuildBaseData();
		}

		if (doExcute(request, HttpNames.SERVICE_REBUILDVIEWS)) {
			message = "Views rebuilt succesfully !";
			details = Rebuild.rebuildViews();
		}

		if (doExcute(request, HttpNames.SERVICE_REFRESHTEMPLATES)) {
			FileTemplateLoader.removeTemplates();
			message = "All template cache files removed";
		}

		// A failed replication only changes the heading; the exception itself is not shown.
		if (doExcute(request, HttpNames.SERVICE_REFRESHRESUME)) {
			try {
				ResumeHandler.buildAll();
				message = "All Resume replicated to share";
			} catch (Exception e) {
				message = "Resume replication failed";
			}
		}

		// Refresh
		if (doExcute(request, HttpNames.SERVICE_REFRESHTEMPLATES)) {
			FileTemplateLoader.removeTemplates();
			message = "All template cache files removed";
		}

		// Because && skips doExcute when the policies are off, the index actions appear in the
		// menu only if a full-text policy was on when the menu was built.
		if ((Policy.fulltextIndexData || Policy.fulltextIndexFile)
				&& doExcute(request, HttpNames.SERVICE_INDEXPROCESS)) {
			ServiceIndexDataStore.executeStandalone();
			message = "Blob indexer started";
		}

		if (Policy.fulltextIndexFile && doExcute(request, HttpNames.SERVICE_INDEXFILES)) {
			// The file queue's own result string becomes the heading.
			message = ServiceIndexFileQueue.executeStandalone();
		}

		// /////////////////////////////////////////////////////////
		// /////
		// Events
		// /////
		// /////////////////////////////////////////////////////////

		addSection("Server actions");

		if (doExcute(request, HttpNames.SERVICE_SENDTESTMAIL)) {
			// Actions that return a status string use it directly as the heading.
			message = Actions.sendTestMail();
		}

		if (doExcute(request, HttpNames.SERVICE_SAVEMEASURE)) {
			// isLive selects which measure store is used and is passed again to the save.
			ServerRessources.getMeasure(isLive).saveMeasureAll(isLive);
			message = "All measurements saved to database";
		}

		if (doExcute(request, HttpNames.SERVICE_SAVEEVENTS)) {
			EventHandler.saveEvents(false);
			message = "All events saved to database";
		}

		if (doExcute(request, HttpNames.SERVICE_ENCRYPTPASSWORDS)) {
			message = Actions.encryptPasswords();
		}

		if (doExcute(request, HttpNames.SERVICE_LOADLIBRARIES)) {
			message = ImportJarLibrary.downloadJarFiles();
		}

		if (doExcute(request, HttpNames.SERVICE_SIGNALMAINTENCE)) {
			MaintenenceWarning.signalMaintenence();
			// The heading shows the maintenance message that is now active.
			message = "Message active: " + MaintenenceWarning.getMessage();
		}

		if (doExcute(request, HttpNames.SERVICE_SIGNALEMERGENCY)) {
			MaintenenceWarning.signalEmergency();
			message = "User logins disabled.<br/>Message active: "
					+ MaintenenceWarning.getMessage();
		}

		if (doExcute(request, HttpNames.SERVICE_SIGNALCLEAR)) {
			MaintenenceWarning.clearMessages();
			message = "Messages cleared !";
		}

		// Closes the last section. It has to follow the final doExcute so that every link sits
		// inside a section.
		addSectionEnd();

		// Policy.defaultHtmlEncoding is passed as the content type of the page.
		response.setContentType(Policy.defaultHtmlEncoding);
		PrintWriter out = response.getWriter();
		try {

			out.println("<html>");
			out.println("<head>");
			out.println("<title>TS service functions</title>");
			out.println(ElementContent.getStyleImportBasic());
			out.println("</head>");
			out.println("<body class='tsServerFunctions'>");

			out.println("<div class='menu'>");
			out.println("<ul id='nav'>");
			// menuFunctions holds the markup built by earlier requests, so every page repeats the
			// same menu.
			out.println(menuFunctions.toString());
			out.println("</ul>");
			out.println("</div>");

			out.println("<div class='content'>");
			out.println("<h1>" + message + "</h1>");
			// details is written as raw HTML, which is how action results carry forms, links and
			// script.
			out.println(details.toString());

			out.println("</div>");

			out.println("</body>");
			out.println("</html>");
		} finally {
			out.close();
		}

		// Only run once
		menuMissing = false;

	}

	/**
	 * menuMissing and menuFunctions are instance fields, so all requests to this servlet share one
	 * menu. Links are appended only while menuMissing is true.
	 */
	boolean menuMissing = true;
	StringBuilder menuFunctions = new StringBuilder();

	/**
	 * Opens the first section without closing anything. addSection closes the previous section
	 * before it opens the next one.
	 */
	private void addSectionFirst(String sectionName) {
		if (menuMissing) {
			menuFunctions.append("<li>" + sectionName + "<ul>");
		}
	}

	private void addSection(String sectionName) {
		if (menuMissing) {
			menuFunctions.append("</ul></li>");
			menuFunctions.append("<li>" + sectionName + "<ul>");
		}
	}

	private void addSectionEnd() {
		if (menuMissing) {
			menuFunctions.append("</ul></li>");
		}
	}

	/**
	 * Returns true when the request has a parameter named after the function, whatever its value.
	 */
	private boolean doExcute(HttpServletRequest request, String function) {
		if (menuMissing) {
			menuFunctions.append(getLink(function));
		}
		return RequestHelper.has(request, function);
	}

	/**
	 * Builds a menu link; upper case letters after the first become a space
	 * and a lower case letter, i.e. "DforminfoRefresh" is shown as
	 * "Dforminfo&nbsp;refresh"
	 */
	private String getLink(String function) {

		// Any character that upper-casing leaves unchanged starts a new word, digits included. For
		// example, "cacheClear" becomes "cache&nbsp;clear" and "sql2" becomes "sql&nbsp;2".
		StringBuilder name = new StringBuilder("");
		// The first character is copied as is, so a leading capital letter is kept and gets no
		// space before it.
		name.append(function.charAt(0));

		for (int i = 1; i < function.length(); i++) {
			String n = "" + function.charAt(i);
			if (n.toUpperCase().equals(n)) {
				name.append("&nbsp;").append(n.toLowerCase());
			} else {
				name.append(n);
			}
		}

		// The raw function name becomes the whole query string, which is the same name doExcute
		// tests for.
		return "<li><a href=\"?" + function + "\">" + name + "</a></li>";
	}

	/**
	 * Handles the HTTP
	 * <code>GET</code> method.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @throws ServletException
	 *             if a servlet-specific error occurs
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// GET and POST share one handler.
		processRequest(request, response);
	}

	/**
	 * Handles the HTTP
	 * <code>POST</code> method.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @throws ServletException
	 *             if a servlet-specific error occurs
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		processRequest(request, response);
	}

	/**
	 * Returns a short description of the servlet.
	 */
	public String getServletInfo() {
		return "Handler: Administrator service information";
	}
}
