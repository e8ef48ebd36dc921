/*
 * Captures a servlet response in memory instead of sending it. All bytes go into one
 * ByteArrayOutputStream, through either a PrintWriter or a ServletOutputStream, while status,
 * headers, cookies, content type, encoding and locale are only stored in fields. Only one of the
 * writer or the stream can be obtained per response, and the character encoding is fixed once the
 * writer exists. sendError, sendRedirect and flushBuffer mark the response committed, after which
 * resetBuffer and reset throw. The writer buffers characters, so its text reaches the buffer only
 * when flushBuffer or resetBuffer flushes it.
 */
package dk.p2e.blanket.form.cmshandle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * In-memory response for pages rendered through ProxyHttpServletRequest. Everything written to the
 * writer or the output stream is kept in a buffer, together with status, headers, cookies and
 * content type.
 */
public class ProxyHttpServletResponse implements HttpServletResponse {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * Header names are compared case-insensitively, so "content-type" and "Content-Type" share one
     * entry, and the key keeps the spelling of the first name added. Each name maps to its values
     * in insertion order.
     */
    private final Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
    private final List<Cookie> cookies = new ArrayList<Cookie>();
    private PrintWriter writer;
    private ServletOutputStream stream;
    /**
     * getWriter uses this when it creates the writer. setContentType and setCharacterEncoding
     * change it only while no writer exists.
     */
    private String characterEncoding = "UTF-8";
    private String contentType;
    private Locale locale = Locale.getDefault();
    private int status = SC_OK;
    private String statusMessage;
    /**
     * Set by flushBuffer, sendError and sendRedirect, and nothing here clears it. Once it is set,
     * resetBuffer and reset throw IllegalStateException.
     */
    private boolean committed;

    public ProxyHttpServletResponse() {
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        // Writer and stream exclude each other, so calling getWriter after getOutputStream throws
        // instead of mixing characters and raw bytes in the buffer.
        if (stream != null) throw new IllegalStateException("getOutputStream() has already been called");
        // The writer is created once, with the encoding current at that moment, and later calls
        // return the same instance. An unknown encoding name makes OutputStreamWriter throw
        // UnsupportedEncodingException, which is an IOException.
        if (writer == null) writer = new PrintWriter(new OutputStreamWriter(buffer, characterEncoding));
        return writer;
    }

