/*
 * Starts the server through FrontendMain's command line, once as a TLS daemon and once in the
 * foreground, and probes it with real HTTP(S) requests. The properties file is written with
 * FrontendServerTest's helpers. The secure test first expects main to refuse to start without
 * keystore options, then builds a keystore with the JDK's keytool and trusts exactly that keystore
 * on the client side. The foreground test runs main on its own thread, with a pipe as standard
 * input, and ends it by writing a newline.
 */
package com.alneren.frontend;

import static com.alneren.frontend.FrontendServerTest.body;
import static com.alneren.frontend.FrontendServerTest.request;
import static com.alneren.frontend.FrontendServerTest.writeProperties;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ConnectException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

public class FrontendMainTest {

    // a daemon started through FrontendMain runs until the tests end
    private final int port = FrontendServerTest.freePort();

    @Test
    public void secureServerNeedsTheKeystoreAndAnswersOverTls() throws Exception {
        writeProperties(port, "server.secure=true\n");
        try {
            // With server.secure=true and no keystore options, main is expected to throw before it
            // serves anything.
            FrontendMain.main(new String[] {"--daemon"});
            fail();
        } catch (RuntimeException ex) {
            assertEquals("Please set --httpsKeyStore and --httpsKeyStorePassword", ex.getMessage());
        }

        Files.deleteIfExists(Paths.get("frontend.jks"));
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keystore", "frontend.jks", "-storetype", "JKS", "-storepass", "secret", "-keypass", "secret",
            "-alias", "frontend", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        FrontendMain.main(new String[] {"--daemon", "--httpsKeyStore=frontend.jks", "--httpsKeyStorePassword=secret"});

        // The self-signed certificate is loaded as the only trust anchor, so the client accepts
        // this server without the JVM's default trust store.
        KeyStore trusted = KeyStore.getInstance("JKS");
        try (InputStream stream = new FileInputStream("frontend.jks")) {
            trusted.load(stream, "secret".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection connection = (HttpsURLConnection) request(new URL("https://localhost:" + port + "/"), "GET");
        connection.setSSLSocketFactory(context.getSocketFactory());
        assertTrue(body(connection).contains("OPTIONS={"));
    }

    @Test
    public void foregroundServerStopsOnEnter() throws Exception {
        writeProperties(port, "");
        PipedOutputStream enter = new PipedOutputStream();
        // main blocks reading this pipe until a newline arrives; nothing else is ever written to
        // it.
        System.setIn(new PipedInputStream(enter));
        Thread main = new Thread(() -> {
            try {
                FrontendMain.main(new String[0]);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        main.start();

        URL root = new URL("http://127.0.0.1:" + port + "/");
        // Polls every 100 ms, up to 50 times (about 5 seconds), until the server thread has bound
        // the port.
        for (int attempt = 0; attempt < 50 && !answers(root); attempt++) {
            Thread.sleep(100);
        }
        assertTrue(answers(root));
        enter.write('\n');
        enter.flush();
        main.join(5000);
        assertFalse(main.isAlive());
        // Once stopped, the connection is refused, and answers reports that as false.
        assertFalse(answers(root));
    }

    private static boolean answers(URL url) throws IOException {
        try {
            return request(url, "GET").getResponseCode() == 200;
        } catch (ConnectException ex) {
            return false;
        }
    }
}
