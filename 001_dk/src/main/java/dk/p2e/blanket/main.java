package dk.p2e.blanket;

import dk.p2e.blanket.codeunit.CodeunitPagecontentHandler;
import dk.p2e.blanket.controller.Controller;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.ErrorUnknown;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.SessionNames;
import dk.p2e.blanket.form.handler.Query;
import dk.p2e.blanket.form.handler.contentpart.ContentPartAcceptTerms;
import dk.p2e.blanket.form.handler.contentpart.ContentPartChangePassword;
import dk.p2e.blanket.form.handler.contentpart.ContentPartMaintenceWarning;
import dk.p2e.blanket.form.handler.contentpart.ContentPartSessionIsTest;
import dk.p2e.blanket.form.i18n.LanguageI18N;
import dk.p2e.blanket.form.server.MaintenenceWarning;
import dk.p2e.blanket.form.server.ServerInstance;
import dk.p2e.blanket.form.server.UserOnlineList;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.FormatDatetime;
import dk.p2e.util.Parser;
import dk.p2e.util.RequestHelper;
import dk.p2e.util.Systemout;
import dk.lanlarex.webdav.SessionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import cn.apiclub.captcha.Captcha;

/** Handles commands entered by user through GUI */
public class main extends HttpServlet {
	
	static long timetstampLastRequest = 0;
	
	@Override
	public void init() throws ServletException{
	}
	
