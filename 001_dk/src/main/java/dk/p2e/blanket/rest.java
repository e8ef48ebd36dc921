/*
 * Serves forms over REST by specializing the main servlet's request handling. processRequest
 * refuses every request while the REST policy is off and otherwise defers to the parent. The
 * overridden hooks replace the parent's versions: buildSecurity resolves a user from login
 * parameters, Basic credentials, the session or the anonymous account, and answers 401 when none
 * applies. buildCommand reads the form name and record id from the URI path and the form action
 * from the HTTP method, copies parameters into request attributes and returns an XML-export
 * Command. getResult passes that Command to ControllerRest and keeps definition-mode output per
 * form, command and user in contentCache.
 */
package dk.p2e.blanket;

import dk.p2e.blanket.controller.ControllerRest;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.SessionNames;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.RequestHelper;
import dk.lanlarex.webdav.filter.BasicAuthenticationHelper;

import java.io.IOException;
import java.sql.Connection;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.impl.WeakHashtable;

/**
 * REST interface on top of the main servlet. Serves form records, lists,
 * XSD schemas and WADL descriptions as XML.
 */
public class rest extends main {

	@Override
	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// This check runs before the parent does anything, so a disabled REST policy ends the
		// request with a ServletException instead of a response.
		if (!Policy.restActive) {
			throw new ServletException("REST interfaces disabled");
		}

