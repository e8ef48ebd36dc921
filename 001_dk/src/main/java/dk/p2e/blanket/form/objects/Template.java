package dk.p2e.blanket.form.objects;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * A text template (formtemplate.TextContent) with its format from systemformat: the FormatID is
 * the template type the TemplateFactory picks its parser by. Anything but an HTML page is sent
 * to the browser as a file.
 */
public class Template {

    private int templateType;
    private String content = "";
    private String filenameExtension = "htm";
    private String responseType;

    /**
     * Returns null when the template does not exist or cannot be read.
     */
    public static Template loadFromDatabase(int templateID, Connection conn) {
        // The LEFT JOIN still loads a template whose FormatID has no systemformat row. Extension
        // and MIME type are then NULL, and the defaults apply.
        String sql = "SELECT t.FormatID, t.TextContent, f.FileExtension, f.MimeType FROM " + DbNames.FORMTEMPLATE + " t"
                + " LEFT JOIN " + DbNames.FORMAT + " f ON f.FormatID = t.FormatID WHERE t.TemplateID=?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, templateID);
            rs = ps.executeQuery();
            if (!rs.next()) return null;
            Template t = new Template();
            // A NULL FormatID reads as 0.
            t.templateType = rs.getInt(1);
            if (rs.getString(2) != null) t.content = rs.getString(2);
            String ext = rs.getString(3);
            // The extension is trimmed and lowercased, so "HTML " counts as a page in
            // getIsFileResponse.
            if (ext != null && ext.trim().length() > 0) t.filenameExtension = ext.trim().toLowerCase();
            t.responseType = rs.getString(4);
            // A blank MIME type falls back to Policy.defaultHtmlEncoding.
            if (t.responseType == null || t.responseType.trim().length() == 0) t.responseType = Policy.defaultHtmlEncoding;
            return t;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            DbClose.close(rs);
            DbClose.close(ps);
        }
    }

    public String getContent() {
        return content;
    }

    public String getFilenameExtension() {
        return filenameExtension;
    }

    public boolean getIsFileResponse() {
        // Only htm and html are pages. For example, "pdf" or "xls" gives a file response, while a
        // template with no extension stays a page.
        return !filenameExtension.equals("htm") && !filenameExtension.equals("html");
    }

    /** Size of the template text, used to keep big templates out of the cache. */
    public int getLength() {
        // This counts characters, not bytes.
        return content.length();
    }

    public String getResponseType() {
        return responseType;
    }

    public int getTemplateType() {
        return templateType;
    }
}