    @Override
    public ServletOutputStream getOutputStream() {
        if (writer != null) throw new IllegalStateException("getWriter() has already been called");
        if (stream == null) {
            // The anonymous stream writes straight into the shared buffer without buffering, so
            // its bytes are there at once. It always reports ready and ignores write listeners,
            // because nothing here is asynchronous.
            stream = new ServletOutputStream() {
                @Override
                public void write(int b) {
                    buffer.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    buffer.write(b, off, len);
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setWriteListener(WriteListener listener) {
                }
            };
        }
        return stream;
    }

    @Override
    public void flushBuffer() {
        // Pushes characters held by the PrintWriter and its OutputStreamWriter into the buffer.
        // The stream needs no flush.
        if (writer != null) writer.flush();
        committed = true;
    }

    @Override
    public void resetBuffer() {
        if (committed) throw new IllegalStateException("Response already committed");
        // Flushing first moves the writer's pending characters into the buffer, so the reset
        // clears them too instead of letting them appear after it.
        if (writer != null) writer.flush();
        buffer.reset();
    }

    @Override
    public void reset() {
        // resetBuffer throws on a committed response before any header, cookie or status is
        // cleared. Character encoding, locale and the chosen writer or stream stay as they are.
        resetBuffer();
        headers.clear();
        cookies.clear();
        status = SC_OK;
        statusMessage = null;
        contentType = null;
    }

    @Override
    public boolean isCommitted() {
        return committed;
    }

    @Override
    public void setBufferSize(int size) {
    }

    @Override
    public int getBufferSize() {
        // Reports the number of bytes written so far. setBufferSize is ignored and the buffer
        // grows as needed.
        return buffer.size();
    }

    // ------------------------------ status ------------------------------
    @Override
    public void setStatus(int sc) {
        status = sc;
    }

    @Override
    public void setStatus(int sc, String sm) {
        status = sc;
        statusMessage = sm;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void sendError(int sc, String msg) {
        // Clears any body written so far. On an already committed response this throws
        // IllegalStateException and leaves the status unchanged.
        resetBuffer();
        setStatus(sc, msg);
        committed = true;
    }

    @Override
    public void sendError(int sc) {
        sendError(sc, null);
    }

    @Override
    public void sendRedirect(String location) {
        resetBuffer();
        status = SC_FOUND;
        // The location is stored as given. encodeRedirectURL below returns URLs unchanged, so no
        // session id is added.
        setHeader("Location", location);
        committed = true;
    }

    // ------------------------------ headers ------------------------------
    @Override
    public void setHeader(String name, String value) {
        // Removing and then adding leaves exactly one value. With a null value the old header is
        // removed and nothing is added, because addHeader ignores nulls.
        headers.remove(name);
        addHeader(name, value);
    }

    @Override
    public void addHeader(String name, String value) {
        if (name == null || value == null) return;
        headers.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
        // Keeps getContentType in step with a header set directly. Unlike setContentType, it does
        // not read a charset from the value.
        if (name.equalsIgnoreCase("Content-Type")) contentType = value;
    }

    @Override
    public void setDateHeader(String name, long date) {
        // The date is stored as milliseconds in decimal, not as an HTTP date string: 1000 becomes
        // "1000".
        setHeader(name, String.valueOf(date));
    }

    @Override
    public void addDateHeader(String name, long date) {
        addHeader(name, String.valueOf(date));
    }

    @Override
    public void setIntHeader(String name, int value) {
        setHeader(name, String.valueOf(value));
    }

    @Override
    public void addIntHeader(String name, int value) {
        addHeader(name, String.valueOf(value));
    }

    @Override
    public boolean containsHeader(String name) {
        return headers.containsKey(name);
    }

    @Override
    public String getHeader(String name) {
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    @Override
    public Collection<String> getHeaders(String name) {
        List<String> values = headers.get(name);
        // Returns a copy, so callers cannot change the stored values. An unknown name gives an
        // empty list, not null.
        return values == null ? new ArrayList<String>() : new ArrayList<String>(values);
    }

    @Override
    public Collection<String> getHeaderNames() {
        return new ArrayList<String>(headers.keySet());
    }

    @Override
    public void addCookie(Cookie cookie) {
        cookies.add(cookie);
    }

    // ------------------------------ content type, encoding, locale ------------------------------
    @Override
    public void setContentType(String type) {
        contentType = type;
        if (type == null) return;
        // Example: in "text/html; Charset=ISO-8859-1" the lowercased text has "charset=" at index
        // 11, and substring(11 + 8) yields "ISO-8859-1". That becomes the encoding only if
        // getWriter has not been called yet.
        int i = type.toLowerCase().indexOf("charset=");
        if (i >= 0 && writer == null) characterEncoding = type.substring(i + 8).trim();
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public void setCharacterEncoding(String charset) {
        if (writer == null && charset != null) characterEncoding = charset;
    }

    @Override
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    @Override
    public void setContentLength(int len) {
        // Goes through setHeader, so a later call replaces the length instead of adding a second
        // value.
        setIntHeader("Content-Length", len);
    }

    @Override
    public void setContentLengthLong(long len) {
        setHeader("Content-Length", String.valueOf(len));
    }

    @Override
    public void setLocale(Locale loc) {
        locale = loc;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    // ------------------------------ URL encoding: no session ids to add ------------------------------
    @Override
    public String encodeURL(String url) {
        return url;
    }

    @Override
    public String encodeRedirectURL(String url) {
        return url;
    }

    @Override
    public String encodeUrl(String url) {
        return url;
    }

    @Override
    public String encodeRedirectUrl(String url) {
        return url;
    }
}
