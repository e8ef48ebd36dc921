package dk.lanlarex.tools;

import dk.p2e.util.Systemout;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Arrays;

import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.BaseFont;

/**
 * Font path for the document templates. The templates render with POI and iText (no docx4j), so
 * this sets up their font lookup: a "fonts" folder under the given folder (created if missing,
 * for TrueType fonts the server should use) plus the platform font folders are registered with
 * iText's FontFactory, the folder's fonts also with Java's graphics environment (used by POI when
 * measuring), and an embeddable Unicode TrueType font is chosen for PDF output, so text outside
 * the standard PDF fonts' Latin-1 range is drawn.
 */
public class Docx4jConfiguration {

    /** Registered font names tried, in order, when the fonts folder holds none. */
    private static final String[] PREFERRED = {"dejavu sans", "liberation sans", "arial", "freesans", "noto sans", "verdana"};

    private static String fontFolder;
    private static boolean scanned;
    private static BaseFont unicodeFont;

    public static synchronized void ensureFontPath(String folder) {
        // A null or blank folder gives "<java.io.tmpdir>/fonts".
        File dir = new File(folder == null || folder.trim().isEmpty() ? System.getProperty("java.io.tmpdir") : folder, "fonts");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Systemout.println("Font folder cannot be created: " + dir.getPath());
            // On failure the earlier folder and font stay in use.
            return;
        }
        fontFolder = dir.getPath();
        // Cleared so the new folder's first font can become the PDF font.
        scanned = false;
        unicodeFont = null;
        scan();
    }

    /** The Unicode font for PDF text (Identity-H, embedded), or null when no TrueType font was found. */
    public static synchronized BaseFont getUnicodeFont() {
        // A call before ensureFontPath scans the platform font folders only.
        if (!scanned)
            scan();
        return unicodeFont;
    }

    private static void scan() {
        // Set first, so a scan that throws is not repeated on every call.
        scanned = true;
        FontFactory.registerDirectories();
        // Only ".ttf" names, case-insensitive; null when the folder cannot be listed.
        File[] own = fontFolder == null ? null : new File(fontFolder).listFiles((d, n) -> n.toLowerCase().endsWith(".ttf"));
        if (own != null) {
            FontFactory.registerDirectory(fontFolder, true);
            // Sorted so the same file becomes the PDF font on every start.
            Arrays.sort(own);
            for (File f : own) {
                try {
                    GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, f));
                    if (unicodeFont == null)
                        unicodeFont = BaseFont.createFont(f.getPath(), BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                } catch (Exception e) {
                    // An unreadable file is skipped; the next one may still become the PDF font.
                    Systemout.println("Font not usable: " + f.getPath() + " (" + e.getMessage() + ")");
                }
            }
        }
        // Used only when no file in the folder gave a font.
        for (int i = 0; unicodeFont == null && i < PREFERRED.length; i++) {
            if (FontFactory.isRegistered(PREFERRED[i]))
                unicodeFont = FontFactory.getFont(PREFERRED[i], BaseFont.IDENTITY_H, BaseFont.EMBEDDED).getBaseFont();
        }
        Systemout.println("Document fonts: folder " + fontFolder + ", PDF font " + (unicodeFont == null ? "Helvetica" : unicodeFont.getPostscriptFontName()));
    }
}
