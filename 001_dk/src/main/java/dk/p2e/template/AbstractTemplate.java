package dk.p2e.template;

import dk.p2e.template.office.StylingDOCX;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.poi.extractor.ExtractorFactory;
import org.apache.poi.extractor.POITextExtractor;

/**
 * Base of the file templates. Content is collected per placeholder name (written {Name} in the
 * template file, in call order) and render() writes a new document of the template's format,
 * with every placeholder that got content replaced, into a folder and returns its path.
 */
public abstract class AbstractTemplate {

    public static final String TAG_START = "{";
    public static final String TAG_END = "}";
    /** A placeholder: {Name}, the name without braces. */
    public static final Pattern TAG = Pattern.compile("\\{([^{}\\r\\n]+)\\}");
    /** Style codes of addTextStyled. */
    public static final int BOLD = 1, ITALIC = 2, UNDERLINE = 3;

    protected final String templatePath;
    /**
     * A LinkedHashMap keeps names in the order of their first use. Each list holds its parts in
     * call order.
     */
    protected final LinkedHashMap<String, List<Part>> content = new LinkedHashMap<>();
    /** Documents given to appendDocument, in order; they go after the template's own content. */
    protected final List<Part> appended = new ArrayList<>();
    private String mimeType;
    private String generatedFile;

    protected AbstractTemplate(String templatePath) {
        this.templatePath = templatePath;
    }

    /** Writes the filled document to out. */
    protected abstract void write(File out) throws Exception;

    /** Mime type of the format, used when the template row has none. */
    protected abstract String defaultMimeType();

    public void addText(String name, String text) {
        parts(name).add(new Part(Part.TEXT, text, 0));
    }

    /** style: BOLD, ITALIC or UNDERLINE. */
    public void addTextStyled(String name, String text, int style) {
        parts(name).add(new Part(Part.STYLED, text, style));
    }

    /** style: run properties as given by StylingDOCX.toString(); "" means plain text. */
    public void addTextFreeform(String name, String text, String style) {
        Part p = new Part(Part.FREEFORM, text, 0);
        p.style = style == null ? "" : style;
        parts(name).add(p);
    }

    public void addHeading(String name, String text, int level) {
        // Level is clamped to 1..6, so 0 becomes 1 and 9 becomes 6.
        parts(name).add(new Part(Part.HEADING, text, Math.max(1, Math.min(level, 6))));
    }

    public void addNewline(String name) {
        parts(name).add(new Part(Part.NEWLINE, "\n", 0));
    }

    /** Registers the name without content, so its placeholder is removed from the document. */
    public void addEmpty(String name) {
        // The empty list is the mark. A name never passed to any add method keeps its placeholder
        // in the document.
        parts(name);
    }

    public void addBulletList(String name, String[] items) {
        Part p = new Part(Part.LIST, null, 0);
        p.items = items == null ? new String[0] : items;
        parts(name).add(p);
    }

    /** cells[row][column]; the first row is the header row. */
    public void addTable(String name, String[][] cells) {
        Table t = new Table(null);
        for (int r = 0; cells != null && r < cells.length; r++) {
            List<Cell> row = new ArrayList<>();
            for (int c = 0; cells[r] != null && c < cells[r].length; c++) {
                Cell cell = new Cell(0);
                // The first row is bold STYLED. Other rows are TEXT, where number has no effect. A
                // null row still adds an empty row, and null cells give a table with no rows.
                cell.parts.add(new Part(r == 0 ? Part.STYLED : Part.TEXT, cells[r][c], BOLD));
                row.add(cell);
            }
            t.rows.add(row);
        }
        // Only a table with more than one row gets a header row. A single row stays a plain row,
        // though it is bold.
        t.header = t.rows.size() > 1;
        Part p = new Part(Part.TABLE, null, 0);
        p.table = t;
        parts(name).add(p);
    }

    /** A picture in its own paragraph, at its natural size but no wider than the page. */
    public void addPicture(String name, byte[] picture) {
        parts(name).add(Part.picture(picture, 0));
    }

    /** A picture in the text flow, widthPercent of the page's text width wide. */
    public void addPictureInline(String name, byte[] picture, int widthPercent) {
        // Raised to at least 1, because 0 means natural size.
        parts(name).add(Part.picture(picture, Math.max(1, widthPercent)));
    }

    /** Puts format specific code (for office templates WordprocessingML) verbatim at the placeholder. */
    public void put(String name, String code) {
        parts(name).add(new Part(Part.RAW, code, 0));
    }

