/*
 * Installs and uninstalls the Windows service through ServiceManager, using a wrapper executable
 * from stubs copied next to the code location. It checks the printed step results and the XML
 * descriptor written there. It first uninstalls and deletes any old descriptor so that install
 * starts clean, then uninstalls twice to see the output of both success and failure.
 */
package com.alneren.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

public class ServiceManagerTest {

    @Test
    public void installAndUninstallRunTheWrapperBesideTheCode() throws Exception {
        // here the code's location is target/classes, so the files land in target/
        Path home = Paths.get(ServiceManager.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        Path xml = home.resolve("alneren-frontend.xml");
        // COPY_ATTRIBUTES keeps the file's attributes, such as its executable permission, on the
        // copy.
        Files.copy(Paths.get(System.getProperty("basedir"), "stubs/service/winsw-2.1.2-bin.exe"), home.resolve("alneren-frontend.exe"),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        ConsoleCapture.run("", ServiceManager::uninstall);
        Files.deleteIfExists(xml);

        assertEquals("Service install... SUCCEEDED\nService start... SUCCEEDED\n", ConsoleCapture.run("", ServiceManager::install));
        String descriptor = new String(Files.readAllBytes(xml), StandardCharsets.UTF_8);
        assertTrue(descriptor.contains("<id>AlnerenSvc</id>"));
        // The -jar argument is the code location's own file name, which is "classes" when running
        // from target/classes.
        assertTrue(descriptor.contains("<arguments>-jar \"classes\" --daemon</arguments>"));
        // The working directory is the parent of the code location, the same folder that holds the
        // .exe and .xml files.
        assertTrue(descriptor.contains("<workingdirectory>" + home + "</workingdirectory>"));

        assertEquals("Service stop... SUCCEEDED\nService uninstall... SUCCEEDED\n", ConsoleCapture.run("", ServiceManager::uninstall));
        // stop fails when nothing runs, and uninstall still runs
        assertEquals("Service stop... FAILED\nService uninstall... FAILED\n", ConsoleCapture.run("", ServiceManager::uninstall));
    }
}
