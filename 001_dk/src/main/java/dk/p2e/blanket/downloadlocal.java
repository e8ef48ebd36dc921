/*
 * Streams a file from a folder on the server's disk that a shared folder field points to. The
 * folder is read from the field's Configuration1 column in the form field table, and the path is
 * that folder, the system file separator and FileID. The file is sent only for a session with a
 * user, a token matching the full path and the three reference IDs, and a path naming an existing
 * regular file; every other case gives 403.
 */
package dk.p2e.blanket;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.SessionNames;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.AeSimpleMD5;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.RequestHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends a file of a shared folder field (FieldFilesShared): FileID is the path below the field's
 * folder (formfield.Configuration1), and the SecurityCheck token is
 * AeSimpleMD5.SecurityToken(folder + separator + FileID, SagID, DataID, FieldID), as the field's
 * listing makes it.
 */
public class downloadlocal extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Checked first, so no database lookup happens without a logged-in user.
        if (request.getSession().getAttribute(SessionNames.SESSION_USERID) == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        String FileID = request.getParameter(HttpNames.REF_FILEID);
        int SagID = Parser.getInteger(request.getParameter(HttpNames.REF_SAGID));
        int DataID = Parser.getInteger(request.getParameter(HttpNames.REF_DATAID));
        int FieldID = Parser.getInteger(request.getParameter(HttpNames.REF_FIELDID));
        String token = request.getParameter(HttpNames.SECURITYTOKEN);
        String basePath;
        Connection conn = null;
        try {
            conn = DbConnection.getConnection(RequestHelper.isSessionLive(request));
            // FieldID is an int from Parser, so only a number is added to the lookup condition.
            basePath = DbConnection.dLookup("Configuration1", DbNames.FORMFELT, "FeltID=" + FieldID, conn);
        } finally {
            // The connection is released before any file work starts.
            DbClose.close(conn);
        }
        String path = basePath + System.getProperty("file.separator") + FileID;
        File file = new File(path);
        // The token covers the whole path, not only FileID, so a token made for one field's folder
        // does not match the same FileID under another field; missing parameters, a wrong token
        // and a path that is missing or a directory all give the same 403.
        if (FileID == null || token == null || !token.equals(AeSimpleMD5.SecurityToken(path, SagID, DataID, FieldID)) || !file.isFile()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        String mime = getServletContext().getMimeType(file.getName());
        response.setContentType(mime == null ? "application/octet-stream" : mime);
        // Quotes are removed from the file name so the header value stays well formed.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName().replace("\"", "") + "\"");
        // Files.copy streams the file from disk to the response without reading it all into
        // memory.
        Files.copy(file.toPath(), response.getOutputStream());
    }
}
