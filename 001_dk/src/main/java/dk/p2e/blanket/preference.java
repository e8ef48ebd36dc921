package dk.p2e.blanket;

import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SessionNames;
import dk.p2e.util.Parser;
import dk.p2e.util.RequestHelper;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** 
 * Servlet that handles user preferences, for instance when:
 * User chooses menu level
 * User chooses layout through menu
 */
public class preference extends HttpServlet {
	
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
			// Requires a logged-in session and refuses impersonating users, so preferences are
			// changed only on a user's own session.
			throw new ServletException();
		}
		if(user.isImpersonation()){
			throw new ServletException();
		}

		//Fetch options from request
		int selectMenuLevel = Parser.getInteger(RequestHelper.getLast(request, "setMenuLevel"));
		// Level 1 turns the option level off, 2 turns it on; other positive values are ignored.
		if(selectMenuLevel>0){
			switch(selectMenuLevel){
				case 1 : user.setOptionLevel(false); break;
				case 2 : user.setOptionLevel(true); break;	
			}	
		}
		String selectMenuLayout = RequestHelper.getLast(request, "setMenuLayout");
		if(Parser.isEmpty(selectMenuLayout)==false){
			
			// The whole value must equal one listed layout name, since String.matches tests the
			// full string.
			if(selectMenuLayout.matches("layoutClassic|layoutRibbon|layoutBlockLeft|layoutBlockRight")){
				user.setLayoutName(selectMenuLayout);
			}
		}
	
		
		
		
		PrintWriter out = response.getWriter();
		out.print("OK");
		out.close();
	}
	
    
	/**
	 * Standalone check showing that matches needs a full match: "layoutHelloWorld2" prints false.
	 */
	public static void main(String[] args){
		String s = "layoutHelloWorld2";
		
		System.out.println(s.matches("layoutHelloWorld|layoutFooBar"));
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
		return "Makes changes to the user session object";
	}

	

}// END class
