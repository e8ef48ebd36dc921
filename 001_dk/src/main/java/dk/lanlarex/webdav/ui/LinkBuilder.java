/*
 * Builds WebDAV URLs, HTML anchor snippets and drive-mapping commands for a record's field folder
 * or a file in it, from a Command's form and record IDs and a Security session. Every path starts
 * from the solution base (server WebDAV prefix, session segment, encoded form name), then the
 * record folder, then optionally a file name. Office variants put a URI scheme prefix before the
 * file URL and add a pencil icon to the button before the anchor is built. Drive variants force
 * the session segment to "drive".
 */
package dk.lanlarex.webdav.ui;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.server.ServletURL;
import dk.lanlarex.webdav.PathEncoding;

public class LinkBuilder {
	/**
	 * Each prefix is concatenated directly before the full file URL in the href, with no
	 * separator.
	 */
	public static final String OPEN_DOCX = "ms-word:ofe|u|";
	public static final String OPEN_XLSX = "ms-excel:ofe|u|";
	public static final String OPEN_PPTX = "ms-powerpoint:ofe|u|";

	/*** Office ***/
	public static String getWebdavLinkFileOpenWord(Command c, Security s,
			int fieldID, String fieldName, String fileName, String button) {
		// The field name is encoded together with its numeric ID here, so the folder segment
		// differs from the one getWebdavLinkFileClickable builds from a name passed as is.
		fieldName = PathEncoding.endcodeRecordID(fieldName, fieldID);
		return getWebdavLinkFileOpenOffice(OPEN_DOCX, c, s, fieldName,
				fileName, button);
	}

	public static String getWebdavLinkFileOpenWord(String fileUrl, String button) {
		return getWebdavLinkFileOpenOffice(OPEN_DOCX, fileUrl, button);
	}

	public static String getWebdavLinkFileOpenExcel(Command c, Security s,
			int fieldID, String fieldName, String fileName, String button) {
		fieldName = PathEncoding.endcodeRecordID(fieldName, fieldID);
		return getWebdavLinkFileOpenOffice(OPEN_XLSX, c, s, fieldName,
				fileName, button);
	}

	public static String getWebdavLinkFileOpenExcel(String fileUrl, String button) {
		return getWebdavLinkFileOpenOffice(OPEN_XLSX, fileUrl, button);
	}

	public static String getWebdavLinkFileOpenPowerpoint(Command c,
			Security s, int fieldID, String fieldName, String fileName,
			String button) {
		fieldName = PathEncoding.endcodeRecordID(fieldName, fieldID);
		return getWebdavLinkFileOpenOffice(OPEN_PPTX, c, s, fieldName,
				fileName, button);
	}

	public static String getWebdavLinkFileOpenPowerpoint(String fileUrl,
			String button) {
		return getWebdavLinkFileOpenOffice(OPEN_PPTX, fileUrl, button);
	}

	private static String getWebdavLinkFileOpenOffice(String code, Command c,
			Security s, String fieldName, String fileName, String button) {
		return wrapWebdavLinkFile(
				code + getWebdavLinkFile(c, s, fieldName, fileName),
				wrapEditImage(button));
	}

	private static String getWebdavLinkFileOpenOffice(String code,
			String fileUrl, String button) {
		return wrapWebdavLinkFile(code + fileUrl, wrapEditImage(button));
	}

	/**
	 * Puts the caller's button markup and a pencil icon together in one div.
	 */
	private static String wrapEditImage(String button) {
		return new StringBuilder()
				.append("<div class='doubleIcon'>")
				.append(button)
				.append("<img src='icons/list/pencil.png' alt=''/>")
				.append("</div>").toString();
	}

	public static String getWebdavLinkFileClickable(Command c, Security s,
			String fieldName, String fileName, String button) {
		return wrapWebdavLinkFile(getWebdavLinkFile(c, s, fieldName, fileName),
				button);
	}

	public static String wrapWebdavLinkFile(String fileUrl, String button) {
		// Only the URL is escaped for the single-quoted href; the button string becomes the link
		// body unchanged.
		return "<a class='webdavFile' href='" + escapeAttribute(fileUrl) + "'>" + button + "</a>";
	}

	/**
	 * Replaces the five HTML-significant characters with entities, so a quote cannot end the
	 * attribute; for example a'b&c becomes a&#39;b&amp;c. A null value is returned as null.
	 */
	private static String escapeAttribute(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(value.length());
		for (char ch : value.toCharArray()) {
			switch (ch) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(ch);
			}
		}
		return out.toString();
	}

	public static String getWebdavLinkFile(Command c, Security s,
			String fieldName, String fileName) {
		// The record folder path has no trailing slash, so one is added before the file name.
		return getWebdavLinkSolutionRecordFolder(c, s, fieldName) + "/"
				+ fileName;
	}

	public static String getWebdavLinkFolderClickable(Command c, Security s,
			String fieldName, String button) {
		return "<a class='webdavFolder' href='"
				+ escapeAttribute(getWebdavLinkSolutionRecordFolder(c, s, fieldName)) + "'>"
				+ button + "</a>";
	}

	/*** Base paths ***/
	public static String getWebdavLinkSolution(Command c, Security s) {
		return getWebdavLinkSolution(c, s, false);
	}

	private static String getWebdavLinkSolution(Command c, Security s,
			boolean isDrive) {
		StringBuilder link = new StringBuilder();
		// The result ends with a slash, which the record-folder builder relies on when it appends
		// all/all directly. The form name comes from the definition for c.SagID and is encoded
		// together with that ID.
		link.append(ServletURL.getServerWebdavPrefixUrl()).append("/")
				.append(getSessionType(s, isDrive)).append("/")
				.append(PathEncoding.endcodeRecordID(
						c.getDefinition(c.SagID).FORMNAME, c.SagID)).append("/");
		return link.toString();
	}

	public static String getWebdavLinkSolutionRecordFolder(Command c,
			Security s, String fieldName) {
		return getWebdavLinkSolutionRecordFolder(c, s, fieldName, false);
	}

	private static String getWebdavLinkSolutionRecordFolder(Command c,
			Security s, String fieldName, boolean isDrive) {
		StringBuilder link = new StringBuilder();
		// For base B and field F this yields B + all/all/ + E + /F, where E is the literal hello
		// encoded with c.DataID.
		link.append(getWebdavLinkSolution(c, s, isDrive)).append("all")
				.append("/").append("all").append("/")
				.append(PathEncoding.endcodeRecordID("hello", c.DataID))
				.append("/").append(fieldName);
		return link.toString();
	}
	
	// Path segment: the session token when tokens are enabled and no drive is mapped, otherwise "drive"
	private static String getSessionType(Security s, boolean isDrive){
		return Policy.webdavSessionTokens && !isDrive ? s.getWebdavToken() : "drive";
	}

	/*** OS specific stuff ***/
	public static String getMapSolutionToDriveCommand(Command c, Security s,
			String fieldName) {
		// Passing isDrive true makes the session segment "drive" instead of a token; NET USE *
		// maps the URL to the next free drive letter.
		return "NET USE * " + getWebdavLinkSolution(c, s, true);
	}

	public static String getMapSolutionRecordFolderToDriveCommand(Command c,
			Security s, String fieldName) {
		return "NET USE * "
				+ getWebdavLinkSolutionRecordFolder(c, s, fieldName, true);
	}
}
