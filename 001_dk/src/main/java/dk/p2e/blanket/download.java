/*
 * Serves a file stored in a record's file table, or a stored mail, as a download after two checks:
 * a user in the session and a SecurityCheck token rebuilt from the four reference parameters. The
 * solution's system name, found through the definition cache by SagID, picks the data table, and a
 * postfix picks its files or mail table. The row found gives both the content stream and the file
 * name. The name drives the MIME type and the attachment header, or, with Versionlist, the lookup
 * that versionList prints.
 */
package dk.p2e.blanket;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.SessionNames;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.AeSimpleMD5;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.RequestHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends a file of a record's file field from its file table (the links of
 * ElementCommand.fileSecureDownloadLink: FileID, SagID, DataID, FieldID and the SecurityCheck
 * token AeSimpleMD5.SecurityToken(FileID, SagID, DataID, FieldID)). Thumbnail=1 sends the
 * picture's thumbnail, Versionlist=1 lists the versions of the file, Email=1 sends a stored mail
 * (FileID is then the ID in the record's mail table) as an .eml file.
 */
public class download extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Without a user ID in the session nothing is read or looked up; the request ends with
        // 403.
        if (request.getSession().getAttribute(SessionNames.SESSION_USERID) == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // FileID is kept as the raw string because the token is computed from that exact text; it
        // is turned into an int only when bound to the query.
        String FileID = request.getParameter(HttpNames.REF_FILEID);
        int SagID = Parser.getInteger(request.getParameter(HttpNames.REF_SAGID));
        int DataID = Parser.getInteger(request.getParameter(HttpNames.REF_DATAID));
        int FieldID = Parser.getInteger(request.getParameter(HttpNames.REF_FIELDID));
        String token = request.getParameter(HttpNames.SECURITYTOKEN);
        // The token must equal the one rebuilt from the same four values, so changing any of
        // FileID, SagID, DataID or FieldID in a link gives 403; a missing FileID or token is
        // refused before SecurityToken is called.
        if (FileID == null || token == null || !token.equals(AeSimpleMD5.SecurityToken(FileID, SagID, DataID, FieldID))) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // isLive selects both the connection and the definition cache, so the table name and the
        // data come from the same side.
        boolean isLive = RequestHelper.isSessionLive(request);
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = DbConnection.getConnection(isLive);
            String table = DbNames.DATA_PREFIX + ServerRessources.getCache(isLive).getDefinition(SagID, conn).FORMSYSTEMNAME;
            boolean email = RequestHelper.has(request, HttpNames.DOWNLOAD_EMAIL);
            if (email) {
                // Mail rows are matched by ID and DataID only, and the file name is made from the
                // mail ID, e.g. ID 57 gives "57.eml".
                ps = conn.prepareStatement("SELECT Content, CONCAT(ID, '.eml') AS FileName FROM " + table + DbNames.MAILLIST_POSTFIX
                        + " WHERE ID=? AND DataID=?");
            } else {
                // With Thumbnail the thumbnail column is sent, falling back to the full content
                // when a row has no thumbnail.
                String content = RequestHelper.has(request, HttpNames.DOWNLOAD_THUMB) ? "IFNULL(FileThumbnail, FileContent)" : "FileContent";
                ps = conn.prepareStatement("SELECT " + content + " AS Content, FileName FROM " + table + DbNames.FILES_POSTFIX
                        + " WHERE ID=? AND DataID=? AND FeltID=?");
                // Only the file query has a third parameter; parameters 1 and 2 are bound after
                // the branch because both queries share them.
                ps.setInt(3, FieldID);
            }
            ps.setInt(1, Parser.getInteger(FileID));
            ps.setInt(2, DataID);
            rs = ps.executeQuery();
            // A valid token whose row is gone, or whose DataID or FieldID does not match the row,
            // gives 404.
            if (!rs.next()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            String fileName = rs.getString("FileName");
            // The found row supplies only the file name here; versions are matched by that name
            // within the same record and field, and no content is sent.
            if (RequestHelper.has(request, HttpNames.DOWNLOAD_VERSION)) {
                versionList(response, conn, table + DbNames.FILES_POSTFIX, fileName, SagID, DataID, FieldID);
                return;
            }
            // Mail always goes out as message/rfc822; a file gets the container's mapping for its
            // name, or application/octet-stream when there is none.
            String mime = email ? "message/rfc822" : getServletContext().getMimeType(fileName);
            response.setContentType(mime == null ? "application/octet-stream" : mime);
            // Double quotes are removed from the name so they cannot end the quoted filename value
            // early.
            response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName.replace("\"", "") + "\"");
            // A NULL content column gives a null stream, and the response then has its headers but
            // an empty body.
            try (InputStream in = rs.getBinaryStream("Content")) {
                if (in != null)
                    in.transferTo(response.getOutputStream());
            }
        } catch (Exception e) {
            // Any failure, such as no definition for SagID, reaches the container as a
            // ServletException.
            throw new ServletException(e);
        } finally {
            // Runs on every exit, including the 404 and version list returns.
            DbClose.close(conn, ps);
            DbClose.close(rs);
        }
    }

    /** The versions of a file name in the field, newest first, each with its download link. */
    private static void versionList(HttpServletResponse response, Connection conn, String table, String fileName, int SagID,
            int DataID, int FieldID) throws Exception {
        // The content type is set before the writer is obtained, so the writer uses UTF-8.
        response.setContentType("text/html; charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<table class='tableFiles'>");
        // Each version gets its own secure link built from its own ID, so every listed link passes
        // the token check in doGet.
        try (PreparedStatement ps = conn.prepareStatement("SELECT ID, FileVersion, FileDate, FileSize FROM " + table
                + " WHERE FileName=? AND DataID=? AND FeltID=? ORDER BY FileVersion DESC")) {
            ps.setString(1, fileName);
            ps.setInt(2, DataID);
            ps.setInt(3, FieldID);
            // The result set is closed together with the statement at the end of the block.
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                out.println("<tr><td>" + rs.getInt("FileVersion") + "</td><td>"
                        + ElementCommand.fileSecureDownloadLink(SagID, DataID, FieldID, rs.getString("ID"), fileName) + "</td><td>"
                        + rs.getString("FileDate") + "</td><td>" + rs.getLong("FileSize") + "</td></tr>");
            }
        }
        out.println("</table>");
        out.close();
    }
}
