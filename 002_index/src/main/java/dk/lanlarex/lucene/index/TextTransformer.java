/*
 * Extracts indexable text from a file, first with Tika's auto-detecting parser and, when that
 * yields no ASCII letter, through external programs. Ghostscript turns PDF or PostScript into a G4
 * TIFF, ImageMagick turns other images into an uncompressed TIFF, and Tesseract reads the TIFF
 * into a .txt file that is read back. Tool paths, availability flags and counters are static state
 * shared across calls, and getServiceStatusInfo reports them together with FileIndexerThread's run
 * state. When cleanupFiles is set, inputs and intermediate files are deleted once used.
 */
package dk.lanlarex.lucene.index;

import dk.p2e.util.Parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashSet;

import org.apache.commons.io.FilenameUtils;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.sax.BodyContentHandler;

public class TextTransformer
{
  /**
   * When true, deleteFile removes processed inputs and intermediates; main and disableCleanup turn
   * it off so files stay on disk.
   */
  static boolean cleanupFiles = true;

  public static void disableCleanup()
  {
    cleanupFiles = false;
  }

  /**
   * Counts the file and stamps the time before parsing, so a file whose parse then fails is still
   * counted.
   */
  public static String getTextFromFile(String path) throws Exception
  {
    fileCount++;
    lastProcessing = new Date();
    AutoDetectParser parser = new AutoDetectParser();
    BodyContentHandler handler = new BodyContentHandler();
    Metadata metadata = new Metadata();
    try (InputStream stream = new FileInputStream(path))
    {
      parser.parse(stream, handler, metadata);
      String text = handler.toString();
      // Tika found letters, so the source is done with; otherwise the OCR chain below is tried and
      // returns without reaching the final delete.
      if (hasReadibeText(text))
      {
        deleteFile(path);
        return text;
      }
      // No readable text found, fall back to OCR
      String ext = getFileExtension(path);
      // The Tesseract flag gates every branch, because each path ends in getTextFromTIF; a tif
      // with no Tesseract falls through to the empty result.
      if (ocrReadibleFormat(ext) && hasTerrasect)
      {
        if (ext.equals("tif") || ext.equals("tiff"))
        {
          return getTextFromTIF(path);
        }
        else if ((ext.equals("pdf") || ext.equals("ps")) && hasGhostScript)
        {
          return getTextFromPdf(path);
        }
        else if (hasImageMagick)
        {
          return getTextFromImage(path);
        }
      }

      deleteFile(path);
      return "";
    }
  }

  /**
   * Missing files are ignored, so repeated deletes of the same path are harmless.
   */
  private static void deleteFile(String path)
  {
    if (cleanupFiles)
    {
      File toDelete = new File(path);
      if (toDelete.exists())
      {
        toDelete.delete();
      }
    }
  }

  private static String imageLib = "c:\\ImageMagick\\convert";

  /**
   * Converts the image beside the original, so photo.png becomes photo.png.tif, then OCRs that
   * TIFF.
   */
  public static String getTextFromImage(String pathPicture)
  {
    String fileTif = pathPicture + ".tif";
    String commandLine = imageLib + " -compress none " + pathPicture + " " + fileTif;
    // The argument array is what runs; commandLine is only printed for the log.
    String[] command = { imageLib, "-compress", "none", pathPicture, fileTif };
    System.out.println("Indexer: " + commandLine);

    try
    {
      Runtime rt = Runtime.getRuntime();
      Process process = rt.exec(command);
      process.waitFor();
      return getTextFromTIF(fileTif);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      // Runs after the OCR result is computed, removing the source image whether conversion
      // succeeded or not.
      deleteFile(pathPicture);
    }

    return "";
  }

  private static String gsLib = "c:\\Program Files\\gs\\gs9.20\\bin\\gswin64c.exe";

  public static String getTextFromPdf(String pathPicture)
  {
    String fileTif = pathPicture + ".tif";
    String gs = gsLib + " -dNOPAUSE -sDEVICE=tiffg4 -dBATCH -sOutputFile=" + fileTif + " " + pathPicture;
    // The tiffg4 device writes a Group 4 fax TIFF, which Tesseract can read directly.
    String[] command = { gsLib, "-dNOPAUSE", "-sDEVICE=tiffg4", "-dBATCH", "-sOutputFile=" + fileTif, pathPicture };
    System.out.println("Indexer: " + gs);

    try
    {
      Runtime rt = Runtime.getRuntime();
      Process process = rt.exec(command);
      process.waitFor();
      return getTextFromTIF(fileTif);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      deleteFile(pathPicture);
    }

    return "";
  }

  private static String ocrLib = "c:\\Program Files (x86)\\Tesseract-OCR\\tesseract";
  private static String ocrLanguage = "eng+dan";

