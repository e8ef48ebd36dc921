package dk.p2e.blanket.development;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.queries.NamedQuery;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * <p>
 * A servletfilter fetching files from the database on demand.</p>
 */
public class MediaFilterPREFETCH implements Filter {

    private FilterConfig filterConfig;
    /**
     * Set in init and shared by all instances and the static methods. It is null before init.
     */
    private static String path = null;
    /**
     * Names already written to the media folder in this run. Access is guarded by locking on the
     * set itself.
     */
    static HashSet filelist = new HashSet();

    /**
     * Filter method called at every event of web request.
     *
     * @param request Servlet request
     * @param response Servlet response
     * @param filterChain Servlet filterchain
     * @throws IOException Error with communcation streams
     * @throws ServletException Other error with servlet communication.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        String url = httpRequest.getServletPath();
        // Only the last path segment is used: "/media/logo.12.png" gives logo.12.png.
        String parts[] = url.split("/");
        String filename = parts[parts.length - 1];

        // The lock is held through getMedia and its delay, so concurrent first requests run one
        // after another. A failed fetch is not recorded and is retried on the next request. The
        // chain always continues.
        synchronized (filelist) {
            if (!filelist.contains(filename) && getMedia(filename)) {
                filelist.add(filename);
            }
        }
        filterChain.doFilter(request, response);
    }

    /**
     * Filter initialisation. Making sure that the media folder exists.
     * @param filterConfig
     * @throws javax.servlet.ServletException
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
        path = filterConfig.getServletContext().getRealPath("") + System.getProperty("file.separator") + "media";

        // Create the media folder if missing
        try {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdir();
            }
            Systemout.printstructure("Created folder: " + path);
        } catch (Exception e) {
            Systemout.printstructure("Error creating folder: " + path);
        }
    }

    /**
     * Filter shut down and deletion of temp data.
     */
    @Override
    public void destroy() {
        filterConfig = null;
        try {
            File dir = new File(path);
            if (dir.exists()) {
                // File.delete removes only an empty directory, so a folder still holding files
                // remains.
                dir.delete();
            }
            Systemout.printstructure("Deleted folder: " + path);
        } catch (Exception e) {
            Systemout.printstructure("Error deleting folder: " + path);
        }
    }
    /**
     * False until the first getMedia call, which fetches every active media row. Later calls fetch
     * one MediaID.
     */
    static boolean preFetchOk = false;

    /**
     * Method that is here for the sake of having a fallback if media is not yet
     * loaded from database. The first call fetches all active media.
     *
     * @param filename Filename to get.
     * @return True if media are loaded from database.
     */
    public static boolean getMedia(String filename) {
        Connection conn = null;
        ResultSet rs = null;
        Blob file = null;
        // Explode filename into parts
        String[] fileParts = filename.split("\\.");
        try {
            //Read image file
            String sql = "SELECT FileContent, FileName FROM " + DbNames.MEDIA + " WHERE IsActive=1";
            // The flag is checked and set under the class lock, so only one call does the full
            // fetch. It is set before the query, so a failed full fetch is not repeated.
            synchronized (MediaFilterPREFETCH.class) {
                if (preFetchOk) {
                    sql += " AND MediaID = " + Parser.getInteger(fileParts[1]);
                } else {
                    preFetchOk = true;
                }
            }
            conn = DbConnection.getConnectionLive();
            rs = conn.createStatement().executeQuery(sql);
            while (rs.next()) {
                file = rs.getBlob("FileContent");
                //Write image file
                String fileName = path + System.getProperty("file.separator") + rs.getString("FileName");
                InputStream input = file.getBinaryStream();
                OutputStream output = new FileOutputStream(fileName);
                byte[] rb = new byte[1024];
                int ch = 0;
                while ((ch = input.read(rb)) != -1) {
                    output.write(rb, 0, ch);
                }
                input.close();
                output.close();
            }
            // The request waits Policy.mediaFilterDelayMS after the files are written.
            Thread.sleep(Policy.mediaFilterDelayMS);
            return(true);
        } catch (Exception e) {
            return(false);
        } finally {
            DbClose.close(conn, rs);
        }
    }

    /**
     * Method for storing a media item in the database and update the
     * corresponding file on the filesystem. If the MediaID is 0 the ID of the
     * last created row is used in the filename before the save is performed.
     *
     * @param MediaID ID of the newly uploaded object. Pass zero to use the
     * last created row in database.
     * @param filenameTmp Name of the suggested target file.
     */
    public static void setMedia(int MediaID, String filenameTmp) {
        Connection conn = null;
        PreparedStatement ps = null;
        InputStream file = null;
        String filenameNew = "";
        try {
            conn = DbConnection.getConnectionLive();
            if (MediaID == 0) {
                MediaID = DbConnection.dLookupLastRecordID(DbNames.MEDIA, "MediaID", conn);
            }
            // Explode filename into parts
            String[] fileParts = filenameTmp.split("\\.");
            // filenameTmp needs at least three dot-separated parts, and the first is dropped:
            // tmp.logo.png with ID 12 gives logo.12.png, the form getMedia parses.
            filenameNew = fileParts[1] + "." + MediaID + "." + fileParts[2];

            String pf = Policy.folderUploadTemp + System.getProperty("file.separator") + filenameTmp;
            String pt = path + System.getProperty("file.separator") + filenameNew;

            Systemout.printfile("Media handling");
            Systemout.printfile("TEMP > " + pf);

            file = new FileInputStream(new File(pf));
            // Parameters follow mediaUpdate: 1 new name, 2 content, 3 MediaID.
            ps = conn.prepareStatement(NamedQuery.mediaUpdate);
            ps.setString(1, filenameNew);
            ps.setBinaryStream(2, file, (file.available()));
            ps.setInt(3, MediaID);
            ps.execute();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure also skips the file refresh below.
            return;
        } finally {
            DbClose.close(conn, ps);
            try {
                file.close();
            } catch (Exception ee) {
            }
        }

        // After storing, the item is fetched again under the same lock. Once the full fetch has
        // run, only this MediaID is fetched.
        try {
            synchronized (filelist) {
                if (getMedia(filenameNew)) {
                    filelist.add(filenameNew);
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Method for getting a valid localpath for a temporary upload. Please note
     * this is used by the uploader and will not be used in the
     * MediaFilterPREFETCH.
     *
     * @return Pathname folder
     */
    public static String getMediaPath() {
        Systemout.printfile("Media upload in progress ...");
        return(Policy.folderUploadTemp);
    }

    /**
     * Helper method for internal testing.
     *
     * @param args
     */
    public static void main(String[] args) {
        // Prints 123, the part before the first dot.
        String test = "123.test.jpg";
        Systemout.println(test.split("\\.")[0]);
    }
}
