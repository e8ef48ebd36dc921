package dk.p2e.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Plain HTTP GET helpers. Timeouts follow the sun.net.client.default*Timeout system properties
 * that ServerInstance sets at start-up (3 s connect, 5 s read when they are not set).
 * A failure is answered as the callers test for it: getHttp returns null when the page cannot be
 * fetched, getHttpFile returns false when the download failed.
 */
public class HttpContent {

    /**
     * At most six requests: the first one plus five redirects.
     */
    private static final int MAX_REDIRECTS = 5;

    public static String getHttp(String url) {
        try {
            URLConnection uc = open(url);
            try (InputStream in = uc.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                // Decoded with the charset from Content-Type, or UTF-8 when it is missing or
                // unknown.
                return out.toString(charsetOf(uc.getContentType()));
            }
        } catch (Exception e) {
            Systemout.println("HttpContent: GET " + url + " failed: " + e);
            return null;
        }
    }

    /** Downloads url into the file; the file is only replaced when the download succeeds, and true tells that it did. */
    public static boolean getHttpFile(String url, String file) {
        File target = new File(file);
        File temp = null;
        // open throws for status 400 and above, so an error page is never written to the file.
        try (InputStream in = open(url).getInputStream()) {
            File folder = target.getAbsoluteFile().getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            // The temporary file is made in the target's folder, so the move stays on one file
            // system and the target never holds half a download.
            temp = File.createTempFile("download", ".tmp", folder);
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            Systemout.println("HttpContent: download of " + url + " to " + file + " failed: " + e);
            if (temp != null) {
                // Only the temporary file is removed; an older target stays as it was.
                temp.delete();
            }
            return false;
        }
    }

    /** URL-encodes a query parameter value as UTF-8; null gives "". */
    public static String endodeParamUTF8(String value) {
        if (value == null) {
            return "";
        }
        // Spaces become "+", not "%20": "a b&c" gives "a+b%26c".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** Opens a GET connection, following redirects (also between http and https). */
    private static URLConnection open(String url) throws Exception {
        URL current = new URL(url);
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            URLConnection uc = current.openConnection();
            // The properties are read for each connection, so a value changed at run time applies
            // to the next request.
            uc.setConnectTimeout(Integer.getInteger("sun.net.client.defaultConnectTimeout", 3000));
            uc.setReadTimeout(Integer.getInteger("sun.net.client.defaultReadTimeout", 5000));
            // Other schemes, such as file:, are returned without any status check or redirect
            // handling.
            if (!(uc instanceof HttpURLConnection)) {
                return uc;
            }
            HttpURLConnection http = (HttpURLConnection) uc;
            // Redirects are followed here, because HttpURLConnection does not follow a redirect
            // from http to https by itself.
            http.setInstanceFollowRedirects(false);
            int status = http.getResponseCode();
            if (status >= 300 && status < 400 && http.getHeaderField("Location") != null) {
                // The Location is resolved against the current URL, so a relative "/new" works.
                current = new URL(current, http.getHeaderField("Location"));
                // Disconnecting before the next hop releases this response.
                http.disconnect();
                // Only http and https are followed; a redirect to any other scheme ends the fetch
                // with an exception.
                if (!"http".equalsIgnoreCase(current.getProtocol()) && !"https".equalsIgnoreCase(current.getProtocol())) {
                    throw new java.io.IOException("Redirect to unsupported protocol " + current.getProtocol());
                }
                continue;
            }
            // 1xx and 2xx responses, and a 3xx without Location, are returned as they are.
            if (status >= 400) {
                http.disconnect();
                throw new java.io.IOException("HTTP status " + status);
            }
            return http;
        }
        throw new java.io.IOException("Too many redirects");
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                // The match ignores case, and quotes are stripped, so charset="ISO-8859-1" is
                // accepted.
                if (part.toLowerCase().startsWith("charset=")) {
                    try {
                        return Charset.forName(part.substring(8).replace("\"", "").trim());
                    } catch (Exception e) {
                        // An unknown or illegal charset name ends the search and UTF-8 is used.
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }
}
