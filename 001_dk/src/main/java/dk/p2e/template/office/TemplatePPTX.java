/*
 * Replaces placeholders in the text of every slide of a PowerPoint template, descending into
 * groups and table cells, then adds slides for the appended documents. For each text shape,
 * fillText rebuilds only the paragraphs that hold a placeholder with content. It writes the
 * unchanged text run by run through emitOriginal and the content through emit. It also collects
 * tables and pictures, which placeBlocks turns into new shapes positioned from the shape's anchor.
 * Inside table cells, tables and pictures are written as their plain text instead.
 */
package dk.p2e.template.office;

import dk.p2e.template.AbstractTemplate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.poi.sl.usermodel.PictureData.PictureType;
import org.apache.poi.sl.usermodel.TableCell.BorderEdge;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.apache.poi.xslf.usermodel.XSLFTableRow;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextCharacterProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextField;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextLineBreak;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextParagraph;

/**
 * PowerPoint template: {Name} in any text box, group or table cell of the slides is replaced by
 * the content's text in the placeholder's character format (styled parts bold, italic or
 * underlined, newlines as line breaks). Tables and pictures become new shapes on the slide at the
 * text box, or below it when the box keeps other text. Appended presentations add their slides,
 * other documents a slide with their text.
 */
public class TemplatePPTX extends AbstractTemplate {

    /**
     * Height in points of each row of a generated table; it also sets how far the next block moves
     * down below the table.
     */
    private static final double ROW_HEIGHT = 22;

    public TemplatePPTX(String templatePath) {
        super(templatePath);
    }

    @Override
    protected String defaultMimeType() {
        return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    }

    @Override
    protected boolean mergesNatively(Part document) {
        // Decided by the extension derived from the document's text, not by its bytes.
        return extension(document.text).equals("pptx");
    }

    @Override
    protected void write(File out) throws Exception {
        try (InputStream in = new FileInputStream(templatePath); XMLSlideShow ppt = new XMLSlideShow(in)) {
            // A copy of the shape list is iterated, so shapes that placeBlocks adds to the slide
            // meanwhile are not visited.
            for (XSLFSlide slide : ppt.getSlides())
                fill(ppt, slide, new ArrayList<>(slide.getShapes()));
            Dimension page = ppt.getPageSize();
            for (Part d : appended) {
                // A part without style holds presentation bytes whose slides are imported one by
                // one. Otherwise its style string goes into a text box on a new slide, with a
                // 36-point margin on each side.
                if (d.style == null) {
                    try (XMLSlideShow src = new XMLSlideShow(new ByteArrayInputStream(d.data))) {
                        for (XSLFSlide s : src.getSlides())
                            ppt.createSlide().importContent(s);
                    }
                } else {
                    XSLFTextShape box = ppt.createSlide().createTextBox();
                    box.setAnchor(new Rectangle2D.Double(36, 36, page.width - 72, page.height - 72));
                    box.setText(d.style);
                }
            }
            try (OutputStream o = new FileOutputStream(out)) {
                ppt.write(o);
            }
        }
    }

    private void fill(XMLSlideShow ppt, XSLFSlide slide, List<XSLFShape> shapes) {
        for (XSLFShape sh : shapes) {
            if (sh instanceof XSLFGroupShape) {
                fill(ppt, slide, ((XSLFGroupShape) sh).getShapes());
            } else if (sh instanceof XSLFTable) {
                for (XSLFTableRow row : ((XSLFTable) sh).getRows()) {
                    for (XSLFTableCell cell : row.getCells())
                        fillText(ppt, slide, cell, false);
                }
            } else if (sh instanceof XSLFTextShape) {
                fillText(ppt, slide, (XSLFTextShape) sh, true);
            }
        }
    }

