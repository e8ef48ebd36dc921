/*
 * Base for handlers that read, create, delete and upload one resource addressed by a UrlReference
 * over a shared JDBC connection.
 */
package dk.lanlarex.webdav;

import java.io.InputStream;
import java.sql.Connection;

import net.sf.webdav.StoredObject;
import net.sf.webdav.exceptions.WebdavException;

public abstract class RecordFileHandlerAbstract {

    Connection connection;
    UrlReference urlHandler = null;

    public RecordFileHandlerAbstract(UrlReference url, Connection conn) {
        this.urlHandler = url;
        connection = conn;
        if(connection == null) {
            System.out.println();
        }
    }
    /**
     * Holds the stream that subclasses hand out from getFileInputStream. close releases it and
     * ignores any error.
     */
    InputStream dbStream = null;

    protected void close() {
        try {
            if (dbStream != null) {
                dbStream.close();
            }
        } catch (Exception e) {
        }
    }

    protected abstract StoredObject getStoredObject() throws WebdavException;

    protected abstract InputStream getFileInputStream() throws WebdavException;

    public abstract void createRessource();

    public abstract void deleteRessource();

    protected abstract long uploadFromOutputStream(String contentType, InputStream inputStream) throws WebdavException;
}
