/*
 * Shows a folder on the server filesystem as a file table and, in edit mode, adds an upload link
 * to the local upload servlet. initialize must run before rendering. It sets the base path from
 * FieldConfig1 and finds the field whose value names the subfolder, from FieldConfig2 or by
 * default "Resume". It also reads whether a missing folder may be created, set when FieldConfig3
 * is 1. Rendering joins the base path and the cleaned folder name and lists the entries. Each
 * entry containing a dot links to the local download servlet with a security token.
 */
package dk.p2e.blanket.form.fields.files;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.AeSimpleMD5;
import dk.p2e.util.FilesystemHelper;
import dk.p2e.util.Parser;
import dk.p2e.util.ParserFile;

import java.io.File;

import org.apache.commons.lang.StringEscapeUtils;

public class FieldFilesShared extends Field {

	public FieldFilesShared() {
		isValueVirtual = true;
		isInLists = false;
		isValueSelect = false;
		isSearchable = false;
	}

	// Quick access variables
	int UserID = 0;
	boolean createMissingFolders = false;
	String basePath = "";
	Field field = null;

	/**
	 * FieldConfig1: BasePath
	 * FieldConfig2: (optional) Field name of folder on filesystem
	 * FieldConfig3: 1 Allow creation of missing folders
	 */
	@Override
	public void initialize(Command c, Security s) {
		super.initialize(c, s);

		UserID = s.getUserID();
		basePath = FieldConfig1;
		String fieldName = FieldConfig2;
		if(Parser.isEmpty(fieldName)) {
			fieldName = "Resume";
		}
		field = c.fields.getElementByFieldName(fieldName);
		createMissingFolders = Parser.getInteger(FieldConfig3) == 1;
	}

	String getFolderUri() {
		// The folder name is the other field's current value, passed through
		// FilesystemHelper.cleanFileName.
		return FilesystemHelper.cleanFileName(field.getFieldValue());
	}

	@Override
	public String renderItemShow() {
		return getFileListing(getFolderUri(), UserID, createMissingFolders);
	}

	@Override
	public String renderItemEdit() {

		return renderItemShow() +
		ElementInput.htmlHidden(getFieldName() + "_upload", "") + 
					ElementCommand.fileUploadLink(HttpNames.SERVLET_UPLOADLOCAL, UserID, c.SagID,
					c.DataID, FeltID, c.style.FieldFileGenerate + " " + c.language.FieldFileUpload, getFieldName() + "_upload");
	}

	private String getFileListing(String uriRelative, int UserID, boolean createFolder) {
		try {
			// A base "/data" and folder "X" give "/data/X" with a "/" separator.
			String uriAbsolute = basePath + System.getProperty("file.separator") + uriRelative;
			File f = new File(uriAbsolute );
			// The non-short-circuit & evaluates both sides. mkdir creates only the last level of
			// the path.
			if(!f.exists() & createFolder) {
				f.mkdir();
			}			
			String[] filepaths = f.list();
			// File.list returns null when the path is not a readable directory, which renders
			// nothing, the same as an empty folder.
			if(filepaths == null) {
				return "";
			}
			if(filepaths.length == 0) {
				return "";
			}
			String title = "<p title=\"" + StringEscapeUtils.escapeHtml(uriRelative) + "\">" + c.language.FieldFileName + "</p>";
			StringBuilder list = new StringBuilder();
			list.append("<tr><th>" + title + "</th></tr>");
			for (int i = 0; i < filepaths.length; i++) {
				String file = filepaths[i];
				// Skip hidden entries
				if(file.startsWith(".")) {
					continue;
				}
				// Entries with an extension are treated as downloadable files
				if(file.contains(".")) {
					String filepathRelative = uriRelative + System.getProperty("file.separator") + file;
					String filepathAbsolute = uriAbsolute + System.getProperty("file.separator") + file;
					// The URL carries the relative path, while the token is computed from the
					// absolute path together with SagID, DataID and FeltID.
					String download = HttpNames.SERVLET_DOWNLOADLOCAL +
							"?" + HttpNames.REF_FILEID + "=" + filepathRelative +
							"&" + HttpNames.REF_SAGID + "=" + c.SagID +
							"&" + HttpNames.REF_DATAID + "=" + c.DataID +
							"&" + HttpNames.REF_FIELDID + "=" + FeltID +
							"&" + HttpNames.SECURITYTOKEN + "=" + AeSimpleMD5.SecurityToken(filepathAbsolute, 
								c.SagID, c.DataID, FeltID);
					list.append("<tr>" +
							"<td>" + getIcon(file) + "&nbsp;<a href=\"" + StringEscapeUtils.escapeHtml(download) + "\">" +
							StringEscapeUtils.escapeHtml(file) + "</a></td>" +
							"</tr>");
				} else {
					// Entries without a dot are shown as escaped text with an icon and no link.
					list.append("<tr><td>" + getIcon(file) + "&nbsp;" + StringEscapeUtils.escapeHtml(file) + "</td>" +
							"</tr>");
				}
			}
			return 	"\n<p>" + ElementContent.wrapTableFiles(list.toString()) + "</p>\n";
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception, and names the relative folder in the message.
		return "Error checking at " + StringEscapeUtils.escapeHtml(uriRelative);
	}
	private static String getIcon(String filename) {
		return ParserFile.translateTypeIcon(filename);
	}
}
