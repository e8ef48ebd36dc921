package dk.lanlarex.webdav;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

/**
 * Brings the WebDAV paths handed to the store into one shape, so UrlCommand can split them and
 * the caches can compare them: "/session/solution/.../file", decoded, with "/" separators, no
 * empty parts and no trailing slash.
 */
public class UriHelper {

    /**
     * Example: "\a\\b/" gives "/a/b", and "a%C3%B8" gives "/aø".
     */
    public static String cleanUrl(String url) {
        if (url == null) {
            return "/";
        }
        String s = url.replace('\\', '/');
        s = decodePercent(s);
        s = fixUtf8ReadAsLatin1(s);
        // Runs after decoding, so "%2F%2F" also collapses to one "/".
        s = s.replaceAll("/{2,}", "/");
        if (!s.startsWith("/")) {
            s = "/" + s;
        }
        // The root "/" keeps its slash.
        if (s.length() > 1 && s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Decodes %XX escapes left by clients that encode twice; the text is kept as it is unless
     * all escapes form valid UTF-8 ("+" is not touched, it is a legal file name character).
     */
    private static String decodePercent(String s) {
        if (!s.matches(".*%[0-9A-Fa-f]{2}.*")) {
            return s;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A "%" without two hex digits after it is kept as a character.
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                // Other characters are written as UTF-8 so they join the decoded bytes in one
                // sequence.
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                bytes.write(b, 0, b.length);
            }
        }
        String decoded = decodeStrict(bytes.toByteArray());
        return decoded == null ? s : decoded;
    }

    /**
     * A container that reads the path as ISO-8859-1 turns "ø" into "Ã¸"; such text is turned back
     * into the UTF-8 it was sent as. Text that is not valid UTF-8 in that way is kept.
     */
    private static String fixUtf8ReadAsLatin1(String s) {
        boolean high = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A character above 0xFF cannot come from an ISO-8859-1 read.
            if (c > 0xFF) {
                return s;
            }
            high |= c > 0x7F;
        }
        if (!high) {
            return s;
        }
        // "Ã¸" is the bytes C3 B8, which decode as UTF-8 to "ø".
        String decoded = decodeStrict(s.getBytes(StandardCharsets.ISO_8859_1));
        return decoded == null ? s : decoded;
    }

    private static String decodeStrict(byte[] b) {
        try {
            // A fresh decoder reports malformed input instead of replacing it, which gives null
            // here.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }
}