	/**
	 * Handles the HTTP <code>GET</code> and <code>POST</code> methods.
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws java.io.IOException if an I/O error occurs
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
		// Taken before any other work so both the render time and the logged request time include
		// session setup and command building.
		long start = System.currentTimeMillis();
		// Static and shared by all requests; it holds the start of the most recent request, not of
		// the current one, once requests overlap.
		timetstampLastRequest = start;
		
		//Reject unencrypted web traffic (to protect passwords and other sensitive info sent to server)
		if(Policy.securitySslPages==true){
			if(request.isSecure() == false) { 	
				throw new ServletException("Unencrypted traffic not allowed (use SSL/HTTPS)");				
			}
		}
		
		Command command = null; 
		// A null here means the response has already been redirected or forwarded to the login
		// servlet, so nothing more may be written.
		Security security = buildSecurity(request, response);
		if(security==null){
			return; //User redirected to login page, handle in login servlet 
		}
		
		//Set up display buffer
		StringBuilder result = null;					
		try{	
			//Process command
			command = buildCommand(request, response, security);
			// A language id in the request is stored on the session user, so it sticks for later
			// requests too, not just this one.
			if(RequestHelper.has(request, HttpNames.LANGUAGEID)){
				security.setLanguageID(RequestHelper.getInteger(request, HttpNames.LANGUAGEID));
			}
			
			command.setLanguageID(security.getLanguageID());
			
			//Execute command and get result
			try{
				// Errors from the controller become an error page built with the same command, so
				// the normal header, wrapper and footer still apply.
				result = getResult(request, response, command, security);
			} catch (Exception e) {	
				// Each logging step has its own catch so a failure while reporting cannot stop the
				// error page from being built.
				try{ e.printStackTrace(); }catch(Throwable ee){}
				try{ 
					EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Unknown error handling request", this, e); 
				}catch(Throwable ee){}
				result = ErrorUnknown.getPageContent(command, security, e, "Unknown error handling request");				
			}				
		} catch(Exception e){ //This should normally never happen, but if when it does - it might cause an endless loop so we catch the most basic errors
			// Replaces a command that may be null or half-built, so the error page and the later
			// closeConnection have an object to work on.
			command = CommandFactory.getDefaultCommand(true); 
			result = ErrorUnknown.getPageContent(command, security, e, "Error processing request"); 
		}

		try{
			writeResponse(request, response, command, security, result, start);
		} finally {
			// Closes the command's connection only after writing, since the response and global
			// content may still use it.
			command.closeConnection();
		}
		
		// Runs after the page is written; 1000000 characters is roughly a 1 MB page. A null result
		// would throw here.
		if(result.length()>1000000 && Policy.systemOptimizeMemory){
			//Cleanup large unused objects (objects > 1MB)
			result = null;
			System.gc();
			Systemout.printserver("Garbage collection forced (+1M pagesize)");
		}

		//If user logged out we can invalidate session after last request is handled 
		if(security.flagSessionTermination){
			// Invalidation waits until the page is written because writing still reads the
			// security object and session.
			request.getSession(true).invalidate();
		}
		
		logOptions(start);
	}



	
	/** Process user commando and executes display */
	protected StringBuilder getResult(HttpServletRequest request, HttpServletResponse response, Command command, Security security) throws Exception {		
		// Subclasses override this to change how the page body is produced while keeping the
		// shared request handling.
		return Controller.handleResponse(request, response, command, security); 		
	}
	

	
	/**
	 * Read by code outside this servlet; the value is 0 until the first request arrives.
	 */
	public static long getTimetstampLastRequest(){
		return timetstampLastRequest;
	}

	
	/** 
	 * Builds the command created from the GUI 
	 * 1)	Checks if user has submitted commands directly
	 * 2)	Sets up the commands user can do
	 */
	protected Command buildCommand(HttpServletRequest request, HttpServletResponse response, Security security){
		
		//Read parameters to build command object. Note that we can handle various problems in the request parameters in the Command object that we do not have to do it here

		String command  = RequestHelper.getLast(request, HttpNames.COMMAND); 
		// Missing or unparseable ids come back from the parser as a plain integer, and the Command
		// handles invalid values.
		int SagID       = Parser.getInteger(RequestHelper.getLast(request, HttpNames.REF_SAGID));
		int DataID      = Parser.getInteger(RequestHelper.getLast(request, HttpNames.REF_DATAID));
		if(Policy.customMain){
			//Use the user's custom main command when no command is given
			if(Parser.isEmpty(command)){ 
				if(security.hasCustomMain()){
					command = security.getCustomMainCommand();
				}
			}
		}

		boolean isLive = RequestHelper.isSessionLive(request);

		Command c    = new Command(SagID, DataID, command, isLive);
		// Wrapper, bootstrap and the other persistent flags fall back to the given default when
		// neither request nor session holds a value.
		c.setWrapperID(RequestHelper.getPersistent(request, HttpNames.WRAPPERID, Policy.defaultWrapperID));
		if(RequestHelper.has(request, HttpNames.TEMPLATEID)){
			c.setTemplateID(RequestHelper.getInteger(request, HttpNames.TEMPLATEID));
		}
		if(RequestHelper.has(request, HttpNames.STYLESHEETID)){
			c.setStylesheetID(RequestHelper.getInteger(request,HttpNames.STYLESHEETID));
		}
		if(RequestHelper.has(request, HttpNames.STYLE)){
			c.setStyleName(RequestHelper.get(request, HttpNames.STYLE));
		}
		if(RequestHelper.has(request, HttpNames.TEMPLATE)){
			c.setTemplateName(RequestHelper.get(request, HttpNames.TEMPLATE));
		}
		if(RequestHelper.has(request, HttpNames.FORMAT)){
			c.setResponseType(RequestHelper.get(request, HttpNames.FORMAT));
		}
		if(RequestHelper.has(request, HttpNames.REF_SAVEFELTID)){
			c.setSaveToFieldID(RequestHelper.get(request, HttpNames.REF_SAVEFELTID));
		}
		if(RequestHelper.has(request, HttpNames.HIDELINKS)){
			c.flagNoLinks = true;
		}
		if(RequestHelper.has(request, HttpNames.AJAXMODE)){
			c.flagAjaxMode = true;
		}
		// Impersonating users and normal users can get different default layouts.
		boolean bootstrapDefault = (security.isImpersonation() ? Policy.layoutBootstrapImpersonate : Policy.layoutBootstrapNormalUser);
		c.flagUseBootstrap = RequestHelper.getPersistent(request, HttpNames.BOOTSTRAP, bootstrapDefault);
		c.listHiddenMode = RequestHelper.getPersistent(request, HttpNames.LIST_ARCHIVED, false); 
		c.flagNoMenus = RequestHelper.getPersistent(request, HttpNames.HIDEMENUS, false);
		c.requireScriptLargeButtons = RequestHelper.getPersistent(request, HttpNames.LARGEMENU, false);
		c.flagSearchSession =  RequestHelper.getPersistent(request, HttpNames.SEARCHINDEXING, false);
		
		//Retrieve reference to last searchresult (to generate prev-> and next-> links from an item search result
		if(c.listMode || c.itemResponse){
			// The last query is stored per SagID, so prev and next links only follow a search made
			// on the same table.
			if(request.getSession().getAttribute(SessionNames.SESSION_LASTQUERY + "-" + c.SagID)!=null){
				c.listQuery = (Query) request.getSession().getAttribute(SessionNames.SESSION_LASTQUERY + "-" + c.SagID);
			}
		}
		
		// Runs after all flags are set, so initialize sees the final request options; special
		// pages are added after that.
		c.initialize(); 
		handleSpecialPages(c, security, isLive);
		return c;
	}

