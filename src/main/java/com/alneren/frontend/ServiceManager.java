/*
 * Registers or removes the frontend as a Windows service through a bundled wrapper executable. The
 * constructor finds the folder of the running jar and, where they are absent, writes the wrapper's
 * XML settings and copies the wrapper there from the classpath. install and uninstall then run the
 * wrapper with two commands each, in order, and print any exception instead of throwing it.
 */
package com.alneren.frontend;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ServiceManager {

    /**
     * Base name shared by the XML settings and the wrapper executable, so the two sit side by side
     * under matching names.
     */
    private static final String FILENAME = "alneren-frontend";

    private Path jarPath;
    private Path homePath;
    private Path xmlPath;
    private Path exePath;

    private ServiceManager() throws IOException, URISyntaxException {
        URL jarLocation = getClass().getProtectionDomain().getCodeSource().getLocation();
        // The code source location is the jar itself. Its parent is the folder that receives the
        // service files and serves as the service's working directory.
        jarPath = Paths.get(jarLocation.toURI());
        homePath = jarPath.getParent();
        xmlPath = homePath.resolve(FILENAME + ".xml");
        exePath = homePath.resolve(FILENAME + ".exe");
        createConfiguration();
        createExecutable();
    }

    public static void install() {
        try {
            ServiceManager manager = new ServiceManager();
            manager.invokeCommand("install");
            // start is attempted even when install reports FAILED, since a non-zero exit code does
            // not throw.
            manager.invokeCommand("start");
        } catch (IOException | InterruptedException | URISyntaxException ex) {
            ex.printStackTrace();
        }
    }

    public static void uninstall() {
        try {
            ServiceManager manager = new ServiceManager();
            manager.invokeCommand("stop");
            manager.invokeCommand("uninstall");
        } catch (IOException | InterruptedException | URISyntaxException ex) {
            ex.printStackTrace();
        }
    }

    private void invokeCommand(String command) throws IOException, InterruptedException {
        try {
            System.out.print(String.format("Service %s... ", command));
            ProcessBuilder process = new ProcessBuilder(exePath.toString(), command);
            // Only the exit code is checked: non-zero prints FAILED, and no exception is thrown.
            int exitCode = process.start().waitFor();
            if (exitCode == 0) {
                System.out.println("SUCCEEDED");
            } else {
                System.out.println("FAILED");
            }
        } catch (Exception ex) {
            // Ends the half-written "Service ... " line before the exception propagates to install
            // or uninstall.
            System.out.println();
            throw ex;
        }
    }

    private void createConfiguration() throws IOException {
        // An existing XML file is kept as it is, so edits to it survive later installs.
        if (!xmlPath.toFile().isFile()) {
            // Ampersands are escaped because the paths are written into XML text.
            String workingDir = homePath.toString().replace("&", "&amp;");
            String jarName = jarPath.toFile().getName().replace("&", "&amp;");
            PrintWriter writer = new PrintWriter(xmlPath.toFile());
            writer.println("<service>");
            writer.println("<id>AlnerenSvc</id>");
            writer.println("<name>Alneren Service</name>");
            writer.println("<description>This service runs the Alneren web frontend for Jenkins.</description>");
            writer.println("<executable>java</executable>");
            // The service runs the jar in daemon mode from the jar's folder, so the properties
            // file is looked up there. The jar name is quoted, as it may hold spaces.
            writer.println("<arguments>-jar \"" + jarName + "\" --daemon</arguments>");
            writer.println("<workingdirectory>" + workingDir + "</workingdirectory>");
            writer.println("<logmode>rotate</logmode>");
            writer.println("</service>");
            writer.close();
        }
    }

    private void createExecutable() throws IOException {
        // Copied only when absent, since Files.copy fails on an existing target by default.
        if (!exePath.toFile().isFile()) {
            try (InputStream fileStream = FrontendMain.class.getClassLoader().getResourceAsStream("service/winsw-2.1.2-bin.exe")) {
                Files.copy(fileStream, exePath);
            }
        }
    }
}
