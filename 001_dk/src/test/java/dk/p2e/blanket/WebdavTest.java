/*
 * Exercises the WebDAV interface over real HTTP against one server that every test shares.
 * install() starts from a fresh install and starts the server with WebDAV and session tokens
 * switched on. It then logs in as admin, imports a two-record solution, adds a file field and a
 * user with no permissions, and synchronizes before any test runs. The tests share app, SagID and
 * files. They send raw requests through dav(), and propfind() lists a collection as admin. Each
 * test writes under its own file names, so no test reads another's files.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import dk.lanlarex.webdav.RecordFileHandlerLinkProxy;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.server.ServletURL;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WebDAV, as a WebDAV client uses it over HTTP: browsing solutions, filters, records and their
 * file fields (PROPFIND), opening and saving files (GET, PUT) and locking them (LOCK, UNLOCK),
 * through /webdav/drive with HTTP Basic and through the session token of the links on the
 * record page; a user without rights on a solution gets none of its items.
 */
public class WebdavTest {

    static AppServer app;
    /**
     * SagID is the imported solution's id and files the file field's id; paths name them as
     * "Projects (SagID)" and "FILES (files)".
     */
    static int SagID, files;
    static final HttpClient dav = HttpClient.newHttpClient();
    /**
     * HTTP Basic credentials are the Base64 of "user:password", here the admin login with the
     * install password.
     */
    static final String BASIC = "Basic " + Base64.getEncoder().encodeToString(("admin:" + Install.ADMIN_PASSWORD).getBytes());
    /**
     * Request body asking the server for every property of each listed resource.
     */
    static final String ALLPROP = "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>";

