/*
 * Serves a generated HTML page in place of a stored file. The page immediately redirects to the
 * main server URL with an edit command for the record's SagID and DataID. Reading is the only
 * operation supported: create, delete and upload throw UnsupportedOperationException.
 */
package dk.lanlarex.webdav;

import dk.p2e.blanket.form.server.ServletURL;

import java.io.InputStream;
import java.sql.Connection;

import net.sf.webdav.StoredObject;
import net.sf.webdav.exceptions.WebdavException;

import org.apache.commons.io.IOUtils;

public class RecordFileHandlerLinkProxy extends RecordFileHandlerAbstract {

    public RecordFileHandlerLinkProxy(UrlReference url, Connection conn) {
        super(url, conn);
    }

    public static final String linkFileName = "link.html";

    public static String getLinkFileContent(int SagID, int DataID) {

        // SagID 3 and DataID 42 give the main server URL followed by
        // ?command=edit&SagID=3&DataID=42.
        String link = ServletURL.getServerMainUrl() + "?command=edit&SagID=" + SagID + "&DataID=" + DataID;
        StringBuilder s = new StringBuilder();
        // A meta refresh with content 0 redirects immediately, and the anchor serves clients that
        // do not follow the refresh.
        s.append("<html>").append("<head>").append("<meta http-equiv='refresh' content='0; url=").append(link).append("' />").append("</head>").append("<body>").append("<a href='").append(link).append("'>Click to open file</a>").append("</body>").append("</html>");
        return (s.toString());

    }

    @Override
    protected InputStream getFileInputStream() throws WebdavException {
        String htmlDocument = RecordFileHandlerLinkProxy.getLinkFileContent(urlHandler.solutionSagID, (int) urlHandler.recordDataID);
        // The stream is stored in dbStream so the inherited close releases it. toInputStream
        // without a charset uses the platform default encoding.
        dbStream = IOUtils.toInputStream(htmlDocument);
        return dbStream;
    }

    @Override
    protected StoredObject getStoredObject() throws WebdavException {
        return StoredObjectFactory.getDefaultFile();
    }

    @Override
    public void createRessource() {
        throw new UnsupportedOperationException("Not supported yet.");

    }

    @Override
    public void deleteRessource() {
        throw new UnsupportedOperationException("Not supported yet.");

    }

    @Override
    protected long uploadFromOutputStream(String contentType, InputStream inputStream) throws WebdavException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
