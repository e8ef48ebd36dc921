/*
 * Answers a GET with a Code 128 barcode of the "data" parameter as a PNG: ZXing encodes the text
 * into a bar matrix 80 pixels high, and each matrix cell is copied as one black or white pixel.
 */
package dk.p2e.blanket;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

/**
 * The barcode of ServletURL.getServerBarcodeUrl (barcode?data=...): a Code 128 barcode of the
 * data as a PNG picture, drawn by ZXing.
 */
public class barcode extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String data = request.getParameter("data");
        if (data == null || data.isEmpty()) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        BitMatrix bars;
        try {
            // Width 0 lets the writer use the barcode's own minimum width; text that Code 128
            // cannot encode throws IllegalArgumentException, which becomes a 400 carrying its
            // message.
            bars = new Code128Writer().encode(data, BarcodeFormat.CODE_128, 0, 80);
        } catch (IllegalArgumentException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }
        // A one-bit image type, so the pure black and white values set below are stored exactly.
        BufferedImage image = new BufferedImage(bars.getWidth(), bars.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++)
                image.setRGB(x, y, bars.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        }
        // The content type is set before the output stream is written.
        response.setContentType("image/png");
        ImageIO.write(image, "png", response.getOutputStream());
    }
}
