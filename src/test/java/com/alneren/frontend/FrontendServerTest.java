/*
 * Exercises FrontendServer over plain HTTP on a free port. It covers the index page served for
 * client routes, the recoloured stylesheet, help files from the working directory, classpath
 * resources, the method check and the version read from ../version.txt. Each test writes
 * alneren-frontend.properties with a port, a Jenkins URL and testing=true, builds a Configuration
 * from it and starts a server, which the @After method stops. The static helpers are shared with
 * FrontendMainTest.
 */
package com.alneren.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;

public class FrontendServerTest {

    /**
     * JUnit creates a new instance for every test, so each test gets its own port.
     */
    private final int port = freePort();
    private FrontendServer server;

    static int freePort() {
        // Port 0 lets the system choose any free port. The socket is closed again at once, so the
        // server can bind that number afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @After
    public void stopServer() {
        // stop is called without a check, so every test must have called startServer.
        server.stop();
    }

    /** Writes the properties file in the working directory; later keys override earlier ones. */
    static void writeProperties(int port, String lines) throws IOException {
        // Properties.load keeps the last value of a repeated key, so lines appended after this
        // base override it, as testing=false does in the version test.
        String base = "server.port=" + port + "\njenkins.url=http://127.0.0.1:8080/\ntesting=true\n";
        Files.write(Paths.get("alneren-frontend.properties"), (base + lines).getBytes(StandardCharsets.UTF_8));
    }

    private void startServer(String lines) throws IOException {
        writeProperties(port, lines);
        server = new FrontendServer(new Configuration(false));
        server.start();
    }

    static HttpURLConnection request(URL url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so the 307 and its Location header for /help can be checked
        // directly.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        return connection;
    }

    private HttpURLConnection get(String path) throws IOException {
        return request(new URL("http://127.0.0.1:" + port + path), "GET");
    }

    static String body(HttpURLConnection connection) throws IOException {
        // For status codes of 400 and above, getInputStream throws, and the body is read from the
        // error stream instead.
        InputStream stream = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (Scanner scanner = new Scanner(stream, "UTF-8")) {
            // The delimiter \A matches only at the start of input, so the whole stream is one
            // token; an empty stream gives "".
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    @Test
    public void clientRoutesGiveTheIndexPageWithTheFileReadOnEveryLoad() throws IOException {
        // These values test escaping: the apostrophe gets a backslash inside the JavaScript
        // string, and & and < become entities in the HTML while > stays as it is.
        startServer("model.repository=it's\ninstance.name=A & <B>\n");

        String page = body(get("/jobs/42"));
        assertTrue(page.contains("OPTIONS={jenkinsUrl:'http://127.0.0.1:8080/',repoUrl:'it\\'s',"));
        assertTrue(page.contains("version:'9.9.9999',timestamp:'19990909',testing:true}"));
        assertTrue(page.contains("<title>Alneren &middot; A &amp; &lt;B></title>"));
        assertTrue(page.contains("<h2>A &amp; &lt;B></h2>"));
        assertTrue(page.contains("<script src='/index.js'></script>"));

        // The file is rewritten without restarting the server, and the next page shows the new
        // name, so the page reads the file on each request.
        writeProperties(port, "instance.name=Second\n");
        assertTrue(body(get("/")).contains("<h2>Second</h2>"));
        // a file without the Jenkins URL, as after a hand edit, still gives the page
        Files.write(Paths.get("alneren-frontend.properties"), ("server.port=" + port).getBytes(StandardCharsets.UTF_8));
        assertTrue(body(get("/")).contains("OPTIONS={jenkinsUrl:'',"));
    }

    @Test
    public void indexCssIsRecolouredOnlyWithAnInstanceColor() throws IOException {
        String bundled;
        try (Scanner scanner = new Scanner(getClass().getResourceAsStream("/index.css"), "UTF-8")) {
            bundled = scanner.useDelimiter("\\A").next();
        }
        startServer("");
        HttpURLConnection plain = get("/index.css");
        assertEquals("text/css", plain.getContentType());
        assertEquals(bundled, body(plain));
        server.stop();

        startServer("instance.color=#ff0000\n");
        String css = body(get("/index.css")).toLowerCase();
        // All five accents of the bundled stylesheet must be gone once a colour is set.
        for (String accent : new String[] {"#0063b1", "#1c77be", "#3d8ccb", "#61a3d7", "#004378"}) {
            assertFalse(accent, css.contains(accent));
        }
        // the colour itself, the lightest shade (saturation 0.55) and the dark one (brightness 0.68)
        assertTrue(css.contains("#ff0000"));
        // For #ff0000 (saturation 1, brightness 1), saturation 0.55 gives 255 × 0.45 = 114.75,
        // which rounds to 0x73, so #ff7373. Brightness 0.68 gives 255 × 0.68 = 173.4, which rounds
        // to 0xad, so #ad0000.
        assertTrue(css.contains("#ff7373"));
        assertTrue(css.contains("#ad0000"));
    }

    @Test
    public void helpFilesComeFromTheWorkingDirectory() throws IOException {
        // The folder is relative to the working directory, which is where the server looks for
        // help files.
        Path help = Files.createDirectories(Paths.get("help"));
        Files.write(help.resolve("page.html"), "<p>help</p>".getBytes(StandardCharsets.UTF_8));
        startServer("");

        HttpURLConnection file = get("/help/page.html");
        assertEquals("text/html", file.getContentType());
        assertEquals("<p>help</p>", body(file));
        HttpURLConnection folder = get("/help");
        // A bare folder path is redirected with 307 to its index.html.
        assertEquals(307, folder.getResponseCode());
        assertEquals("/help/index.html", folder.getHeaderField("Location"));
        assertEquals(404, get("/help/missing.html").getResponseCode());
    }

    @Test
    public void otherPathsComeFromTheClasspath() throws IOException {
        startServer("");

        HttpURLConnection icon = get("/favicon.ico");
        assertEquals("image/x-icon", icon.getContentType());
        // The body comes from favicon.ico on the test classpath, which holds the text "icon".
        assertEquals("icon", body(icon));
        assertEquals(404, get("/missing.js").getResponseCode());
    }

    @Test
    public void onlyGetIsAllowed() throws IOException {
        startServer("");

        assertEquals(405, request(new URL("http://127.0.0.1:" + port + "/jobs"), "POST").getResponseCode());
    }

    @Test
    public void theBuildComesFromVersionTxtInTheParentFolder() throws IOException {
        Path versionTxt = Paths.get("../version.txt");
        // VERSION 1.2-rc with BUILD 34 is expected as 1.2.34-rc: the build number is placed before
        // the suffix that follows the hyphen.
        Files.write(versionTxt, "VERSION=1.2-rc\nBUILD=34\nTIMESTAMP=20260801\n".getBytes(StandardCharsets.UTF_8));
        try {
            startServer("testing=false\n");
        } finally {
            // The file is deleted before any request, yet the page still shows its values, so the
            // version is read when the server is constructed or started.
            Files.delete(versionTxt);
        }

        assertTrue(body(get("/")).contains("version:'1.2.34-rc',timestamp:'20260801',testing:false}"));
    }
}
