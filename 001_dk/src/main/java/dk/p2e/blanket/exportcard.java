/*
 * Builds a vCard from one contact line of a record and sends it as a download. The request is
 * accepted only with a user in the session, the contact export type and a token rebuilt from the
 * line ID and the three reference IDs. The solution's contacts table, found from SagID through the
 * definition cache, is then read by line, record and field. The connection is closed before
 * anything is written, and a missing line gives 404.
 */
package dk.p2e.blanket;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.SessionNames;
import dk.p2e.blanket.form.objects.vCard;
import dk.p2e.blanket.form.objects.vGeneral;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.AeSimpleMD5;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.RequestHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends a line of a record's contact table as a vCard (ElementCommand.exportSecureLink:
 * Export=1, SagID, DataID, FieldID, ID of the line and the SecurityCheck token
 * AeSimpleMD5.SecurityToken(ID, SagID, DataID, FieldID)).
 */
public class exportcard extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // All five values are parsed before the check because the token is computed from four of
        // them and the export type is checked too.
        int ExportType = Parser.getInteger(request.getParameter(HttpNames.EXPORT_TYPE));
        int SagID = Parser.getInteger(request.getParameter(HttpNames.REF_SAGID));
        int DataID = Parser.getInteger(request.getParameter(HttpNames.REF_DATAID));
        int FieldID = Parser.getInteger(request.getParameter(HttpNames.REF_FIELDID));
        int ItemID = Parser.getInteger(request.getParameter(HttpNames.REF_ITEMID));
        String token = request.getParameter(HttpNames.SECURITYTOKEN);
        // One condition covers session, export type and token, so every kind of refusal gives the
        // same 403.
        if (request.getSession().getAttribute(SessionNames.SESSION_USERID) == null || ExportType != vGeneral.EXPORT_CONTACT
                || token == null || !token.equals(AeSimpleMD5.SecurityToken(ItemID, SagID, DataID, FieldID))) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        boolean isLive = RequestHelper.isSessionLive(request);
        Connection conn = null;
        PreparedStatement ps = null;
        // card stays null when no row matches, which selects the 404 below after the connection is
        // closed.
        vCard card = null;
        try {
            conn = DbConnection.getConnection(isLive);
            String table = DbNames.DATA_PREFIX + ServerRessources.getCache(isLive).getDefinition(SagID, conn).FORMSYSTEMNAME
                    + DbNames.CONTACTS_POSTFIX;
            // All three keys must match, so a valid token for a line of another record or field
            // finds no row.
            ps = conn.prepareStatement("SELECT ContactName, ContactEmail, ContactPhone, ContactMobile FROM " + table
                    + " WHERE ID=? AND DataID=? AND FeltID=?");
            ps.setInt(1, ItemID);
            ps.setInt(2, DataID);
            ps.setInt(3, FieldID);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
                card = new vCard(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), null);
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            // Runs whether the query succeeded or failed, always before the response is written.
            DbClose.close(conn, ps);
        }
        if (card == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // The card gets the same four values the token covered.
        card.setReference(SagID, DataID, FieldID, ItemID);
        response.setContentType(card.getContentType() + "; charset=UTF-8");
        // Quotes are removed from the file name so the header value stays well formed.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + card.getFileName().replace("\"", "") + "\"");
        PrintWriter out = response.getWriter();
        out.print(card.toString());
        out.close();
    }
}
