/*
 * Collects text either in a memory buffer or in a UTF-8 .html file under
 * Policy.folderTemplateSave, chosen in the constructor. append writes to whichever sink is active.
 * In export mode toString and toStringBuilder close the file and return its path; otherwise they
 * return the buffered text.
 */
package dk.lanlarex.util;

import dk.p2e.blanket.form.Policy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class StringBuilderToFile 
{
	boolean isExport;
	StringBuilder stringBuilder;	
	String fileName;
	Writer fileStream;

	public StringBuilderToFile(boolean isExport)
	{
		this.isExport = isExport;
		if(isExport)
		{
			try{						
				// The name is unique per nanoTime reading, e.g. "temp_123456789.html".
				fileName = Policy.folderTemplateSave + "/" + "temp_" + System.nanoTime() + ".html";
				if(new File(fileName).exists())
					throw new Error("Theoretically this shouldnt be possible ...");
				fileStream = new OutputStreamWriter( new FileOutputStream(fileName) , StandardCharsets.UTF_8);				
			} catch(Exception e) {
				// Fall back to in-memory buffering when the file cannot be opened
				this.isExport = false;
				stringBuilder = new StringBuilder(20000);
			}
		}
		else stringBuilder = new StringBuilder(20000);
	}
	
	public StringBuilderToFile append(String s)
	{
		if(isExport)
		{
			try{ 
				// Write failures are swallowed, so text can be lost silently.
				fileStream.append(s);
			} catch(Exception e){}
		}
		else stringBuilder.append(s);
		return this;
	}
	
	public StringBuilderToFile append(StringBuilder s)
	{
		if(isExport)
		{
			try{ 
				fileStream.append(s);
			} catch(Exception e){}
		}
		else stringBuilder.append(s);
		return this;
	}
	
	public String toString()
	{
		if(isExport)
		{
			// After this close, further appends fail inside their swallowed try blocks, so text
			// added later never reaches the file.
			try{ fileStream.close(); 
			} catch(Exception e){}
			return fileName;
		}
		return stringBuilder.toString();
	}
	
	public StringBuilder toStringBuilder()
	{		
		if(isExport)
		{
			try{ fileStream.close(); 
			} catch(Exception e){}
			return new StringBuilder(fileName);
		}
		// Returns the live buffer, so changes made through it also change this object's content.
		return stringBuilder;
	}
	
}
