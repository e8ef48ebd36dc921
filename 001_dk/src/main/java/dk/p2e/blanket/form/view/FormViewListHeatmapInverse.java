/*
 * Renders the heat map with its axes swapped. It first walks all records once to build a row of
 * item links and a row of record names, then writes one row per shown heat map field with one
 * coloured cell per record, and ends with the legend appended by the parent class. Cells read the
 * current record from the command, so setCurrentRow runs before every rendered item, and DataID is
 * put back to 0 when the table is done.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.StyleNames;

/**
 * Heat map with swapped axes: one column per record and one row per heat map field. Row 0 holds
 * the item links (only with Policy.heatmapItemLinks) and row 1 the record names.
 */
public class FormViewListHeatmapInverse extends FormViewListHeatmap {

    public FormViewListHeatmapInverse(Command _command, Security _security) {
        super(_command, _security);
    }

    @Override
    protected StringBuilder renderDataTable() {
        Field idColumn = (Field) fields.get(0);
        Field resume = (Field) fields.get(1);
        int rows = idColumn.getNumberOfValueLines();

        // Both header rows start with an empty corner cell, which sits above the column of field
        // names.
        StringBuilder links = new StringBuilder(ElementContent.wrapTableCellHeader(""));
        StringBuilder names = new StringBuilder(ElementContent.wrapTableCellHeader(""));
        for (int row = 0; row < rows; row++) {
            // The current record must be set before rendering, so that each link and name belongs
            // to this record.
            setCurrentRow(idColumn, row);
            links.append(ElementContent.wrapTableCellHeader(idColumn.renderTableItem(row)));
            names.append(ElementContent.wrapTableCellHeader(resume.renderTableItem(row)));
        }
        StringBuilder out = new StringBuilder(20000);
        // The links row is always built but is only written when the policy asks for item links.
        if (Policy.heatmapItemLinks) out.append(ElementContent.wrapTableRow(links.toString()));
        out.append(ElementContent.wrapTableRow(names.toString()));

        for (int col = systemFieldCount; col < fields.size(); col++) {
            Field field = (Field) fields.get(col);
            if (!field.listField) continue;
            StringBuilder line = new StringBuilder(ElementContent.wrapTableCellHeader(field.getFieldNameDisplay()));
            for (int row = 0; row < rows; row++) {
                // The current record is set again for each cell, because the first loop left
                // DataID on the last record and every field row walks all records again.
                setCurrentRow(idColumn, row);
                line.append(renderHeatCell(field, row));
            }
            out.append(ElementContent.wrapTableRow(line.toString(), command.listRowClassName));
        }
        // Resets DataID so that no record stays selected after rendering.
        command.DataID = 0;
        return appendLegend(ElementContent.wrapTableGridMk2(out, StyleNames.VIEW_HEAT));
    }
}
