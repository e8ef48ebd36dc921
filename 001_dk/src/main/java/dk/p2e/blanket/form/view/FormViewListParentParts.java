package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.util.Parser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads the parent records referenced by a relation field, so an export with parents shows the
 * parent's listed columns in place of the single relation column. getHeader and getContent return
 * the inner part of one header/data cell with the column borders inside, so the parent columns
 * become columns of the child table.
 */
public class FormViewListParentParts extends FormViewList {

    /**
     * The caller's own cell tags wrap the joined string, so these separators split it into one
     * cell per column, e.g. names A, B give "A</th>\n\t<th>B".
     */
    static final String HEADER_SEPARATOR = "</th>\n\t<th>";
    static final String CELL_SEPARATOR = "</td>\n\t<td>";

    /**
     * A set drops duplicate parents. Insertion order fixes the order of the query parameters.
     */
    private final Set<Integer> parents = new LinkedHashSet<>();
    private final Map<Integer, String> contents = new HashMap<>();
    private int columnCount = 0;
    private String header = "";
    private boolean loaded = false;

    public FormViewListParentParts(Command _command, Security _security) {
        super(_command, _security);
        // Every referenced parent must be loaded, whatever the page size.
        command.listAllRecords = true;
    }

    public void addParent(int DataID) {
        // Zero and negative DataIDs are ignored, so no record reference is registered for them.
        if (DataID > 0) parents.add(DataID);
    }

    /** Loads the parents once; the rendered parts are read with getHeader and getContent. */
    @Override
    public StringBuilder showList(Hashtable parameters) {
        // Later calls return empty output and do not reload, so parents added after the first call
        // are never loaded.
        if (loaded) return new StringBuilder();
        loaded = true;
        return super.showList(parameters);
    }

    /** Loads only the registered parents, their DataIDs given to the query as parameters. */
    @Override
    protected void collectDataList() throws Exception {
        StringBuilder sql = new StringBuilder(collectDataSql(command.listAllColumns));
        sql.append(" WHERE ").append(command.getWhereList());
        sql.append(security.getAllowedRecordsSQL(command.getDefinition(SagID), conn));
        sql.append(" AND ").append(command.tablename).append(".DataID IN (");
        // With no parents, "IN (0)" keeps the SQL valid and matches no registered parent. Three
        // parents give "IN (?,?,?)".
        sql.append(parents.isEmpty() ? "0" : String.join(",", Collections.nCopies(parents.size(), "?"))).append(")");
        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            int i = 1;
            // Parameter indexes start at 1 and follow the same set order that produced the
            // placeholders.
            for (int DataID : parents) ps.setInt(i++, DataID);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    for (int col = 0; col < fields.size(); col++) {
                        Field field = (Field) fields.get(col);
                        // Only value-select list fields get the row's value.
                        if (field.isValueSelect && field.listField) field.addItemValue(rs.getString(field.FieldName));
                    }
                }
            }
        }
    }

    /** Renders the header and one content string per parent instead of a page. */
    @Override
    public StringBuilder buildPage() {
        List<Field> columns = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // Column 0 is the DataID with its links, which is not part of the export.
        for (int col = 1; col < fields.size(); col++) {
            Field field = (Field) fields.get(col);
            if (field.showField && field.isInLists && field.listField) {
                columns.add(field);
                names.add(field.getFieldNameDisplay());
            }
        }
        // Kept so getContent can return the same number of cells for a parent with no content.
        columnCount = columns.size();
        header = String.join(HEADER_SEPARATOR, names);

        Field idColumn = (Field) fields.get(0);
        for (int row = 0; row < idColumn.getNumberOfValueLines(); row++) {
            command.DataID = Parser.getInteger(idColumn.getItemValue(row));
            command.listRowNumber = row;
            List<String> cells = new ArrayList<>();
            for (Field field : columns) {
                try {
                    cells.add(field.renderTableItem(row));
                } catch (Exception e) {
                    // A marker instead of skipping keeps every parent's cell count equal to
                    // columnCount.
                    cells.add("[ERROR]");
                }
            }
            // Keyed by DataID, so getContent finds each parent by id regardless of row order.
            contents.put(command.DataID, String.join(CELL_SEPARATOR, cells));
        }
        command.DataID = 0;
        // Nothing is rendered as a page; the caller reads getHeader and getContent.
        return new StringBuilder();
    }

    public String getHeader() {
        return header;
    }

    /** The parent's cells, or empty cells when the parent is missing or not accessible. */
    public String getContent(int DataID) {
        String content = contents.get(DataID);
        if (content != null) return content;
        // Empty cells in the same shape, e.g. columnCount 3 gives two separators around three
        // empty cells; columnCount 0 gives "".
        return String.join(CELL_SEPARATOR, Collections.nCopies(columnCount, ""));
    }
}
