package dk.p2e.blanket.builder.fileimport;

import dk.p2e.blanket.builder.persist.Persist;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Imports a solution backup: an XML file with a &lt;solution&gt; root as written by
 * PersistCollection.saveXml. The solution is created as a new form through Persist.createSolution.
 */
public class DatahandlerXMLbackup {

    /**
     * Captures the encoding name in the XML declaration, in single or double quotes.
     */
    private static final Pattern ENCODING = Pattern.compile("<\\?xml[^>]*encoding=[\"']([A-Za-z0-9._-]+)[\"']");

    /**
     * @param fileURL file path or URL of the backup
     * @return true when a new solution (form) was created
     */
    public static boolean createSolutionFromXmlFile(String fileURL) {
        Connection conn = null;
        try {
            String xml = readXml(fileURL);
            conn = DbConnection.getConnectionDesign();
            // Success is judged by whether the largest SagID grew across createSolution.
            int lastSagID = DbConnection.dLookupInt("MAX(SagID)", DbNames.FORM, "", conn);
            Persist.createSolution(xml, conn);
            boolean created = DbConnection.dLookupInt("MAX(SagID)", DbNames.FORM, "", conn) > lastSagID;
            if (created) EventHandler.addEventINFO(EventHandler.DOMAIN_DESIGNER, "Solution created from backup " + fileURL);
            else EventHandler.addEventERROR(EventHandler.DOMAIN_DESIGNER, "No solution created from backup " + fileURL, null, null);
            return created;
        } catch (Exception ex) {
            EventHandler.addEventERROR(EventHandler.DOMAIN_DESIGNER, "Solution backup import failed: " + fileURL, null, ex);
            return false;
        } finally {
            DbClose.close(conn);
        }
    }

    /** Reads the file as text in the encoding its XML declaration names (UTF-8 if none). */
    private static String readXml(String fileURL) throws Exception {
        byte[] data;
        // Names with "://" or starting with "file:" are read as URLs; anything else is a local
        // path.
        if (fileURL.contains("://") || fileURL.startsWith("file:")) {
            InputStream in = new URL(fileURL).openStream();
            try {
                data = in.readAllBytes();
            } finally {
                in.close();
            }
        } else {
            data = Files.readAllBytes(Paths.get(fileURL));
        }
        // ISO-8859-1 maps each byte to one character, so the declaration reads correctly for any
        // ASCII-compatible encoding.
        String head = new String(data, 0, Math.min(data.length, 200), "ISO-8859-1");
        Matcher m = ENCODING.matcher(head);
        // A missing, unknown or unsupported name falls back to UTF-8.
        Charset charset = m.find() && Charset.isSupported(m.group(1)) ? Charset.forName(m.group(1)) : Charset.forName("UTF-8");
        return new String(data, charset);
    }
}
