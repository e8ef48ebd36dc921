package dk.p2e.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stream helpers.
 */
public class StreamHelper {

    /**
     * Writes the whole stream to the file (replacing it) and closes the stream.
     * A failure is thrown as UncheckedIOException.
     */
    public static void writeFile(File file, InputStream is) {
        // try-with-resources closes the caller's stream even when the copy fails. The folder of
        // the file must already exist.
        try (InputStream in = is) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Writing " + file + " failed", e);
        }
    }
}
