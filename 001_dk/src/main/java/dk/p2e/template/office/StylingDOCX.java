package dk.p2e.template.office;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Run styling for addTextFreeform. toString() gives the WordprocessingML run properties
 * (the children of w:rPr); size is in half points as in w:sz, so 28 is 14 pt. parse() reads such
 * a string back for the formats that are not DOCX.
 */
public class StylingDOCX {

    private static final Pattern SIZE = Pattern.compile("<w:sz\\s+w:val=\"(\\d+)\"");

    public boolean bold;
    public boolean italic;
    public boolean underline;
    /** Font size in half points; 0 keeps the size of the surrounding text. */
    public int size;

    public static StylingDOCX parse(String runProperties) {
        StylingDOCX s = new StylingDOCX();
        String p = runProperties == null ? "" : runProperties;
        s.bold = on(p, "b");
        s.italic = on(p, "i");
        s.underline = p.matches("(?s).*<w:u\\s+w:val=\"(?!none\")[^\"]*\".*");
        Matcher m = SIZE.matcher(p);
        if (m.find())
            s.size = Integer.parseInt(m.group(1));
        return s;
    }

    private static boolean on(String p, String tag) {
        return p.matches("(?s).*<w:" + tag + "(/>|\\s*/>|\\s+w:val=\"(true|1|on)\"\\s*/>).*");
    }

    /** Size in points (0 when not set). */
    public float points() {
        return size / 2f;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        if (bold)
            s.append("<w:b/>");
        if (italic)
            s.append("<w:i/>");
        if (size > 0)
            s.append("<w:sz w:val=\"").append(size).append("\"/><w:szCs w:val=\"").append(size).append("\"/>");
        if (underline)
            s.append("<w:u w:val=\"single\"/>");
        return s.toString();
    }
}
