package dk.p2e.template.office;

import dk.p2e.template.AbstractTemplate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel template: a cell holding {Name} gets the content from that cell downwards. Text goes into
 * the cell (styled parts as rich text, plain numbers as numbers); every newline, heading, list
 * item, table row and picture moves on to a new row, inserted below so that the rest of the sheet
 * moves down. Tables fill the cells to the right, pictures are anchored at the cell. Appended
 * documents go as text into an extra sheet.
 */
public class TemplateXLSX extends AbstractTemplate {

    /** Width in pixels that picture percentages refer to (about a portrait page). */
    private static final int PAGE_PIXELS = 620;

    /**
     * Caches for one workbook, keyed by the base font or style index plus the styling's string
     * form.
     */
    private final Map<String, XSSFFont> fonts = new HashMap<>();
    private final Map<String, XSSFCellStyle> styles = new HashMap<>();
    /** The template row of the placeholder cells being filled, and the last row inserted below it. */
    private XSSFRow band;
    private int bandEnd;

    public TemplateXLSX(String templatePath) {
        super(templatePath);
    }

    @Override
    protected String defaultMimeType() {
        return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    }

    @Override
    protected void write(File out) throws Exception {
        // Cleared because cached fonts and styles belong to the previous workbook.
        fonts.clear();
        styles.clear();
        try (InputStream in = new FileInputStream(templatePath); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            for (int s = 0; s < wb.getNumberOfSheets(); s++) {
                XSSFSheet sheet = wb.getSheetAt(s);
                // Hits are collected first because filling shifts and creates rows, which would
                // disturb this iteration.
                List<XSSFCell> hits = new ArrayList<>();
                for (Row row : sheet) {
                    for (org.apache.poi.ss.usermodel.Cell cell : row) {
                        if (cell.getCellType() == CellType.STRING && hasContentTag(cell.getStringCellValue()))
                            hits.add((XSSFCell) cell);
                    }
                }
                // Top down: rows inserted for one cell move the later ones with them; the cells
                // of one row share the rows inserted below it, so their lines stay side by side
                band = null;
                for (XSSFCell cell : hits) {
                    if (cell.getRow() != band) {
                        band = cell.getRow();
                        // A new template row starts with no inserted rows below it.
                        bandEnd = cell.getRowIndex();
                    }
                    new Writer(wb, sheet, cell).fill();
                }
            }
            if (!appended.isEmpty()) {
                String name = "Appendix";
                // Finds a free sheet name: Appendix, Appendix 2, Appendix 3 and so on.
                for (int i = 2; wb.getSheet(name) != null; i++)
                    name = "Appendix " + i;
                XSSFSheet sheet = wb.createSheet(name);
                int r = 0;
                for (Part d : appended) {
                    // The style string of each appended part is read as its text, one line per row
                    // in column A.
                    for (String line : d.style.split("\\r?\\n"))
                        sheet.createRow(r++).createCell(0).setCellValue(line);
                }
            }
            try (OutputStream o = new FileOutputStream(out)) {
                wb.write(o);
            }
        }
    }

    private boolean hasContentTag(String text) {
        Matcher m = TAG.matcher(text);
        while (m.find()) {
            // Only tags with content count, so cells holding only unknown tags are left as they
            // are.
            if (content.containsKey(m.group(1)))
                return true;
        }
        return false;
    }

    /** Writes the content of one placeholder cell, with a cursor moving down column col. */
    private final class Writer {
        private final XSSFWorkbook wb;
        private final XSSFSheet sheet;
        private final XSSFCellStyle style;
        private final int col;
        private final String text;
        private int row;
        private final StringBuilder buf = new StringBuilder();
        /**
         * Each entry is start, end and styling of a span of buf, applied later as rich text.
         */
        private final List<Object[]> runs = new ArrayList<>();
        /** The cursor cell is taken (by a table or picture); new content needs a new row. */
        private boolean rowUsed;

        Writer(XSSFWorkbook wb, XSSFSheet sheet, XSSFCell cell) {
            this.wb = wb;
            this.sheet = sheet;
            this.style = cell.getCellStyle();
            this.row = cell.getRowIndex();
            this.col = cell.getColumnIndex();
            this.text = cell.getStringCellValue();
            // Blanked first; the text around the tags is written back by fill.
            cell.setBlank();
        }

        void fill() {
            Matcher m = TAG.matcher(text);
            int pos = 0;
            while (m.find()) {
                // A tag without content stays as text, since it falls into the next substring.
                if (!content.containsKey(m.group(1)))
                    continue;
                text(text.substring(pos, m.start()), null);
                for (Part p : content.get(m.group(1))) {
                    if (p.kind == Part.TABLE)
                        table(p.table);
                    else if (p.kind == Part.PICTURE)
                        picture(p);
                    else {
                        // Headings and list items start on a new row unless nothing is pending.
                        if ((p.kind == Part.HEADING || p.kind == Part.LIST) && buf.length() > 0)
                            newRow();
                        text(plainText(Collections.singletonList(p)), styleOf(p));
                    }
                }
                pos = m.end();
            }
            text(text.substring(pos), null);
            flush();
        }

        private void text(String t, StylingDOCX st) {
            String[] lines = t.replace("\r", "").split("\n", -1);
            for (int i = 0; i < lines.length; i++) {
                // Every newline moves to the next row; the -1 split keeps trailing empty lines.
                if (i > 0)
                    newRow();
                if (lines[i].isEmpty())
                    continue;
                // A row taken by a table or picture gets no text; it moves on first.
                if (rowUsed)
                    newRow();
                int start = buf.length();
                buf.append(lines[i]);
                if (st != null)
                    runs.add(new Object[] {start, buf.length(), st});
            }
        }

