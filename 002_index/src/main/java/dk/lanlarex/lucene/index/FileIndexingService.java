package dk.lanlarex.lucene.index;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The file indexing service's start, at the URL that Policy.fulltextFileHandlerURL names (the main
 * application's ServiceIndexFileQueue calls it after a file is queued): each GET launches a
 * FileIndexerThread run over the file register queue, unless one is running, and answers with
 * TextTransformer's status page. The OCR tools and languages come from the context parameters
 * FileIndexing.ImageLib, FileIndexing.GsLib, FileIndexing.OcrLib and FileIndexing.OcrLanguage.
 */
public class FileIndexingService extends HttpServlet
{
  @Override
  public void init()
  {
    ServletContext context = getServletContext();
    TextTransformer.setImageLib(context.getInitParameter("FileIndexing.ImageLib"));
    TextTransformer.setGsLib(context.getInitParameter("FileIndexing.GsLib"));
    TextTransformer.setOcrLib(context.getInitParameter("FileIndexing.OcrLib"));
    TextTransformer.setOcrLanguage(context.getInitParameter("FileIndexing.OcrLanguage"));
    TextTransformer.isLoaded = true;
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    boolean started = FileIndexerThread.launchRun();
    response.setContentType("text/html; charset=UTF-8");
    response.getWriter().print("<html><body><h2>File indexing " + (started ? "started" : "is running already") + "</h2>"
            + TextTransformer.getServiceStatusInfo() + "</body></html>");
  }
}
