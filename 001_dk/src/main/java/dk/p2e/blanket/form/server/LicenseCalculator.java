/*
 * Builds an HTML table that reports the installation's context, user and form counts, user and
 * form listings, and record counts per form. getInfo appends each section in a fixed order to the
 * shared builder s. Each data section runs its queries through a LicenseContent, which stamps
 * every row with an MD5 of the shared LicenseContext joined to the row values; the context section
 * is written as plain rows. All sections use one connection and one context, so every hash in a
 * report carries the same timestamp. getInfo never clears s, so a second call on the same instance
 * repeats the whole table.
 */
package dk.p2e.blanket.form.server;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;
import dk.p2e.util.PropertyFileReader;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class LicenseCalculator {

	Connection conn;
	/**
	 * Created once per calculator; its period string enters every row hash, so two instances give
	 * different hashes even for equal data.
	 */
	LicenseContext session = new LicenseContext();
	/**
	 * Output buffer that every section appends to.
	 */
	StringBuilder s = new StringBuilder();

	public LicenseCalculator(final Connection conn) {
		this.conn = conn;
	}

	public String getInfo() {
		s.append("<table>");
		getInfoSession();
		getInfoSummary();
		getInfoUserTypes();
		getInfoUser();
		getInfoSolution();
		getInfoSolutionRecords();
		s.append("</table>");
		return s.toString();
	}

	// Bliver sendt i klartekst:
	public void getInfoSession() {
		addSectionSeperator("Context");
		addLine("Domain name", session.domain);
		addLine("Server name", session.server);
		addLine("Report date", session.period);
		addLine("Codebase ID", PropertyFileReader.getBuildVersion());
	}

	// Bliver hashet:
	static String sqlCountUserRecord = "SELECT 'Record users', COUNT(*) FROM user";
	static String sqlCountUserActive = "SELECT 'Active users', COUNT(*) FROM user WHERE IsActive=1 AND IsDeleted=0";
	static String sqlCountUserActiveR = "SELECT 'Type: Read only',      COUNT(*) FROM user WHERE IsActive=1 AND IsDeleted=0 AND IsDataReadOnly=1";
	static String sqlCountUserActiveS = "SELECT 'Type: System only',    COUNT(*) FROM user WHERE IsActive=1 AND IsDeleted=1";
	static String sqlCountUserActiveA = "SELECT 'Role: Administrator',  COUNT(*) FROM user WHERE IsActive=1 AND IsDeleted=0 AND IsAdministrator=1";
	static String sqlCountUserActiveD = "SELECT 'Role: Data handler',   COUNT(*) FROM user WHERE IsActive=1 AND IsDeleted=0 AND IsDataHandler=1";
	static String sqlCountUserActiveU = "SELECT 'Role: User handler',   COUNT(*) FROM user WHERE IsActive=1 AND IsDeleted=0 AND IsUserEditor=1";
	static String sqlCountFormRecord = "SELECT 'Record forms', COUNT(*) FROM form";
	static String sqlCountFormActive = "SELECT 'Active forms', COUNT(*) FROM form WHERE IsActive=1";
	static String sqlListDetailsUser = "SELECT Name, USERNAME, IsActive, LastLogin      FROM user ORDER BY LastLogin DESC";
	static String sqlListDetailsForm = "SELECT SagNavn,SagSystemNavn,IsActive,Timestamp FROM form ORDER BY Timestamp DESC";
	/**
	 * Joins the fields of both LicenseContext and LicenseContent before hashing.
	 */
	public static final String HASHSEPERATOR = "@";

	public void getInfoSummary() {
		addSectionSeperator("Summary");
		// Two columns: each count query returns a label literal and its COUNT, which fill the
		// first two cells.
		final LicenseContent q = new LicenseContent(session, "sums", 2, conn);
		q.addReportLines(sqlCountUserActive);
		q.addReportLines(sqlCountUserRecord);
		q.addReportLines(sqlCountFormActive);
		q.addReportLines(sqlCountFormRecord);
		s.append(q.getResult());
	}

	public void getInfoUserTypes() {
		addSectionSeperator("User types");
		// The user-type queries are run in the order added, so the rows appear in that order.
		final LicenseContent q = new LicenseContent(session, "usertypes", 2, conn);
		q.addReportLines(sqlCountUserActiveR);
		q.addReportLines(sqlCountUserActiveS);
		q.addReportLines(sqlCountUserActiveA);
		q.addReportLines(sqlCountUserActiveD);
		q.addReportLines(sqlCountUserActiveU);
		s.append(q.getResult());
	}

	public void getInfoUser() {
		addSectionSeperator("User details");
		// Four columns; the header row is added before the query so it lands above the data rows.
		final LicenseContent q = new LicenseContent(session, "user", 4, conn);
		q.addReportHeader("Full name", "Username", "Active", "Last login");
		q.addReportLines(sqlListDetailsUser);
		s.append(q.getResult());
	}

	public void getInfoSolution() {
		addSectionSeperator("Form details");
		final LicenseContent q = new LicenseContent(session, "form", 4, conn);
		q.addReportHeader("Display name", "System name", "Active", "Timestamp");
		q.addReportLines(sqlListDetailsForm);
		s.append(q.getResult());
	}

	public void getInfoSolutionRecords() {
		addSectionSeperator("Form records");
		final LicenseContent q = new LicenseContent(session, "data", 4, conn);
		q.addReportHeader("Display name", "Records", "First date", "Last date");
		ResultSet rs = null;
		try {
			final Statement st1 = conn.createStatement();
			rs = st1.executeQuery("SELECT SagSystemNavn, SagNavn FROM form");
			// Each form has its own data_ table named after its system name, and one count query
			// is added per form in the order this SELECT returns them.
			while (rs.next()) {
				// Display name is embedded as an SQL literal, so quotes are doubled
				final String displayName = rs.getString(2);
				final String literal = displayName == null ? null : displayName.replace("'", "''");
				// E.g. a display name of Bob's form becomes the literal 'Bob''s form'.
				final String sql = "SELECT '" + literal + "', COUNT(*), MIN(CreatedAt), MAX(CreatedAt) FROM data_" + rs.getString(1);
				// addReportLines catches its own errors, so a form whose data table cannot be
				// queried adds no row while the loop continues.
				q.addReportLines(sql);
			}
		} catch (final Exception e) {
		} finally {
			DbClose.close(rs);
		}
		// Rows collected before a failure in the form listing are still appended.
		s.append(q.getResult());
	}

	private void addSectionSeperator(final String name) {
		// colspan 5 matches the four value cells plus the hash cell of every LicenseContent row.
		s.append("<tr><td colspan='5'><h2>" + name + "</h2></td></tr>");
	}

	private void addLine(final String header, final String value) {
		// One header cell plus a value cell spanning four, again five columns in all.
		s.append("<tr>").append("<td>").append(header).append("</td>").append("<td colspan='4'>").append(value).append("</td>").append("</tr>");
	}

	/** Basically test case: */
	public static void main(final String[] args) {
		// For running outside a container: the connection pool flag is turned off and exception
		// debugging turned on before a live connection is opened directly.
		Policy.connectionPoolActive = false;
		Policy.debugExceptions = true;
		Connection conn = null;
		try {
			conn = DbConnection.getConnectionLive();
			final LicenseCalculator l = new LicenseCalculator(conn);
			System.out.println(l.getInfo());
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			// The connection is closed whether or not the report succeeds.
			DbClose.close(conn);
		}
	}
}
