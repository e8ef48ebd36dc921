/*
 * Reads, creates, deletes and uploads a record's file kept as a blob row in a file table, and
 * keeps the StoredObject metadata in the WebdavCache under the full URL. Folders and link files
 * get default objects; real files are read from the database. getFileInputStream keeps the query's
 * result set and statement open so the blob stream stays readable, so close must be called
 * afterwards to release them. Uploads are copied to a temporary file first, then either refresh a
 * recently updated row or insert a new one.
 */
package dk.lanlarex.webdav;

import dk.p2e.blanket.database.DbStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;

import net.sf.webdav.StoredObject;
import net.sf.webdav.exceptions.WebdavException;

public class RecordFileHandlerStorage extends RecordFileHandlerAbstract {

    public RecordFileHandlerStorage(UrlReference url, Connection conn) {
        super(url, conn);
    }
    /**
     * Metadata for this instance. It is set by getStoredObject, getFile, uploads and
     * createRessource, and once set getStoredObject returns it without querying again.
     */
    StoredObject so = null;

    @Override
    protected StoredObject getStoredObject() throws WebdavException {
        if (so == null) {
            if (urlHandler.isFolder) {
                so = StoredObjectFactory.getDefaultFolder();
            } else if (urlHandler.isLinkFile) {
                so = StoredObjectFactory.getDefaultFile(); //@TODO: Create info object
            } else {
                so = getFile(false);
            }
        }
        return so;
    }
    /**
     * Set only when a stream was requested, so the blob stream outlives getFile.
     */
    ResultSet resultSet = null;

    /**
     * Loads the metadata for the row matching the URL's file id and, when openStream is true, also
     * opens the FileContent blob into dbStream. A missing row raises a WebdavException.
     */
    private StoredObject getFile(boolean openStream) throws WebdavException {
        String sql = "SELECT FileContent, FileName, FileDate, FileSize FROM "
                + urlHandler.getFileTableName()
                + " WHERE ID = " + urlHandler.getFileID();
        ResultSet rs = null;
        try {
            so = new StoredObject();
            so.setFolder(false);
            rs = connection.createStatement().executeQuery(sql);
            if (openStream) {
                resultSet = rs;
            }
            if (!rs.next()) {
                throw new WebdavException("File not found in database, using: " + sql);
            } else {
                so.setCreationDate(rs.getTimestamp("FileDate"));
                so.setLastModified(rs.getTimestamp("FileDate"));
                so.setResourceLength(rs.getLong("FileSize"));
                if (openStream) {
                    dbStream = rs.getBlob("FileContent").getBinaryStream();
                }
                return so;
            }
        } catch (WebdavException e) {
            // Both catches wrap the message, so a missing row reports "Error reading file: File
            // not found in database, using: " followed by the SQL.
            throw new WebdavException("Error reading file: " + e.getMessage());
        } catch (Exception e) {
            throw new WebdavException("Error reading file: " + e.getMessage());
        } finally {
            // The statement is closed only when the result set is not being kept. When streaming,
            // it stays open until close().
            if (rs != null && rs != resultSet) {
                try {
                    rs.getStatement().close();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    protected InputStream getFileInputStream() throws WebdavException {
        // Reruns the query with streaming turned on, which also replaces so with fresh metadata.
        getFile(true);
        return dbStream;
    }

    @Override
    public void deleteRessource() {
        try {
            DbStorage.deleteFlagFileInDb(connection, urlHandler.getFileTableName(), urlHandler.fileName, urlHandler.solutionSagID,
                    (int) urlHandler.recordDataID, urlHandler.solutionFieldID);
            // After the DbStorage call, the cache entry for the full URL is removed so the deleted
            // file is not served from the cache.
            WebdavCache.removeStoredObject(urlHandler.fullUrl);


        } catch (Exception e) {
            e.printStackTrace();
            throw new WebdavException("Error deleting file");
        }
    }

    @Override
    public void createRessource() {

        try {
            int UserID = urlHandler.getUserID();
            // Creates an empty row for the user, then caches a zero-length object so a lookup
            // right afterwards already finds the file.
            DbStorage.createEmptyFileInDb(connection, urlHandler.getFileTableName(), urlHandler.fileName, urlHandler.solutionSagID,
                    (int) urlHandler.recordDataID, urlHandler.solutionFieldID, UserID);
            createAndCacheObject(urlHandler.fullUrl, 0);
        } catch (Exception e) {
            e.printStackTrace();
            throw new WebdavException("Error creating file");
        }

    }

    @Override
    protected long uploadFromOutputStream(String contentType, InputStream inputStream) throws WebdavException {
        try {
            int UserID = urlHandler.getUserID();
            long length = 0;

            // First copy the file
            File temp = new File(System.getProperty("java.io.tmpdir")
                    + System.getProperty("file.separator")
                    + System.currentTimeMillis() + ".tmp");
            // The body is written to disk first so its length is known before the database write.
            // copy also closes the request stream.
            copy(inputStream, temp);
            length = temp.length();
            InputStream inputStreamCopy = new FileInputStream(temp);

            int refreshFileID = 0;
            try {
                // If this lookup fails the error is only printed, and refreshFileID stays 0, so
                // the upload inserts a new row instead.
                refreshFileID = DbStorage.getNewlyUpdatedFileID(connection, urlHandler.getFileTableName(),
                        urlHandler.fileName,
                        urlHandler.solutionSagID, (int) urlHandler.recordDataID,
                        urlHandler.solutionFieldID, UserID);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A positive id means an existing row is overwritten in place; otherwise a new file
            // row is saved.
            if (refreshFileID > 0) {
                DbStorage.refreshFileInDb(connection, urlHandler.getFileTableName(), refreshFileID, (int) temp.length(), inputStreamCopy);
            } else {
                DbStorage.saveFileToDb(connection, urlHandler.getFileTableName(),
                        urlHandler.fileName,
                        temp.length(), inputStreamCopy, null,
                        urlHandler.solutionSagID, (int) urlHandler.recordDataID,
                        urlHandler.solutionFieldID, UserID, true);
            }
            inputStreamCopy.close();
            temp.delete();

            // The cached metadata uses the local file length and the current time, without
            // rereading the row.
            so = new StoredObject();
            so.setResourceLength(length);
            so.setCreationDate(new Date());
            so.setLastModified(new Date());
            so.setFolder(false);
            WebdavCache.setStoredObject(urlHandler.fullUrl, so);




            return length;
        } catch (Exception e) {
            e.printStackTrace();
            throw new WebdavException("Error uploading file");
        }
    }

    /**
     * Caches under urlHandler.fullUrl an object with the given length and the current time for
     * both dates.
     */
    private void createAndCacheObject(String url, long length) {
        so = new StoredObject();
        so.setResourceLength(length);
        so.setCreationDate(new Date());
        so.setLastModified(new Date());
        so.setFolder(false);
        WebdavCache.setStoredObject(urlHandler.fullUrl, so);
    }

    /**
     * Copies the stream to disk in 1 KB chunks and closes both streams; errors are logged and
     * rethrown as a WebdavException.
     */
    private void copy(InputStream in, File file) {
        try {
            OutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
        } catch (Exception e) {
            System.out.println("Error wrting to: " + file.getAbsolutePath());
            e.printStackTrace();
            throw new WebdavException("Error writing to: " + file.getAbsolutePath());
        }
    }

    @Override
    protected void close() {
        super.close();
        try {
            // Releases the statement and result set that getFile(true) kept open for streaming;
            // any error here is ignored.
            if (resultSet != null) {
                resultSet.getStatement().close();
                resultSet.close();
            }
        } catch (Exception e) {
        }
    }
}
