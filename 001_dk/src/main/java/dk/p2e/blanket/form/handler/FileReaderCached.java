/*
 * Reads files or http resources into byte arrays and keeps small ones in an in-memory map keyed by
 * path. getBytes answers from the map when the path is present; otherwise it loads from a URL or
 * the file system and caches the result if it fits the per-item and total limits. getBytesLocal
 * first turns a relative path into one under the webapp folder. Entries are never evicted; clear
 * empties the map and resets the size count.
 */
package dk.p2e.blanket.form.handler;

import dk.p2e.blanket.form.server.ServerInstance;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

public class FileReaderCached {

    public void clear() {
        fileLoads.clear();
        totalCacheSize = 0;
    }
        
    public byte[] getBytesLocal(String filePathLocal) throws Exception   {
        String filePath = getLocalPath(filePathLocal);
        return getBytes(filePath);
    }

    /**
     * Paths starting with http pass through unchanged; others are appended to the webapp folder
     * path, so they must be written relative to it.
     */
    private static String getLocalPath(String imageRelativeUrl) {
        if (!imageRelativeUrl.startsWith("http")) {
             return ServerInstance.getPathWebappFolder() + imageRelativeUrl;
        }
        return imageRelativeUrl;
    }

   /**
     * Maps file path to cached file contents.
     */
    Hashtable<String, FileReaderCachedBlob> fileLoads = new Hashtable<>();
    
    /**
     * Sum of the byte lengths of all cached entries; only clear resets it.
     */
    long totalCacheSize = 0;
    static long cacheFileItemSize = 1000000;  //1M
    static long cacheFileTotalSize = 10000000; //10M

    public byte[] getBytes(String filePath) throws Exception {

        byte[] fileData;

        if (fileLoads.containsKey(filePath)) {
            return fileLoads.get(filePath).getBytes();
        }
        
        if(filePath.startsWith("http")) {
            fileData = FileReaderCached.loadBytesFromUrl(filePath);
        }
        else {
            fileData = FileReaderCached.loadBytes(filePath);
        }

        int dataSize = fileData.length;
        // Stores only items under 1,000,000 bytes while the total stays under 10,000,000. With
        // 9,500,000 cached, a 600,000-byte file gives 10,100,000, so it is returned but not
        // stored.
        if (dataSize < cacheFileItemSize
                && totalCacheSize + dataSize < cacheFileTotalSize) {

            totalCacheSize += dataSize;
            
            FileReaderCachedBlob blob = new FileReaderCachedBlob(fileData);
            fileLoads.put(filePath, blob);
        }

        return fileData;
    }
 
    public static byte[] loadBytes(String filePath) throws Exception {
        File file = new File(filePath);
        InputStream is = new FileInputStream(file);

        // Get the size of the file
        long length = file.length();

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int) length]; // Good for files < 2GB

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        // read may return fewer bytes than asked, so the loop continues until the array is full or
        // read reports end of stream with -1.
        while (offset < bytes.length
                && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }

        is.close();
        return bytes;
    }
    
    /**
     * Reads the whole response body. An IOException is printed and rethrown, and the stream is
     * closed in every case.
     */
    public static byte[] loadBytesFromUrl(String filePath) throws Exception {
        InputStream is = null;
        try {
            URL url = new URL(filePath);
            URLConnection uc = url.openConnection();
            is = uc.getInputStream();
            
            return IOUtils.toByteArray(is);
            
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }
    
    /**
     * Manual check that getBytesLocal passes an http path through unchanged and prints what it
     * reads.
     */
    public static void main(String[] args) {
        try {
            FileReaderCached f = new FileReaderCached();
            System.out.println(IOUtils.toString(f.getBytesLocal("http://files.example/app/media/Okay-icon.6.png")));
        } catch (Exception ex) {
            Logger.getLogger(FileReaderCached.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
