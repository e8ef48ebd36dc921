/*
 * Reads a MySQL create script line by line into StructureTable objects. Each table holds its
 * StructureField column definitions and the raw text of its statement. Each table is then compared
 * with the live database over the given connection, and the resulting SQL is joined into one
 * string. A table that does not exist yields its whole CREATE text; an existing table yields ALTER
 * TABLE statements for columns that are absent or differ.
 */
package dk.p2e.blanket.database.update;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Vector;

public class CreateScriptParser {

    public CreateScriptParser() {}

    public static void main(String[] args) {
        Policy.connectionPoolActive = false;
        DbConnection.setConnectionInformation(1, "localhost", "gruppenettest", "gruppenettest", "root", "PASSWORD");
        Connection conn = DbConnection.getConnectionLive();
        CreateScriptParser c = new CreateScriptParser();
        String content = c.getChangesNeeded("C:\\Projekter\\SharedForms\\sfwServlets\\web\\sql\\ts_test_create.sql", conn);
        Systemout.printstructure(content);
    }

    /**
     * Returns the joined change SQL: empty when nothing differs, or "Error: " plus the message
     * when the file cannot be read or parsed. Column lines are recognised only when they start
     * with a backtick and end with a comma, so a last column without a trailing comma is not
     * parsed as a field.
     */
    public String getChangesNeeded(String file, Connection conn) {
        Vector tables = new Vector();
        StringBuilder allChanges = new StringBuilder();
        try {
            FileInputStream fstream = new FileInputStream(file);
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            StructureTable active = null;
            String strLine;
            while ((strLine = br.readLine()) != null) {
                // For "CREATE TABLE `users` (" the parts are [CREATE, TABLE, `users`, (], which
                // gives the name users. Every following line belongs to this table until the next
                // CREATE TABLE.
                if (strLine.startsWith("CREATE TABLE")) {
                    String parts[] = strLine.trim().split(" ");
                    String tableName = clean(parts[2]).replace("(", "");
                    active = new StructureTable(tableName);
                    tables.add(active);
                } else if (strLine.startsWith("`") && strLine.endsWith(",")) {
                    // "`age` int(11) UNSIGNED NOT NULL," gives the name age and the type "int(11)
                    // unsigned".
                    String parts[] = strLine.trim().split(" ");
                    String fieldName = clean(parts[0]);
                    String fieldType = clean(parts[1]);
                    if (strLine.contains("UNSIGNED")) {
                        fieldType = fieldType + " unsigned";
                    }

                    // Get properties
                    boolean allowNull = strLine.contains("NOT NULL") ? false : true;
                    boolean autoIncrement = strLine.contains("AUTO_INCREMENT");
                    String defaultValue = "";
                    // The default is the text after DEFAULT with all commas removed and one pair
                    // of surrounding single quotes stripped, so DEFAULT '0', becomes 0.
                    if (strLine.contains("DEFAULT")) {
                        String[] dparts = strLine.split("DEFAULT");
                        defaultValue = dparts[1].trim().replace(",", "");
                        if (defaultValue.startsWith("'") && defaultValue.endsWith("'")) {
                            defaultValue = defaultValue.substring(1, defaultValue.length() - 1);
                        }
                    }

                    // Insert field into active table.
                    StructureField field = new StructureField(fieldName, fieldType, allowNull, defaultValue, autoIncrement);
                    // Requires a CREATE TABLE line to come first; otherwise active is null and
                    // parsing ends with an Error result.
                    active.addField(field);
                }
                // Save read line to table buffer
                if (active != null) {
                    // Lines are appended without separators, so the stored CREATE text is one
                    // line.
                    active.appendCreateLine(strLine);
                }
            }
            in.close();
            ResultSet rs = null;
            try {
                // Tables are compared in file order. An exception stops the remaining tables, but
                // changes already collected are still returned.
                for (int i = 0; i < tables.size(); i++) {
                    StructureTable table = (StructureTable) tables.get(i);
                    String changeItem = table.getChangeScript(conn);
                    if (!changeItem.isEmpty()) {
                        allChanges.append(changeItem);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbClose.close(rs);
            }
        } catch (Exception e) {//Catch exception if any
            e.printStackTrace();
            return("Error: " + e.getMessage());
        }
        return allChanges.toString();
    }

    /**
     * Helper method to clean a string from ` (backticks)
     * @param str String to be cleaned
     * @return Cleaned string
     */
    public static String clean(String str) {
        return (str.replace("`", ""));
    }
}
