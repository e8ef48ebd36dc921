package dk.p2e.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Picture helpers: which file names are pictures, and scaled copies of picture files.
 */
public class GraphicHandler {

    /** Formats that ImageIO can read and write, so they can be scaled. */
    private static final String[] SIZEABLE = { "jpg", "jpeg", "png", "gif", "bmp" };
    /** Formats a browser shows in an img tag. */
    private static final String[] PICTURE = { "jpg", "jpeg", "png", "gif", "bmp", "svg", "webp", "ico", "tif", "tiff" };

    /**
     * The extension is compared in lower case, so "Photo.JPG" is sizeable.
     */
    public static boolean isSizeable(String fileName) {
        return hasExtension(fileName, SIZEABLE);
    }

    /** True for picture file names and URLs (a query string or anchor is ignored). */
    public static boolean isPicture(String fileName) {
        if (fileName == null) {
            return false;
        }
        // "pic.png?v=2" is checked as "pic.png". A text without ? or # is checked whole.
        return hasExtension(fileName.split("[?#]")[0], PICTURE);
    }

    /**
     * Writes a copy of the picture scaled to fit within size x size pixels (never enlarged) to a
     * new file beside it, and returns that file's path; the caller deletes it when done. A picture
     * that cannot be decoded is copied unscaled, so the caller still gets a readable file.
     */
    public static String generateThumbnail(String file, int size) {
        // The nanoTime part keeps concurrent thumbnails of the same file and size apart. "a.jpg"
        // at 200 gives "a.jpg.200.<nanos>.thumb".
        File target = new File(file + "." + size + "." + System.nanoTime() + ".thumb");
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(file))) {
            // createImageInputStream gives null when no stream fits the file; that case and an
            // unknown format both end in the copy below.
            Iterator<ImageReader> readers = (in == null) ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) {
                throw new IllegalArgumentException("not a readable picture");
            }
            ImageReader reader = readers.next();
            reader.setInput(in);
            BufferedImage image = reader.read(0);
            // The format name is read before dispose and lower-cased, so "JPEG" matches the checks
            // below and the write.
            String format = reader.getFormatName().toLowerCase(Locale.ROOT);
            reader.dispose();
            int w = image.getWidth();
            int h = image.getHeight();
            // 800x600 at size 200 gives scale 0.25 and 200x150. 100x50 keeps its size because the
            // scale is capped at 1. A size of 0 or less keeps the original size.
            double scale = (size > 0) ? Math.min(1.0, Math.min((double) size / w, (double) size / h)) : 1.0;
            // Math.max(1, ..) keeps thin pictures valid: 4000x5 at size 200 gives 200x1 instead of
            // a zero height.
            int tw = Math.max(1, (int) Math.round(w * scale));
            int th = Math.max(1, (int) Math.round(h * scale));
            // jpeg and bmp have no alpha channel, so those get a white background
            boolean alpha = image.getColorModel().hasAlpha() && !format.equals("jpeg") && !format.equals("bmp");
            BufferedImage thumb = new BufferedImage(tw, th, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumb.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            // A new RGB image starts black, so transparent source pixels would turn black without
            // this fill.
            if (!alpha) {
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, tw, th);
            }
            g.drawImage(image, 0, 0, tw, th, null);
            g.dispose();
            // write returns false when no writer takes this format and image type. PNG is then
            // written under the same .thumb name, so the file still has content.
            if (!ImageIO.write(thumb, format, target)) {
                ImageIO.write(thumb, "png", target);
            }
        } catch (Exception e) {
            Systemout.println("GraphicHandler: no thumbnail for " + file + ", copying it: " + e.getMessage());
            try {
                // Also reached when writing fails part way; REPLACE_EXISTING overwrites what was
                // written.
                Files.copy(new File(file).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ex) {
                Systemout.println("GraphicHandler: copying " + file + " failed: " + ex.getMessage());
            }
        }
        // The path is returned even when both writing and copying failed, so the file may not
        // exist.
        return target.getPath();
    }

    private static boolean hasExtension(String fileName, String[] extensions) {
        String ext = getExtension(fileName);
        for (String e : extensions) {
            if (e.equals(ext)) {
                return true;
            }
        }
        return false;
    }

    private static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        // No dot gives "", and "archive.tar.gz" gives "gz".
        return (dot < 0) ? "" : fileName.substring(dot + 1).trim().toLowerCase(Locale.ROOT);
    }
}
