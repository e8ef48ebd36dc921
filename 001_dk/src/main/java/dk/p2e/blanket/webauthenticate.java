package dk.p2e.blanket;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.SessionNames;
import dk.p2e.blanket.form.server.ServletURL;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.RequestHelper;
import dk.lanlarex.shared.token.SignedToken;
import dk.lanlarex.shared.token.SignedTokenSession;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Building a client application; Authentication. When a web page needs an authenticated 
 * user, the user is redirected to a specific servlet for him to signin using tokens.
 * The servlet will redirect the user to the correct loginsite; E.g. NEMID.
 * Authentication will return to the servlet page using a token. The token will hold information
 * of which identity the user has. The user can be identifies using identity.
 * After identify the user is logged in and the servlet redirects again to the original page.
 */
public class webauthenticate extends HttpServlet {

    /**
     * Values of the HttpNames.AUTHENTICATE_TYPE parameter. 1 and 3 redirect to the login service,
     * and 101 and 103 use fixed development values.
     */
    final static int AUTHENTICATION_NEMID = 1;
    final static int AUTHENTICATION_NEMID_LOOKUP = 3;    
    final static int AUTHENTICATION_FIXED_VALUES = 101;
    final static int AUTHENTICATION_FIXED_VALUES2 = 103;
   
    
    /**
     * Initialize SIGNED TOKEN library once
     * @throws ServletException 
     */
    @Override
    public void init() throws ServletException
	{
        //We need to set the password ones
        SignedTokenSession.getSignedTokenFactory().setEncryptionPassword("ENCRYPTION_PASSWORD_PLACEHOLDER");
	}

    
    /**
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code>
     * methods.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        
        // Stays empty on the redirect paths, so the page written below has an empty body there.
        String message = "";
                
        //1. Request identity ?
        int type = RequestHelper.getInteger(request, HttpNames.AUTHENTICATE_TYPE);

        // A type of zero or less is handled as a return from the login service carrying a token.
        if ( type > 0 ) { 
            
            //Authentication with NEMID
            if ( type == AUTHENTICATION_NEMID || type == AUTHENTICATION_NEMID_LOOKUP ) {

                //Redirect to authentiation server (nemid)
                String url = Policy.authenticationNemidService + "?" 
                        + "returnUrl" + "=" 
                        + ServletURL.getServerInterfaceAuthenticationUrl();
                // Any other positive type, or 101 or 103 while the emulation flag is off, sends no
                // redirect and gets an empty page.
                response.sendRedirect(url);
                
            }
            //Fixed value login for development
            if ( Policy.authenticationEmulateCPR && ( type == AUTHENTICATION_FIXED_VALUES || type == AUTHENTICATION_FIXED_VALUES2 ) ) {
                
                //Add fixed values for fx. POCES certificate
                RequestHelper.addUserPropertyValue(request, SessionNames.SESSION_PROPERTY_FNAME, "Killroy");
                RequestHelper.addUserPropertyValue(request, SessionNames.SESSION_PROPERTY_UID, "1111-2222-3-444444444444");
                RequestHelper.addUserPropertyValue(request, SessionNames.SESSION_PROPERTY_CPR, "311299-9999");
                
                // The session is created if it does not exist. SESSION_LASTPARAMETERS holds the
                // query string to return to after login.
                HttpSession session = request.getSession(true);
                String url = HttpNames.SERVLET_INTERFACE + "?"                         
                        + session.getAttribute(SessionNames.SESSION_LASTPARAMETERS);
                
                response.sendRedirect(url);                           
            }
            
        }
        else {
            //3. Return from authentication: Token received (string)
            if ( RequestHelper.has(request, "token") ) {

                String token = RequestHelper.get(request, "token");

                try {

                    //Step 1. Convert to signed
                    SignedToken st = SignedTokenSession.getSignedTokenFactory().getSignedToken(token);
                    //Step 2. Read the identity values from the token
                    //Step 3. Modify the request (session variables) for the cms system
                    
                    //Digital signature
                    if ( st.getValue("nemid.type").equals("MOCES") ) {
                        
                        // A MOCES token sets CVR and takes the UID from "nemid.rid". No name or
                        // CPR is set.
                        RequestHelper.addUserPropertyValue(request, SessionNames.SESSION_PROPERTY_CVR, st.getValue("nemid.cvr"));
                        RequestHelper.addUserPropertyValue(request, SessionNames.SESSION_PROPERTY_UID, st.getValue("nemid.rid"));
                    }
                    //User certificate
                    if ( st.getValue("nemid.type").equals("POCES") ) {
                        
                        // A POCES token sets the name and takes the UID from "nemid.pid".
                        RequestHelper.addUserPropertyValue(request, SessionNames.SESSION_PROPERTY_FNAME, st.getValue("nemid.name"));
                        RequestHelper.addUserPropertyValue(request, SessionNames.SESSION_PROPERTY_UID, st.getValue("nemid.pid"));
                        
                        // With emulation on, the CPR gets the same fixed value as the fixed-value
                        // login.
                        if ( Policy.authenticationEmulateCPR ) {
                            
                            //Add fixed value for development
                            RequestHelper.addUserPropertyValue(request, SessionNames.SESSION_PROPERTY_CPR, "311299-9999");
                        }
                    }
                    
                    // The redirect is sent for any token type, even one matching neither branch
                    // above, in which case no properties were set.
                    HttpSession session = request.getSession(true);
                    String url = HttpNames.SERVLET_INTERFACE + "?"                         
                            + session.getAttribute(SessionNames.SESSION_LASTPARAMETERS);
                    
                    response.sendRedirect(url);       
                    
                }
                catch (Exception ex) {
                    
                    ex.printStackTrace(); 
                    message = "Error handling token: " + ex.getMessage();
                }                
                    
            }
            else {
                // Neither a positive type nor a token was supplied.
                message = "Please supply " + HttpNames.AUTHENTICATE_TYPE + " parameter";
            }
        }
           
        
            
        //Sample message output
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        // The finally block closes the writer even if writing fails.
        try {
            out.println("<!DOCTYPE html>");
            out.println("<html>");
            out.println("<body>");
            out.println(message);
            out.println("</body>");
            out.println("</html>");
        } finally {            
            out.close();
        }

    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>
    
}
