/*
 * Serves an upload page for one form field of one data record and stores the chosen files in a
 * folder looked up from the database. processRequest checks the session, then calls handleFiles. A
 * plain GET is not multipart, so handleFiles returns false and the page shows a form of five file
 * inputs. That form posts back to the same servlet. handleFiles then reads the case, record and
 * field ids from the multipart body and checks them against the session's Security. It builds the
 * folder from two database lookups and writes every non-empty file there, and the page tells the
 * parent frame the upload finished.
 */
package dk.p2e.blanket;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.ApplicationCache;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SessionNames;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.FilesystemHelper;
import dk.p2e.util.Parser;
import dk.p2e.util.RequestHelper;
import dk.p2e.util.Systemout;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Uploads files to the folder configured for a form field
 */
public class uploadlocal extends HttpServlet {
    
    
    /**
     * Process request from servlet
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException 
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
                        throws ServletException, IOException {
        
        // Without a logged-in user the method returns before getting a writer, so the response is
        // empty.
        if ( request.getSession().getAttribute(SessionNames.SESSION_USERID) == null ) return;
        // When the SSL policy is on, a plain-HTTP request also gets an empty response.
        if ( Policy.securitySslPages ) {
            if ( request.isSecure() == false ) return;
        }        
            
        response.setContentType(Policy.defaultHtmlEncoding);
        PrintWriter out = response.getWriter();
        
        out.println("<html>");
        out.println("<head>");
        out.println("<title>Servlet upload</title>");        
        
        // The upload form has no action attribute, so the browser posts back to the current URL
        // with its query string. That keeps this parameter, and SagID and DataID below, readable
        // on the POST.
        int FieldID = Integer.parseInt(request.getParameter(HttpNames.REF_FIELDID));
        
        // handleFiles returns false for a GET, for a denied field and for any failure, so each of
        // those cases shows the form again.
        if ( handleFiles(request) ) {
            // Passes FieldID to the parent frame's script, so the page must run in a frame that
            // defines uploadFinished.
            out.println("Files uploaded:<script type='text/javascript'>parent.uploadFinished(" + FieldID + ");</script>");
        }
        else {
            
            // Parsed only when the form is built, because these values are copied into hidden
            // fields that handleFiles reads from the multipart body.
            int SagID = Integer.parseInt(request.getParameter(HttpNames.REF_SAGID));
            int DataID = Integer.parseInt(request.getParameter(HttpNames.REF_DATAID));
            out.println("<form enctype='multipart/form-data' method='post'>");
            // All five inputs share one name. handleFiles takes every file part regardless of its
            // name, and inputs left empty arrive as zero-size parts.
            out.println("<input type='file' name='datafile' size='40'><br/>");
            out.println("<input type='file' name='datafile' size='40'><br/>");
            out.println("<input type='file' name='datafile' size='40'><br/>");
            out.println("<input type='file' name='datafile' size='40'><br/>");
            out.println("<input type='file' name='datafile' size='40'><br/>");
            out.println("<input type='hidden' name='SagID' value='" + SagID + "'>");
            out.println("<input type='hidden' name='DataID' value='" + DataID + "'>");
            out.println("<input type='hidden' name='" + HttpNames.REF_FIELDID + "' value='" + FieldID + "'>");
            out.println("<input type='hidden' name='" + HttpNames.REF_SAGID + "' value='" + SagID + "'>");            
            // Returning true lets the submit go ahead after the parent frame is told that the
            // upload started.
            out.println("<input type='submit' value='send' id='tsUploadSubmit' onclick='javascript:parent.uploadStarted(" + FieldID + ");return true;'>");
            // Returning false stops the button from submitting, so only the parent's
            // uploadInitialize runs.
            out.println("<input type='button' value='cancel' id='tsUploadCancel' onclick='javascript:parent.uploadInitialize(" + FieldID + ");return false;'>");
            out.println("</form>");            
            out.println("<script type='text/javascript'>parent.uploadRestoreFocus();</script>");
            
        }
        
        out.println("</body>");
        out.println("</html>");
        out.close();
        
    }
    
    
    /**
     * Handle files uploaded
     * @param request
     * @return 
     */
    public static boolean handleFiles(HttpServletRequest request) {
        
        // Chooses which application cache holds the form definition. The connection below asks the
        // same question again for its own choice.
        boolean isLive = RequestHelper.isSessionLive(request);
        boolean result = false;
        Connection conn = null;
        
        try {
        
            // Opened before the multipart check so the lookups below can use it. The finally block
            // closes it on every path, including a GET.
            conn = DbConnection.getConnection(RequestHelper.isSessionLive(request));

            if ( ServletFileUpload.isMultipartContent(request) ) {

                // The session stores the user id as a String, so it is cast and parsed here.
                int UserID = Integer.parseInt((String)request.getSession().getAttribute(SessionNames.SESSION_USERID));            

                // Ids default to 0 when their hidden field is missing, and the permission check
                // then runs with 0.
                int SagID = 0;
                int DataID = 0;
                int FieldID = 0;
                List fileItemsList;
                ServletFileUpload servletFileUpload = new ServletFileUpload(new DiskFileItemFactory());
                servletFileUpload.setHeaderEncoding(Policy.defaultCharEncoding);

                // Parses the whole body once. The list is walked twice because the ids must be
                // known before the target folder exists, and parts may arrive in any order.
                fileItemsList = servletFileUpload.parseRequest(request);
                Iterator it = fileItemsList.iterator();
                while (it.hasNext()) {
                    FileItem fileItem = (FileItem)it.next();
                    if ( fileItem.isFormField()) {
                        if ( fileItem.getFieldName().equals(HttpNames.REF_SAGID) ) {                     
                            // A non-numeric value throws NumberFormatException, which the catch
                            // below logs, and the method returns false.
                            SagID = Integer.parseInt(fileItem.getString());
                        }
                        else {
                            if ( fileItem.getFieldName().equals(HttpNames.REF_DATAID) ) {
                                DataID = Integer.parseInt(fileItem.getString());
                            }
                            else {
                                if ( fileItem.getFieldName().equals(HttpNames.REF_FIELDID) ) {
                                    
                                    FieldID = Integer.parseInt(fileItem.getString());                                
                                }
                            }
                        }
                    }
                }
              

                Security userSecurity = (Security)request.getSession().getAttribute(SessionNames.SESSION_SECURITY);
                
                // The field permission is checked before any file is written. A denied request
                // only logs an info event and leaves result false.
                if (userSecurity.checkAllowedField(SagID, DataID, FieldID) ) {

                    
                    ApplicationCache cache = ServerRessources.getCache(isLive);
                    // FORMSYSTEMNAME of the form definition for SagID, with DATA_PREFIX added,
                    // names the data table that holds the record.
                    String table = cache.getDefinition(SagID, conn).FORMSYSTEMNAME;
                    String tableName = DbNames.DATA_PREFIX + table;                
                    // Configuration2 of the field's row names the data column that holds the
                    // record's folder name. If it is empty, the column Resume is used.
                    String fieldName = DbConnection.dLookup("Configuration2", DbNames.FORMFELT, "FeltID=" + FieldID, conn);                
                    if (Parser.isEmpty(fieldName)) fieldName = "Resume";
                    String rootpath = DbConnection.dLookup("Configuration1", DbNames.FORMFELT, "FeltID=" + FieldID, conn);
                    // Reads the folder name from that column in the record's row. With rootpath
                    // /data and a value of Case 7, basepath becomes /data/Case 7/ on a Unix
                    // system.
                    String datapath = FilesystemHelper.cleanFileName(DbConnection.dLookup(fieldName, tableName, "DataID=" + DataID, conn));
                    String basepath = rootpath + System.getProperty("file.separator") + datapath + System.getProperty("file.separator");
                    Systemout.printfile("Upload local folder: " + basepath);                                        
                    it = fileItemsList.iterator();
                    
                    while (it.hasNext()) {

                        FileItem fileItem = (FileItem)it.next();
                        Systemout.printfile("- file: " + fileItem.getName());
                        
                        if (!fileItem.isFormField()) {
                            
                            
                            // Skips the empty parts sent by file inputs the user left blank.
                            if (fileItem.getSize() > 0) {
                                
                                // The client-supplied name is passed through escapeForbidden
                                // before it is joined to basepath.
                                String filename = FilesystemHelper.escapeForbidden(fileItem.getName());
                                String filepath = basepath + filename;
                                File fileCopy = new File(filepath);                                           
                                fileItem.write(fileCopy); 
                                           
                                // A file removed right after writing is taken as caught by a virus scanner
                                if (!fileCopy.exists()) {
                                    
                                    // Throwing ends the loop, so later files are not written while
                                    // earlier ones stay on disk. The method returns false and the
                                    // form is shown again.
                                    throw new Exception("Virus found in uploadeded file");
                                }
                                    
                            }
                            
                        }
                        
                    }
                    // Set only after every part was handled without an exception.
                    result = true;
                    
                }
                else {
                    
                    EventHandler.addEventINFO(EventHandler.DOMAIN_ENGINE, "File upload not allowed");
                }
            }
            
        }
        catch (Exception eex) {
            
            // Catches parse, lookup, write and number errors alike. Each is logged as an engine
            // error, and result stays false.
            EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE,"File upload failed", null, eex);
            
        }
        finally {

            DbClose.close(conn);            
        }      
        
        return result;
        
    }
    

    /**
     * Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // GET shows the form, since its request is not multipart.
        processRequest(request, response);
    } 

    /**
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // A multipart POST from the form is stored by handleFiles through the same path.
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Service: Upload documents to specific item";
    }
    
}
