package dk.p2e.blanket.packages;

public class FileSystem
{
	public static String getFolderBackup()
	{
		return "C:/Temp/";
	}
	
	public static String getFolderScripts()
	{
		return "C:/Temp/";
	}
}
