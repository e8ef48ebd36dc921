/*
 * Receives file uploads for one file field of a record. A request that is not multipart gets the
 * uploadlocal page instead. The user must have a Security object in the session and pass
 * checkAllowedField for the given SagID, DataID and FieldID. Every non-empty file part is first
 * written to a temp file under Policy.folderUploadTemp and wrapped in an UploadFileTask. Only
 * after all files are copied are the tasks run at once on this request's connection, or queued for
 * the handler thread on the live database. The answer is a small HTML page that reports the count
 * and calls uploadFinished in the parent window.
 */
package dk.p2e.blanket;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SessionNames;
import dk.p2e.blanket.form.handler.threads.UploadFileTask;
import dk.p2e.blanket.form.handler.threads.UploadFileTaskHandler;
import dk.p2e.blanket.form.handler.threads.UploadFileTaskHandlerThread;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.RequestHelper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Uploads files into a file field of a record (ElementCommand.fileUploadLink:
 * upload?SagID=&amp;DataID=&amp;FieldID=, a multipart POST of one or more files). Each file is
 * copied to Policy.folderUploadTemp and stored in the record's file table (data_&lt;form&gt;_file)
 * by an UploadFileTask, which adds a thumbnail to pictures: at once, or, with
 * Policy.uploadThreadProcessing, queued for UploadFileTaskHandler (live database). A GET shows the
 * upload form of uploadlocal.
 */
public class upload extends HttpServlet {

    /**
     * GET and POST share one path. A GET is not multipart, so it ends at the uploadlocal include.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // getSession() creates a session if none exists. A session without a Security object gets
        // 403.
        Security user = (Security) request.getSession().getAttribute(SessionNames.SESSION_SECURITY);
        if (user == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        int SagID = Parser.getInteger(request.getParameter(HttpNames.REF_SAGID));
        int DataID = Parser.getInteger(request.getParameter(HttpNames.REF_DATAID));
        int FieldID = Parser.getInteger(request.getParameter(HttpNames.REF_FIELDID));
        // The include returns before the field permission check, so that check applies only to
        // multipart uploads.
        if (!ServletFileUpload.isMultipartContent(request)) {
            request.getRequestDispatcher(HttpNames.SERVLET_UPLOADLOCAL).include(request, response);
            return;
        }
        // A refusal is logged as an INFO event before the 403.
        if (!user.checkAllowedField(SagID, DataID, FieldID)) {
            EventHandler.addEventINFO(EventHandler.DOMAIN_ENGINE, "File upload not allowed");
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        boolean isLive = RequestHelper.isSessionLive(request);
        Connection conn = null;
        int count = 0;
        try {
            conn = DbConnection.getConnection(isLive);
            // The file table name is DATA_PREFIX plus the form's system name plus FILES_POSTFIX.
            String tableName = DbNames.DATA_PREFIX + ServerRessources.getCache(isLive).getDefinition(SagID, conn).FORMSYSTEMNAME
                    + DbNames.FILES_POSTFIX;
            ServletFileUpload servletFileUpload = new ServletFileUpload(new DiskFileItemFactory());
            // The header encoding decides how the uploaded file names in part headers are decoded.
            servletFileUpload.setHeaderEncoding(Policy.defaultCharEncoding);
            List<UploadFileTask> tasks = new ArrayList<>();
            for (Object o : servletFileUpload.parseRequest(request)) {
                FileItem fileItem = (FileItem) o;
                // Ordinary form fields and zero-byte parts are skipped, so they add nothing to
                // count.
                if (fileItem.isFormField() || fileItem.getSize() == 0)
                    continue;
                // Each file is written to disk before any task runs. An error during parsing or
                // writing therefore reaches the catch before any file is stored.
                File fileCopy = File.createTempFile("upload", ".tmp", new File(Policy.folderUploadTemp));
                fileItem.write(fileCopy);
                tasks.add(new UploadFileTask(fileItem, fileCopy, fileCopy.getPath(), tableName, SagID, DataID, FieldID, user.getUserID()));
            }
            for (UploadFileTask task : tasks) {
                // Queueing happens only with uploadThreadProcessing on the live database.
                // Otherwise the task runs now, on conn, before the response is sent.
                if (Policy.uploadThreadProcessing && isLive) {
                    UploadFileTaskHandler.addTask(task);
                } else {
                    task.execute(conn);
                }
                // count includes queued tasks, so it is the number of files accepted, not the
                // number already stored.
                count++;
            }
            // A handler thread is started only when something was queued and none is running.
            if (Policy.uploadThreadProcessing && isLive && count > 0 && UploadFileTaskHandlerThread.isNotRunning())
                new UploadFileTaskHandlerThread().start();
        } catch (Exception e) {
            EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "File upload failed", null, e);
            // Any failure is logged as an ERROR event and answered with 500, so no count page is
            // sent.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } finally {
            // conn stays open until the synchronous tasks have finished with it.
            DbClose.close(conn);
        }
        response.setContentType(Policy.defaultHtmlEncoding);
        PrintWriter out = response.getWriter();
        // The page is expected to load inside a frame whose parent defines uploadFinished, which
        // receives the FieldID.
        out.println("<html><body>Files uploaded: " + count + "<script type='text/javascript'>parent.uploadFinished(" + FieldID + ");</script></body></html>");
        out.close();
    }
}