  /**
   * Deletes the TIFF it is given, so when called straight from getTextFromFile it removes the
   * original tif.
   */
  public static String getTextFromTIF(String fileTif)
  {
    // Tesseract takes an output base name and appends .txt, so scan.tif yields scan.tif.txt, which
    // is read below.
    String fileTxt = fileTif;
    String commandLine = ocrLib + " " + fileTif + " " + fileTxt + " -l " + ocrLanguage;
    String[] command = { ocrLib, fileTif, fileTxt, "-l", ocrLanguage };
    System.out.println("Indexer: " + commandLine);

    try
    {
      Runtime rt = Runtime.getRuntime();
      Process process = rt.exec(command);
      process.waitFor();
      return getContentFromTextFile(fileTxt + ".txt");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      // These deletes run after getContentFromTextFile has already read and removed the .txt file.
      deleteFile(fileTif);
      deleteFile(fileTxt);
    }

    return "";
  }

  public static String getContentFromTextFile(String path) throws IOException
  {
    // Decodes with the platform default charset.
    String txt = new String(Files.readAllBytes(Paths.get(path)));
    deleteFile(path);
    return txt;
  }

  /**
   * Get the extension of the filename.
   * @param filePath The file path
   * @return The extension in lower case
   */
  private static String getFileExtension(String filePath)
  {
    return FilenameUtils.getExtension(filePath).toLowerCase();
  }

  /**
   * Only ASCII letters count, so "123 - 456" or text made only of letters such as æøå returns
   * false, while "x1" returns true.
   */
  private static boolean hasReadibeText(String s)
  {
    // Line breaks are turned into spaces because the dot in the pattern does not match them, and a
    // multi-line match would otherwise fail.
    s = s.replace("\n", " ").replace("\r", " ");
    return (s.matches(".*[a-zA-Z]+.*"));
  }

  static HashSet<String> ocrFormats = null;

  /**
   * Builds the extension set on first use; the extension must already be lower case, as
   * getFileExtension supplies.
   */
  private static boolean ocrReadibleFormat(String extension)
  {
    if (ocrFormats == null)
    {
      ocrFormats = new HashSet<>();
      ocrFormats.add("pdf");
      ocrFormats.add("ps");
      ocrFormats.add("jpg");
      ocrFormats.add("jpeg");
      ocrFormats.add("png");
      ocrFormats.add("tif");
      ocrFormats.add("tiff");
    }

    return ocrFormats.contains(extension);
  }

  static boolean isLoaded = false;

  public static void setImageLib(String aImageLib)
  {
    imageLib = aImageLib;
    hasImageMagick = testLibrary(imageLib);
  }

  public static void setGsLib(String aGsLib)
  {
    gsLib = aGsLib;
    hasGhostScript = testLibrary(gsLib);
  }

  public static void setOcrLib(String aOcrLib)
  {
    ocrLib = aOcrLib;
    hasTerrasect = testLibrary(ocrLib);
  }

  /**
   * Accepts the path as given or with .exe added, so a configured path without the suffix still
   * passes on Windows.
   */
  private static boolean testLibrary(String s)
  {
    if (Parser.isEmpty(s))
    {
      return false;
    }
    else if (!(new File(s + ".exe").exists()) && !(new File(s).exists()))
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  /**
   * An empty language falls back to English only.
   */
  public static void setOcrLanguage(String aOcrLanguage)
  {
    ocrLanguage = aOcrLanguage;
    if (Parser.isEmpty(ocrLanguage))
    {
      ocrLanguage = "eng";
    }
  }

  /**
   * Start true so OCR is tried before any setter has checked the paths.
   */
  static boolean hasImageMagick = true;
  static boolean hasGhostScript = true;
  static boolean hasTerrasect = true;

  public static String getServiceStatusInfo()
  {
    StringBuilder s = new StringBuilder();

    // The error list is shown only once isLoaded is set and at least one tool was not found.
    if ((!hasGhostScript || !hasImageMagick || !hasTerrasect) && isLoaded)
    {
      s.append("<h3>Possible errors</h3>");
      s.append("<ul>");
      if (!hasImageMagick)
      {
        s.append("<li>ImageMagick: ").append(imageLib);
      }
      if (!hasGhostScript)
      {
        s.append("<li>GhostScript: ").append(gsLib);
      }
      if (!hasTerrasect)
      {
        s.append("<li>Tesseract: ").append(ocrLib);
      }
      s.append("</ul>");
    }

    s.append("<h3>Service status</h3>")
            .append("<ul>")
            .append("<li>Is running now: ").append(FileIndexerThread.isRunning)
            .append("<li>Last execution: ").append(FileIndexerThread.lastProcessing.toGMTString())
            .append("<li>Last file time: ").append(lastProcessing.toGMTString())
            .append("<li>Files in total: ").append(fileCount)
            .append("<li>Text languages: ").append(ocrLanguage)
            .append("</ul>");

    return s.toString();
  }

  /**
   * Updated only by getTextFromFile, so OCR calls made directly are neither counted nor
   * timestamped.
   */
  static int fileCount = 0;
  static Date lastProcessing = new Date();

  /**
   * Prints whether the sample string counts as readable, with cleanup off.
   */
  public static void main(String[] args)
  {
    // Disable clean
    cleanupFiles = false;

    try
    {
      System.out.println(TextTransformer.hasReadibeText("Lksajlkjdf lsdakjflkjsad !\n"));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
