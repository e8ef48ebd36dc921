package dk.p2e.template.basic;

import dk.p2e.template.AbstractTemplate;
import dk.p2e.template.office.StylingDOCX;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * HTML template: every {Name} in the file is replaced by the content as HTML (pictures as data
 * URIs, so the result is one self-contained file); appended documents go as text before
 * &lt;/body&gt;. The file keeps its encoding (UTF-8, otherwise ISO-8859-1); characters outside
 * ASCII are written as character references, so they survive either encoding.
 */
public class TemplateHTML extends AbstractTemplate {

    public TemplateHTML(String templatePath) {
        super(templatePath);
    }

    @Override
    protected String defaultMimeType() {
        return "text/html";
    }

    @Override
    protected void write(File out) throws Exception {
        byte[] raw = Files.readAllBytes(new File(templatePath).toPath());
        Charset cs = StandardCharsets.UTF_8;
        try {
            cs.newDecoder().decode(ByteBuffer.wrap(raw));
        } catch (CharacterCodingException e) {
            cs = StandardCharsets.ISO_8859_1;
        }
        String page = new String(raw, cs);
        for (Map.Entry<String, List<Part>> e : content.entrySet())
            page = page.replace(TAG_START + e.getKey() + TAG_END, html(e.getValue()));
        if (!appended.isEmpty()) {
            StringBuilder docs = new StringBuilder();
            for (Part d : appended)
                docs.append("<div class=\"appended\">").append(text(d.style)).append("</div>\n");
            int body = page.toLowerCase().lastIndexOf("</body>");
            page = body < 0 ? page + docs : page.substring(0, body) + docs + page.substring(body);
        }
        Files.write(out.toPath(), page.getBytes(cs));
    }

    private static String html(List<Part> parts) {
        StringBuilder s = new StringBuilder();
        for (Part p : parts) {
            switch (p.kind) {
                case Part.HEADING:
                    s.append("<h").append(p.number).append('>').append(text(p.text.replaceAll("[\\r\\n]+$", "")))
                            .append("</h").append(p.number).append(">\n");
                    break;
                case Part.LIST:
                    s.append("<ul>");
                    for (String item : p.items)
                        s.append("<li>").append(text(item)).append("</li>");
                    s.append("</ul>\n");
                    break;
                case Part.TABLE:
                    s.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"4\" style=\"width:100%\">\n");
                    for (int r = 0; r < p.table.rows.size(); r++) {
                        String cellTag = r == 0 && p.table.header ? "th" : "td";
                        s.append("<tr>");
                        for (int c = 0; c < p.table.rows.get(r).size(); c++) {
                            Cell cell = p.table.rows.get(r).get(c);
                            int width = cell.width > 0 ? cell.width : c < p.table.columns.size() ? p.table.columns.get(c) : 0;
                            s.append('<').append(cellTag).append(width > 0 ? " style=\"width:" + width + "%\">" : ">")
                                    .append(html(cell.parts)).append("</").append(cellTag).append('>');
                        }
                        s.append("</tr>\n");
                    }
                    s.append("</table>\n");
                    break;
                case Part.PICTURE:
                    s.append("<img src=\"").append(p.dataUri()).append("\" alt=\"\"")
                            .append(p.number > 0 ? " style=\"width:" + p.number + "%\"" : " style=\"max-width:100%\"").append("/>");
                    break;
                case Part.RAW:
                    s.append(text(markupToText(p.text)));
                    break;
                case Part.STYLED:
                case Part.FREEFORM:
                    StylingDOCX st = styleOf(p);
                    if (st == null) {
                        s.append(text(p.text));
                        break;
                    }
                    s.append("<span style=\"").append(st.bold ? "font-weight:bold;" : "").append(st.italic ? "font-style:italic;" : "")
                            .append(st.underline ? "text-decoration:underline;" : "").append(st.size > 0 ? "font-size:" + st.points() + "pt;" : "")
                            .append("\">").append(text(p.text)).append("</span>");
                    break;
                default:
                    s.append(text(p.text));
            }
        }
        return s.toString();
    }

    /** Escaped text, newlines as line breaks and non-ASCII characters as references. */
    private static String text(String t) {
        StringBuilder s = new StringBuilder();
        escapeXml(t).replace("\r", "").codePoints().forEach(c -> {
            if (c == '\n')
                s.append("<br/>\n");
            else if (c > 127)
                s.append("&#").append(c).append(';');
            else
                s.append((char) c);
        });
        return s.toString();
    }
}
