package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Factory;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.FieldCategoryItem;
import dk.p2e.blanket.form.fields.FieldCategoryList;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.util.Parser;
import dk.p2e.util.XmlHelper;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Heat map of the list: one row per record (item links and resume first), one coloured cell per
 * field flagged as heat map field, and optionally a legend of the colours used.
 */
public class FormViewListHeatmap extends FormViewList {

    /**
     * Used as a list view; the heat map changes only the field selection and the table layout.
     */
    public FormViewListHeatmap(Command _command, Security _security) {
        super(_command, _security);
    }

    /** Adds the Resume after DataID, so index 0 holds the item links and index 1 the record names. */
    @Override
    protected void addExtraFields() {
        // The base fields must come first so that DataID stays at index 0 and Resume lands at
        // index 1, which renderDataTable reads by position.
        super.addExtraFields();
        Field resume = Factory.SystemFieldFactory(command, "Resume", "Resume", Factory.FIELDTYPE_RESUME);
        resume.doInitialize(command, security);
        resume.listField = true;
        fields.add(resume);
        // Counting Resume as a system field makes every loop from systemFieldCount skip both the
        // DataID and the Resume column.
        systemFieldCount = fields.size();
    }

    /** Only heat map fields are loaded and shown. */
    @Override
    protected void handleHiddenFields() {
        // Non-heat fields get listField false here, so they are not loaded for the list.
        for (int i = systemFieldCount; i < fields.size(); i++) {
            Field field = (Field) fields.get(i);
            field.listField = isHeatField(field);
        }
    }

    /** A field selection made by the user narrows the heat map fields shown. */
    @Override
    protected void handleFieldsToDisplay(Hashtable parameters) {
        super.handleFieldsToDisplay(parameters);
        // With no active list query, every heat field is shown. With one, only the heat fields the
        // user kept are shown.
        boolean selected = command.isListQueryActive();
        for (int i = systemFieldCount; i < fields.size(); i++) {
            Field field = (Field) fields.get(i);
            // A field that is not a heat field is never shown, even when the user selected it.
            field.listField = isHeatField(field) && (field.listField || !selected);
        }
    }

    /**
     * All three flags must hold; a hidden or non-list field never shows in the heat map.
     */
    protected static boolean isHeatField(Field field) {
        return field.isHeatmap && field.showField && field.isInLists;
    }

    @Override
    public String getHeaderTitle() {
        return getHeaderTitle(command.language.HeaderHeatmap);
    }

    @Override
    protected StringBuilder renderDataTable() {
        Field idColumn = (Field) fields.get(0);
        Field resume = (Field) fields.get(1);
        // The row count comes from the DataID column. Every other field is read with the same row
        // index.
        int rows = idColumn.getNumberOfValueLines();
        StringBuilder out = new StringBuilder(20000);

        StringBuilder header = new StringBuilder();
        // Empty header above the item link column, so the header and data cells stay aligned.
        if (Policy.heatmapItemLinks) header.append(ElementContent.wrapTableCellHeader(""));
        header.append(ElementContent.wrapTableCellHeader(resume.getFieldNameDisplay()));
        for (int col = systemFieldCount; col < fields.size(); col++) {
            Field field = (Field) fields.get(col);
            if (field.listField) header.append(ElementContent.wrapTableCellHeader(field.getFieldNameDisplay()));
        }
        out.append(ElementContent.wrapTableRow(header.toString()));

        for (int row = 0; row < rows; row++) {
            // Must run before any cell of the row is rendered.
            setCurrentRow(idColumn, row);
            StringBuilder line = new StringBuilder();
            if (Policy.heatmapItemLinks) line.append(ElementContent.wrapTableCellValue(idColumn.renderTableItem(row)));
            line.append(ElementContent.wrapTableCellValue(resume.renderTableItem(row)));
            for (int col = systemFieldCount; col < fields.size(); col++) {
                Field field = (Field) fields.get(col);
                if (field.listField) line.append(renderHeatCell(field, row));
            }
            out.append(ElementContent.wrapTableRow(line.toString(), command.listRowClassName));
        }
        // Resets the current record, so code that runs after the table does not act on the last
        // row's record.
        command.DataID = 0;
        return appendLegend(ElementContent.wrapTableGridMk2(out, StyleNames.VIEW_HEAT));
    }

    /** Cells read the current record from the command, so DataID and row number are set first. */
    protected void setCurrentRow(Field idColumn, int row) {
        command.DataID = Parser.getInteger(idColumn.getItemValue(row));
        command.listRowNumber = row;
    }

    /** The coloured cell (a complete td element); a failing field gives an empty cell. */
    protected String renderHeatCell(Field field, int row) {
        try {
            return field.renderHeatmapCell(row);
        } catch (Exception e) {
            // An empty cell keeps the row's cell count equal to the header's.
            return FieldCategoryItem.getEmptyCell();
        }
    }

    /** Legend with the colour and category of each value found, per heat map field. */
    protected StringBuilder appendLegend(StringBuilder table) {
        // With the legend turned off, the table is returned unchanged.
        if (!Policy.heatmapLegendMap) return table;
        StringBuilder legend = new StringBuilder();
        int rows = ((Field) fields.get(0)).getNumberOfValueLines();
        for (int col = systemFieldCount; col < fields.size(); col++) {
            Field field = (Field) fields.get(col);
            // Only value-select fields have categories with colours; other heat fields get no
            // legend row.
            if (!field.listField || !field.isValueSelect) continue;
            // Insertion order keeps the legend in the order the categories first occur. Keyed by
            // title, so values sharing a title give one entry with the first colour found.
            Map<String, String> categories = new LinkedHashMap<>();
            for (int row = 0; row < rows; row++) {
                try {
                    String value = field.getItemValue(row);
                    FieldCategoryList list = field.getCategoryHandler();
                    categories.putIfAbsent(list.getTitle(value), list.getColorSquare(value));
                } catch (Exception e) {
                    // Values without a category are left out of the legend.
                }
            }
            StringBuilder items = new StringBuilder();
            for (Map.Entry<String, String> item : categories.entrySet()) {
                // The colour square goes in as markup; only the title is encoded.
                items.append(item.getValue()).append(XmlHelper.encodeXML(item.getKey())).append(" ");
            }
            legend.append(ElementContent.wrapTableRow(ElementContent.wrapTableCellHeader(field.getFieldNameDisplay())
                    + ElementContent.wrapTableCellValue(items.toString())));
        }
        // Appended even when no field qualified, which gives an empty legend table.
        return table.append(ElementContent.wrapTable(legend.toString(), StyleNames.VIEW_HEAT + "Legend"));
    }
}