		super.processRequest(request, response);

	}

	/**
	 * Logs in with the request parameters unless basic authentication is
	 * required. Otherwise uses the session user, or the anonymous user when
	 * the policies allow it. Sets status 401 and returns null when no user is
	 * found.
	 * 
	 * @param request
	 * @param response
	 * @return Security object
	 */
	@Override
	protected Security buildSecurity(HttpServletRequest request, HttpServletResponse response) {

		// Parameter login is used only when Basic authentication is not required. With Basic
		// required, any LOGIN_NAME parameter is ignored and the else branch runs.
		if (!Policy.restBasicAuthentication && RequestHelper.has(request, HttpNames.LOGIN_NAME)) {

			String name = RequestHelper.getSafe(request, HttpNames.LOGIN_NAME);
			String pass = RequestHelper.getSafe(request, HttpNames.LOGIN_PASS);

			// Exceptions from the login attempt are swallowed and a non-positive UserID counts as
			// failure. Either way control skips the session and anonymous checks and goes straight
			// to the 401 at the end.
			try {
				String ipAddress = request.getRemoteAddr();
				int UserID = Security.loginUser(name, pass, ipAddress, true);
				if (UserID > 0) {
					return SecurityFactory.getUser(UserID);
				}
			} catch (Exception e) {
			}

		} else {

			// HTTP Authentication model: Basic credentials open the session as a login does
			if (Policy.restBasicAuthentication && BasicAuthenticationHelper.isLogin(request)) {
				// A null result leaves the session unchanged, so the session user id check below
				// decides the outcome.
				Security basic = BasicAuthenticationHelper.doLogin(request);
				if (basic != null) {
					BasicAuthenticationHelper.setupBrowserSession(request, basic);
				}
			}
			// A positive user id in the session, whether from an earlier login or from the Basic
			// setup just above, hands over to the parent's session-based security.
			if (Parser.getInteger((String) request.getSession(true).getAttribute(
					SessionNames.SESSION_USERID)) > 0)
				return super.buildSecurity(request, response);

			// Anoumous when "restAllowAnonoumous"
			if (Policy.restAllowAnonoumous
					|| (isFile(request) && Policy.restAllowAnonoumousSchema)) {
				// Schema and WADL files can be opened to anonymous callers on their own through
				// restAllowAnonoumousSchema, without also opening lists and records.
				return SecurityFactory.getAnonoumousUser();
			}

		}

		// The Basic challenge header is sent only when Basic is the required scheme, so clients
		// that log in with parameters get a bare 401.
		if (Policy.restBasicAuthentication) {
			response.setHeader("WWW-Authenticate", "Basic realm=\"LanlaRex\"");
		}
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		// Null tells the caller that no Security exists. The 401 status has already been set on
		// the response.
		return null;

	}

	/**
	 * Left empty so that no headers are set at this point. buildCommand sets the content type for
	 * each kind of request.
	 */
	@Override
	protected void setResponseHeader(HttpServletResponse response, Command command,
			Security security) {
	}

	@Override
	protected StringBuilder getResult(HttpServletRequest request, HttpServletResponse response,
			Command command, Security security) throws Exception {

		// Definition-mode commands go through the per-user cache. All other commands are computed
		// again on each call.
		if (command.defsMode) {
			return getCached(request, response, command, security);
		}

		return ControllerRest.handleResponse(request, response, command, security);
	}

	/**
	 * Shared by all requests to this servlet instance. WeakHashtable holds its keys through weak
	 * references, so an entry can be dropped once its freshly built key string is unreachable, and
	 * the next call then rebuilds it.
	 */
	public WeakHashtable contentCache = new WeakHashtable();

	private StringBuilder getCached(HttpServletRequest request, HttpServletResponse response,
			Command command, Security security) throws Exception {

		Definition d = command.getDefinition();
		// With FORMNAME "Orders", COMMAND "X" and user 7 the key is "Orders-X-7". Each user
		// therefore gets a separate entry even for the same schema.
		String cacheName = d.FORMNAME + "-" + command.COMMAND + "-" + security.getUserID();

		if (contentCache.containsKey(cacheName)) {
			return (StringBuilder) contentCache.get(cacheName);
		}

		StringBuilder result = ControllerRest.handleResponse(request, response, command, security);

		// The StringBuilder itself is stored, so later hits return the same mutable object that
		// this first call returns.
		contentCache.put(cacheName, result);
		return result;

	}

	@Override
	protected Command buildCommand(HttpServletRequest request, HttpServletResponse response,
			Security security) {

		// The connection is needed only for the definition lookup. The finally block closes it on
		// every path, including exceptions.
		Connection conn = null;

		try {

			conn = DbConnection.getConnectionLive();

			int SagID = 0;
			int DataID = 0;
			String command = "";
			boolean xmlFormat = true;
			boolean isList = false;

			// URI syntax: /{servlet}/{formname}[.xsd|.wadl]/{DataID}
			// i.e. identify first part of servlet mapping /

			String[] parts = request.getRequestURI().split("/");
			// If no path segment equals SERVLET_REST, first stays 0 and the form name is read from
			// parts[1].
			int first = 0;
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].equals(HttpNames.SERVLET_REST)) {
					first = i;
					break;
				}
			}

			// Everything from the first dot onward is dropped, so "Orders.xsd" and "Orders.wadl"
			// both resolve to form Orders. A URI that ends at the REST segment makes parts[first +
			// 1] out of range, and the catch turns that into a null Command.
			String name = parts[first + 1].split("\\.")[0];

			// Format {$formname}.xsd
			Definition def = ServerRessources.getCache(true).getDefinitionByName(name, conn);

			// An unknown form and a form without DORESTSERVICE both end in the catch below, so the
			// method returns null.
			if (def == null) {
				throw new Exception(name + " not found");
			}

			if (!def.DORESTSERVICE) {
				throw new Exception(name + " not allowed");
			}

			SagID = def.FORMID;

			// The suffix test looks at the whole URI, so a .xsd or .wadl ending wins over list and
			// record handling, whatever segments come after the form name.
			if (isXSD(request)) {
				// Is this Schema
				command = HttpNames.COMMAND_XSD;
				response.setContentType("application/xml");
			} else if (isWADL(request)) {
				// Is this Schema
				command = HttpNames.COMMAND_WADL;
				response.setContentType("application/vnd.sun.wadl+xml");
			} else {
				// For "/ctx/R/Orders" the parts are "", "ctx", "R", "Orders", so first is 2 and
				// the length is 4, which makes a list. String.split drops trailing empty strings,
				// so "/ctx/R/Orders/" is a list as well. "/ctx/R/Orders/42" has length 5 and is a
				// record request.
				if (first + 2 == parts.length) {
					// This is list request
					command = HttpNames.COMMAND_LIST;
					response.setContentType("text/xml; charset=UTF-8");

					// Upper case parameters become query filters, the rest
					// are passed on as attributes
					int i = 0;
					String key = "";
					String value = "";
					for (Enumeration rn = request.getParameterNames(); rn.hasMoreElements();) {
						key = (String) rn.nextElement();
						value = request.getParameter(key);
						// A key counts as upper case when upper-casing leaves it unchanged, so
						// "STATUS" and "ID2" become filters while "page" is copied as a plain
						// attribute. Filters are numbered from 1 in enumeration order, and each
						// one gets operator "1".
						if (key.toUpperCase().equals(key)) {
							i++;
							request.setAttribute(HttpNames.QUERY_FIELD_PREFIX + i, key);
							request.setAttribute(HttpNames.QUERY_VALUE_PREFIX + i, value);
							request.setAttribute(HttpNames.QUERY_OPERATOR_PREFIX + i, "1");
						} else {
							request.setAttribute(key, value);
						}
					}

					// Root page was called i.e. just list all
					request.setAttribute(HttpNames.PAGE_SIZE, "" + Policy.restListPageSize);

					// Options
					request.setAttribute(HttpNames.REST_REWRITE_PARAMETERS, "1");

					// Show record
				} else if (first + 2 < parts.length) {

					// Record requests get text/xml without a charset, unlike lists.
					response.setContentType("text/xml");

					// Only the part before the first hyphen is the id, and encoded spaces are
					// removed, so "%2042-Acme" gives "42" and DataID 42.
					String dirtyDataID = parts[first + 2].split("-")[0];
					dirtyDataID = dirtyDataID.replace("%20", "").trim();
					DataID = Parser.getInteger(dirtyDataID);

					// The three method tests are independent. Any method other than GET, PUT or
					// POST leaves command empty.
					boolean setParameters = false;

					// Show
					if (request.getMethod().equals("GET")) {
						command = HttpNames.COMMAND_SHOW;
					}
					// Put
					if (request.getMethod().equals("PUT")) {
						// PUT creates a new record, while POST below saves an existing one.
						command = HttpNames.COMMAND_NEW;
						setParameters = true;
					}
					// Post
					if (request.getMethod().equals("POST")) {
						command = HttpNames.COMMAND_SAVE;
						setParameters = true;
					}

					// Pass parameters on as data values
					if (setParameters) {
						String key = "";
						String value = "";
						for (Enumeration rn = request.getParameterNames(); rn.hasMoreElements();) {
							key = (String) rn.nextElement();
							value = request.getParameter(key);
							// SagID and DataID parameters are skipped so that the form and record
							// come only from the path. Every other parameter becomes a DATA_PREFIX
							// attribute.
							if (!key.equals("SagID") && !key.equals("DataID")) {
								request.setAttribute(HttpNames.DATA_PREFIX + key, value);
							}
						}
					}

				}
			}

			// For XSD, WADL and list requests DataID stays 0.
			Command c = new Command(SagID, DataID, command, true);

			// xmlFormat is never changed above, so every Command built here gets the REST session
			// and XML export flags.
			if (xmlFormat) {
				c.flagRestSession = true;
				c.flagExport = xmlFormat;
				c.flagNoLinks = xmlFormat;
				c.itemExportXML = xmlFormat;
			}

			c.initialize();

			return c;

		} catch (Exception e) {
			// Any failure, including an unknown or disallowed form, is printed and ends in the
			// null return below.
			e.printStackTrace();
		} finally {
			DbClose.close(conn);
		}

		return null;

	}

	/**
	 * buildSecurity uses this to let anonymous callers fetch schema and WADL files under
	 * restAllowAnonoumousSchema.
	 */
	private boolean isFile(HttpServletRequest request) {
		return (isXSD(request) || isWADL(request));
	}

	private boolean isXSD(HttpServletRequest request) {
		return request.getRequestURI().endsWith(".xsd");
	}

	private boolean isWADL(HttpServletRequest request) {
		return request.getRequestURI().endsWith(".wadl");
	}

	/**
	 * PUT is routed through the same pipeline, where buildCommand maps it to COMMAND_NEW.
	 */
	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		processRequest(request, response);
	}

}
