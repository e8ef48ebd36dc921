package dk.p2e.util;

public class ParserFile
{
	public static String translateFileSize(String sizeStr)
	{
		long size = Long.parseLong(sizeStr);

		return translateFileSize(size);
	}
	
	public static String translateFileSize(long size)
	{
		// Limits are binary, 1048576 = 1024² and 1073741824 = 1024³, and integer division
		// truncates: 1,500,000 bytes shows "1 mb". Exactly 1048576 shows "1024 kb" because the
		// test is strict.
		if (size > 1048576)
		{
			if (size > 1073741824)
				return (size / 1073741824) + " gb";
			else
				return (size / 1048576) + " mb";
		}
		else
			return (size / 1024) + " kb";
	}

	public static String translateFileDate(String date)
	{
		// Keeps the first 16 chars, such as "yyyy-mm-dd hh:mm"; shorter input throws.
		return date.substring(0,16);
	}
	
	/*
	 *  list of known extensions for serving file icons
	 */
	
	static String knownExtensions = "avi bmp com css csv doc docx dot eml exe gif htm html jpg jpeg mdb mht mp3 mpeg msi pdf png ppt pptx psd rar snp " +
			"txt vsd xls xlsx xlt xml xsd zip ";

	/*
	 * Translate a file name to the icon image of its file type
	 */
	public static String translateTypeIcon(String filename)
	{
		// A name with no dot uses the whole name as the extension. Every list entry ends with a
		// space, and the lookup adds one.
		String extension = filename.substring(filename.lastIndexOf(".")+1).toLowerCase();
		if (knownExtensions.indexOf(extension+" ")>-1)
			return "<img src='icons/extensions/" + extension +".png' alt=''/>"; 
		else
			return "<img src='icons/extensions/UNKNOWN.png' alt=''/>"; 
	}
	
	/*
	 * Serving list of known file types
	 */
	public static String[] getKnownExtensions()
	{
		// split drops the trailing empty entry, so the array holds only extensions.
		return knownExtensions.split(" ");
	}
}
