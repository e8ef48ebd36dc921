package dk.p2e.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Folder and file moving helpers for the file based integrations.
 */
public class FileOperations {

    /** Creates the folder (and missing parents); problems are logged. */
    public static void createFolderIfMissing(String folder) {
        File f = new File(folder);
        // An existing folder is left alone. When mkdirs fails, nothing is thrown, so a later move
        // reports the real error.
        if (!f.isDirectory() && !f.mkdirs()) {
            Systemout.println("FileOperations: could not create folder " + folder);
        }
    }

    /**
     * Moves the file into the folder with the postfix put before its extension, so
     * "orders.xml" with postfix "2024-01-31_120000" becomes "orders_2024-01-31_120000.xml".
     * A file of that name already in the folder is replaced. Problems are logged.
     */
    public static void moveFileWithPostFix(File file, String folder, String postFix) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps a name starting with a dot whole, so ".env" becomes
        // ".env_<postfix>". A name without a dot gets the postfix at the end, so "README" becomes
        // "README_<postfix>".
        String newName = (dot > 0)
                ? name.substring(0, dot) + "_" + postFix + name.substring(dot)
                : name + "_" + postFix;
        try {
            createFolderIfMissing(folder);
            // The folder is created inside the try, so its failure is logged like a failed move.
            Files.move(file.toPath(), new File(folder, newName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            Systemout.println("FileOperations: moving " + file + " to " + folder + " failed: " + e.getMessage());
        }
    }
}
