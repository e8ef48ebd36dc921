/*
 * Builds one record field folder URL in the constructor and turns file names into Office open
 * links under it through LinkBuilder's URL-based overloads.
 */
package dk.lanlarex.webdav.ui;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.lanlarex.webdav.PathEncoding;

public class LinkBuilderSession {
	String folderPath = null;

	public LinkBuilderSession(Command c, Security s, int fieldID, String fieldName) {
		fieldName = PathEncoding.endcodeRecordID(fieldName, fieldID);
		// The trailing slash lets each method append a bare file name; the field name is first
		// encoded with fieldID, as in LinkBuilder's Command-based Office methods.
		folderPath = LinkBuilder.getWebdavLinkSolutionRecordFolder(c, s,
				fieldName) + "/";
	}

	public String getWebdavLinkFileOpenWord(String fileName, String button) {
		return LinkBuilder.getWebdavLinkFileOpenWord(folderPath + fileName,
				button);
	}

	public String getWebdavLinkFileOpenExcel(String fileName, String button) {
		return LinkBuilder.getWebdavLinkFileOpenExcel(folderPath + fileName,
				button);
	}

	public String getWebdavLinkFileOpenPowerpoint(String fileName, String button) {
		return LinkBuilder.getWebdavLinkFileOpenPowerpoint(folderPath
				+ fileName, button);
	}
}
