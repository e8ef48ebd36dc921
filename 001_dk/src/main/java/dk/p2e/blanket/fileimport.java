/*
 * Shows an upload form and imports the uploaded file, for users whose session security allows data
 * handling. A request that is not multipart renders the form, which carries SagID as a hidden
 * field and asks for a solution name only when SagID is 0. A multipart post goes to handleFile,
 * which saves the file under a time-prefixed name in the import folder. It then either inserts the
 * rows into an existing solution through a batch job, or builds a new solution with FileImport and
 * grants the importer's groups access. The outcome is one line of text in the page.
 */
package dk.p2e.blanket;

import dk.p2e.blanket.batch.BatchJob;
import dk.p2e.blanket.builder.CreatePermissionHandler;
import dk.p2e.blanket.builder.DbCreate;
import dk.p2e.blanket.builder.fileimport.FileImport;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.ApplicationCache;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SessionNames;
import dk.p2e.blanket.form.server.ServerInstance;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.FilesystemHelper;
import dk.p2e.util.Parser;
import dk.p2e.util.RequestHelper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * The "Import CSV data" window: uploads a CSV (or XML) file; with a SagID the batch job inserts its
 * rows into that solution as the session's user, else the FileImport gateway turns it into a new
 * solution, whose read and write access the importing user's groups get.
 */
public class fileimport extends HttpServlet {

    /**
     * Form field for the new solution's name, used both when the form is written and when the
     * upload is parsed.
     */
    static final String NAME = "SolutionName";

    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Security userSecurity = (Security) request.getSession().getAttribute(SessionNames.SESSION_SECURITY);
        // GET and POST both come here, so the check guards the form and the import alike.
        if (userSecurity == null || !userSecurity.isDataHandler()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        response.setContentType(Policy.defaultHtmlEncoding);
        PrintWriter out = response.getWriter();
        out.println("<html><head><title>Import CSV data</title></head><body>");
        // Only a multipart body counts as a submitted form; any other request, including a plain
        // POST, shows the form again.
        if (ServletFileUpload.isMultipartContent(request)) {
            out.println(handleFile(request));
        } else {
            int SagID = Parser.getInteger(request.getParameter(HttpNames.REF_SAGID));
            out.println("<form enctype='multipart/form-data' method='post'>");
            if (SagID == 0) {
                out.println("Name of the new solution <input name='" + NAME + "'><br/>");
            }
            out.println("<input type='file' name='datafile' size='40'><br/>");
            // SagID travels back in the hidden field, so the post knows whether to import into a
            // solution or create one.
            out.println("<input type='hidden' name='" + HttpNames.REF_SAGID + "' value='" + SagID + "'>");
            out.println("<input type='submit' value='import'>");
            out.println("</form>");
        }
        out.println("</body></html>");
        out.close();
    }

    /* Saves the uploaded file in the import folder and imports it; returns the result text */
    String handleFile(HttpServletRequest request) {
        try {
            ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
            upload.setHeaderEncoding(Policy.defaultCharEncoding);
            // Items are read in request order; form fields are matched by name, and if several
            // file parts arrive the last one is used.
            List<FileItem> items = upload.parseRequest(request);
            int SagID = 0;
            String name = "";
            FileItem file = null;
            for (FileItem item : items) {
                if (!item.isFormField()) {
                    file = item;
                } else if (item.getFieldName().equals(HttpNames.REF_SAGID)) {
                    SagID = Parser.getInteger(item.getString());
                } else if (item.getFieldName().equals(NAME)) {
                    name = item.getString(Policy.defaultCharEncoding).trim();
                }
            }
            // A file part with no bytes, as when no file was chosen, counts as no upload.
            if (file == null || file.getSize() == 0) {
                return "No file was uploaded";
            }
            String filename = FilesystemHelper.escapeForbidden(file.getName());
            // The escaped name gets the current time in milliseconds and an underscore as prefix,
            // so repeated uploads of the same name do not overwrite each other.
            File copy = new File(Policy.folderImportFile, System.currentTimeMillis() + "_" + filename);
            file.write(copy);
            // Without a typed name the file name minus its last extension is used, e.g.
            // "sales.data.csv" gives "sales.data".
            if (Parser.isEmpty(name)) {
                name = filename.replaceAll("\\.[^.]*$", "");
            }
            // A positive SagID sends the rows into that existing solution and no new solution is
            // made.
            if (SagID > 0) {
                return importRecords(request, SagID, copy);
            }
            FileImport importer = new FileImport(name);
            boolean ok = importer.importFile(copy.getPath());
            // Access is granted only when the import reports success.
            if (ok && SagID == 0) {
                grantToImporter((Security) request.getSession().getAttribute(SessionNames.SESSION_SECURITY));
            }
            // Cleared after success and failure alike, so later requests reread definitions from
            // the database.
            ApplicationCache.clearCacheAll();
            // The file name and the error text are HTML-escaped because they go straight into the
            // page.
            return ok ? "Import completed: " + StringEscapeUtils.escapeHtml(filename)
                    : "Import failed: " + StringEscapeUtils.escapeHtml(importer.importErrorMessage);
        } catch (Exception e) {
            // Any failure is logged and returned as text, so the page still renders with the
            // message.
            EventHandler.addEventERROR(EventHandler.DOMAIN_DESIGNER, "File import failed", null, e);
            return "Import failed: " + StringEscapeUtils.escapeHtml(String.valueOf(e.getMessage()));
        }
    }

    /* Inserts the file's rows into the solution as the session's user; returns the counts */
    static String importRecords(HttpServletRequest request, int SagID, File copy) throws Exception {
        boolean isLive = RequestHelper.isSessionLive(request);
        Connection conn = DbConnection.getConnection(isLive);
        try {
            // The batch job gets the session's security, so the inserts are made as that user.
            BatchJob job = new BatchJob(SagID, (Security) request.getSession().getAttribute(SessionNames.SESSION_SECURITY), conn);
            job.isLive = isLive;
            job.doInsert = true;
            job.translateFieldNames = true;
            // The flags are set before parseFile reads the file, and executeChanges then writes
            // the parsed rows on the same connection.
            job.parseFile(copy.getPath());
            job.executeChanges(conn);
            return "Import completed: " + job.getCountSucces() + " records inserted, " + job.getCountFailed() + " failed";
        } finally {
            DbClose.close(conn);
        }
    }

    /* The importing user's groups may read and write the new solution (its basic access right) */
    static void grantToImporter(Security userSecurity) {
        Connection conn = DbConnection.getConnectionDesign();
        try {
            // The new solution is taken to be the one with the highest form ID, so this must run
            // right after the import that created it.
            int SagID = DbCreate.getHighestFormID(conn);
            // The group list text, e.g. "(3, 7)", loses its parentheses and spaces and splits into
            // "3" and "7"; parts that do not parse to a positive number are skipped.
            for (String group : userSecurity.getGroupListSql().replaceAll("[()\\s]", "").split(",")) {
                if (Parser.getInteger(group) > 0) {
                    CreatePermissionHandler.createRoleWriterPermission(conn, SagID, Parser.getInteger(group));
                }
            }
        } finally {
            DbClose.close(conn);
        }
        // Signalled once, after all grants are written and the connection is closed.
        ServerInstance.permissionsChanged();
    }

    /**
     * GET shows the form and POST carries the upload; both take the same path through
     * processRequest.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }
}
