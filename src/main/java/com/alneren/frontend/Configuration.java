/*
 * Holds the frontend's settings in public fields and persists them as a properties file in the
 * working directory. The constructor loads that file. When the file cannot be read, or a fresh
 * setup is asked for, it prompts on the console for a few values and writes every field back.
 * asScript reloads the file on each call, so this shared instance picks up edits made while the
 * server runs. It then renders the browser-facing fields, plus build details, as a JavaScript
 * object literal.
 */
package com.alneren.frontend;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Scanner;

public class Configuration {

    /**
     * The name is relative, so the file is read and written in the process's current working
     * directory.
     */
    private static final String FILENAME = "alneren-frontend.properties";

    // configuration properties

    public int serverPort = 80;
    public boolean serverSecure = false;
    /**
     * Starts null, so a first-time setup with no discovered URL forces the operator to type one.
     * After a load from file it is never null, because a missing key reads as "".
     */
    public String jenkinsUrl = null;
    public String modelRepository = "";
    public boolean modelRepositoryHidden = false;
    public String modelPath = "";
    public boolean modelPathHidden = false;
    public String oauthName = "";
    public String oauthUrl = "";
    public String oauthClientId = "";
    public String oauthScope = "";
    public boolean taskRunnerHidden = true;
    public boolean taskEditorHidden = true;
    public boolean assistantEditorHidden = true;
    public boolean groovyEditorHidden = true;
    public boolean batchEditorHidden = true;
    public boolean webEditorHidden = true;
    public boolean fileEditorHidden = true;
    public boolean transformEditorHidden = true;
    public boolean testing = false;
    public String instanceName = "";
    public String instanceColor = "";

    /**
     * readFromFile always runs first, since || is evaluated left to right. Loaded values therefore
     * become the prompt defaults even when init forces a fresh setup.
     */
    public Configuration(boolean init) {
        if (!readFromFile() || init) {
            initialise();
        }
    }

    /**
     * Re-reads the file before formatting, which overwrites this object's fields. Strings are
     * single-quoted and escaped, and booleans are emitted bare, so the result is one statement
     * assigning OPTIONS. Port, secure flag, instance name and instance colour are not included.
     */
    public String asScript(Build build) {
        readFromFile();
        return String.format(
            "OPTIONS={jenkinsUrl:'%s',repoUrl:'%s',repoUrlHidden:%s,repoPath:'%s',repoPathHidden:%s," +
                "oauthName:'%s',oauthUrl:'%s',oauthClientId:'%s',oauthScope:'%s'," +
                "taskRunnerHidden:%s,taskEditorHidden:%s,assistantEditorHidden:%s,groovyEditorHidden:%s," +
                "batchEditorHidden:%s,webEditorHidden:%s,fileEditorHidden:%s,transformEditorHidden:%s" +
                ",version:'%s',timestamp:'%s',testing:%s" +
                "}",
            escapeJsString(jenkinsUrl),
            escapeJsString(modelRepository),
            modelRepositoryHidden,
            escapeJsString(modelPath),
            modelPathHidden,
            escapeJsString(oauthName),
            escapeJsString(oauthUrl),
            escapeJsString(oauthClientId),
            escapeJsString(oauthScope),
            taskRunnerHidden,
            taskEditorHidden,
            assistantEditorHidden,
            groovyEditorHidden,
            batchEditorHidden,
            webEditorHidden,
            fileEditorHidden,
            transformEditorHidden,
            build.version,
            build.timestamp,
            testing
        );
    }

    /**
     * Backslashes are doubled first, so the backslashes added for quotes are not doubled again;
     * for example, O'Brien becomes O\'Brien.
     */
    private static String escapeJsString(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
    }

    private void initialise() {

        // A non-null discovered URL replaces the loaded one, so it is offered as the prompt
        // default.
        String jenkinsDiscoveredUrl = JenkinsDiscovery.getUrl();
        if (jenkinsDiscoveredUrl != null) {
            jenkinsUrl = jenkinsDiscoveredUrl;
        }

        System.out.println("Server Configuration");
        System.out.println();

        Scanner scanner = new Scanner(System.in);

        // Only these six values are asked for. The rest keep their loaded or initial values and
        // are still written out by saveToFile.
        serverPort = readValue(scanner, "Server Port", serverPort);
        jenkinsUrl = readValue(scanner, "Jenkins URL", jenkinsUrl);
        modelRepository = readValue(scanner, "Model Repository", modelRepository);
        modelPath = readValue(scanner, "Model Repository Path", modelPath);
        instanceName = readValue(scanner, "Instance Name", instanceName);
        instanceColor = readValue(scanner, "Instance Color", instanceColor);

        System.out.println();

        saveToFile();
    }