    /** Adds a document (a file path) after the template's content; this base reads it at once. */
    public void appendDocument(String path) {
        try {
            Part p = new Part(Part.DOCUMENT, path, 0);
            // The whole file is read into memory at once. A missing file throws
            // UncheckedIOException.
            p.data = Files.readAllBytes(new File(path).toPath());
            if (!mergesNatively(p))
                p.style = extractText(path, p.data);
            appended.add(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** True when the format can take the appended file as it is (its text is then not extracted). */
    protected boolean mergesNatively(Part document) {
        // Subclasses override this to keep the file's own content instead of its text.
        return false;
    }

    /** Renders into folder and returns the path of the generated file. */
    public String render(String folder) {
        File out = null;
        try {
            File dir = new File(folder);
            dir.mkdirs();
            // The file takes the template's extension, e.g. "export-123.docx". A template path
            // without a dot gives a name ending in ".".
            out = File.createTempFile("export-", "." + extension(templatePath), dir);
            write(out);
            generatedFile = out.getPath();
            return generatedFile;
        } catch (Exception e) {
            // A partly written file is deleted before the failure is rethrown.
            if (out != null)
                out.delete();
            throw new IllegalStateException("Cannot render template " + templatePath + ": " + e.getMessage(), e);
        }
    }

    public boolean isGeneratedFile() {
        // True only after a render succeeded and while that file still exists.
        return generatedFile != null && new File(generatedFile).isFile();
    }

    public String getMimeType() {
        // A null or empty mime type from the row falls back to the format's default.
        return mimeType == null || mimeType.isEmpty() ? defaultMimeType() : mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    protected List<Part> parts(String name) {
        return content.computeIfAbsent(name, k -> new ArrayList<>());
    }

    public static String extension(String path) {
        int dot = path == null ? -1 : path.lastIndexOf('.');
        // Lower-cased text after the last dot: "a.DOCX" gives "docx". No dot gives "".
        return dot < 0 ? "" : path.substring(dot + 1).toLowerCase();
    }

    /** Plain text of a document file via POI's extractors; text and markup files are read directly. */
    protected static String extractText(String path, byte[] data) {
        String ext = extension(path);
        // matches needs the whole extension, so "xlsx" does not count as a text or markup file
        // here.
        if (ext.matches("txt|csv|htm|html|xml")) {
            String s = new String(data, StandardCharsets.UTF_8);
            // Decoded as UTF-8. htm, html and xml are stripped of tags. txt and csv are returned
            // as they are.
            return ext.startsWith("htm") || ext.equals("xml") ? markupToText(s) : s;
        }
        // All other formats go through POI. An unreadable file becomes an
        // IllegalArgumentException.
        try (POITextExtractor x = ExtractorFactory.createExtractor(new ByteArrayInputStream(data))) {
            return x.getText();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read the document " + path + ": " + e.getMessage(), e);
        }
    }

    /** Text of markup: paragraph, row and line ends become newlines, cell ends tabs. */
    public static String markupToText(String markup) {
        if (markup == null)
            return "";
        // Paragraph, row and cell ends are turned into newlines and tabs before all tags are
        // stripped. Otherwise they would be lost with the tags.
        String s = markup.replaceAll("(?i)</w:p>|</w:tr>|<w:br/>|<br\\s*/?>|</p>|</tr>|</li>|</h\\d>", "\n")
                .replaceAll("(?i)</w:tc>|</td>|</th>", "\t").replaceAll("<[^>]*>", "");
        // &amp; is decoded last, so "&amp;lt;" ends as "&lt;" and not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&nbsp;", " ").replace("&amp;", "&");
    }

    /** Content as plain text (styles dropped, lists bulleted, tables tab separated, pictures left out). */
    public static String plainText(List<Part> parts) {
        StringBuilder s = new StringBuilder();
        for (Part p : parts) {
            switch (p.kind) {
                case Part.HEADING:
                    // Trailing newlines are removed so that a heading ends with exactly one.
                    s.append(p.text.replaceAll("\\n+$", "")).append('\n');
                    break;
                case Part.LIST:
                    for (String item : p.items)
                        s.append("\u2022 ").append(item == null ? "" : item).append('\n');
                    break;
                case Part.TABLE:
                    for (List<Cell> row : p.table.rows) {
                        for (Iterator<Cell> i = row.iterator(); i.hasNext();)
                            s.append(plainText(i.next().parts).replace('\n', ' ')).append(i.hasNext() ? "\t" : "\n");
                    }
                    break;
                case Part.RAW:
                    s.append(markupToText(p.text));
                    break;
                case Part.PICTURE:
                    break;
                // TEXT, STYLED, FREEFORM and NEWLINE add their text as it is.
                default:
                    s.append(p.text);
            }
        }
        return s.toString();
    }

    /** Bold/italic/underline/size of a text part, null for plain text. */
    public static StylingDOCX styleOf(Part p) {
        StylingDOCX s = new StylingDOCX();
        if (p.kind == Part.STYLED) {
            s.bold = p.number == BOLD;
            s.italic = p.number == ITALIC;
            s.underline = p.number == UNDERLINE;
        } else if (p.kind == Part.FREEFORM && !p.style.isEmpty()) {
            s = StylingDOCX.parse(p.style);
        } else if (p.kind == Part.HEADING) {
            s.bold = true;
            // Level 1 gives 36, 2 gives 32, 3 gives 28, and levels 4 to 6 give 24.
            s.size = Math.max(24, 40 - 4 * p.number);
        } else {
            return null;
        }
        return s;
    }

    public static String escapeXml(String s) {
        if (s == null)
            return "";
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                default:
                    // Control characters below 0x20, other than tab, LF and CR, are dropped
                    // because XML 1.0 does not allow them.
                    if (c >= 0x20 || c == '\n' || c == '\t' || c == '\r')
                        b.append(c);
            }
        }
        return b.toString();
    }

    /** One piece of content. */
    public static class Part {
        public static final int TEXT = 1, STYLED = 2, FREEFORM = 3, NEWLINE = 4, HEADING = 5, LIST = 6,
                TABLE = 7, PICTURE = 8, RAW = 9, DOCUMENT = 10;
        public final int kind;
        /** The text; for DOCUMENT the file path. */
        public final String text;
        /** Style code (STYLED), heading level (HEADING) or width percent (PICTURE, 0 = natural size). */
        public final int number;
        /** FREEFORM run properties; for DOCUMENT the extracted text. */
        public String style;
        public String[] items;
        public Table table;
        /** PICTURE: png or jpeg bytes; DOCUMENT: the file. */
        public byte[] data;
        public String format;
        public int pixelWidth, pixelHeight;

        public Part(int kind, String text, int number) {
            this.kind = kind;
            // text is never null.
            this.text = text == null ? "" : text;
            this.number = number;
        }

        /** Reads the picture's size; formats other than png and jpeg are converted to png. */
        public static Part picture(byte[] data, int widthPercent) {
            Part p = new Part(PICTURE, null, widthPercent);
            // Null data is read as empty bytes and fails as "Not a readable picture".
            try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data))) {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
                if (!readers.hasNext())
                    throw new IllegalArgumentException("Not a readable picture");
                ImageReader r = readers.next();
                r.setInput(in);
                p.pixelWidth = r.getWidth(0);
                p.pixelHeight = r.getHeight(0);
                // "jpg" is renamed to "jpeg" so that dataUri gives image/jpeg.
                p.format = r.getFormatName().toLowerCase().replace("jpg", "jpeg");
                p.data = data;
                // Other formats, such as gif or bmp, are decoded at image index 0 and re-encoded
                // as png. The size was read from the original first.
                if (!p.format.equals("png") && !p.format.equals("jpeg")) {
                    BufferedImage img = r.read(0);
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(img, "png", png);
                    p.data = png.toByteArray();
                    p.format = "png";
                }
                r.dispose();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return p;
        }

        public String dataUri() {
            return "data:image/" + format + ";base64," + Base64.getEncoder().encodeToString(data);
        }
    }

    /** A table: column widths in percent (may be empty) and rows of cells. */
    public static class Table {
        public final List<Integer> columns = new ArrayList<>();
        public final List<List<Cell>> rows = new ArrayList<>();
        public boolean header;

        public Table(List<Integer> columns) {
            if (columns != null)
                this.columns.addAll(columns);
        }

        public int columnCount() {
            // Rows may differ in length. The count is the largest of the declared widths and the
            // longest row.
            int n = columns.size();
            for (List<Cell> row : rows)
                n = Math.max(n, row.size());
            return n;
        }
    }

    /** A table cell: explicit width in percent (0 = the column's) and its content. */
    public static class Cell {
        public final int width;
        public final List<Part> parts = new ArrayList<>();

        public Cell(int width) {
            this.width = width;
        }
    }
}
