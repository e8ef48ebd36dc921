/*
 * Holds one downloadable media file: its name and source URL, whether it was fetched, and its
 * local path.
 */
package dk.p2e.blanket.builder.appstore;

public class TsarRessource {
  public String mediaFilename  = null;
  public String downloadUrl    = null;
  public boolean isDownloaded  = false;
  public String localFilePath  = null;
  
  public TsarRessource(String filename, String url) {
    this.downloadUrl = url;
    this.mediaFilename = filename;
  }

}
