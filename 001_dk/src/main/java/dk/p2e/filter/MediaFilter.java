/*
 * Mirrors media stored in the database's media table into a "media" folder under the web
 * application, so the container can serve them as plain files. doFilter takes the last path
 * segment of each request and, unless that name is already in the shared filelist, has getMedia
 * write the blob to disk before the chain continues. setMedia stores an uploaded temp file in the
 * database row and then rewrites the disk copy. Names follow the form name.MediaID.extension, and
 * every read or refresh of filelist is done while holding its lock.
 */
package dk.p2e.filter;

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

public class MediaFilter implements Filter {
	private FilterConfig filterConfig;
	private static String path = null;
	/**
	 * Names already handled; shared by all requests and by setMedia, guarded by synchronizing on
	 * the set itself.
	 */
	static HashSet filelist = new HashSet();

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		String url = httpRequest.getServletPath();

		String[] parts = url.split("/");
		String filename = parts[parts.length-1];

		synchronized (filelist) {
			// The database is only queried for names not seen before; a failed fetch leaves the
			// name out so a later request retries it.
			if (!filelist.contains(filename) && getMedia(filename)) {
				filelist.add(filename);
			}
		}

		filterChain.doFilter(request, response);
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;

		// init must run before getMedia or setMedia, since both build paths from this static
		// folder.
		path = filterConfig.getServletContext().getRealPath("") + System.getProperty("file.separator") + "media";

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

	public void destroy() {
		filterConfig = null;
		try {
			File dir = new File(path);
			if (dir.exists()) {
				// File.delete removes a directory only when it is empty, so a folder still holding
				// media files remains.
				dir.delete();
			}
			Systemout.printstructure("Deleted folder: " + path);
		} catch (Exception e) {
			Systemout.printstructure("Error deleting folder: " + path);
		}
	}

	public static boolean getMedia(String filename) {
		Connection conn = null;
		ResultSet rs = null;
		Blob file = null;

		String[] fileParts = filename.split("\\.");
		
		try {
			File mediaDir = new File(path).getCanonicalFile();
			File target = new File(mediaDir, filename).getCanonicalFile();
			// Canonical paths resolve any ".." or separators in the name; unless the file lands
			// directly inside the media folder nothing is read or written.
			if (!mediaDir.equals(target.getParentFile())) {
				return false;
			}

			// The middle dot-separated part is the ID: "logo.42.jpg" selects MediaID 42; a name
			// without a dot makes fileParts[1] throw, which returns false below.
			String sql = "SELECT FileContent FROM " + DbNames.MEDIA + " WHERE MediaID = " + Parser.getInteger(fileParts[1]);
			conn = DbConnection.getConnectionLive();
			rs = conn.createStatement().executeQuery(sql);

			if (rs.next()) {
				file = rs.getBlob("FileContent");

				InputStream input = file.getBinaryStream();
				OutputStream output = new FileOutputStream(target);
				byte[] rb = new byte[1024];
				int ch = 0;
				while ((ch = input.read(rb)) != -1) {
					output.write(rb, 0, ch);
				}
				input.close();
				output.close();


				// Callers hold the filelist lock, so this pause also delays every other request
				// waiting on that lock.
				Thread.sleep(Policy.mediaFilterDelayMS);
			}

			// Also true when no row matches, so doFilter records the name and never queries it
			// again.
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			DbClose.close(conn, rs);
		}
	}

	public static void setMedia(int MediaID, String filenameTmp) {
		Connection conn = null;
		PreparedStatement ps = null;

		InputStream file = null;
		String filenameNew = "";

		try {
			conn = DbConnection.getConnectionLive();

			// An ID of 0 means the most recent media record is updated.
			if (MediaID == 0) {
				MediaID = DbConnection.dLookupLastRecordID(DbNames.MEDIA, "MediaID", conn);
			}

			String[] fileParts = filenameTmp.split("\\.");
			// The temp name's second and third parts become name and extension around the ID:
			// "tmp.logo.jpg" with ID 42 becomes "logo.42.jpg", the form getMedia parses.
			filenameNew = fileParts[1] + "." + MediaID + "." + fileParts[2];


			String pf = Policy.folderUploadTemp + System.getProperty("file.separator") + filenameTmp;
			String pt = path + System.getProperty("file.separator") + filenameNew;

			Systemout.printfile("Media handling");
			Systemout.printfile("TEMP > " + pf);

			file = new FileInputStream(new File(pf));

			ps = conn.prepareStatement(NamedQuery.mediaUpdate);
			ps.setString(1, filenameNew);
			// The stream length passed to the driver is whatever available() reports for the
			// freshly opened file.
			ps.setBinaryStream(2, file, (file.available()));
			ps.setInt(3, MediaID);
			ps.execute();
		} catch (Exception e) {
			e.printStackTrace();
			// Returning here skips the disk refresh, so the old copy stays in the media folder.
			return;
		} finally {
			DbClose.close(conn, ps);
			try {
				file.close();
			} catch (Exception ee) {
			}
		}		
		
		//refresh the cached media file
		try {
			synchronized (filelist) {
				// Written again even if already in filelist, so the disk copy matches the new
				// upload.
				if (getMedia(filenameNew)) {
					filelist.add(filenameNew);
				}
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}

	}

	public static String getMediaPath() {
		Systemout.printfile("Media upload in progress ...");
		return Policy.folderUploadTemp;
	}
	
	public static void main(String[] args) {
		 String test = "123.test.jpg";
		 Systemout.println(test.split("\\.")[0]);
	}
}
