package dk.p2e.util;

/**
 * Makes text from users or records safe to use as one file or folder name: no path separators,
 * no characters that Windows or Unix forbid, no "." or ".." names.
 */
public class FilesystemHelper {

    /**
     * Backslash, slash, colon, * ? " < > |, the control characters 0 to 31 and DEL.
     */
    private static final String FORBIDDEN = "[\\\\/:*?\"<>|\\x00-\\x1F\\x7F]";

    /** Removes forbidden characters; null gives "". */
    public static String cleanFileName(String name) {
        return safe(name, "");
    }

    /** Replaces forbidden characters with "_"; a path given by some browsers is reduced to its last part. */
    public static String escapeForbidden(String name) {
        if (name != null) {
            // lastIndexOf gives -1 when there is no separator, so +1 keeps the whole name.
            // "C:\docs\a.pdf" gives "a.pdf".
            name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        }
        return safe(name, "_");
    }

    private static String safe(String name, String replacement) {
        if (name == null) {
            return "";
        }
        // The result can be "", for example for "..".
        String s = name.replaceAll(FORBIDDEN, replacement).trim();
        // Windows drops trailing dots and spaces, and names of only dots ("..") point to a folder
        return s.replaceAll("[. ]+$", "");
    }
}