    /** Rewrites the paragraphs holding placeholders; blocks are placed as shapes when allowed. */
    private void fillText(XMLSlideShow ppt, XSLFSlide slide, XSLFTextShape shape, boolean allowBlocks) {
        List<Part> blocks = new ArrayList<>();
        StringBuilder remaining = new StringBuilder();
        for (XSLFTextParagraph para : shape.getTextParagraphs()) {
            List<XSLFTextRun> runs = new ArrayList<>(para.getTextRuns());
            StringBuilder all = new StringBuilder();
            // owner maps each character of all to the index of its run. props and fields hold
            // copies because the paragraph's runs are removed below, taking their XML with them.
            List<Integer> owner = new ArrayList<>();
            List<CTTextCharacterProperties> props = new ArrayList<>();
            List<CTTextField> fields = new ArrayList<>();
            for (int i = 0; i < runs.size(); i++) {
                XSLFTextRun r = runs.get(i);
                fields.add(r.getXmlObject() instanceof CTTextField ? (CTTextField) r.getXmlObject().copy() : null);
                // A line break counts as one newline character, so match positions line up with
                // owner.
                String t = r.getXmlObject() instanceof CTTextLineBreak ? "\n" : r.getRawText();
                CTTextCharacterProperties rp = r.getRPr(false);
                props.add(rp == null ? null : (CTTextCharacterProperties) rp.copy());
                for (int k = 0; t != null && k < t.length(); k++)
                    owner.add(i);
                all.append(t == null ? "" : t);
            }
            Matcher m = TAG.matcher(all);
            boolean found = false;
            // The search stops at the first placeholder that has content. A paragraph without one
            // is left as it is, and its text only counts towards remaining.
            while (!found && m.find())
                found = content.containsKey(m.group(1));
            if (!found) {
                remaining.append(all);
                continue;
            }
            CTTextParagraph xml = para.getXmlObject();
            // All runs, breaks and fields are removed; the paragraph is then rebuilt in order from
            // the collected copies.
            while (xml.sizeOfRArray() > 0)
                xml.removeR(0);
            while (xml.sizeOfBrArray() > 0)
                xml.removeBr(0);
            while (xml.sizeOfFldArray() > 0)
                xml.removeFld(0);
            int pos = 0;
            m.reset();
            while (m.find()) {
                // A placeholder without content is skipped without moving pos, so its text is
                // written back as original text.
                if (!content.containsKey(m.group(1)))
                    continue;
                remaining.append(emitOriginal(para, all, pos, m.start(), owner, props, fields));
                // Content takes the format of the run holding the placeholder's first character.
                CTTextCharacterProperties base = m.start() < owner.size() ? props.get(owner.get(m.start())) : null;
                for (Part p : content.get(m.group(1))) {
                    if (allowBlocks && (p.kind == Part.TABLE || p.kind == Part.PICTURE)) {
                        blocks.add(p);
                    } else {
                        String t = plainText(Collections.singletonList(p));
                        emit(para, t, base, styleOf(p));
                        // remaining gathers all text that stays in the shape, content included; it
                        // decides where the blocks go.
                        remaining.append(t);
                    }
                }
                pos = m.end();
            }
            remaining.append(emitOriginal(para, all, pos, all.length(), owner, props, fields));
        }
        if (!blocks.isEmpty())
            placeBlocks(ppt, slide, shape.getAnchor(), remaining.toString().trim().isEmpty(), blocks);
    }

    /**
     * Writes the original text between two positions, run by run with each run's format; a field
     * (slide number, date) is written again as the field, so it keeps updating.
     */
    private static String emitOriginal(XSLFTextParagraph para, StringBuilder all, int from, int to,
            List<Integer> owner, List<CTTextCharacterProperties> props, List<CTTextField> fields) {
        // Splits the span into stretches of characters from the same run. For example, runs "Dear
        // {Na" and "me}!" give all = "Dear {Name}!"; the text before the placeholder is "Dear " in
        // run 0's format, and the text after it is "!" in run 1's format.
        int a = from;
        while (a < to) {
            int b = a;
            while (b < to && owner.get(b).equals(owner.get(a)))
                b++;
            CTTextField field = fields.get(owner.get(a));
            // A field stretch is written as the copied field element, not as plain text.
            if (field != null)
                para.getXmlObject().addNewFld().set(field);
            else
                emit(para, all.substring(a, b), props.get(owner.get(a)), null);
            a = b;
        }
        // The plain text of the span is returned for remaining.
        return all.substring(from, to);
    }

