package dk.p2e.blanket.olap.generate;

/**
 * Escapes names for use in the attribute values of the generated Mondrian schema XML.
 */
public class MondrianEncoder {

    /** Escapes &amp; &lt; &gt; " and ', and drops control characters XML does not allow; null gives "". */
    public static String escapeHTML(String value) {
        if (value == null) {
            return "";
        }
        // The extra 16 leaves room for a few entities before the builder must grow.
        StringBuilder s = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': s.append("&amp;"); break;
                case '<': s.append("&lt;"); break;
                case '>': s.append("&gt;"); break;
                case '"': s.append("&quot;"); break;
                case '\'': s.append("&apos;"); break;
                default:
                    // Tab and everything from 0x20 up is kept; XML 1.0 forbids the other control
                    // characters, which are dropped.
                    if (c >= 0x20 || c == '\t') {
                        s.append(c);
                    } else if (c == '\n' || c == '\r') {
                        s.append(' ');
                    }
            }
        }
        return s.toString();
    }
}