	protected void handleSpecialPages(Command c, Security security, boolean isLive){
		//Add warning about running in test-mode	
		if(isLive==false ){
			c.contentHeader.add(new ContentPartSessionIsTest(c));
		}
		
		//Change password on welcome
		if(security.doWelcome()){
			c.contentHeader.add(new ContentPartChangePassword(c, security));
		}
		
		//Accept usage terms
		if(security.acceptUsageTerms==false){
			c.contentHeader.add(new ContentPartAcceptTerms(c));
		}
		
		//Display maintenance warning
		if(MaintenenceWarning.hasMessage()){
			c.contentHeader.add(new ContentPartMaintenceWarning());
		}
	}
	
	
	/** If user if logged in the security object is retrieved from session object, otherwise the user is redirected to the login page */
	protected Security buildSecurity(HttpServletRequest request, HttpServletResponse response){ 
		// Creates a session when none exists, so an anonymous visitor gets a session before being
		// sent to login.
		HttpSession session = request.getSession(true);
		Security userSecurity = (Security)session.getAttribute(SessionNames.SESSION_SECURITY); 

		if(userSecurity!=null){	
			//Log action to user online list (if opt. enabled in app options)
			if(Policy.userOnlineList){
				if(userSecurity.isNormalUser()){
					UserOnlineList.refreshUser(userSecurity.getUserID());
				}
			}
			
			// A captcha kept on the session is copied to the user object on each request so the
			// newest one is used.
			if(userSecurity.isCaptchSession()){
				Captcha captchaSession = (Captcha)request.getSession().getAttribute(SessionNames.SESSION_CAPTCHA);
				if(captchaSession!=null){
					userSecurity.setCaptchaSession(captchaSession);
				}
			
			}
				
			//Session well-established - nothing to do
			userSecurity.incrementPageHits();
			return userSecurity; 
		} else {		
			//Try to fetch user by the user id in the session and save on session
			try{
				// The user id is kept as a String; a missing attribute or non-number throws and
				// ends in the login redirect, the same as an id of 0.
				int UserID = Integer.parseInt((String)session.getAttribute(SessionNames.SESSION_USERID));	
				if(UserID==0){
					throw new Exception("No valid session");
				}
				userSecurity = SecurityFactory.getUser(UserID);
				// Stored before the later steps, so a failure further on still leaves the user on
				// the session while this request is sent to login.
				session.setAttribute(SessionNames.SESSION_SECURITY, userSecurity);
	
				if(Policy.propertiesParseUsers){
					//Read all properties as sent from client
					RequestHelper.transferUserProperties(request, userSecurity);
				}
				if(Policy.webdavSupport && Policy.webdavSessionTokens){
					//Adds user to sessionmanager for use as token in webdav URLs
					SessionManager.registerUser(userSecurity); 
				}
			
				// A language id of 0 means none is set; the browser locale is used only then.
				if(userSecurity.getLanguageID()==0 && Policy.languageGetFromBrowser){
					//Get language from browser (if not defined in user object)
					String langCode = request.getLocale().getLanguage();				
					int languageID = LanguageI18N.getLanguageID(langCode);
					userSecurity.setLanguageID(languageID);
				}

				//Log action to user online list (if opt. enabled in app options)
				if(Policy.userOnlineList){
					if(userSecurity.isNormalUser()){
						UserOnlineList.addUser(userSecurity.getUserID(), userSecurity);
					}
				}
				
				return userSecurity;
			} catch(Exception e){
				//Invalid id - redirect to login page
				try{
					// The query string is saved so the login servlet can return the user to the
					// page that was asked for.
					session.setAttribute(SessionNames.SESSION_LASTPARAMETERS, request.getQueryString());
					// Login fields in the request are forwarded inside the server so they survive;
					// without them a plain redirect is enough.
					if(RequestHelper.has(request, HttpNames.LOGIN_NAME)){
						//Hand the login parameters to the login page within the server
						request.getRequestDispatcher("./" + HttpNames.SERVLET_LOGIN).forward(request, response);
					} else {
						response.sendRedirect("./" + HttpNames.SERVLET_LOGIN); 
					}
				} catch(IOException ex){ex.printStackTrace();
				} catch(ServletException ex){ex.printStackTrace();}
				return null; //Session is expired or invalid - cannot create an userSecurity object!
			}
		}
	}		

