/*
 * Creates an instance's three MySQL schemas (base, test and live) named from a common prefix, and
 * a dedicated database user with grants on them. It fills each schema from SQL template scripts,
 * patches the live system policies and writes a deployment XML file containing the generated
 * credentials. Callers run createAllDatabases, then writeDeploymentFile, then setAdminUser,
 * because username and password are only set inside createAllDatabases. Every statement goes
 * through one lazily opened live connection held in conn, which setAdminUser closes at the end.
 */
package dk.lanlarex.solution.creator;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.changes.ScriptHandler;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InstanceCreatorDb {

    String applicationTitle;
    String databasePrefix;
    String scriptFileFolder = "";
    private String username;
    private String password;
    Connection conn;

    /**
     * Spaces are removed from the name, e.g. "New Form" gives the title "NewForm" and the prefix
     * "newform", so the schemas become newformbase, newformtest and newformlive.
     */
    public InstanceCreatorDb(String name, String templatePath) {
        applicationTitle = name.replace(" ", "");
        databasePrefix = applicationTitle.toLowerCase();
        scriptFileFolder = templatePath;
    }

    /**
     * Schemas must exist before the grants name them, and the scripts must run before
     * configureSolution updates the live systempolicy table. Any failure is logged and rethrown.
     */
    public void createAllDatabases() throws Exception {
        try {
            createDatabases();
            createDbUser();

            populateDatabases();
            configureSolution();

        } catch (Exception ex) {
            Logger.getLogger(InstanceCreatorDb.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
    }

    /**
     * The file is named after the application title, e.g. <folder>/NewForm.xml; PrintWriter
     * truncates it, so an existing file is overwritten.
     */
    public void writeDeploymentFile(String deploymentTemplate, String applicationBase, String configurationFolder) throws IOException {
        String xml = getDeploymentFileContent(deploymentTemplate, applicationBase);
        String fileName = configurationFolder + File.separator + applicationTitle + ".xml";
        File f = new File(fileName);
        f.createNewFile();

        PrintWriter out = new PrintWriter(fileName);
        out.print(xml);
        out.close();
    }

    /**
     * Plain placeholder replacement; username and password must already be set by createDbUser,
     * since String.replace throws NullPointerException on a null replacement.
     */
    private String getDeploymentFileContent(String deploymentTemplate, String applicationBase) throws IOException {

        String s = readFile(deploymentTemplate, StandardCharsets.UTF_8);
        s = s.replace("@APPLICATION@", applicationTitle);
        s = s.replace("@DBLIVE@", getNameLive());
        s = s.replace("@DBTEST@", getNameTest());
        s = s.replace("@USERNAME@", username);
        s = s.replace("@PASSWORD@", password);
        s = s.replace("@DOCBASE@", applicationBase);
        return s;
    }

    /**
     * Read file given by path
     */
    private static String readFile(String path, Charset encoding)
            throws IOException {
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return new String(encoded, encoding);
    }

    /**
     * The username is "ts" plus the prefix, e.g. "tsnewform", and the password is eight random hex
     * digits. The user gets all privileges on the three schemas plus row access to the shared
     * lucenefilequeue table.
     */
    private void createDbUser() throws SQLException {
        username = "ts" + databasePrefix;
        password = String.format("%08x", new SecureRandom().nextInt());
        execute("CREATE USER '" + DbConnection.escapeSQL(username) + "'@'" + DbConnection.escapeSQL(Policy.instanceDbUserHost) + "' IDENTIFIED BY '" + DbConnection.escapeSQL(password) + "';");
        execute(sqlPermission(getNameBase()));
        execute(sqlPermission(getNameLive()));
        execute(sqlPermission(getNameTest()));
        execute("GRANT SELECT,UPDATE,INSERT,DELETE ON " + Policy.fulltextFileSharedSchema + "." + "lucenefilequeue" + " TO '" + DbConnection.escapeSQL(username) + "'@'" + DbConnection.escapeSQL(Policy.instanceDbUserHost) + "';");
    }

    /**
     * User and host are quoted as string literals, while the schema name goes through
     * quoteIdentifier.
     */
    private String sqlPermission(String database) {
        return "GRANT ALL PRIVILEGES ON " + quoteIdentifier(database) + ".* TO '" + DbConnection.escapeSQL(username) + "'@'" + DbConnection.escapeSQL(Policy.instanceDbUserHost) + "' WITH GRANT OPTION;";
    }

    /**
     * Wraps a MySQL identifier in backticks and doubles any embedded backtick, e.g. a`b becomes
     * `a``b`.
     */
    private static String quoteIdentifier(String name) {
        return "`" + name.replace("`", "``") + "`";
    }

    /**
     * CREATE DATABASE fails when the schema already exists, so a second run with the same name
     * throws on the base schema.
     */
    private void createDatabases() throws SQLException {
        createDatabase(getNameBase());
        createDatabase(getNameTest());
        createDatabase(getNameLive());
    }

    private void createDatabase(String name) throws SQLException {
        execute("CREATE DATABASE " + quoteIdentifier(name) + ";");
    }

    private void populateDatabases() throws Exception {
        populateDatabase(getNameBase(), getSqlScript("base.sql"));
        populateDatabase(getNameTest(), getSqlScript("test.sql"));
        populateDatabase(getNameLive(), getSqlScript("live.sql"));
    }

    /**
     * getConnection returns the same conn each time, so the catalog read, the script run and the
     * restore all act on one connection.
     */
    private void populateDatabase(String databaseName, String sqlScript) throws Exception {
        Vector<String> sqlList = ScriptHandler.getUpdates(sqlScript, databaseName);
        String liveDatabase = getConnection().getCatalog();
        ScriptHandler.executeUpdates(databaseName, "InstanceCreatorDb:", sqlList, getConnection());
        // the script's USE statement would leave the pooled connection in the new schema
        getConnection().setCatalog(liveDatabase);

    }

    /**
     * Scripts are expected in the template folder as base.sql, test.sql and live.sql.
     */
    private String getSqlScript(String script) {
        return scriptFileFolder + File.separator + script;
    }

    /**
     * Only the live schema's systempolicy is updated; dbNameBase is pointed at this instance's
     * base schema.
     */
    private void configureSolution() throws Exception {
        execute("UPDATE " + quoteIdentifier(getNameLive()) + ".systempolicy SET PolicyValue='" + DbConnection.escapeSQL(applicationTitle) + "' WHERE PolicyName='applicationName';");
        execute("UPDATE " + quoteIdentifier(getNameLive()) + ".systempolicy SET PolicyValue='" + DbConnection.escapeSQL(applicationTitle) + "' WHERE PolicyName='applicationDisplayName';");
        execute("UPDATE " + quoteIdentifier(getNameLive()) + ".systempolicy SET PolicyValue='" + DbConnection.escapeSQL(getNameBase()) + "' WHERE PolicyName='dbNameBase';");
    }

    /**
     * Overwrites the user with UserID 1 in the live schema and uses the email as both EMAIL and
     * USERNAME, then closes the shared connection.
     */
    public void setAdminUser(String adminName, String adminEmail, String adminPassword) throws SQLException {
        execute("UPDATE " + quoteIdentifier(getNameLive()) + ".user SET "
                + "Name='" + DbConnection.escapeSQL(adminName) + "', "
                + "EMAIL='" + DbConnection.escapeSQL(adminEmail) + "', "
                + "USERNAME='" + DbConnection.escapeSQL(adminEmail) + "', "
                + "PASSWORD='" + DbConnection.escapeSQL(adminPassword) + "' "
                + "WHERE UserID=1;");
        closeConnection();
    }

    private String getNameBase() {
        return databasePrefix + "base";
    }

    private String getNameLive() {
        return databasePrefix + "live";
    }

    private String getNameTest() {
        return databasePrefix + "test";
    }

    private void execute(String sql) throws SQLException {
        DbConnection.executeUpdate(sql, getConnection());
    }

    /**
     * The connection is opened on first use and reused until closeConnection; after that, the next
     * call opens a new one.
     */
    private Connection getConnection() {
        if (conn == null) {
            conn = DbConnection.getConnectionLive();
        }
        return conn;
    }

    /**
     * Clearing the field makes getConnection open a fresh connection on any later call.
     */
    private void closeConnection() {
        DbClose.close(conn);
        conn = null;
    }
}
