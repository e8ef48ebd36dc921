/*
 * Reads a delimited text file in which the first line gives the column names and each later line
 * one data line. The separator is picked from the header and used for every line.
 */
package dk.p2e.blanket.builder.fileimport;

import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.Systemout;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class DatahandlerCSV extends Datahandler {
	/**
	 * Analyser for comma seperated files
	 */
	
	String seperator = "\t";

	public boolean loadData(String fileURL)
	{
		boolean succes = true; 
		BufferedReader input = null;
		try
		{
			Systemout.println("CSV load started");
			input = new BufferedReader( new FileReader(fileURL));
			String line=null;
			
			// Get first line, which is a list of columns!
			if( (line = input.readLine()) != null )
			{
				seperator = determineSeperator(line);
				// With the "\",\"" separator, the header "\"a\",\"b\"" splits into "\"a" and
				// "b\"", and fix strips the leftover quotes.
				String[] lineParts = line.split(seperator);
				for(int i=0; i< lineParts.length; i++)
				{   addField(fix(lineParts[i]));  }
			}
			
			
			// Get second/rest of file : actual data
			int lineIndex =0;
			while( (line = input.readLine()) != null )
			{
				// Lines of zero or one character are skipped without using up a line index.
				if(line.length()>1)
				{
					// String.split drops trailing empty parts, so those columns get no value for
					// this line.
					String[] lineParts = line.split(seperator);
					for(int columnIndex=0; columnIndex< lineParts.length; columnIndex++)
					{
						addFieldData(lineIndex, columnIndex, fix(lineParts[columnIndex]));
					}
					lineIndex++;
				}
			}
			Systemout.println("CSV load completed");
			EventHandler.addEventINFO(EventHandler.DOMAIN_DESIGNER, "CSV data loaded");
			
		}
		catch(Exception ex)
		{
			EventHandler.addEventERROR(EventHandler.DOMAIN_DESIGNER, "CSV data failed", this, ex);
			succes = false;
		}
		
		// The reader is closed after both success and failure.
		try
		{
			if(input != null)
				input.close();
		}
		catch(IOException ex)
		{}
		
		return succes;
	}
	
	/**
	 * Candidate separators, checked in this order against the header line.
	 */
	static String[] seperatorCandidates = {"\t","\",\"", ";", ","};
	/**
	 * The first candidate present wins, so "a;b,c" splits on ";"; if none is present, ">" is used,
	 * which normally leaves the whole line as one column.
	 */
	private String determineSeperator(String example)
	{
		for(int i=0; i<seperatorCandidates.length; i++)
		{
			if(example.indexOf(seperatorCandidates[i])> -1)
			return seperatorCandidates[i];
		}
		return ">";
	}
}
