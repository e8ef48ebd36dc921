package dk.p2e.blanket;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SessionNames;
import dk.p2e.blanket.form.fields.Factory;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.QuickSearchList;
import dk.p2e.blanket.form.fields.system.FieldSystemStatus;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.RequestHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** 
 * Shows menu for search in specific field
 */
public class quickfilter extends HttpServlet {

	/** Cache used to lookup field pr. fieldID */
	static Hashtable<Integer, Field> cacheLive;
	/**
	 * One cache per database, chosen by the session's live or test mode; each loads once and stays
	 * until invalidateCache.
	 */
	static Hashtable<Integer, Field> cacheTest;
	
	
	/**
	 * Handles the HTTP <code>GET</code> and <code>POST</code> methods.
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws java.io.IOException if an I/O error occurs
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
		HttpSession session = request.getSession(true);
		Security user = (Security)session.getAttribute(SessionNames.SESSION_SECURITY); 
		if(user==null){
			throw new ServletException();
		}


		if(Policy.allowListQuickFilter){
			boolean isLive = RequestHelper.isSessionLive(request);
			String html;
			
			Connection conn = null;
			try{
				conn = DbConnection.getConnection(isLive);
				
				//Read the table and field the user filters on
				int SagID  = Parser.getInteger(request.getParameterValues(HttpNames.REF_SAGID)[0]);
				int FeltID  = Parser.getInteger(request.getParameterValues(HttpNames.REF_FELTID)[0]);
				// A field id of 0 or less means filtering on the system status field of the table.
				Field f = FeltID > 0 ? getField(isLive, FeltID, conn) : getFieldStatus(SagID);
				
				Language l  = ServerRessources.getCache(true).getLanguage(user.getLanguageID(), conn);
				QuickSearchList qsl = f.getQuicksearch(user, conn, l, SagID);
				
				// The group link is added here only while group-by buttons are off.
				if(f.isGroupable == true && Policy.allowGroupByButtons==false){
					qsl.addContent(ElementCommand.groupLink(SagID, f.FieldName, l.QuicksearchGroup, "") );
				}
				
				//Render menu html
				html = qsl.render(SagID); 
				
				//Stream html back to page
				response.setContentType(Policy.defaultHtmlEncoding);
				
				PrintWriter out = response.getWriter();
				out.println(html);
				out.close();
				// Returns early so the access denied page below is shown only when quick filters
				// are off or an error happened.
				return;
			} catch (Exception e) {
				//Fall through to the access denied page
				e.printStackTrace();
			} finally { 
				DbClose.close(conn); 
			} 
		}
		
		PrintWriter out = response.getWriter();
		out.println("<html>");
		out.println("<body>");
		out.println("<h1>SORRY ACCESS TO THIS DATA NOT ALLOWED</h1>");
		out.println("</body>");
		out.println("</html>");
		out.close();	
	}

	
	/** Creates a system status field object for the given SagID */
	public Field getFieldStatus(int SagID){
		FieldSystemStatus f = (FieldSystemStatus)Factory.getFormField(1004);
		f.FieldName = "StatusID"; //FIXME: Hardkoded field name!
		f.setWhere(SagID);

		return f;
		
	}

	/** Retrieves a field by fieldID through hashtable cache */
	public Field getField(boolean isLive, int FeltID, Connection conn){	
		return (Field)getCache(isLive, conn).get(new Integer(FeltID));
	}
	
	/** This is the hashtable cache of table formfield mapping fieldID to a field object */
	public Hashtable getCache(boolean isLive, Connection conn){
		// The new table is not stored back in the static fields, so every call reloads the whole
		// formfield table.
		Hashtable cache = isLive ? cacheLive : cacheTest;
		
		if(cache==null){
			cache = new Hashtable();
			ResultSet rs = null;

			try {	
				// If the query fails the exception is only printed, and an empty or partial table
				// is returned.
				rs = conn.createStatement().executeQuery("SELECT * FROM formfield");		
				while (rs.next()){
					Field f = Factory.getFormField(rs.getInt("FeltTypeID"));
					f.FeltID = rs.getInt("FeltID");
					f.FieldName = rs.getString("FeltSystemNavn");
					f.FieldConfig1 = rs.getString("Configuration1");
					f.FieldConfig2 = rs.getString("Configuration2");
					f.FieldConfig3 = rs.getString("Configuration3");
					cache.put(new Integer(f.FeltID), f);
				}		
			} catch (Exception e) { 
				e.printStackTrace();
			} finally { 
				DbClose.close(rs); 
			} 
		}
		return cache;
	}
	
	/** When we change the formfield table we need to update the table field-objects hashmap */
	public static void invalidateCache(){
		// Setting both to null makes the next lookup in either mode reload from the database.
		cacheLive = null;
		cacheTest = null;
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
		return "Service: Search automation";
	}

	

}// END class
