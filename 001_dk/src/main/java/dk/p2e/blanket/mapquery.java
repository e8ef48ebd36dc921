package dk.p2e.blanket;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles GET only; the values set are not used and nothing is written to the response.
 */
public class mapquery extends HttpServlet {

	/**
	 * Handles the HTTP <code>GET</code> method.
	 * @param req servlet request
	 * @param resp servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		//Coordinate values (UL = upper left, BR = bottom right)
		float xUL = 0;
		float yUL = 0;
		float xBR = 0;
		float yBR = 0;
		
		String coordinateFieldName = "";
	}
	
}
