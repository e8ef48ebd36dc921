/*
 * Answers GET lookups for a logged-in user. It copies the request parameters into a table and
 * splits the lookup value at the dot into a table name and a value. It then writes the list that
 * FormServiceLookup builds for that table, value and the remaining parameters.
 */
package dk.p2e.blanket;

import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SessionNames;
import dk.p2e.blanket.form.view.FormServiceLookup;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.RequestHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class lookup extends HttpServlet
{
	
	public lookup()
	{
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		processRequest(req, resp);
	}

    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    	HttpSession session = request.getSession(true);
    	Security user = (Security)session.getAttribute(SessionNames.SESSION_SECURITY);
    	// A request whose session holds no security object is rejected with a ServletException.
    	if (user == null) throw new ServletException();
    	
    	Hashtable parameters = RequestHelper.buildHashtableFromRequest(request, "");
    	
    	// extract the lookup value
    	String lookupValue[] = ((String)parameters.get(HttpNames.LOOKUP_VALUE)).split("\\."); 
		// The lookup value must look like table.value; e.g. users.42 gives table users and value
		// 42. Any further parts are ignored, and a value without a dot throws.
		String table = lookupValue[0];
		String value = lookupValue[1];
		// Removed so that showList receives only the other request parameters.
		parameters.remove(HttpNames.LOOKUP_VALUE);

		FormServiceLookup fsl = new FormServiceLookup(table, user);

		PrintWriter out = response.getWriter();
		try {
			out.print(fsl.showList(value, parameters).toString());
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally		
		{
			out.close();
		}
	}
}
