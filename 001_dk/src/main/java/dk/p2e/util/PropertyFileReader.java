package dk.p2e.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * Reads build.properties, which the Maven build writes onto the classpath.
 */
public class PropertyFileReader {

    /**
     * The leading slash resolves the name from the classpath root, not from this package.
     */
    private static final String FILE = "/build.properties";
    private static String buildVersion;

    /**
     * The build number (build.version) as text, e.g. "1"; "" when the file is missing or was not
     * filtered by the build, so Parser.getInteger gives 0.
     */
    public static synchronized String getBuildVersion() {
        // The result is read once and cached, including "", and synchronized keeps it to one read.
        if (buildVersion == null) {
            String value = "";
            try (InputStream in = PropertyFileReader.class.getResourceAsStream(FILE)) {
                if (in != null) {
                    Properties p = new Properties();
                    p.load(in);
                    value = p.getProperty("build.version", "").trim();
                    // An unfiltered file holds the "${...}" placeholder literally.
                    if (value.startsWith("${")) {
                        value = "";
                    }
                }
            } catch (Exception e) {
                Systemout.println("PropertyFileReader: reading " + FILE + " failed: " + e.getMessage());
            }
            buildVersion = value;
        }
        return buildVersion;
    }
}
