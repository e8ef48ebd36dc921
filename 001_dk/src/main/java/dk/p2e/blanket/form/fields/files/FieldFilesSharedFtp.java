/*
 * Provisions an FTP server account for each saved record's folder and renders links and login
 * details for it. renderItemShow calls ensureFtpServerUsers, which creates the record folder under
 * basePath and checks the FTP database's users table. If the user is absent, it runs the
 * statements array in order to insert the user, its properties, its virtual folders and its
 * permissions. Username and password are derived from the edit/show mode, SagID, DataID and field
 * name, so the links and the stored account agree without keeping credentials anywhere. allowWrite
 * is fixed in initialize and selects both the username prefix and the permission set.
 */
package dk.p2e.blanket.form.fields.files;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.util.AeSimpleMD5;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class FieldFilesSharedFtp extends FieldFilesShared {

	/**
	 * Set only in initialize, so an edit view and a show view of the same field use two separate
	 * FTP accounts with different permissions.
	 */
	boolean allowWrite = false;
	
	@Override
	public void initialize(Command c, Security s) {
		// The flag is read before the superclass initialization runs; username, password and
		// permissions all depend on it.
		if (editField) {
			allowWrite = true;
		}
		
		super.initialize(c, s);
	}

	
	@Override
	public String renderItemShow() {
		
		// An empty field value means the record has not been saved yet, so no account is
		// provisioned and no links are shown.
		if (Parser.isEmpty(field.getFieldValue())) {
			return "Save record before accessing FTP server";
		}
		
		
		// Provisioning runs before the links are rendered, so the credentials in them already
		// exist on the first click.
		ensureFtpServerUsers();
		
		return super.renderItemShow() + "<br/>" + getFileHandlerLinks();
	}
	
	private String getFileHandlerLinks() {
		
		if (Parser.isEmpty(field.getFieldValue())) {
			return "Save record before accessing FTP server";
		}
		
		// With port 21 this shows "default (21)"; with port 2121 it shows "2121".
		String port = (Policy.ftpServerPortFtp == 21 ? "default (21)" : "" + Policy.ftpServerPortFtp);
		
		StringBuilder f = new StringBuilder();
		// The table starts hidden, and only the third button's onclick reveals it through jQuery.
		f.append("<table id='ftpLoginInfo' style='display: none;'>");
		f.append("<tr><td>"+"Server"+"</td><td>").append(Policy.applicationServer).append("</td></tr>");
		f.append("<tr><td>"+"Port"+"</td><td>").append(port).append("</td></tr>");
		f.append("<tr><td>"+"Username"+"</td><td>").append(getUsername()).append("</td></tr>");
		f.append("<tr><td>"+"Password"+"</td><td>").append(getPassword()).append("</td></tr>");
		f.append("</table>\n");
		
		
		f.append("\n<p>");
		// The file manager link passes the username and password as query parameters u and p to
		// the host from getHttpUrl.
		f.append("<a class=\"codeunitButton\" target='_blank' href='").append("http://").append(getHttpUrl()).append("/?u=").append(getUsername()).append("&p=").append(getPassword()).append("'><span>").append(fileManagerLabel).append("</span></a>");
		// The FTP link carries the credentials in the URL's user:password part.
		f.append("<a class=\"codeunitButton\" target='_blank' href='").append("ftp://").append(getUsername()).append(":").append(getPassword()).append("@").append(getFtpUrl()).append("'><span>").append(ftpServerLabel).append("</span></a>");
		f.append("<a class=\"codeunitButton\" target='_blank' href='' onclick=\"$('#ftpLoginInfo').show(); return false;\"><span>").append(loginInfoLabel).append("</span></a>");
		f.append("</p>\n"); 
		
		
		return f.toString();
	}

	String loginInfoLabel = "Login info";
	String ftpServerLabel = "FTP server";
	String fileManagerLabel = "File manager";
	
	private String getFtpUrl() {
		// The port is left out only when it is 21; for example, host "srv" with port 2121 gives
		// "srv:2121".
		return Policy.ftpServerPortFtp == 21 ? Policy.applicationServer : Policy.applicationServer + ":" + Policy.ftpServerPortFtp;
	}
	
	private String getHttpUrl() {
		// Same rule for HTTP with default port 80.
		return Policy.ftpServerPortHttp == 80 ? Policy.applicationServer : Policy.applicationServer + ":" + Policy.ftpServerPortHttp;
	}
	
	
	private void ensureFtpServerUsers () {
		
		
		if (Parser.isEmpty(field.getFieldValue())) {
			return;
		}
		
		Connection ftpDb = null;
		
		try {
			// Each call opens its own connection to the FTP database, and the outer finally closes
			// it on every path, including the early return.
			ftpDb = DriverManager.getConnection(Policy.ftpDbConnection, Policy.ftpDbUsername, Policy.ftpDbPassword);
			
			String folder = basePath + System.getProperty("file.separator") + getFolderUri();
			try {
				File f = new File(folder);
				if (!f.exists()) {
					// mkdir creates only the last directory level, so basePath must already exist.
					f.mkdir();
					System.out.println("Created FTP folder: " + folder);
				}
			} catch (Exception e) {
				System.out.println("Failed to create: " + folder);
			}
			
			String username = getUsername();
			String filepath = "FILE://"+folder.replace("\\", "/");
			if(!filepath.endsWith("/")) filepath+="/";
			
			ResultSet rs = null;
			try {
				// If a row exists, the method returns here. If the lookup throws, the error is
				// printed and creation still goes ahead.
				rs = ftpDb.createStatement().executeQuery("SELECT username FROM users WHERE username='"+username+"'");
				if (rs.next()) {
					System.out.println("FTP user exists");
					return;
				}
				System.out.println("FTP will be created");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DbClose.close(rs);
			}
			
			// For SagID 5 and DataID 12 these are "/5.12" and "/5.12/".
			String virtualPathRef1 = "/" + c.SagID + "." + c.DataID;
			String virtualPathRef2 = virtualPathRef1 + "/";
			
			
			// The user row must be inserted first, because every later statement looks up its
			// userid with MAX(userid) for this username. Each statement runs on its own, so one
			// failure is printed and the rest still execute.
			executeStatement(ftpDb, statements[0], username, getPasswordEncrypted());
			executeUserStatement(ftpDb, statements[1], username, username);
			executeUserStatement(ftpDb, statements[2], username);
			executeUserStatement(ftpDb, statements[3], username);
			executeUserStatement(ftpDb, statements[4], username);
			// Maps the real record folder to the virtual path.
			executeUserStatement(ftpDb, statements[5], username, filepath, virtualPathRef1);
			executeUserStatement(ftpDb, statements[6], username);
			executeUserStatement(ftpDb, statements[7], username);
			// The root gets read-only rights from statement 7, and this grant sets the
			// mode-dependent rights on the record's virtual folder.
			executeUserStatement(ftpDb, statements[8], username, virtualPathRef2, getPermissions());
			
			
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(ftpDb);
		}
	}
	
	private void executeStatement(Connection ftpConnection, String sql) {
		Statement ps = null;
		
		try {
			ps = ftpConnection.createStatement();
			ps.executeUpdate(sql);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(ps);
		}
	}
	private void executeStatement(Connection ftpConnection, String sql, String parameter) {
		executeStatement(ftpConnection, sql, parameter, null);
	}
	/**
	 * A null parameter is not bound, so the 3-argument overload leaves the second placeholder
	 * unset.
	 */
	private void executeStatement(Connection ftpConnection, String sql, String p1, String p2) {
		PreparedStatement ps = null;
		
		try {
			ps = ftpConnection.prepareStatement(sql);
			if (p1!=null) ps.setString(1, p1);
			if (p2!=null) ps.setString(2, p2);
			ps.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(ps);
		}
	}
	/**
	 * Binds params in order to placeholders 1..n, so their count must match the placeholders in
	 * sql.
	 */
	private void executeUserStatement(Connection ftpConnection, String sql, String... params) {
		PreparedStatement ps = null;
		
		try {
			ps = ftpConnection.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
			ps.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(ps);
		}
	}
	// Creates the FTP user, its properties, its virtual folder and the folder permissions, in this order
	private String[] statements = new String[] {
			"INSERT users ( username, password, server_group) VALUES ( ? , ?, 'MainUsers');",
			"INSERT user_properties (userid, prop_name, prop_value) VALUES ( (SELECT MAX(userid) FROM users WHERE username=?), 'user_name', ?);",
			"INSERT user_properties (userid, prop_name, prop_value) VALUES ( (SELECT MAX(userid) FROM users WHERE username=?), 'root_dir', '/');",
			"INSERT user_properties (userid, prop_name, prop_value) VALUES ( (SELECT MAX(userid) FROM users WHERE username=?), 'userVersion', '6');",
			"INSERT user_properties (userid, prop_name, prop_value) VALUES ( (SELECT MAX(userid) FROM users WHERE username=?), 'max_logins', '0');",
			"INSERT vfs (userid, url, type, path, sort_order ) VALUES ( (SELECT MAX(userid) FROM users WHERE username=?), ? , 'DIR', ?, 0);",
			"INSERT vfs (userid, url, type, path, sort_order ) VALUES ( (SELECT MAX(userid) FROM users WHERE username=?), '', 'vdir', '', 0);",
			"INSERT vfs_permissions (userid, path, privs) VALUES ( (SELECT MAX(userid) FROM users WHERE username=?), '/', '(read)(view)(resume)' );",
			"INSERT vfs_permissions (userid, path, privs) VALUES ( (SELECT MAX(userid) FROM users WHERE username=?), ?, ? );",
	};
	
	/**
	 * Same privilege string as the root-folder grant in statement 7.
	 */
	private String basicPermissions = "(read)(view)(resume)";
	private String writePermissions = "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)";
	
	/**
	 * For example, edit mode with SagID 5, DataID 12 and FieldName "Docs" gives
	 * "edit.s5.d12.docs".
	 */
	private String getUsername() {
		StringBuilder s = new StringBuilder();
		if (allowWrite) {
			s.append("edit");
		} else {
			s.append("show");
		}
		s.append(".s").append(c.SagID);
		s.append(".d").append(c.DataID);
		s.append(".").append(FieldName.toLowerCase());
		return s.toString();
	}
	
	private String getPassword() {
		// Deterministic, so every render produces the same eight characters for a given username,
		// and they match the hash stored at creation.
		return AeSimpleMD5.SafeMD5("FTP_PASSWORD_SALT." + getUsername()).substring(0, 8);
	}
	
	private String getPasswordEncrypted() {
		// The stored form is "MD5:" followed by RawMD5 of the same plain password that getPassword
		// returns.
		return "MD5:"+AeSimpleMD5.RawMD5(getPassword());
	}
	
	private String getPermissions() {
		if (allowWrite) return writePermissions;
		else return basicPermissions;
	}
}
