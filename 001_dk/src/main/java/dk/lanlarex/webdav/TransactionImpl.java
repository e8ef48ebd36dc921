package dk.lanlarex.webdav;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Security;
import dk.p2e.util.DbClose;

import java.security.Principal;
import java.sql.Connection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.webdav.ITransaction;
import net.sf.webdav.StoredObject;

/**
 * Built per request. It holds one connection and the last url reference and file handler so they
 * can be reused within the request.
 */
public class TransactionImpl implements ITransaction {
	Security user;
	public TransactionImpl(Security user) {
		this.user=user;
	}
	@Override
	public Principal getPrincipal() {
	    // Always returns null; the user is reached through getSecurity.
	    return null;
	}
	public void setSecurity(Security user) {
	    this.user=user;
	}
	public Security getSecurity() {
	    return this.user;
	}

	/**
	 * The transaction object is constructed for each http-request from the client, and an instance of 
	 * this object is passed on to the methods in this class. 
	 * Keep temporary objects here to speed up the methods.
	 */
	
	// Setting this URI forces the Folder Listing method to add an extra object
	String newFileUri=null;
	UrlReference urlReference=null;
	protected UrlReference getUrlhandler(String url) {
		setUrlhandler(url);
		return urlReference;
	}
	protected void setUrlhandler(String url) {
		// A new UrlReference is built only when the url changes. Building one runs the
		// authorization check, so a repeated url is not checked again.
		if (urlReference != null && urlReference.fullUrl.equals(url)) {return;}
		urlReference = new UrlReference(user,url,getConnection());	
	}
	RecordFileHandlerAbstract rfh = null;
	protected RecordFileHandlerAbstract getRecordFileHandler(String url) {
		if (rfh==null) {
			getUrlhandler(url);
			rfh = new RecordFileHandlerStorage(urlReference,getConnection());
		} else {
			// Now check if the same file or a file in same directory as before?
			String oldUrl = rfh.urlHandler.fullUrl;
			// The same url reuses the handler. A url that extends the previous one reuses its
			// parsed IDs through getSubItem, without a new UrlReference or authorization. For
			// example, ".../12/Filer" followed by ".../12/Filer/a.docx".
			if (!oldUrl.equals(url)) {
				if (url.startsWith(oldUrl)) {
					UrlReference sub = rfh.urlHandler.getSubItem(url);
					rfh = new RecordFileHandlerStorage(sub,getConnection());
				} else {
					rfh = new RecordFileHandlerStorage(getUrlhandler(url),getConnection());
				}
			}
		}
		return rfh;
	}
	protected StoredObject getStoredObject(String uri) {
		// the cache holds its keys weakly: an entry found may be gone at the next look
		StoredObject so = WebdavCache.getStoredObject(uri);
		if (so != null) {
			// On a cache hit the url reference is still updated, so later calls in this request
			// see this uri.
			getUrlhandler(uri);
			return so;
		} else {
			so = getRecordFileHandler(uri).getStoredObject();
			WebdavCache.setStoredObject(uri, so);
			return so;
		}
	}
	protected void addNewObject(Security user, String uri) {
		getUrlhandler(uri);
		StoredObject nso = new StoredObject();
		nso.setCreationDate(new Date());
		nso.setLastModified(new Date());
		nso.setFolder(false);
		WebdavCache.setStoredObject(uri,nso);
	}
	protected String[] getFolderListing(String uri) {
		LinkedHashMap<String, StoredObject> folderItems=null;
		getUrlhandler(uri);
		PartHandler listingHandler = urlReference.listingHandler;
		// Uses conn directly. It is set by getUrlhandler above, because building any UrlReference
		// calls getConnection.
		folderItems = listingHandler.getListing(urlReference,conn);		

		// newFileUri is added to the listing as an extra file, even when the database has no such
		// row.
		if (newFileUri != null) {
			StoredObject nso = new StoredObject();
			nso.setCreationDate(new Date());
			nso.setLastModified(new Date());
			nso.setFolder(false);			
			folderItems.put(newFileUri, nso);						
		} 
		
		int i=0;
		String[] result = new String[folderItems.size()];
		for (Map.Entry<String, StoredObject> entry : folderItems.entrySet()) {
			String url = entry.getKey();
			result[i] = url;
			i++;			
			// Cache all the StoredObjects
			String itemUrl = urlReference.getFileUrl(url);
			WebdavCache.setStoredObject(itemUrl, entry.getValue());			
		}		
		return result;
	}
	Connection conn;
	/**
	 * Opened lazily, one connection per transaction, released in close.
	 */
	protected Connection getConnection() {
		if (conn == null) {
			conn = DbConnection.getConnectionLive();			
		}
		return conn;
	}
	protected void close() {
		// Always close the files opened during transaction
		if (rfh != null) {
			// The handler is closed before the connection it was built on.
			rfh.close();
		}
		DbClose.close(conn);
	}
}
