/*
 * Resolves a WebDAV path into the names and database IDs needed to reach a solution's records and
 * files, and picks the listing handler for the folder depth the path reaches. The constructor with
 * a user parses the path through UrlCommand, looks up the solution's system name in the
 * application cache, then checks permission. A reference built that way has therefore passed
 * authorizeUser. getSubItem derives a reference for an entry below this one by copying these
 * values. The table-name helpers and getFileUrl build SQL names and cache keys from the same
 * values.
 */
package dk.lanlarex.webdav;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.ApplicationCache;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.util.Parser;

import java.sql.Connection;

import net.sf.webdav.exceptions.WebdavException;

/**
 * Contains all the info from the webdav-string in parts and unique table and freaki id's
 *
 */
public class UrlReference {
	Connection connection;
	String fullUrl;
	Security user;
	String sessionId;
	String solutionName;
	String fieldName;
	long fieldID;
	long recordDataID; 
	int solutionSagID;
	int solutionFieldID;
	/**
	 * Stays true unless the path reaches a seventh part, the file name.
	 */
	boolean isFolder = true;
	boolean isLinkFile = false;
	String fileName;
	PartHandler listingHandler;
	String filterName;
	String filterValue;
	/**
	 * Constructor for root url
	 */
	public UrlReference(Connection conn) {
		connection=conn;
	}
	
	public UrlReference(Security user, String url, Connection conn) {
		this.user=user;
		initializeUrl(url,conn);
	}
	
	private void initializeUrl(String url, Connection conn) {
		fullUrl=url;
		connection=conn;
		urlCommand = new UrlCommand(url);
		// Default setting, is used when folder browsing
		isFolder = true;
		ApplicationCache cache = ServerRessources.getCache(true);
		// All url's start with a sessionID (also after logging in)
		sessionId=urlCommand.getPartSession();		
		// Depth picks the handler: one part gives PartHandlerSolution, two
		// PartHandlerSolutionFilterName, three PartHandlerSolutionFilterValue, four
		// PartHandlerRecord, five PartHandlerRecordStore and six PartHandlerRecordStoreFiles. With
		// seven parts the reference is a file and listingHandler stays null.
		if (urlCommand.hasSolution()) {
			solutionSagID=urlCommand.getPartSolutionID();
			solutionName = cache.getDefinition(solutionSagID,conn).FORMSYSTEMNAME;
			
			if (urlCommand.hasFilterName()) {
				filterName=urlCommand.getPartFilterName();
				if (urlCommand.hasFilterValue()) {
					filterValue=urlCommand.getPartFilterValue();
					if (urlCommand.hasRecord()) {
						recordDataID= urlCommand.getPartRecordID();
						if (urlCommand.hasRecordStore()) {
							fieldName=urlCommand.getPartStore();
							solutionFieldID=urlCommand.getPartStoreID();
							if (urlCommand.hasRecordStoreFile()) {
								// The final level is a file:
								isFolder=false;
								fileName = urlCommand.getPartFilename();	
							} else {
								listingHandler = new PartHandlerRecordStoreFiles();
							}
						} else {
							listingHandler = new PartHandlerRecordStore();
						}
					} else {
						listingHandler = new PartHandlerRecord();
					}
				} else {
					listingHandler = new PartHandlerSolutionFilterValue();
				}
			} else {
				listingHandler = new PartHandlerSolutionFilterName();
			}			
		} else {
			listingHandler = new PartHandlerSolution();
		}
		// Assumes authorization on most relevant level
		authorizeUser();
	}
	/**
	 * IDs beyond the path's depth are still 0 when passed; for example, a three-part path sends
	 * recordDataID and solutionFieldID as 0. Any exception from the check counts as a denial.
	 */
	protected void authorizeUser() {
		boolean granted = false;
		try {
			granted = WebdavCache.authorizeUser(user,solutionSagID,recordDataID,solutionFieldID,connection);
		} catch (Exception e) {
		}
		if (!granted) {
			throw new WebdavException("Insufficient permissions");
		}
	}
	protected String getUserAllowedForms() throws Exception {
		return user.getAllowedFormsSQL();		
	}
	
	protected int getUserID() throws Exception {
		return user.getUserID();		
	}

	/**
	 * Return a new UrlHandler based on a full url
	 * Use when the SQL-table is not altered
	 */
	protected UrlReference getSubItem(String url) {
		// Skips parsing, the cache lookup and authorizeUser. urlCommand, listingHandler and the
		// filter parts are not copied.
		UrlReference sub = new UrlReference(connection);
		sub.user = user;
		url=UriHelper.cleanUrl(url);
		sub.fullUrl = url;
		String[] parts = url.split("/");
		// Example: ".../Filer/report.pdf" gives fileName "report.pdf" and isFolder false.
		sub.fileName=parts[parts.length-1];
		// A name without a dot is treated as a folder
		sub.isFolder = (sub.fileName.contains(".") == false);
		sub.sessionId=sessionId;
		sub.fieldName=fieldName;
		sub.recordDataID=recordDataID;
		sub.solutionFieldID = solutionFieldID;
		sub.solutionName=solutionName;
		sub.solutionSagID=solutionSagID;		
		return sub;
	}
	
	protected String getFileUrl(String fileName) {
		StringBuilder s = new StringBuilder();
		// Rebuilds the path from stored values, so the solution part is the system name and the
		// record part is recordDataID. Either can differ in form from the original path segments.
		s.append("/").append(sessionId);
		if (urlCommand.hasSolution()) {
			s.append("/").append(solutionName);
		}
		if (urlCommand.hasFilterName()) {
			s.append("/").append(filterName);
		}
		if (urlCommand.hasFilterValue()) {
			s.append("/").append(filterValue);
		}
		if (urlCommand.hasRecord()) {
			s.append("/").append(recordDataID);
		}
		if (urlCommand.hasRecordStore()) {
			s.append("/").append(fieldName);
		}
		s.append("/").append(fileName);
		return s.toString();
	}
	
	protected String getFileTableName() {
		return DbNames.DATA_PREFIX + solutionName + DbNames.FILES_POSTFIX;
	}
	protected String getRecordTableName() {
		return DbNames.DATA_PREFIX + solutionName;
	}
	
	
	int fileId = 0;
	UrlCommand urlCommand;
	/**
	 * Zero means not yet looked up, so a lookup that yields 0 is repeated on each call. The file
	 * name is bound as a parameter, while the IDs are written into the condition text.
	 */
	protected int getFileID() {
		if (fileId == 0) {
			String where = "FileName=? AND IsDeleted=0 AND DataID=" + recordDataID + " AND FeltID=" + solutionFieldID;
			String fileIdRaw = DbConnection.dLookupSafe("ID",getFileTableName(),where, fileName, connection);
			fileId = Parser.getInteger(fileIdRaw); 
		}
		return fileId;
	}
	
	protected UrlCommand getUrlCommand() {
		return urlCommand;
	}
}