    private static void emit(XSLFTextParagraph para, String text, CTTextCharacterProperties rPr, StylingDOCX style) {
        // The -1 limit keeps trailing empty strings, so every newline yields a line break. For
        // example, "a\n\nb" gives run a, break, break, run b; empty lines add no run.
        String[] lines = text.replace("\r", "").split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0)
                para.addLineBreak();
            if (lines[i].isEmpty())
                continue;
            XSLFTextRun run = para.addNewTextRun();
            // The copied placeholder format is set first, and the part's styling then adds bold,
            // italic, underline or size on top of it.
            if (rPr != null)
                run.getRPr(true).set(rPr);
            run.setText(lines[i]);
            if (style != null) {
                if (style.bold)
                    run.setBold(true);
                if (style.italic)
                    run.setItalic(true);
                if (style.underline)
                    run.setUnderlined(true);
                if (style.size > 0)
                    run.setFontSize((double) style.points());
            }
        }
    }

    /** Tables and pictures stacked downwards from the top (empty box) or the bottom of the box. */
    private static void placeBlocks(XMLSlideShow ppt, XSLFSlide slide, Rectangle2D a, boolean boxEmpty, List<Part> blocks) {
        // y is the top edge for the next block; each block moves it down by its own height.
        double y = boxEmpty ? a.getY() : a.getMaxY();
        for (Part p : blocks) {
            if (p.kind == Part.PICTURE) {
                // The width is a percentage of the box width, or else the pixel width at 0.75
                // points per pixel, capped at the box width. The height keeps the aspect ratio,
                // and Math.max avoids dividing by a zero pixel width. A 400×300 px picture in a
                // 500-point box gives 300 by 225 points.
                double w = p.number > 0 ? a.getWidth() * p.number / 100 : Math.min(p.pixelWidth * 0.75, a.getWidth());
                double h = w * p.pixelHeight / Math.max(1, p.pixelWidth);
                // Any format other than png is added as JPEG.
                slide.createPicture(ppt.addPicture(p.data, p.format.equals("png") ? PictureType.PNG : PictureType.JPEG))
                        .setAnchor(new Rectangle2D.Double(a.getX(), y, w, h));
                y += h;
                continue;
            }
            Table t = p.table;
            int cols = t.columnCount();
            // Tables without columns or rows produce no shape.
            if (cols == 0 || t.rows.isEmpty())
                continue;
            XSLFTable table = slide.createTable(t.rows.size(), cols);
            for (int r = 0; r < t.rows.size(); r++) {
                table.getRows().get(r).setHeight(ROW_HEIGHT);
                for (int c = 0; c < cols; c++) {
                    XSLFTableCell cell = table.getCell(r, c);
                    List<Cell> row = t.rows.get(r);
                    // Rows shorter than the column count get empty cells; the first row is bold
                    // only when the table has a header.
                    XSLFTextRun run = cell.setText(c < row.size() ? plainText(row.get(c).parts).trim() : "");
                    run.setFontSize(12.0);
                    run.setBold(r == 0 && t.header);
                    for (BorderEdge edge : BorderEdge.values())
                        cell.setBorderColor(edge, Color.BLACK);
                }
            }
            for (int c = 0; c < cols; c++)
                table.setColumnWidth(c, a.getWidth() * (t.columns.size() == cols ? t.columns.get(c) / 100.0 : 1.0 / cols));
            // The anchor height and the next y assume every row keeps ROW_HEIGHT.
            table.setAnchor(new Rectangle2D.Double(a.getX(), y, a.getWidth(), ROW_HEIGHT * t.rows.size()));
            y += ROW_HEIGHT * t.rows.size();
        }
    }
}
