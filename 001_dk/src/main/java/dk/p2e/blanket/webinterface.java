/*
 * Turns a request that names an interface command into a redirect to the main servlet, carrying a
 * query string built from that interface's settings. processRequest first drops any earlier
 * security and user id from the session, then buildRequest finds the interface and applies its IP
 * filter and authentication type. It then either sets up impersonation with a data token or asks
 * for the solution list, and finally appends rendering options. Failures come back as three inner
 * exceptions, each with its own response: a redirect to authentication, an extra-email check page,
 * or an error page. The email check shares one static history of query strings across all
 * requests.
 */
package dk.p2e.blanket;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.ApplicationCache;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.ErrorUnknown;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.SessionNames;
import dk.p2e.blanket.form.handler.SendMailInterface;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.form.objects.Interface;
import dk.p2e.blanket.form.objects.InterfaceToken;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.blanket.form.server.ServletURL;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.AeSimpleMD5;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.RequestHelper;
import dk.lanlarex.api.Session;
import dk.lanlarex.api.SessionFactory;
import dk.lanlarex.api.SolutionRecordNew;
import dk.lanlarex.util.DoubleTokenAuthentication;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class webinterface extends HttpServlet {

  /**
   * Nothing to set up here, because all state is per request or held in the static email history.
   */
  public void init() throws ServletException {
  }

  /**
   * Handles the HTTP <code>GET</code> and <code>POST</code> methods.
   * 
   * @param request
   *          servlet request
   * @param response
   *          servlet response
   * @throws ServletException
   *           if a servlet-specific error occurs
   * @throws IOException
   *           if an I/O error occurs
   */
  protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException,
      IOException {
    // The security object and user id are removed before each request so that no earlier
    // impersonation carries over; setImpersonation may put them back for this request.
    HttpSession session = request.getSession(true);
    if (session != null) {
      session.removeAttribute(SessionNames.SESSION_SECURITY);
      session.removeAttribute(SessionNames.SESSION_USERID);
    }
    try {
      String redirectRequest = "./" + HttpNames.SERVLET_MAIN + buildRequest(request).toString();
      response.sendRedirect(redirectRequest);

    } catch (RequireAuthenticationException e) {
      // The authentication URL carries only the authentication type, so the original query string
      // is kept in the session under the last-parameters name.
      String query = request.getQueryString();
      session.setAttribute(SessionNames.SESSION_LASTPARAMETERS, query);

      response.sendRedirect(e.getAutheicationUrl());
    } catch (ExtraEmailAuthenticationException e) {
      responseExtraEmailAuthentication(request, response, e);
    } catch (UnknownErrorException e) {
      responseUnknownError(response, e);
    }
  }

  /**
   * Builds a full page as the anonymous user, using the default command's header and footer; if
   * that fails, the error is logged without a user id and only a bare heading is written.
   */
  protected void responseUnknownError(HttpServletResponse response, Exception e) throws IOException {
    StringBuilder page = new StringBuilder("");
    Command c = null;
    Security s = null;
    try {
      c = CommandFactory.getDefaultCommand(true);
      s = SecurityFactory.getAnonoumousUser();
      EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Interface failed", this, e, s.getUserID());
      page = ErrorUnknown.getPageContent(c, s, e, "Interface failed");
    } catch (Exception noAction) {
      EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Interface failed", this, e);
      page.append("<h1>Problem displaying page</h1>");
    } finally {
      // The command's connection is closed whether or not the page could be built.
      if (c != null)
        c.closeConnection();
    }

    response.setContentType("text/html;charset=UTF-8");
    PrintWriter out = response.getWriter();
    try {
      // When no command could be created, only the page body is written, with no header or footer.
      if (c != null)
        out.print(c.getHeader());

      out.println(page.toString());

      if (c != null)
        out.print(c.getFooter());
    } finally {
      out.close();
    }
  }

  /**
   * Query strings for which an extra-authentication email was sent, kept in insertion order so
   * that iteration returns the oldest entry first.
   */
  static LinkedHashSet<String> emailAuthenticationHistory = new LinkedHashSet<String>();
  /**
   * One timestamp for the whole history, refreshed on every send or clear, not a time per entry.
   */
  static long emailAuthenticationTimestamp = System.currentTimeMillis();

  /**
   * Sends the double-check email for an interface with authentication type 2 and shows a message
   * page; any failure, including a repeated request, is rendered through responseUnknownError.
   */
  protected void responseExtraEmailAuthentication(HttpServletRequest request, HttpServletResponse response,
      ExtraEmailAuthenticationException e) {
    Command c = null;
    try {
      String orginalUrl = request.getQueryString();
      synchronized (emailAuthenticationHistory) {
        if (emailAuthenticationHistory.contains(orginalUrl)) {
          // Example: a query emailed at minute 0 and sent again at minute 4 is within the 300000
          // ms window, so it is rejected. Sent again at minute 6, it clears the whole history and
          // goes through. Because the timestamp is shared, any other email in between moves the
          // window for every stored query.
          if (System.currentTimeMillis() - emailAuthenticationTimestamp <= 5 * 60 * 1000)
            throw new Exception("Duplicate request");
          else {
            emailAuthenticationHistory.clear();
            emailAuthenticationTimestamp = System.currentTimeMillis();
          }
        }
      }
      c = CommandFactory.getDefaultCommand(true);
      Interface i = e.getInterface();
      // Configuration keys end with the interface language ID, so each language can have its own
      // text, with the given default as fallback.
      String subject = c.getConfigurationValue(i.SagID, "ExtraEmailSubject" + i.LanguageID, "Double check");
      String content = c.getConfigurationValue(i.SagID, "ExtraEmailContent" + i.LanguageID, "Please click this link:\n@URL@")
          .replace("@URL@", e.getUrl());
      Definition d = c.getDefinition(i.SagID);
      String fieldName = c.getConfigurationValue(i.SagID, "EmailFieldName", "EMAIL");
      // The recipient is read from the solution's table, in the column named by EmailFieldName
      // (default EMAIL), on the row whose DataID the exception carries.
      String recepient = DbConnection.dLookup(fieldName, d.getDbTableName(), "DataID=" + e.getDataID(), c.getConnection());

      SendMailInterface.sendMessageThreaded(recepient, subject, content);

      synchronized (emailAuthenticationHistory) {
        // The check runs before the add, so the set holds at most 101 entries; re-adding a query
        // already present does not grow it.
        if (emailAuthenticationHistory.size() > 100) {
          Iterator<String> history = emailAuthenticationHistory.iterator();
          if (history.hasNext())
            emailAuthenticationHistory.remove(history.next());
        }
        emailAuthenticationHistory.add(orginalUrl);
        emailAuthenticationTimestamp = System.currentTimeMillis();
      }

      // The message tells the user to follow the link that was emailed to them.
      String message = c.getConfigurationValue(i.SagID, "ExtraEmailMessage" + i.LanguageID,
          "<h3>Extra security check</h3><p>We just sent you an email with 'Double check' in the subject line.</p><p>Please click the link in the email to access this system</p>");
      response.setContentType("text/html;charset=UTF-8");
      PrintWriter out = response.getWriter();
      try {
        out.print(c.getHeader());

        out.println(message);

        out.print(c.getFooter());
      } finally {
        out.close();
      }

    } catch (Exception noAction) {
      // The method declares no exceptions, so an IOException while writing the error page is
      // dropped.
      try {
        responseUnknownError(response, noAction);
      } catch (IOException ignore) {
      }
    } finally {
      if (c != null)
        c.closeConnection();
    }
  }

  /**
   * Takes incoming parameters and generate querystring Generic method for all
   * incoming parameter list
   * 
   * @param request
   * @return
   * @throws UnknownErrorException
   * @throws RequireAuthenticationException
   * @throws ExtraEmailAuthenticationException 
   */
  private StringBuffer buildRequest(HttpServletRequest request)
      throws UnknownErrorException, RequireAuthenticationException, ExtraEmailAuthenticationException {
    // The command name is the last parameter name without DATA_PREFIX, in the container's
    // enumeration order; it stays empty if every parameter has the prefix.
    StringBuffer parameters = new StringBuffer("");
    String commandName = "";
    Enumeration attributeNames = request.getParameterNames();
    while (attributeNames.hasMoreElements()) {
      String name = (String) attributeNames.nextElement();
      if (!name.startsWith(HttpNames.DATA_PREFIX))
        commandName = name;
    }
    String commandParameter = request.getParameter(commandName);

    Connection conn = null;
    try {
      // Request to go online
      conn = DbConnection.getConnectionLive();
      // Which application cache is used depends on whether the session is marked live.
      boolean isLive = RequestHelper.isSessionLive(request);
      ApplicationCache cache = ServerRessources.getCache(isLive);

      // Select credential to be used
      Interface i = cache.getInterface(commandName, conn);
      InterfaceToken token = null;
      if (i == null) {
        // This is caught by the general catch below and rethrown wrapped, so its message becomes
        // "Error creating session: Interface command unknown".
        throw new UnknownErrorException("Interface command unknown");
      }
      
      //Check for valid IPs
      if (i.useFilterIP) {
        String requestIP = request.getRemoteAddr();
        if (!i.testIP(requestIP)) {
          // Thrown as a plain Exception, it also ends up as an UnknownErrorException whose message
          // includes the rejected address.
          throw new Exception("Access not allowed from this IP address ("+requestIP+")");
        }
      }
      
      // Find active session
      HttpSession session = request.getSession(true);
      // Consult impersonation to apply authentication ie. user has to be
      // logged on
      // based on specific conditions thus allowing open areas within
      // solution.
      if (i.authenticationType > 0) {
        // Type 0 needs no login. Type 2 uses double-token email checks, and types 3 and 103 find
        // or create a record from the user property. Any other positive type only requires that
        // property to be present.
        if (i.authenticationType == 2) {
          // Doubble Token authentication
          if (!DoubleTokenAuthentication.validateRequest(request, commandName)) {
            // An invalid token leads to an email link for the target record. A valid one replaces
            // commandParameter with the primary token, so setDataParameters later parses only that
            // part.
            String url = DoubleTokenAuthentication.getAuthenticationUrl(request, commandName);
            int DataID = DoubleTokenAuthentication.getTargetDataID(request, commandName);
            throw new ExtraEmailAuthenticationException(url, i, DataID);
          } else {
            commandParameter = DoubleTokenAuthentication.getPrimaryToken(commandParameter);
          }
        } else if ((i.authenticationType == 3) || (i.authenticationType == 103)) {
          // createAccessFromUserData throws RequireAuthenticationException when it cannot produce
          // a token. Because a token is set here, setDataParameters is skipped in the
          // impersonation branch.
          token = createAccessFromUserData(request, i, SessionNames.SESSION_PROPERTY_FNAME);
            parameters.append(ElementCommand.getDataEditRAW(token.getSagID(), token.getDataID()));
        } else
          // Property authentication
          if (!RequestHelper.hasUserPropertyValue(request, SessionNames.SESSION_PROPERTY_FNAME)) {
            throw new RequireAuthenticationException(i.authenticationType);
          }
      }

      // Consult
      // definition to what can be done with the interface;
      if (i.impersonate) {
        // At least one record present must be in refference to i.SagID thus
        // predefining an apporpriate job
        if (token == null) {
          // This can return null when creation is requested but not allowed, and setImpersonation
          // then receives a null token.
          token = setDataParameters(parameters, commandParameter, request, i);
        }
        // Create impersonation
        setImpersonation(request, session, i, token);

        // Create forensic logging (for audit and hack detection)
        RequestHelper.setForensicLogInfo(session, "[" + request.getParameter(commandName) + "]");
      } else {
        // No impersonation requested
        // Show solution
        parameters.append(ElementCommand.getShowListRAW(i.SagID));
      }

      // Graphical parameters
      setRenderingParameters(parameters, request, i);

      return parameters;

    } catch (RequireAuthenticationException e) {
      // The two authentication exceptions are rethrown unchanged so processRequest can give each
      // its own response; everything else is wrapped below with its cause kept.
      throw e;
    } catch (ExtraEmailAuthenticationException e) {
      throw e;
    } catch (Exception e) {
      throw (UnknownErrorException) new UnknownErrorException("Error creating session: " + e.getMessage()).initCause(e);
    } finally {
      // Closes the live connection on every path, including the rethrows.
      DbClose.close(conn);
    }
  }

  class UnknownErrorException extends Exception {

    public UnknownErrorException(String message) {
      super(message);
    }
  }

  /**
   * Carries the interface authentication type into the authentication URL.
   */
  class RequireAuthenticationException extends Exception {

    int type;

    public RequireAuthenticationException(int type) {
      this.type = type;
    }

    String getAutheicationUrl() {
      return ServletURL.getServerInterfaceAuthenticationUrl(HttpNames.AUTHENTICATE_TYPE, "" + type);
    }
  }

  /**
   * Carries the email link, the interface for configuration lookups and SagID, and the DataID used
   * to find the recipient.
   */
  class ExtraEmailAuthenticationException extends Exception {

    String url;
    Interface i;
    int DataID=0;

    public ExtraEmailAuthenticationException(String url, Interface i, int DataID) {
      this.url = url;
      this.i = i;
      this.DataID = DataID;
    }

    public String getUrl() {
      return url;
    }

    public Interface getInterface() {
      return i;
    }
    
    public int getDataID() {
      return this.DataID;
    }
    
  }

  /**
   * Depending on incoming parameters a list or edit of a particular job is
   * required
   * 
   * @param parameters
   * @param commandParameter
   * @param request
   * @param i
   * @return
   */
  private InterfaceToken setDataParameters(StringBuffer parameters, String commandParameter, HttpServletRequest request,
      Interface i) throws Exception {
    // Select datarecord to show
    int SagID = i.SagID;
    parameters.append("?" + HttpNames.REF_SAGID + "=" + SagID);
    // A value of 10 characters or fewer means create a new record, while a longer one is read as
    // DataID-Revision-SecurityToken. For example, "123-4-" followed by the hash asks for DataID
    // 123 at revision 4.
    boolean doCreate = commandParameter.length() <= 10;
    if (!doCreate) {
      // Edit (INSERT and UPDATE)
      String viewType = (i.allowUpdate ? HttpNames.COMMAND_EDIT : HttpNames.COMMAND_SHOW);
      // Command number 2 goes with edit and 1 with show-only, following allowUpdate.
      int commandNumber = (i.allowUpdate ? 2 : 1);
      // With fewer than three dash-separated parts the array access throws, and buildRequest turns
      // that into an UnknownErrorException.
      String[] parts = commandParameter.split("-");
      int DataID = Parser.getInteger(parts[0]);
      int Revision = Parser.getInteger(parts[1]);
      String SecurityToken = parts[2].trim();
      if (AeSimpleMD5.ValidateTokenAnonoumous(SagID, DataID, Revision, SecurityToken, i.expiryAgeDays)) {
        parameters.append("&" + HttpNames.REF_DATAID + "=" + DataID);
        parameters.append("&" + HttpNames.COMMAND + "=" + viewType);
        // -1 means no revision filter unless the interface pins the revision given in the link.
        int revisionFilter = i.useSpecificRevision ? Revision : -1;
        // DataID 0 in a valid token counts as creation for the status change.
        int changeStatusID = (DataID == 0 ? i.statusCreate : i.statusUpdate);
        return new InterfaceToken(SagID, DataID, revisionFilter, commandNumber, changeStatusID, i.allowChildRecords);
      } else {
        // Diagnose what might be wrong with incoming token, determination is
        // based on length of token
        int expLength1 = AeSimpleMD5.RawMD5("").length();
        int expLength2 = expLength1 + new String("" + System.currentTimeMillis()).length();
        int urlLength = SecurityToken.length();
        if (urlLength == expLength1 || urlLength == expLength2) {
          throw new Exception("The requested object is not available for you");
        } else {
          throw new Exception("The secure link has wrong size: Try to copy the FULL link and try again.");
        }
      }
    } else {
      // New (INSERT)
      if ((doCreate) && (i.allowCreate)) {
        parameters.append("&" + HttpNames.COMMAND + "=" + HttpNames.COMMAND_NEW);

        // Add other parameters off *.new type
        Enumeration<String> parameterNames = request.getParameterNames();
        while (parameterNames.hasMoreElements()) {
          String paramName = parameterNames.nextElement();
          if (paramName.startsWith(HttpNames.DATA_PREFIX)) {
            if (paramName.endsWith(HttpNames.NEW_POSTFIX)) {
              String paramValue = request.getParameter(paramName);
              if (paramValue != null)
                parameters.append("&" + URLEncoder.encode(paramName, "UTF-8") + "="
                    + URLEncoder.encode(paramValue, "UTF-8"));
            }
          }
        }

        int commandNumber = 2;
        int revisionFilter = -1;
        int changeStatusID = i.statusCreate;
        // DataID -1 marks the token as belonging to a record not yet created.
        return new InterfaceToken(SagID, -1, revisionFilter, commandNumber, changeStatusID, i.allowChildRecords);
      }
    }
    return null;
  }

  /**
   * Only IDs above zero are appended, so 0 or negative values leave that option out. The request
   * is returned unchanged.
   */
  private HttpServletRequest setRenderingParameters(StringBuffer parameters, HttpServletRequest request, Interface i)
      throws Exception {
    int WrapperID = i.WrapperID;
    if (WrapperID > 0)
      parameters.append("&" + HttpNames.WRAPPERID + "=" + WrapperID);

    int TemplateID = i.TemplateID;
    if (TemplateID > 0)
      parameters.append("&" + HttpNames.TEMPLATEID + "=" + TemplateID);

    int LanguageID = i.LanguageID;
    if (LanguageID > 0)
      parameters.append("&" + HttpNames.LANGUAGEID + "=" + LanguageID);

    int StylesheetID = i.StylesheetID;
    if (StylesheetID > 0) {
      parameters.append("&" + HttpNames.STYLESHEETID + "=" + StylesheetID);
    }
    if (i.useQuestionaire) {
      // Questionnaire interfaces are sent to step 0.
      parameters.append("&").append(HttpNames.STEP_WANTED).append("=0");
    }
    return request;
  }

  /**
   * Impersonation happens only when impersonateUserID is above zero. Otherwise the session keeps
   * neither security nor user id, since processRequest removed both.
   */
  private HttpServletRequest setImpersonation(HttpServletRequest request, HttpSession session, Interface i,
      InterfaceToken token) throws Exception {
    int UserID = i.impersonateUserID;
    if (UserID > 0) {
      // Run on different user
      // Create a new security object with requested user and interface access
      // credentials
      // to which access credentials are provided
      Security userSecurity = SecurityFactory.getImpersonateUser(UserID);
      // The security object is bound to the interface name and the data token, which may be null.
      userSecurity.setInterface(i.interfaceName, token);
      userSecurity.setImpersonationPersistent(i.impersonatePersistent);
      if (i.useCaptcha) {
        userSecurity.createCaptcha();
      }

      // Transfer properties to security object
      RequestHelper.transferUserProperties(request, userSecurity);

      // Flag session with Userid and security object with credentials
      session.setAttribute(SessionNames.SESSION_USERID, "" + i.impersonateUserID);
      session.setAttribute(SessionNames.SESSION_SECURITY, userSecurity);
    }
    return request;
  }

  /**
   * Finds the record whose identity field (configuration interfaceIdentityField, default NAVN)
   * equals the escaped user property value. If none exists and the interface allows creation, it
   * creates one. Without the property, with no match and creation not allowed, or on any
   * exception, RequireAuthenticationException is thrown.
   */
  private InterfaceToken createAccessFromUserData(HttpServletRequest request, Interface i, String propertyName)
      throws webinterface.RequireAuthenticationException {
    if (RequestHelper.hasUserPropertyValue(request, propertyName)) {
      Session session = SessionFactory.getSession(this);
      try {
        int SagID = i.SagID;
        Definition solution = session.getSolution(SagID);
        String fnameField = session.getSolutionCodeunitConfiguration(SagID, "interfaceIdentityField", "NAVN");
        String fnameValue = DbConnection.escapeSQL(RequestHelper.getUserPropertyValue(request, propertyName));
        int findDataID = session.dLookupInt("DataID", solution.getDbTableName(), fnameField + "='" + fnameValue
            + "'");
        // A lookup result of 0 means no matching record.
        if (findDataID != 0) {
          return new InterfaceToken(SagID, findDataID, -1, 2, i.statusUpdate, i.allowChildRecords);
        } else if (i.allowCreate) {
          // The new record gets only the identity field, and its instance ID becomes the token's
          // DataID with statusCreate.
          SolutionRecordNew record = session.getSolutionRecordNew(solution.FORMSYSTEMNAME);
          record.setValue(fnameField, fnameValue);
          record.persistChanges();
          findDataID = record.getInstanceID();
          return new InterfaceToken(SagID, findDataID, -1, 2, i.statusCreate, i.allowChildRecords);
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        // The API session is closed whether the lookup succeeds or fails.
        session.close();
      }
    }
    throw new webinterface.RequireAuthenticationException(i.authenticationType);
  }


  /**
   * Handles the HTTP <code>GET</code> method.
   * 
   * @param request
   *          servlet request
   * @param response
   *          servlet response
   * @throws ServletException
   *           if a servlet-specific error occurs
   * @throws IOException
   *           if an I/O error occurs
   */
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // GET and POST take the same path.
    processRequest(request, response);
  }

  /**
   * Handles the HTTP <code>POST</code> method.
   * 
   * @param request
   *          servlet request
   * @param response
   *          servlet response
   * @throws ServletException
   *           if a servlet-specific error occurs
   * @throws IOException
   *           if an I/O error occurs
   */
  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    processRequest(request, response);
  }

  /**
   * Returns a short description of the servlet.
   * 
   * @return a String containing servlet description
   */
  @Override
  public String getServletInfo() {
    return "Service: Redirector for queries to named webinterface";
  }
}
