/*
 * Fills a PDF form and appends pages to it. Each content entry whose key names a form field sets
 * that field to the content's plain text, and the entry's pictures are drawn into the field's box.
 * The form is then flattened. Appended documents follow the template's last page, copied from PDF
 * data or rendered from text by textPdf. All changes go through one PdfStamper, which writes the
 * output file when it is closed.
 */
package dk.p2e.template.office;

import dk.lanlarex.tools.Docx4jConfiguration;
import dk.p2e.template.AbstractTemplate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

/**
 * PDF template: the placeholders are the form fields of the PDF (field name = placeholder name).
 * A field gets its content as text, pictures are drawn into the field's box, and the form is
 * flattened. Appended PDF files add their pages; other documents add pages with their text.
 */
public class TemplatePDF extends AbstractTemplate {

    public TemplatePDF(String templatePath) {
        super(templatePath);
    }

    @Override
    protected String defaultMimeType() {
        return "application/pdf";
    }

    @Override
    protected boolean mergesNatively(Part document) {
        // Only data starting with the five header bytes "%PDF-" counts; ISO-8859-1 maps each byte
        // to one char, so the comparison is on the raw bytes.
        return document.data.length > 5 && new String(document.data, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-");
    }

    @Override
    protected void write(File out) throws Exception {
        PdfReader reader = new PdfReader(templatePath);
        try (OutputStream o = new FileOutputStream(out)) {
            PdfStamper stamper = new PdfStamper(reader, o);
            AcroFields form = stamper.getAcroFields();
            BaseFont unicode = Docx4jConfiguration.getUnicodeFont();
            if (unicode != null)
                form.addSubstitutionFont(unicode);
            for (Map.Entry<String, List<Part>> e : content.entrySet()) {
                // Content keys that name no form field are ignored.
                if (form.getFields().get(e.getKey()) == null)
                    continue;
                // Trailing whitespace, such as a final newline, is dropped before the text goes
                // into the field.
                form.setField(e.getKey(), plainText(e.getValue()).replaceAll("\\s+$", ""));
                // Positions come in groups of five per widget (page, left, bottom, right, top),
                // and only the first widget is used; x is the left edge where the next picture
                // starts.
                float[] pos = form.getFieldPositions(e.getKey());
                float x = pos == null ? 0 : pos[1];
                for (Part p : e.getValue()) {
                    // Pictures are laid left to right; once less than one point of width is left
                    // in the box, every further picture is skipped.
                    if (p.kind != Part.PICTURE || pos == null || pos[3] - x < 1)
                        continue;
                    Image img = Image.getInstance(p.data);
                    // With a percentage, the width is that share of the field width; otherwise it
                    // is the pixel width at 0.75 points per pixel, so 200 px gives 150 pt.
                    // scaleToFit keeps the aspect ratio within the remaining width and the field
                    // height.
                    float w = p.number > 0 ? (pos[3] - pos[1]) * p.number / 100 : p.pixelWidth * 0.75f;
                    img.scaleToFit(Math.min(w, pos[3] - x), pos[4] - pos[2]);
                    // Top-aligned in the field.
                    img.setAbsolutePosition(x, pos[4] - img.getScaledHeight());
                    stamper.getOverContent((int) pos[0]).addImage(img);
                    x += img.getScaledWidth();
                }
            }
            stamper.setFormFlattening(true);
            int pages = reader.getNumberOfPages();
            for (Part d : appended) {
                // A part without style is read as PDF bytes; otherwise its style string is
                // rendered to text pages first. Each page goes after the current last page, which
                // pages keeps counting.
                PdfReader add = new PdfReader(d.style == null ? d.data : textPdf(d.style, unicode));
                for (int i = 1; i <= add.getNumberOfPages(); i++) {
                    stamper.insertPage(++pages, add.getPageSizeWithRotation(i));
                    stamper.getOverContent(pages).addTemplate(stamper.getImportedPage(add, i), 0, 0);
                }
            }
            stamper.close();
        } finally {
            reader.close();
        }
    }

    private static byte[] textPdf(String text, BaseFont unicode) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        Document doc = new Document(PageSize.A4, 56, 56, 56, 56);
        PdfWriter.getInstance(doc, b);
        doc.open();
        Font font = unicode != null ? new Font(unicode, 10) : new Font(Font.HELVETICA, 10);
        for (String line : text.split("\\r?\\n"))
            doc.add(new Paragraph(line.isEmpty() ? " " : line, font));
        doc.close();
        return b.toByteArray();
    }
}
