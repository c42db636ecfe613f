/*
 * Entry point that always loads or sets up the configuration first. It then installs or removes
 * the service, or runs the HTTP server, over TLS when the configuration asks for it.
 */
package com.alneren.frontend;

import fi.iki.elonen.util.ServerRunner;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

public class FrontendMain {

    public static void main(String[] args) throws GeneralSecurityException, IOException {

        List<String> argsList = Arrays.asList(args);

        boolean initConfig = argsList.contains("--config");
        Configuration config = new Configuration(initConfig);

        if (argsList.contains("--install")) {
            ServiceManager.install();
        } else if (argsList.contains("--uninstall")) {
            ServiceManager.uninstall();
        } else {
            FrontendServer server = new FrontendServer(config);
            if (config.serverSecure) {
                server.makeSecure(FrontendSecurity.makeSocketFactory(args), null);
            }
            // The daemon form returns at once and relies on the non-daemon listener thread to keep
            // the process alive; ServerRunner instead blocks on the console until Enter, then
            // stops the server.
            if (argsList.contains("--daemon")) {
                // start with a 5 second socket read timeout on a non-daemon thread
                server.start(5000, false);
            } else {
                // executing normal client-server instance
                ServerRunner.executeInstance(server);
            }
        }
    }
}