	protected void setResponseHeader(HttpServletResponse response, Command command, Security security){
		response.setContentType(command.getResponseType());
		
		// File exports get a download name like export-<timestamp>.<ext> and may be cached for 60
		// seconds; all other pages are never cached.
		if(command.getIsFileResponse()){
			response.setHeader("Content-Disposition", "attachment; filename=export-" + FormatDatetime.getFileFormatted() + "." + command.getFilenameExtension() + ";" );
			response.setHeader("Cache-Control", "max-age=60");
		} else {
			//No caching
			response.setHeader("Cache-Control", "no-cache");
			response.setDateHeader("Expires", 0); 
			response.setHeader("Pragma", "no-cache");
			// Replaces the no-cache value set above, since setHeader overwrites rather than adds.
			response.setHeader("Cache-Control", "no-store");
		}
	}

	/* Generates data stream to user based on data input */
	private void writeResponse(HttpServletRequest request, HttpServletResponse response, Command command, Security security, StringBuilder result, long start) throws IOException {	
		setResponseHeader(response, command, security);
		if (command.flagExport){
			if (command.flagFileBinary){
				// For binary exports the result holds a file path, not page content; the file is
				// deleted once it has been sent.
				String filename = result.toString();
				try { 	
					//Read file and output stream (direct file contents to user)
					InputStream input = new FileInputStream(filename);
					ServletOutputStream outputStream = response.getOutputStream();
					byte b[] = new byte[1024];
					int ch=0;
					while ((ch = input.read(b)) != -1){
						outputStream.write(b, 0, ch);
					}
					input.close();
					outputStream.close();
					
					//Delete file after stream is completed (temporary files)
					File del = new File(filename);
					del.delete();
				} catch (Exception e) {
					// Works only if the output stream was not yet taken; if the failure came after
					// getOutputStream, getWriter throws.
					PrintWriter out = response.getWriter();
					out.println("Cannot find:" + filename + "\n" + e.getMessage());
					out.close(); 
					e.printStackTrace();
				}				
			} else {
				if (command.itemExportXML){
					//Do not include header and footer
					PrintWriter out = response.getWriter();
					out.print(result.toString());
					out.close(); 
				} else {
					PrintWriter out = response.getWriter();
					out.print(command.getHeaderDefault());
					out.print(result.toString());
					out.print(command.getFooterDefault());
					out.close(); 
				}
			}
		} else {
			if(command.flagRedirect){
				// For redirects the result holds the target URL.
				response.sendRedirect(result.toString());
			} else {
				// Measured before the header is written, so the render time covers building the
				// page but not sending it.
				long renderTime = System.currentTimeMillis()-start;
				PrintWriter out = response.getWriter();
				out.print(command.getHeader());
								
				//Insert user information (browser etc)
				if(Policy.doIncludeScriptUserInfo){
					out.print(security.getClientUserInformation(command.getConnection()));
				}
				
				//Add global content (if enabled in options + Codeunit defined)
				if(Policy.doIncludeGlobalContent){
					out.print(CodeunitPagecontentHandler.doExecuteCodeUnit(Policy.globalContentCodeunit, command, security, null));
				}
				
				if(command.flagNoLinks){
					//No header, menu, footer... Used for dynamic AJAX content where we want select base content elements only in DIV
					out.print(result.toString());
				} else {
					//Generate page and add the web overhead to every page
					result.append(getParameterDebugger(request, start, renderTime));	
					out.print(ElementContent.wrapPageStart(security, command));
					out.print(result.toString());
					out.print(ElementContent.wrapPageEnd());
				}
				out.print(command.getFooter());	
				out.close();
			}
		}	
	}

