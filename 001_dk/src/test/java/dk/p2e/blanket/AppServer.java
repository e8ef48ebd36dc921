package dk.p2e.blanket;

import java.io.File;
import java.io.FileInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Test helper: runs the web application in an embedded Tomcat 9 as its web.xml joins it, at
 * /LanlaRex (or /&lt;lanlarex.app&gt;), from a copy of the webapp folder, with an optional context file (datasources) and
 * context parameters (after the Policy.&lt;name&gt; settings of stubs/policies.properties); and a browser-like HTTP client that keeps the session cookie.
 */
public class AppServer implements AutoCloseable {

    /**
     * Every path below is taken from the basedir property, so running from another folder without
     * it finds no webapp and no stubs.
     */
    static final File BASEDIR = new File(System.getProperty("basedir", "."));
    /** The context name (-Dlanlarex.app): another name gives other schemas, for runs side by side */
    public static final String APP = System.getProperty("lanlarex.app", "LanlaRex");
    /** The Tomcat base; install mode writes conf/Catalina/localhost below its working directory, this one */
    public static final File CATALINA_BASE = new File(BASEDIR, "target/tomcat-" + APP);
    public static final File CONTEXT_FILE = new File(CATALINA_BASE, "conf/Catalina/localhost/" + APP + ".xml");

    final Tomcat tomcat;
    public final String url;
    static final Duration TIMEOUT = Duration.ofMinutes(2);
    /**
     * The cookie manager keeps the session cookie that login sets, so later requests of this
     * client run as the logged-in user.
     */
    final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    /** A second browser on the same server: its own cookies, so its own session */
    AppServer(AppServer server) {
        // The Tomcat is shared, so close() on either instance stops the server for both; the field
        // initializer still gives this one a new client and cookie manager.
        tomcat = server.tomcat;
        url = server.url;
    }

    public AppServer(File contextFile, Map<String, String> contextParameters) throws Exception {
        tomcat = new Tomcat();
        File webapp = new File(CATALINA_BASE, "webapps/" + APP);
        // The copy overwrites same-named files and never deletes, so files removed from the source
        // stay from earlier runs.
        copyTree(new File(BASEDIR, "001_dk/src/main/webapp").toPath(), webapp.toPath());
        // the browser files that the build places at the paths the pages ask for, as the war holds them
        File browser = new File(BASEDIR, "target/browser");
        if (browser.isDirectory()) {
            // These are copied after the webapp folder, so they win over files of the same path.
            copyTree(browser.toPath(), webapp.toPath());
        }
        // Install mode writes the context file into this folder, which must already exist.
        CONTEXT_FILE.getParentFile().mkdirs();
        tomcat.setBaseDir(CATALINA_BASE.getAbsolutePath());
        // a test that needs the absolute URLs the program builds gives its port as Policy.applicationlPort
        tomcat.setPort(Integer.parseInt(contextParameters.getOrDefault("Policy.applicationlPort", "0")));
        // In Tomcat 9 this call creates the default connector; without it start() listens on no
        // port.
        tomcat.getConnector();
        // JNDI must be on for the datasources of the context file to be found.
        tomcat.enableNaming();
        Context ctx = tomcat.addWebapp("/" + APP, webapp.getAbsolutePath());
        ((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
        // With no context file, or none on disk yet, the application starts without its
        // datasources.
        if (contextFile != null && contextFile.exists()) {
            ctx.setConfigFile(contextFile.toURI().toURL());
        }
        // the addresses of the servers of stubs/start.sh, as start.sh gives them; the test's own win
        Properties stubs = new Properties();
        try (FileInputStream in = new FileInputStream(new File(BASEDIR, "stubs/policies.properties"))) {
            stubs.load(in);
        }
        Map<String, String> parameters = new HashMap<>();
        stubs.forEach((k, v) -> parameters.put("Policy." + k, (String) v));
        // The stub addresses go in first, so a test's own parameters with the same name replace
        // them.
        parameters.putAll(contextParameters);
        // Context parameters must be added before start, which reads them.
        parameters.forEach(ctx::addParameter);
        tomcat.start();
        // the webdav servlet finds its store root ("*WAR-FILE-ROOT*") from its jar in WEB-INF/lib,
        // which this webapp folder lacks; it is initialized at its first request, with this
        ((org.apache.catalina.Wrapper) ctx.findChild("webdav")).addInitParameter("rootpath", webapp.getAbsolutePath());
        // With port 0 the system picks a free port, and the real one is read back here.
        url = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/" + APP + "/";
    }

    public String get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url + path)).timeout(TIMEOUT).GET().build()).body();
    }

    public HttpResponse<String> post(String path, Map<String, String> form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            // Keys and values are URL-encoded and joined with "&"; an empty form gives an empty
            // body.
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return send(HttpRequest.newBuilder(URI.create(url + path)).timeout(TIMEOUT)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
    }

    /** A multipart/form-data POST, as a browser sends a form with a file input named datafile */
    public HttpResponse<String> upload(String path, Map<String, String> fields, String fileName, String content) throws Exception {
        // The file content and field values must not contain this boundary string, or the server
        // splits the body there.
        String boundary = "----boundary" + System.nanoTime();
        StringBuilder body = new StringBuilder();
        fields.forEach((k, v) -> body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                .append(k).append("\"\r\n\r\n").append(v).append("\r\n"));
        body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"datafile\"; filename=\"")
                .append(fileName).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n").append(content)
                .append("\r\n--").append(boundary).append("--\r\n");
        return send(HttpRequest.newBuilder(URI.create(url + path)).timeout(TIMEOUT)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build());
    }

    public HttpResponse<String> send(HttpRequest request) throws Exception {
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** Runs the job on this thread as the web application's own code runs (its class loader, so its JNDI datasources) */
    public <T> T inApp(Callable<T> job) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader before = thread.getContextClassLoader();
        thread.setContextClassLoader(((Context) tomcat.getHost().findChild("/" + APP)).getLoader().getClassLoader());
        try {
            return job.call();
        } finally {
            // The previous loader is restored even when the job throws.
            thread.setContextClassLoader(before);
        }
    }

    @Override
    public void close() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    static void copyTree(Path from, Path to) throws Exception {
        // Files.walk lists a directory before its contents, so each folder exists before its files
        // are copied into it.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
