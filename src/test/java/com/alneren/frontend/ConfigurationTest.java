/*
 * Checks the console setup of Configuration. With no properties file it prompts, repeats a prompt
 * after an answer it cannot use, saves the answers, and on the next construction reads them back
 * without prompting. Each test starts after alneren-frontend.properties has been deleted from the
 * working directory. The first test runs JenkinsDiscoveryStandIn as a separate JVM so that a
 * discovered URL is offered as the Jenkins default.
 */
package com.alneren.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

public class ConfigurationTest {

    private static final File FILE = new File("alneren-frontend.properties");

    @Before
    public void removeFile() {
        FILE.delete();
    }

    @Test
    public void promptsSaveAnswersAndOfferTheDiscoveredUrl() throws Exception {
        Process standIn = new ProcessBuilder(
            System.getProperty("java.home") + "/bin/java",
            System.getProperty("basedir") + "/stubs/JenkinsDiscoveryStandIn.java",
            "http://127.0.0.1:8080/").start();
        try {
            // the stand-in prints its line once it listens
            new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
            // The answers are traced from the assertions. "abc" is no port, so the port prompt
            // appears twice before 8123 is accepted. The empty line takes the discovered URL, and
            // the rest fill the repository, path, name and colour.
            String printed = ConsoleCapture.run("abc\n8123\n\nrepo\nmodels\nTest & Co\n#123456\n",
                () -> new Configuration(false));

            // Splitting with limit -1 keeps trailing empty pieces, so n occurrences always give
            // n+1 pieces. Here 2 means the port prompt was printed twice.
            assertEquals(2, printed.split("Server Port \\(default=80\\)", -1).length - 1);
            Properties saved = new Properties();
            try (InputStream stream = new FileInputStream(FILE)) {
                saved.load(stream);
            }
            assertEquals("8123", saved.getProperty("server.port"));
            assertEquals("http://127.0.0.1:8080/", saved.getProperty("jenkins.url"));
            assertEquals("Test & Co", saved.getProperty("instance.name"));

            // read back without prompting: no answers are left on standard input
            Configuration config = new Configuration(false);
            assertEquals(8123, config.serverPort);
            assertEquals("repo", config.modelRepository);
            assertEquals("models", config.modelPath);
            assertEquals("#123456", config.instanceColor);
        } finally {
            // waitFor after destroy makes sure the process has ended, so UDP port 33848 is
            // released before another test starts one.
            standIn.destroy();
            standIn.waitFor();
        }
    }

    @Test
    public void withoutDiscoveryTheJenkinsUrlIsAskedUntilTyped() {
        // The first empty line accepts port 80. With nothing to discover, the next two empty lines
        // get no default and the Jenkins URL prompt repeats until the third prompt receives the
        // URL.
        String printed = ConsoleCapture.run("\n\n\nhttp://jenkins:8080/\n\n\n\n\n",
            () -> new Configuration(false));

        assertFalse(printed.contains("Jenkins URL (default="));
        assertEquals(3, printed.split("Jenkins URL: ", -1).length - 1);
        Configuration config = new Configuration(false);
        assertEquals(80, config.serverPort);
        assertEquals("http://jenkins:8080/", config.jenkinsUrl);
    }
}