    /**
     * Returns false only when opening or loading throws an IOException, such as a missing file; in
     * that case no field has been set.
     */
    private boolean readFromFile() {
        Properties props = new Properties();
        try (InputStream stream = new FileInputStream(FILENAME)) {
            props.load(stream);
            serverPort = Integer.parseInt(props.getProperty("server.port"));
            serverSecure = Boolean.parseBoolean(props.getProperty("server.secure"));
            jenkinsUrl = props.getProperty("jenkins.url", "");
            modelRepository = props.getProperty("model.repository", "");
            // Boolean.parseBoolean gives false for an absent key. These two flags and
            // task.runner.hidden therefore default to false, while the editor flags pass "true" as
            // their fallback.
            modelRepositoryHidden = Boolean.parseBoolean(props.getProperty("model.repository.hidden"));
            modelPath = props.getProperty("model.path", "");
            modelPathHidden = Boolean.parseBoolean(props.getProperty("model.path.hidden"));
            oauthName = props.getProperty("oauth.name", "");
            oauthUrl = props.getProperty("oauth.url", "");
            oauthClientId = props.getProperty("oauth.clientid", "");
            oauthScope = props.getProperty("oauth.scope", "");
            taskRunnerHidden = Boolean.parseBoolean(props.getProperty("task.runner.hidden"));
            taskEditorHidden = Boolean.parseBoolean(props.getProperty("task.editor.hidden", "true"));
            assistantEditorHidden = Boolean.parseBoolean(props.getProperty("assistant.editor.hidden", "true"));
            groovyEditorHidden = Boolean.parseBoolean(props.getProperty("groovy.editor.hidden", "true"));
            batchEditorHidden = Boolean.parseBoolean(props.getProperty("batch.editor.hidden", "true"));
            webEditorHidden = Boolean.parseBoolean(props.getProperty("web.editor.hidden", "true"));
            fileEditorHidden = Boolean.parseBoolean(props.getProperty("file.editor.hidden", "true"));
            transformEditorHidden = Boolean.parseBoolean(props.getProperty("transform.editor.hidden", "true"));
            testing = Boolean.parseBoolean(props.getProperty("testing", "false"));
            instanceName = props.getProperty("instance.name", "");
            instanceColor = props.getProperty("instance.color", "");
        } catch (IOException ex) {
            return false;
        }
        return true;
    }

    /**
     * Every value must be non-null, as Properties rejects null values. jenkinsUrl is kept non-null
     * by the prompt loop and by readFromFile. Returns whether the write succeeded.
     */
    private boolean saveToFile() {
        Properties props = new Properties();
        props.setProperty("server.port", String.valueOf(serverPort));
        props.setProperty("server.secure", String.valueOf(serverSecure));
        props.setProperty("jenkins.url", jenkinsUrl);
        props.setProperty("model.repository", modelRepository);
        props.setProperty("model.repository.hidden", String.valueOf(modelRepositoryHidden));
        props.setProperty("model.path", modelPath);
        props.setProperty("model.path.hidden", String.valueOf(modelPathHidden));
        props.setProperty("oauth.name", oauthName);
        props.setProperty("oauth.url", oauthUrl);
        props.setProperty("oauth.clientid", oauthClientId);
        props.setProperty("oauth.scope", oauthScope);
        props.setProperty("task.runner.hidden", String.valueOf(taskRunnerHidden));
        props.setProperty("task.editor.hidden", String.valueOf(taskEditorHidden));
        props.setProperty("assistant.editor.hidden", String.valueOf(assistantEditorHidden));
        props.setProperty("groovy.editor.hidden", String.valueOf(groovyEditorHidden));
        props.setProperty("batch.editor.hidden", String.valueOf(batchEditorHidden));
        props.setProperty("web.editor.hidden", String.valueOf(webEditorHidden));
        props.setProperty("file.editor.hidden", String.valueOf(fileEditorHidden));
        props.setProperty("transform.editor.hidden", String.valueOf(transformEditorHidden));
        props.setProperty("testing", String.valueOf(testing));
        props.setProperty("instance.name", instanceName);
        props.setProperty("instance.color", instanceColor);
        try (OutputStream stream = new FileOutputStream(FILENAME)) {
            props.store(stream, "Alneren Frontend Configuration");
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Re-prompts until the answer parses as an int. A blank answer yields the default, which
     * parses back unchanged: blank with default 80 returns 80, while "eighty" asks again.
     */
    private int readValue(Scanner scanner, String label, int defaultValue) {
        while (true) {
            try {
                String result = readValue(scanner, label, String.valueOf(defaultValue));
                return Integer.parseInt(result);
            } catch (NumberFormatException ex) {
            }
        }
    }

    /**
     * The answer is trimmed, and a blank answer returns the default. When the default is null, the
     * loop repeats until something non-blank is typed, so the result is never null.
     */
    private String readValue(Scanner scanner, String label, String defaultValue) {
        do {
            System.out.print(label);
            if (defaultValue != null) {
                System.out.print(String.format(" (default=%s)", defaultValue));
            }
            System.out.print(": ");
            String response = scanner.nextLine().trim();
            if (!response.isEmpty()) {
                return response;
            }
        } while (defaultValue == null);
        return defaultValue;
    }

    /**
     * Version and timestamp of the running build. The fields are package-private and are read by
     * asScript.
     */
    public static class Build {
        String version;
        String timestamp;

        public Build(String version, String timestamp) {
            this.version = version;
            this.timestamp = timestamp;
        }
    }
}
