/*
 * Both folder getters return the policy root folder with a trailing slash, so callers can append a
 * bare file name.
 */
package dk.p2e.blanket.packages;

import dk.p2e.blanket.form.Policy;

public class FileSystem
{
	public static String getFolderBackup()
	{
		return Policy.folderRoot + "/";
	}
	
	public static String getFolderScripts()
	{
		return Policy.folderRoot + "/";
	}
}
