/*
 * Builds an external codeunit jar at class setup and boots the background-services server against
 * it. The source is compiled with the system compiler, packed into a jar, and served by a small
 * HTTP server on a fixed loopback port. The boot policies download the listed jars from that
 * server and run the jar's class as the bootstrap codeunit. The first test checks the downloaded
 * files and the bootstrap event. The second sets the static Policy.serviceRunCustomCodeunitClass
 * before each service run and counts the event rows each run adds.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.form.Policy;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Codeunits run at boot and by the service daemon: the library jars downloaded at boot from a jar
 * repository (ImportJarLibrary; one that is missing is not installed), the bootstrap codeunit
 * loaded from such an external jar (JarClassLoader), and the custom codeunit service
 * (RunCustomCodeunit) with the program's own codeunit and with a class that does not exist.
 */
public class CodeunitServicesTest {

    static AppServer app;
    static HttpServer repository;
    /**
     * The downloaded jars go here. The run-specific name keeps the directory empty apart from what
     * this boot downloads, which the file-list assertion relies on.
     */
    static final File JARS = new File(BackgroundServices.FILES, "jars-" + BackgroundServices.RUN);

    @BeforeClass
    public static void start() throws Exception {
        // A codeunit of its own jar, named after its class, in a jar repository on this machine
        File build = new File(BackgroundServices.FILES, "jar-build-" + BackgroundServices.RUN);
        File source = new File(build, "wt13ext/ExternalBootEvent.java");
        source.getParentFile().mkdirs();
        // The generated class writes the event "External codeunit ran" when executed, so each run
        // can be counted in the event table.
        Files.writeString(source.toPath(), "package wt13ext;\npublic class ExternalBootEvent extends dk.p2e.blanket.codeunit.CodeunitService {\n"
                + "    public void execute() { dk.p2e.blanket.logging.EventHandler.addEventINFO(2, \"External codeunit ran\"); }\n}\n");
        // Under Maven Surefire the test classpath is in its own property; the JVM classpath is the
        // fallback. Either way it must contain CodeunitService and EventHandler for the source to
        // compile.
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // The compiler returns 0 on success. Without -d it writes the class file next to the
        // source, where the jar step reads it.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classpath, source.getPath()));
        File repo = new File(build, "repository");
        repo.mkdirs();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(repo, "ExternalBootEvent.jar")))) {
            // The entry path must follow the package, wt13ext/, for the class to load by its full
            // name.
            jar.putNextEntry(new JarEntry("wt13ext/ExternalBootEvent.class"));
            jar.write(Files.readAllBytes(new File(build, "wt13ext/ExternalBootEvent.class").toPath()));
        }
        repository = HttpServer.create(new InetSocketAddress("127.0.0.1", 19131), 0);
        repository.createContext("/", exchange -> {
            // The request path without its leading slash is a file name in the repository, so
            // /Missing.jar maps to a file that does not exist.
            File file = new File(repo, exchange.getRequestURI().getPath().substring(1));
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A missing file gets 404 with length -1, meaning no body. This is the case where the
            // boot must not install the jar.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        repository.start();
        // The file list names one jar that exists and one that does not. The jar directory ends
        // with a slash, and the bootstrap class comes from the downloaded jar.
        app = BackgroundServices.start(Map.of("Policy.codeunitLibraryBootLoad", "true", "Policy.codeunitLibraryUrl", "http://127.0.0.1:19131/",
                "Policy.codeunitLibraryFileList", "ExternalBootEvent.jar Missing.jar", "Policy.codeunitPathJarFile", JARS.getAbsolutePath() + "/",
                "Policy.codeunitLoadExternal", "true", "Policy.codeunitLoadExternalFile", "true",
                "Policy.codeunitBootstrap", "true", "Policy.codeunitBootstrapClass", "wt13ext.ExternalBootEvent"));
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
        repository.stop(0);
    }

    static int events(String message) throws Exception {
        return Integer.parseInt(BackgroundServices.lookup("COUNT(*)", Install.LIVE + ".event", "Message='" + message + "'"));
    }

    @Test
    public void bootDownloadsTheLibraryJarsAndRunsTheBootstrapCodeunitFromOne() throws Exception {
        assertTrue(new File(JARS, "ExternalBootEvent.jar").isFile());
        assertFalse(new File(JARS, "Missing.jar").exists());
        // Only the one jar is in the directory, so the 404 left no empty file behind.
        assertEquals(List.of("ExternalBootEvent.jar"), List.of(JARS.list()));
        // The ID condition requires the bootstrap event to come before the latest "Service daemon
        // running" event, and the count requires it to happen once.
        assertEquals(1, Integer.parseInt(BackgroundServices.lookup("COUNT(*)", Install.LIVE + ".event",
                "Message='External codeunit ran' AND ID < (SELECT MAX(ID) FROM " + Install.LIVE + ".event WHERE Message='Service daemon running')")));
    }

    @Test
    public void customCodeunitServiceRunsTheCodeunitOfThePolicy() throws Exception {
        // Policy is static and shared, so each step below sets the class before the service runs.
        Policy.serviceRunCustomCodeunitClass = "dk.lanlarex.codeunit.common.BootstrapAddBootEvent";
        BackgroundServices.run("dk.p2e.blanket.services.RunCustomCodeunit");
        assertEquals(1, events("Server was booted"));
        // an external one
        int external = events("External codeunit ran");
        Policy.serviceRunCustomCodeunitClass = "wt13ext.ExternalBootEvent";
        BackgroundServices.again();
        // After again() with the external class, its event count grows by exactly one.
        assertEquals(external + 1, events("External codeunit ran"));
        // a class that can't be loaded is logged
        Policy.serviceRunCustomCodeunitClass = "wt13ext.NoSuchCodeunit";
        BackgroundServices.again();
        // A class that does not exist produces one "Service codeunit failed" event.
        assertEquals(1, events("Service codeunit failed"));
    }
}