        private void newRow() {
            flush();
            nextRow();
            rowUsed = false;
        }

        /** Moves down a row: into one already inserted for this template row, or a new one. */
        private void nextRow() {
            row++;
            // Rows up to bandEnd were already inserted for this template row; reusing them keeps
            // the lines of its placeholder cells side by side.
            if (row <= bandEnd)
                return;
            if (row <= sheet.getLastRowNum())
                sheet.shiftRows(row, sheet.getLastRowNum(), 1, true, false);
            sheet.createRow(row);
            bandEnd = row;
        }

        private void flush() {
            // Writes even an empty buffer once, so an empty line still gets the placeholder's
            // style; a taken row with nothing pending is left alone.
            if (buf.length() == 0 && rowUsed)
                return;
            XSSFCell c = cell(row, col, style);
            String s = buf.toString();
            if (runs.isEmpty())
                value(c, s);
            else {
                XSSFRichTextString rich = new XSSFRichTextString(s);
                for (Object[] r : runs)
                    rich.applyFont((Integer) r[0], (Integer) r[1], font((StylingDOCX) r[2]));
                c.setCellValue(rich);
            }
            buf.setLength(0);
            runs.clear();
            rowUsed = true;
        }

        private void table(Table t) {
            // A table always starts on an unused row.
            if (buf.length() > 0 || rowUsed)
                newRow();
            StylingDOCX bold = new StylingDOCX();
            bold.bold = true;
            for (int r = 0; r < t.rows.size(); r++) {
                if (r > 0)
                    newRow();
                XSSFCellStyle cellStyle = r == 0 && t.header ? boldStyle(bold) : style;
                for (int c = 0; c < t.rows.get(r).size(); c++)
                    value(cell(row, col + c, cellStyle), plainText(t.rows.get(r).get(c).parts).trim());
                rowUsed = true;
            }
        }

        private void picture(Part p) {
            if (buf.length() > 0 || rowUsed)
                newRow();
            XSSFClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
            anchor.setCol1(col);
            anchor.setRow1(row);
            int index = wb.addPicture(p.data, p.format.equals("png") ? Workbook.PICTURE_TYPE_PNG : Workbook.PICTURE_TYPE_JPEG);
            XSSFPicture pic = sheet.createDrawingPatriarch().createPicture(anchor, index);
            // A percentage is of PAGE_PIXELS, e.g. 50 gives 310 px; otherwise the pixel width,
            // capped at PAGE_PIXELS.
            double width = p.number > 0 ? PAGE_PIXELS * p.number / 100.0 : Math.min(p.pixelWidth, PAGE_PIXELS);
            double scale = width / Math.max(1, pic.getImageDimension().getWidth());
            // Default row height in pixels at 96 dpi, e.g. 15 pt gives 20 px.
            double rowPixels = sheet.getDefaultRowHeightInPoints() * 96 / 72;
            // E.g. 300 px high at scale 1 with 20 px rows needs 15 rows; the picture's own row is
            // the first.
            int rows = (int) Math.ceil(pic.getImageDimension().getHeight() * scale / rowPixels);
            // Rows for the picture are inserted before it is sized, so it does not cover the cells below
            for (int i = 1; i < rows; i++)
                nextRow();
            pic.resize(scale);
            rowUsed = true;
        }

        private XSSFCell cell(int r, int c, XSSFCellStyle cellStyle) {
            // Reuses an existing row and cell; the style is set on every write.
            XSSFRow x = sheet.getRow(r) != null ? sheet.getRow(r) : sheet.createRow(r);
            XSSFCell cell = x.getCell(c) != null ? x.getCell(c) : x.createCell(c);
            cell.setCellStyle(cellStyle);
            return cell;
        }

        /** Plain numbers (no leading zero) become numeric cells, the rest text; "" blanks the cell. */
        private void value(XSSFCell c, String s) {
            if (s.isEmpty())
                c.setBlank();
            else if (s.matches("-?(0|[1-9]\\d{0,14})(\\.\\d+)?"))
                c.setCellValue(Double.parseDouble(s));
            else
                c.setCellValue(s);
        }

        private XSSFFont font(StylingDOCX st) {
            XSSFFont base = style.getFont();
            String key = base.getIndex() + "|" + st;
            return fonts.computeIfAbsent(key, k -> {
                XSSFFont f = wb.createFont();
                f.setFontName(base.getFontName());
                // The styling's size and flags override the base font; other attributes come from
                // the base font.
                f.setFontHeightInPoints(st.size > 0 ? (short) st.points() : base.getFontHeightInPoints());
                f.setBold(st.bold || base.getBold());
                f.setItalic(st.italic || base.getItalic());
                f.setUnderline(st.underline ? Font.U_SINGLE : base.getUnderline());
                f.setColor(base.getColor());
                return f;
            });
        }

        private XSSFCellStyle boldStyle(StylingDOCX bold) {
            // The header style clones the placeholder cell's style with a bold font, once per
            // style.
            return styles.computeIfAbsent(style.getIndex() + "|" + bold, k -> {
                XSSFCellStyle s = wb.createCellStyle();
                s.cloneStyleFrom(style);
                s.setFont(font(bold));
                return s;
            });
        }
    }
}
