/*
 * Field that renders an HTML table from a query and is not editable, listed or searchable. Its
 * first config holds newline-separated column headers, and its second holds the SELECT run on the
 * command's connection when the item is shown. buildGrid copies the result into the inner
 * MiniGrid, which stores headers and rows as strings and escapes cell values when producing HTML.
 * Any failure renders QUERY FAILED instead.
 */
package dk.p2e.blanket.development;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Vector;

/**
 * Field for showing a grid build from a query that is typed into the SQL text
 * field. Values are always typed as VARCHAR.
 */
public class FieldSqlSelectGrid extends Field {

    public FieldSqlSelectGrid() {
        isTypeCalculated = true;
        isValueVirtual = true;
        isValueSelect = false;
        isInLists = false;
        isSearchable = false;
    }

    @Override
    public void initialize(Command c, Security s) {
        // The stored command supplies the connection for renderItemShow, so initialize must run
        // before rendering.
        this.c = c;
        editField = false;
    }

    @Override
    public String renderItemShow() {
        try {
            String namesList = FieldConfig1;
            String sqlSelect = FieldConfig2;
            // One header per line, and the line count fixes how many result columns are read:
            // "Name\nEmail" reads columns 1 and 2. split drops trailing empty lines, but blank
            // lines in between still count as columns.
            String headers[] = namesList.split("\n");
            return(buildGrid(headers, sqlSelect, c.getConnection()).toHtml());
        } catch (Exception e) {
            return("QUERY FAILED");
        }
    }

    /**
     * Reads exactly headers.length columns per row, so a query returning fewer columns throws an
     * SQLException to the caller.
     */
    public MiniGrid buildGrid(String[] headers, String sql, Connection conn) throws Exception {
        MiniGrid grid = new MiniGrid();
        ResultSet rs = null;
        try {
            int colCount = headers.length;
            for (int i = 0; i < colCount; i++) {
                grid.addColumn(headers[i]);
            }
            rs = conn.createStatement().executeQuery(sql);
            while (rs.next()) {
                // Commits the previous row, if any, and starts a new empty one before its values
                // are added.
                grid.addRow();
                for (int i = 0; i < colCount; i++) {
                    // JDBC columns are 1-based
                    grid.addValue(rs.getString(i + 1));
                }
            }
            // Push the last row into the grid
            grid.addRow();
        } catch (Exception e) {
            throw(e);
        } finally {
            DbClose.close(rs);
        }
        return(grid);
    }

    /**
     * Replaces the five HTML special characters with entities. Throws on null, which MiniGrid
     * avoids by storing empty strings.
     */
    private static String escapeHtml(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(ch);
            }
        }
        return(out.toString());
    }

    /**
     * The row being filled sits in line and reaches linesInGrid only on the next addRow, so
     * callers finish with one extra addRow.
     */
    public class MiniGrid {

        boolean hasHeader = false;
        int cols = 0;
        int rows = 0;
        Vector<String> headerNames = new Vector<String>();
        Vector<Vector> linesInGrid = new Vector<Vector>();
        Vector<String> line;

        /**
         * Null names become empty; the header row is rendered only if at least one name is
         * non-empty.
         */
        public void addColumn(String s) {
            s = (s == null) ? "" : s;
            cols++;
            headerNames.add(s);
            if (s.length() > 0) {
                hasHeader = true;
            }
        }
        int lineCounter = 0;

        public void addRow() {
            if (line != null) {
                linesInGrid.add(line);
                lineCounter = 0;
                rows++;
            }
            line = new Vector<String>();
        }

        /**
         * When a row holds more values than there are columns, an unnamed column is added, so cols
         * tracks the widest row. Throws if called before the first addRow, because line is still
         * null.
         */
        public void addValue(String s) {
            s = (s == null) ? "" : s;
            line.add(s);
            lineCounter++;
            if (lineCounter > cols) {
                addColumn("");
            }
        }

        /**
         * Each row is written with as many cells as it holds, without padding to the column count.
         */
        public String toHtml() {
            StringBuilder s = new StringBuilder();
            s.append("<table>\n");
            if (hasHeader) {
                s.append("<tr>");
                for (int i = 0; i < headerNames.size(); i++) {
                    s.append("<th>").append(headerNames.get(i)).append("</th>");
                }
                s.append("</tr>\n");
            }
            for (int i = 0; i < linesInGrid.size(); i++) {
                s.append("<tr>");
                Vector<String> line = linesInGrid.get(i);
                for (int ii = 0; ii < line.size(); ii++) {
                    s.append("<td>").append(escapeHtml(line.get(ii))).append("</td>");
                }
                s.append("</tr>\n");
            }

            s.append("</table>\n");
            return(s.toString());
        }
    }
}