	private String getParameterDebugger(HttpServletRequest request, long start, long renderTime){
		// Time since the render mark, spent writing the header and extra content; e.g. start 0,
		// render 120, now 150 gives 30 ms.
		long downloadTime = System.currentTimeMillis()-start-renderTime;
		String requestTime = Policy.debugRequestTimeToPage ? getServletTime(renderTime, downloadTime) : "";
		
		boolean doDebug = RequestHelper.getPersistent(request, HttpNames.SHOWPARAMS, false);	
		if(doDebug) {
			return RequestHelper.parameterHTMLfromRequest(request) + requestTime;
		} else {
			return requestTime;
		}
	}
	
	private String getServletTime(long renderTime, long downloadTime){
		 long totalTime = (renderTime + downloadTime);
		
		 StringBuilder s = new StringBuilder("");
		 if(Policy.debugRequestTimeToPage){
			 s.append("<p class=").append( '\'').append(StyleNames.DEBUGTIME).append('\'').append(">Rendered page in ")
			 	.append(miliToSec(totalTime)).append(" seconds ")
			 	.append(" (").append(miliToSec(renderTime)).append("+").append(miliToSec(downloadTime)).append(")")
			 	.append("</p>");
		 } 
	 
		 return s.toString();
	}

	//format time in miliseconds to second
	private String miliToSec(long time){
		// Dividing by 1000.0 keeps fractions; 1500 ms gives "1.5".
		return "" + (time/1000.0);
	}
	
	private void logOptions(long start){
		if(Policy.debugRequestTime){
			Systemout.println("Request executed in " + (System.currentTimeMillis()-start) + " ms");
		}
		if(Policy.debugRequestPerSecond){
			Systemout.println(ServerInstance.getRequestsPerSecond());
		}
	}
	
	//////// SYSTEM StdMethods /////////////////////////////////////////////
	/** Handles the HTTP <code>GET</code> method.
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws java.io.IOException if an I/O error occurs
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
		processRequest(request, response);
	}

	/** Handles the HTTP <code>POST</code> method.
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws java.io.IOException if an I/O error occurs
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
		processRequest(request, response);
	}

	/** Returns a short description of the servlet.
	 * @return a String containing servlet description
	 */
	@Override
	public String getServletInfo() {
		return "Handler: Main controller used for GUI operations";
	}

		
	
}// END class main