    @BeforeClass
    public static void install() throws Exception {
        Install.fresh();
        // Both Policy switches are on from the start; driveIsBrowsedWithSessionTokensOff turns one
        // off only for its own duration.
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of("Policy.webdavSupport", "true", "Policy.webdavSessionTokens", "true"));
        // Logs the app client in so the later app.get and upload calls run as admin.
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
        // The two data lines become the records Apollo and Gemini, which the drive paths address
        // as "Apollo (1)" and "Gemini (2)".
        SagID = SolutionImportTest.importAndDeploy(app, "Projects", "Name;Owner\nApollo;Anna\nGemini;Bo\n");
        try (Connection root = Install.root()) {
            files = FileFieldTest.field(root, SagID, 50, "FILES", null, null, null);
            // Vera is in no group with a permission on the solution
            RecordTest.sql(root, "INSERT INTO " + Install.LIVE + ".user (Name,USERNAME,PASSWORD) VALUES ('Vera','vera','Vera-Secret-1')");
        }
        // Synchronization must complete first, so the new field and user are in place before any
        // test browses the drive.
        assertTrue(app.get("main?command=sync&SagID=" + SagID).contains("Design-Live synchronization completed"));
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    static HttpResponse<String> dav(String method, String path, String auth, String body, String... headers) throws Exception {
        // URI.create rejects raw spaces, so spaces in names like "Projects (12)" are encoded as
        // %20; the parentheses are left as they are.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(app.url + path.replace(" ", "%20")))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // A null auth sends no Authorization header, which the session-token links rely on.
        if (auth != null)
            b.header("Authorization", auth);
        // headers are read as name/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2)
            b.header(headers[i], headers[i + 1]);
        return dav.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    static String propfind(String path) throws Exception {
        // Depth 1 lists the collection and its direct children; 207 is the Multi-Status answer.
        HttpResponse<String> r = dav("PROPFIND", path, BASIC, ALLPROP, "Depth", "1", "Content-Type", "text/xml");
        assertEquals(207, r.statusCode());
        return r.body();
    }

    @Test
    public void driveIsBrowsedOpenedSavedAndLocked() throws Exception {
        String drive = "webdav/drive/";
        // Returned hrefs carry the context path and percent-encode space and parentheses, e.g.
        // "Projects (12)" becomes Projects%20%2812%29.
        assertTrue(propfind(drive).contains("<D:href>/" + AppServer.APP + "/webdav/drive/Projects%20%28" + SagID + "%29/</D:href>"));
        String solution = drive + "Projects (" + SagID + ")/";
        assertTrue(propfind(solution).contains("/status/</D:href>"));
        // The all/all/ level below a solution lists its records.
        String records = propfind(solution + "all/all/");
        assertTrue(records.contains("Apollo%20%281%29/") && records.contains("Gemini%20%282%29/"));
        assertTrue(propfind(solution + "all/all/Apollo (1)/").contains("FILES%20%28" + files + "%29/"));
        String folder = solution + "all/all/Apollo (1)/FILES (" + files + ")/";

        // 201 Created is expected on both the first save and the overwrite.
        assertEquals(201, dav("PUT", folder + "plan.txt", BASIC, "first plan").statusCode());
        assertTrue(propfind(folder).contains("FILES%20%28" + files + "%29/plan.txt</D:href>"));
        assertEquals("first plan", dav("GET", folder + "plan.txt", BASIC, null).body());
        // saved again: the same file gets the new content
        assertEquals(201, dav("PUT", folder + "plan.txt", BASIC, "second plan").statusCode());
        assertEquals("second plan", dav("GET", folder + "plan.txt", BASIC, null).body());
        // the other record's file of the same name is its own
        dav("PUT", solution + "all/all/Gemini (2)/FILES (" + files + ")/plan.txt", BASIC, "gemini plan");
        assertEquals("second plan", dav("GET", folder + "plan.txt", BASIC, null).body());

        String lockinfo = "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:exclusive/></D:lockscope>"
                + "<D:locktype><D:write/></D:locktype><D:owner><D:href>wt9</D:href></D:owner></D:lockinfo>";
        // The Timeout header asks for a 600-second exclusive write lock, and the response header
        // returns its token.
        HttpResponse<String> lock = dav("LOCK", folder + "plan.txt", BASIC, lockinfo, "Timeout", "Second-600", "Content-Type", "text/xml");
        assertEquals(200, lock.statusCode());
        String token = lock.headers().firstValue("Lock-Token").get();
        // Without the token the locked file must refuse the save; the test only requires that it
        // is not 201.
        assertTrue(dav("PUT", folder + "plan.txt", BASIC, "not mine").statusCode() != 201);
        // The If header carries the lock token in parentheses, which lets the lock holder save.
        assertEquals(201, dav("PUT", folder + "plan.txt", BASIC, "locked plan", "If", "(" + token + ")").statusCode());
        // 204 No Content confirms the release; the GET after it shows the locked save was kept.
        assertEquals(204, dav("UNLOCK", folder + "plan.txt", BASIC, null, "Lock-Token", token).statusCode());
        assertEquals("locked plan", dav("GET", folder + "plan.txt", BASIC, null).body());

        // A wrong password must be rejected with 401, not with a listing or a file.
        assertEquals(401, dav("GET", folder + "plan.txt", "Basic " + Base64.getEncoder().encodeToString("admin:wrong".getBytes()), null).statusCode());
    }

    @Test
    public void driveIsBrowsedWithSessionTokensOff() throws Exception {
        // the links of the pages then name the drive
        Policy.webdavSessionTokens = false;
        // finally restores the static flag, so the other tests still run with session tokens on.
        try {
            assertTrue(propfind("webdav/drive/").contains("/webdav/drive/Projects%20%28" + SagID + "%29/</D:href>"));
        } finally {
            Policy.webdavSessionTokens = true;
        }
    }

    @Test
    public void linkFileLeadsToTheEditPageOfThisServer() throws Exception {
        // The link file of record 2 must point at the edit page of that record on this server's
        // main URL.
        assertTrue(RecordFileHandlerLinkProxy.getLinkFileContent(SagID, 2).contains("url=" + ServletURL.getServerMainUrl() + "?command=edit&SagID=" + SagID + "&DataID=2'"));
    }

    @Test
    public void aFileIsFoundWhileTheServerCollectsGarbage() throws Exception {
        // the WebDAV caches hold their keys weakly: a collection between two looks turned a found file into a 404
        String file = "webdav/drive/Projects (" + SagID + ")/all/all/Gemini (2)/FILES (" + files + ")/often.txt";
        assertEquals(201, dav("PUT", file, BASIC, "read often").statusCode());
        // Allocates 64 KiB arrays into a ring of 64 slots, so about 4 MiB stays live while the old
        // arrays become garbage, which forces frequent collections until interrupted.
        Thread garbage = new Thread(() -> {
            byte[][] kept = new byte[64][];
            for (int i = 0; !Thread.currentThread().isInterrupted(); i++)
                kept[i & 63] = new byte[1 << 16];
        });
        garbage.start();
        try {
            // 1500 reads give many chances for a collection to fall between lookups; status and
            // body are joined so a failure shows both.
            for (int i = 0; i < 1500; i++) {
                HttpResponse<String> r = dav("GET", file, BASIC, null);
                assertEquals("200 read often", r.statusCode() + " " + r.body());
            }
        } finally {
            // Interrupting in finally stops the allocator even when an assertion fails.
            garbage.interrupt();
        }
    }

    @Test
    public void sessionTokenOfTheRecordPageOpensAndSavesTheFile() throws Exception {
        // Puts memo.docx on Gemini (DataID 2) so the edit page shows an Office link for it.
        FileFieldTest.upload(app, "upload?SagID=" + SagID + "&DataID=2&FieldID=" + files, Map.of(), "memo.docx", "memo v1".getBytes());
        String edit = app.get("main?command=edit&SagID=" + SagID + "&DataID=2");
        // Captures the path after the context in the ms-word:ofe|u| link: webdav/, a 32-hex-digit
        // token, then the path up to memo.docx.
        Matcher m = Pattern.compile("ms-word:ofe\\|u\\|[^']*?/" + AppServer.APP + "/(webdav/[0-9a-f]{32}/[^']*memo\\.docx)").matcher(edit);
        assertTrue(m.find());
        String link = m.group(1);
        // No Authorization header is sent; the token in the path alone must open and save the
        // file.
        assertEquals("memo v1", dav("GET", link, null, null).body());
        assertEquals(201, dav("PUT", link, null, "memo v2").statusCode());
        assertEquals("memo v2", dav("GET", link, null, null).body());
        // A well-formed but unknown token is answered with 500 here.
        assertEquals(500, dav("GET", link.replaceAll("webdav/[0-9a-f]{32}/", "webdav/0123456789abcdef0123456789abcdef/"), null, null).statusCode());
    }

    @Test
    public void aUserWithoutRightsGetsNoneOfTheSolutionsItems() throws Exception {
        String folder = "webdav/drive/Projects (" + SagID + ")/all/all/Apollo (1)/FILES (" + files + ")/";
        // The admin first puts a file there, so Vera has something to be denied.
        assertEquals(201, dav("PUT", folder + "budget.txt", BASIC, "admin budget").statusCode());
        String vera = "Basic " + Base64.getEncoder().encodeToString("vera:Vera-Secret-1".getBytes());
        HttpResponse<String> root = dav("PROPFIND", "webdav/drive/", vera, ALLPROP, "Depth", "1", "Content-Type", "text/xml");
        assertEquals(207, root.statusCode());
        // Vera's drive root is listed but omits the solution entirely.
        assertFalse(root.body().contains("Projects"));
        assertFalse(dav("PROPFIND", "webdav/drive/Projects (" + SagID + ")/all/all/", vera, ALLPROP, "Depth", "1", "Content-Type", "text/xml").body().contains("Apollo"));
        // Vera can neither read the admin's file nor save a new one.
        assertNotEquals(200, dav("GET", folder + "budget.txt", vera, null).statusCode());
        assertNotEquals(201, dav("PUT", folder + "vera.txt", vera, "not hers").statusCode());
        // The admin's listing confirms that her refused save created nothing, and the next line
        // shows the admin's file unchanged.
        assertFalse(propfind(folder).contains("vera.txt"));
        assertEquals("admin budget", dav("GET", folder + "budget.txt", BASIC, null).body());
    }
}
