/*
 * Caches template files that are stored as database blobs. On the first request for an id,
 * getTemplateHolder calls loadTemplate. That method reads the blob together with its format row,
 * writes the bytes to a new file under Policy.folderTemplateLoad, and stores a holder keyed by id
 * in a static Hashtable. refreshTemplate drops one entry and deletes its file, so the next request
 * loads it again. removeTemplates deletes every cached file and starts an empty map.
 */
package dk.p2e.blanket.form.template;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

public class FileTemplateLoader
{

    /**
     * Shared by every caller in the process; an entry stays until refreshTemplate or
     * removeTemplates removes it, and its file stays on disk until then.
     */
    static Hashtable<Integer, FileTemplateHolder> templateHolderList = new Hashtable(); 
  
    public static FileTemplateHolder getTemplateHolder(int templateId)
    {
        // A failed load puts nothing in the map, so get returns null and the next call for the
        // same id queries the database again.
        if (!templateHolderList.containsKey(templateId))
        {
            loadTemplate(templateId);
        }
        return templateHolderList.get(templateId);
    }

    /**
     * Returns the written path or null, but getTemplateHolder ignores that value and reads the map
     * instead.
     */
    private static String loadTemplate(int templateId)
    {
        Systemout.println("Loading export template ID = "+templateId);
        String fileName = null;
        String sql = "SELECT FileContent,FileExtension,MimeType,formtemplate.FormatID FROM " +
                     "formtemplate JOIN systemformat ON formtemplate.FormatID = systemformat.FormatID " +
                     "WHERE TemplateID = " + templateId;
        Systemout.println(sql);
        FileTemplateHolder item = null;
        Connection conn = null;
        ResultSet rs = null;
        Blob file = null;
        try
        {
            conn = DbConnection.getConnectionLive();
            Statement st = conn.createStatement();
            rs = st.executeQuery(sql);            
            if (rs.next())
            {
                file = rs.getBlob("FileContent");
                // The id and the current milliseconds make each load write a new file instead of
                // overwriting a file that may still be in use; id 7 with extension docx gives
                // template7.<millis>.docx in the load folder.
                fileName = Policy.folderTemplateLoad +"/template" + templateId + "." + System.currentTimeMillis() + "." + rs.getString("FileExtension");
                InputStream input = file.getBinaryStream();
                OutputStream output = new FileOutputStream(fileName);
                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                // Copies in 1024-byte chunks and writes only the bytesRead count each time,
                // because the last chunk is usually shorter; read returns -1 at end of stream.
                while ((bytesRead = input.read(buffer)) != -1)
                {
                    output.write(buffer, 0, bytesRead);
                }
                input.close();
                output.close();
                File created = new File(fileName);
                // If the file cannot be found after writing, null is returned and nothing is
                // cached.
                if(!created.exists())
                    return null;
                // FormatID becomes the holder's type and is matched against the
                // FileTemplateFactory constants, for example 9 for PDF.
                item = new FileTemplateHolder(rs.getInt("FormatID"), fileName, rs.getString("MimeType"));
                templateHolderList.put(templateId, item);

            }
            else
            {
                // No row for the id means nothing is cached.
                return null;
            }


        }
        catch (Exception e)
        {
            // Any failure in the query or the file copy is printed and gives null, with no map
            // entry.
            e.printStackTrace();
            return null;
        }
        finally
        {
            // Runs on every exit, including the early returns, so the connection and result set
            // are always handed to DbClose.
            DbClose.close(conn, rs);
        }
        return fileName;
    }
    
    public static void refreshTemplate(int templateId)
    {    	
        try
        {
            // For an id that is not cached, remove returns null and getPath throws; the catch
            // below prints that error.
            FileTemplateHolder holder = templateHolderList.remove(templateId);
            String fileName = holder.getPath();
            File del = new File(fileName);
            del.delete();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public static void removeTemplates()
    {    	
        // Each file deletion is tried separately, and failures are ignored so the remaining files
        // still get deleted.
        Enumeration<FileTemplateHolder> elements = templateHolderList.elements();
        while (elements.hasMoreElements())
        {
            String fileName = elements.nextElement().getPath();
            try
            {
                File del = new File(fileName);
                del.delete();
            }
            catch (Exception e)
            {
            }
        }
        // The map is replaced with a new instance rather than cleared.
        templateHolderList = new Hashtable();
        
    }
   
}
