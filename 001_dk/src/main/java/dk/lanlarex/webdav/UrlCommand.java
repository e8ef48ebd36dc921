/*
 * Splits a WebDAV path into its slash-separated parts and reports how deep it reaches: session,
 * solution, filter name, filter value, record, record store and file name. The has methods test
 * for at least a given depth and the is methods for exactly that depth. The getters read the part
 * at a fixed index and decode ID parts with PathEncoding.
 */
package dk.lanlarex.webdav;

public class UrlCommand {

	/**
	 * Number of leading characters skipped before splitting, counted after the optional leading
	 * slash.
	 */
	static int relativeUrlStartsAt = 0;
	String urlRelative;
	String[] urlParts;
	int level = 0;

	// The POSITION values must correspond with the webdav structure
	// Further changes neccessary in:
	// getStoredObject(String)
	// authorizeUser()

	static final int POSITION_SERVLET = -1; // Minus indicates the parts are NOT split!
	/**
	 * These evaluate to 0 through 6 and match the urlParts indexes the getters read; for example,
	 * POSITION_RECORD is 4, as in getPartRecord.
	 */
	static final int POSITION_SESSION = POSITION_SERVLET + 1;
	static final int POSITION_SOLUTION = POSITION_SESSION + 1;
	static final int POSITION_FILTER_NAME = POSITION_SOLUTION + 1;
	static final int POSITION_FILTER_VALUE = POSITION_FILTER_NAME + 1;
	static final int POSITION_RECORD = POSITION_FILTER_VALUE + 1;
	static final int POSITION_RECORD_STORE = POSITION_RECORD + 1;
	static final int POSITION_FILENAME = POSITION_RECORD_STORE + 1;

	public UrlCommand(String url) {
		// Example: "/S/12/all/x/" loses its first and last slash and becomes "S/12/all/x", four
		// parts, so isFilterValue is true. A bare "/" leaves one empty part, which still counts as
		// a session.
		int slashOffset = url.startsWith("/") ? 1 : 0;
		this.urlRelative = url.substring(relativeUrlStartsAt + slashOffset);
		if (urlRelative.endsWith("/")) {
			urlRelative = urlRelative.substring(0, urlRelative.length() - 1);
		}
		urlParts = urlRelative.split("/");
	}
	public int getLevel() {
		// One more than the part count, so a session-only path is level 2.
		return urlParts.length+1;
	}

	public boolean hasSession() {
		return urlParts.length >= 1;
	}

	boolean hasSolution() {
		return urlParts.length >= 2;
	}

	boolean hasFilterName() {
		return urlParts.length >= 3;
	}

	boolean hasFilterValue() {
		return urlParts.length >= 4;
	}

	boolean hasRecord() {
		return urlParts.length >= 5;
	}

	boolean hasRecordStore() {
		return urlParts.length >= 6;
	}

	boolean hasRecordStoreFile() {
		return urlParts.length >= 7;
	}

	public boolean isSession() {
		return urlParts.length == 1;
	}
	boolean isSolution() {
		return urlParts.length == 2;
	}
	boolean isFilterName() {
		return urlParts.length == 3;
	}
	boolean isFilterValue() {
		return urlParts.length == 4;
	}
	boolean isRecord() {
		return urlParts.length == 5;
	}
	boolean isRecordStore() {
		return urlParts.length == 6;
	}
	boolean isRecordStoreFile() {
		return urlParts.length == 7;
	}
	public String getPartSession() {
		// The getters index directly, so each throws ArrayIndexOutOfBoundsException when the path
		// is shallower than the part it reads.
		return urlParts[0];
	}

	public String getPartSolution() {
		return urlParts[1];
	}


	public int getPartSolutionID() {
		return PathEncoding.decodeRecordID(urlParts[1]);
	}
	public String getPartFilterName() {
		return urlParts[2];
	}
	public String getPartFilterValue() {
		return urlParts[3];
	}
	public String getPartRecord() {
		return urlParts[4];
	}

	public int getPartRecordID() {
		return PathEncoding.decodeRecordID(urlParts[4]);
	}

	public String getPartStore() {
		return urlParts[5];
	}
	public int getPartStoreID() {
		return PathEncoding.decodeRecordID(urlParts[5]);
	}

	public String getPartFilename() {
		return urlParts[6];
	}
	
	public boolean isFileDirectory() {
		// True when the file name contains a dot; it needs all seven parts.
		return getPartFilename().contains(".");
	}
	public static void main(String[] args) {
		UrlCommand u = new UrlCommand("/webdav/FFFFFF/Min l\u00c3\u00b8sning/all/all/Hello world/Filer/Document.docx");
		System.out.println("Session#:\t" + u.getPartSession());
		System.out.println("Solution:\t" + u.getPartSolution());
		System.out.println("Filter N:\t" + u.getPartFilterName());
		System.out.println("Filter V:\t" + u.getPartFilterValue());
		System.out.println("RecordID:\t" + u.getPartRecord());
		System.out.println("DirFieldID:\t" + u.getPartStoreID());
		System.out.println("Filename:\t" + u.getPartFilename());
	}
}
