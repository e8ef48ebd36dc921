package dk.p2e.template.office;

import dk.p2e.template.AbstractTemplate.Cell;
import dk.p2e.template.AbstractTemplate.Part;
import dk.p2e.template.AbstractTemplate.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a table (or other content) apart from the document and then inserts it under a
 * placeholder of a TemplateDOCX. Text and pictures go into the open cell, or beside the table
 * when no cell is open; the name argument of the add methods is the field's, kept for symmetry
 * with AbstractTemplate, since the content lands where insertInlineBuilderContent puts it.
 */
public class TemplateDOCX_InlineBuilder {

    private List<Part> parts = new ArrayList<>();
    private Table table;
    private List<Cell> row;
    private Cell cell;

    /** columns: the column widths in percent of the text width. */
    public void addTableStart(ArrayList<Integer> columns) {
        table = new Table(columns);
    }

    public void addTableRowStart() {
        row = new ArrayList<>();
    }

    public void addTableCellStart() {
        cell = new Cell(0);
    }

    /** With useWidth the cell gets widthPercent of the text width, otherwise its column's width. */
    public void addTableCellStart(boolean useWidth, int widthPercent) {
        cell = new Cell(useWidth ? widthPercent : 0);
    }

    /**
     * Ends the open cell. If no row is open, one is started; if no cell was started, an empty cell
     * is added. Clearing cell sends later text back to the top-level parts.
     */
    public void addTableCellEnd() {
        if (row == null)
            addTableRowStart();
        row.add(cell == null ? new Cell(0) : cell);
        cell = null;
    }

    public void addTableRowEnd() {
        // A row ended without a table start opens a table with null column widths.
        if (table == null)
            addTableStart(null);
        // A row never started adds nothing to the table.
        if (row != null)
            table.rows.add(row);
        row = null;
    }

    public void addTableEnd() {
        // Does nothing without an open table, so insertInlineBuilderContent can call it
        // unconditionally.
        if (table == null)
            return;
        Part p = new Part(Part.TABLE, null, 0);
        p.table = table;
        parts.add(p);
        table = null;
    }

    public void addText(String name, String text) {
        target().add(new Part(Part.TEXT, text, 0));
    }

    /** style: AbstractTemplate.BOLD, ITALIC or UNDERLINE. */
    public void addTextStyled(String name, String text, int style) {
        target().add(new Part(Part.STYLED, text, style));
    }

    public void addNewline(String name) {
        target().add(new Part(Part.NEWLINE, "\n", 0));
    }

    public void addPictureInline(String name, byte[] picture, int widthPercent) {
        // The width is raised to at least 1 percent.
        target().add(Part.picture(picture, Math.max(1, widthPercent)));
    }

    /** Moves everything built so far (closing an unfinished table) to the placeholder name of t. */
    public void insertInlineBuilderContent(TemplateDOCX t, String name) {
        // Closes inner to outer: cell into row, row into table, table into parts. In another order
        // the open cell or row would be left out.
        if (cell != null)
            addTableCellEnd();
        if (row != null)
            addTableRowEnd();
        addTableEnd();
        t.insert(name, parts);
        // A fresh list, so the builder can be used again; the list given to insert is not touched
        // afterwards.
        parts = new ArrayList<>();
    }

    private List<Part> target() {
        return cell != null ? cell.parts : parts;
    }
}
