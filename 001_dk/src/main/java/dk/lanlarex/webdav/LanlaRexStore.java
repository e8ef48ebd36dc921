/*
 * Serves WebDAV requests through the library's store interface by routing each operation to a
 * per-request TransactionImpl instead of the local file system. begin turns the caller's
 * PrincipalTS into a Security handle for the transaction. Every later operation cleans its URI
 * with UriHelper.cleanUrl and hands it to the transaction's record file handler or folder listing.
 * commit and rollback both only close the transaction, which releases its file handler and
 * database connection. Failures are logged with the URI and rethrown as WebdavException, except in
 * getStoredObject and getResourceLength.
 */
package dk.lanlarex.webdav;

import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.HttpNames;
import dk.lanlarex.webdav.filter.PrincipalTS;

import java.io.File;
import java.io.InputStream;
import java.security.Principal;

import net.sf.webdav.ITransaction;
import net.sf.webdav.LocalFileSystemStore;
import net.sf.webdav.StoredObject;
import net.sf.webdav.exceptions.WebdavException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistence store taking tokens from {@link TransactionImpl}
 *
 */
public class LanlaRexStore extends LocalFileSystemStore {

	private static Logger LOG = LoggerFactory.getLogger(LanlaRexStore.class);

	static final boolean doPrefix = false;
	public LanlaRexStore(File root) {
		super(root);
	}

	static final String urlPrefix = HttpNames.SERVLET_WEBDAV;

	@Override
	public ITransaction begin(Principal principal) throws WebdavException {
		// Any Principal other than a PrincipalTS fails here with ClassCastException; a null
		// principal gives a transaction with a null user.
		PrincipalTS principalTS = (PrincipalTS) principal;
		Security user = principalTS == null ? null : principalTS.getSecurity();

		return new TransactionImpl(user);

	}

	@Override
	public void commit(ITransaction transaction) throws WebdavException {
		((TransactionImpl)transaction).close();		
	}

	/**
	 * Nothing is undone here: like commit, it only closes the transaction's open file handler and
	 * connection.
	 */
	@Override
	public void rollback(ITransaction transaction) throws WebdavException {
		((TransactionImpl)transaction).close();
	}

	@Override
	public void checkAuthentication(ITransaction transaction) throws SecurityException {
	}

	@Override
	public void createFolder(ITransaction transaction, String uri) throws WebdavException {
		uri=UriHelper.cleanUrl(uri);
		// Folders cannot be created over WebDAV; every call fails, whatever the URI.
		throw new WebdavException("Folder creation is not allowed");
	}

	@Override
	public void removeObject(ITransaction transaction, String uri) throws WebdavException {
		uri=UriHelper.cleanUrl(uri);
		try {
			((TransactionImpl) transaction).getRecordFileHandler(uri).deleteRessource();
		} catch (Exception e) {
			LOG.error("LanlaRexStore.removeObject(" + uri + ") failed");
			throw new WebdavException(e);
		}
	}

	@Override
	public void createResource(ITransaction transaction, String uri) throws WebdavException {
		uri=UriHelper.cleanUrl(uri);
		try {
			((TransactionImpl) transaction).getRecordFileHandler(uri).createRessource();
		} catch (Exception e) {
			LOG.error("LanlaRexStore.createResource(" + uri + ") failed");
			throw new WebdavException(e);
		}
	}

	@Override
	public String[] getChildrenNames(ITransaction transaction, String uri) throws WebdavException {
		uri=UriHelper.cleanUrl(uri);
		try {
			// TransactionImpl.getFolderListing also caches each child's StoredObject under its
			// full URL, so later lookups of the children can be served from WebdavCache.
			return ((TransactionImpl) transaction).getFolderListing(uri);
		} catch (Exception e) {
			LOG.error("LanlaRexStore.getChildrenNames(" + uri + ") failed");
			throw new WebdavException(e);
		}
	}

	@Override
	public StoredObject getStoredObject(ITransaction transaction, String uri) {
		uri=UriHelper.cleanUrl(uri);
		try {
			return ((TransactionImpl) transaction).getStoredObject(uri);
		} catch (Exception e) {
			LOG.error("LanlaRexStore.getStoredObject(" + uri + ") failed");
			// Failures here yield null instead of an exception.
			return null;
		}
	}

	@Override
	public InputStream getResourceContent(ITransaction transaction, String uri) throws WebdavException {
		uri=UriHelper.cleanUrl(uri);
		try {
			return ((TransactionImpl) transaction).getRecordFileHandler(uri).getFileInputStream();
		} catch (Exception e) {
			LOG.error("LanlaRexStore.getResourceContent(" + uri + ") failed");
			throw new WebdavException(e);
		}
	}

	@Override
	public long getResourceLength(ITransaction transaction, String uri) throws WebdavException {
		uri=UriHelper.cleanUrl(uri);
		// There is no try block here, so exceptions from the handler reach the caller unwrapped
		// and unlogged.
		return ((TransactionImpl) transaction).getRecordFileHandler(uri).getStoredObject().getResourceLength();
	}

	@Override
	public long setResourceContent(ITransaction transaction, String uri, InputStream is, String contentType,
			String characterEncoding) throws WebdavException {
		uri=UriHelper.cleanUrl(uri);
		try {
			// The content type goes to the handler along with the stream, and the returned long is
			// whatever the handler's upload reports.
			return ((TransactionImpl) transaction).getRecordFileHandler(uri).uploadFromOutputStream(contentType, is);
		} catch (Exception e) {
			LOG.error("LanlaRexStore.setResourceContent(" + uri + ") failed");
			throw new WebdavException(e);
		}
	}

}
