/*
 * Serves the single-page web client over NanoHTTPD and accepts only GET. Requests are routed by
 * their first path segment. Client-side routes get a generated index page that embeds the
 * configuration script, and index.css can be recoloured from the instance colour. help and app are
 * read from the working directory, and everything else comes from the classpath. The build details
 * are read once at construction and passed into every index page.
 */
package com.alneren.frontend;

import fi.iki.elonen.NanoHTTPD;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FrontendServer extends NanoHTTPD {

    private final static Logger LOG = Logger.getLogger(FrontendServer.class.getName());

    /**
     * First path segments that the browser handles. The empty entry covers the site root, so "/"
     * and "/jobs/12" both get the index page.
     */
    private static final Set<String> ROOTS = new HashSet<>(Arrays.asList(
        "",
        "jobs",
        "projects",
        "resources",
        "assistants",
        "credentials",
        "users",
        "repos",
        "templates",
        "agents",
        "settings"
    ));

    /**
     * Accent colours as they appear in the stock index.css. indexCss finds them there, ignoring
     * case, and swaps in colours derived from the instance colour.
     */
    private static final String DEFAULT_ACCENT_COLOR = "#0063B1";
    private static final String DEFAULT_ACCENT_LIGHT_COLOR = "#1C77BE";
    private static final String DEFAULT_ACCENT_LIGHTER_COLOR = "#3D8CCB";
    private static final String DEFAULT_ACCENT_LIGHTEST_COLOR = "#61A3D7";
    private static final String DEFAULT_ACCENT_DARK_COLOR = "#004378";

    private final Configuration config;
    private final Configuration.Build build;

    public FrontendServer(Configuration config) {
        super(config.serverPort);
        this.config = config;
        // In testing mode the build values are fixed, so pages do not depend on a version file.
        this.build = getBuildFromInstaller(config.testing);
        // Adds entries to NanoHTTPD's extension-to-type map, which getMimeTypeForFile consults for
        // disk and classpath files alike.
        Map<String, String> mimeTypes = mimeTypes();
        mimeTypes.put("ico", "image/x-icon");
        mimeTypes.put("ttf", "font/ttf");
    }

    @Override
    public Response serve(IHTTPSession session) {

        Method method = session.getMethod();
        // Normalising before relativising against "/" collapses "." and ".." segments and drops
        // the leading slash. For example, "/app/./x/../y.js" becomes "app/y.js" with root "app".
        Path uriPath = Paths.get(session.getUri());
        uriPath = Paths.get("/").relativize(uriPath.normalize());
        String uriRoot = uriPath.getNameCount() == 0 ? "" : uriPath.getName(0).toString();

        if (method != Method.GET) {
            return errorMessage(Response.Status.METHOD_NOT_ALLOWED);
        }

        if (ROOTS.contains(uriRoot)) {
            // these paths are dealt with by the index page
            return indexPage();
        }

        if (uriPath.toString().equals("index.css")) {
            // get the default or user-defined css
            return indexCss();
        }

        if (uriRoot.equals("help") || uriRoot.equals("app")) {
            // look for a local file under the working directory
            return diskFile(uriPath);
        }

        // look for a classpath file
        return staticFile(uriPath.toString());
    }

    // returns the index page
    private Response indexPage() {

        // asScript reloads the properties file first, so the instance name read next already
        // reflects any edit.
        String configScript = config.asScript(build);
        // & and < are escaped so the name shows as text in both the title and the heading.
        String instanceName = config.instanceName.replace("&", "&amp;").replace("<", "&lt;");

        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>");
        sb.append("<html>");
        sb.append("<head>");
        sb.append("<title>Alneren");
        if (!instanceName.isEmpty()) {
            sb.append(" &middot; " + instanceName);
        }
        sb.append("</title>");
        sb.append("<meta charset='UTF-8'/>");
        sb.append("<meta name='viewport' content='width=device-width, " +
            "initial-scale=1.0, " +
            "user-scalable=no, " +
            "minimum-scale=1.0, " +
            "maximum-scale=1.0' />");
        sb.append("<link rel='stylesheet' href='/index.css'/>");
        sb.append("<link rel='stylesheet' href='/slick.grid.css'/>");
        sb.append("<script>" + configScript + "</script>");
        sb.append("<script src='/jquery.min.js'></script>");
        sb.append("<script src='/jquery.autocomplete.min.js'></script>");
        sb.append("<script src='/ace.min.js'></script>");
        sb.append("<script src='/slick.grid.min.js'></script>");
        sb.append("<script src='/shim.min.js'></script>");
        sb.append("<script src='/xlsx.core.min.js'></script>");

        // A "file" URL means the scripts folder lies unpacked on disk. Any other protocol, as
        // inside a jar, links the single index.js instead.
        URL dirURL = getClass().getClassLoader().getResource("scripts");
        if (dirURL != null && dirURL.getProtocol().equals("file")) {
            // individual js files are available when the scripts folder is on disk
            try {
                Path scriptsPath = Paths.get(dirURL.toURI());
                try (Stream<Path> scripts = Files.walk(scriptsPath)) {
                    scripts
                        .filter(script -> script.toString().endsWith(".js"))
                        .forEach(script -> {
                            sb.append("<script src='/scripts/");
                            // The relative path keeps subfolders, so scripts/ui/grid.js is linked
                            // as /scripts/ui/grid.js and later served by the classpath branch of
                            // serve.
                            sb.append(scriptsPath.relativize(script));
                            sb.append("'></script>");
                        });
                }
            } catch (URISyntaxException | IOException ex) {
                // The error is only logged. The page is still returned, with whatever script tags
                // were added before the failure.
                LOG.severe(ex.getMessage());
            }
        } else {
            // otherwise all js is concatenated in a single file
            sb.append("<script src='/index.js'></script>");
        }

        sb.append("</head>");
        sb.append("<body>");
        sb.append("<header>");
        sb.append("<h1>Datascade</h1>");
        if (!instanceName.isEmpty()) {
            sb.append("<h2>" + instanceName + "</h2>");
        }
        sb.append("</header>");
        sb.append("<section></section>");
        sb.append("</body>");
        sb.append("</html>");

        return newFixedLengthResponse(sb.toString());
    }

    // returns the css for the index page, using an override accent color if configured
    @SuppressWarnings("SuspiciousNameCombination")
    private Response indexCss() {

        if (config.instanceColor.isEmpty()) {
            // return the standard stylesheet
            return staticFile("index.css");
        }

        // calculate the accent colors
        int accentColor = parseColor(config.instanceColor);
        // Each step lowers saturation by 0.15 and raises brightness by 0.05, clamped to 0..1. The
        // lightest variant (3.0) therefore lowers saturation by 0.45 and raises brightness by
        // 0.15.
        int accentLightColor = brightenColor(accentColor, 1.0f);
        int accentLighterColor = brightenColor(accentColor, 2.0f);
        int accentLightestColor = brightenColor(accentColor, 3.0f);
        int accentDarkColor = darkenColor(accentColor);

        // The filter reads the whole stylesheet into memory and returns a stream of the rewritten
        // text. If index.css is missing, staticFile answers 404 before the filter runs.
        return staticFile("index.css", stream -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String css = reader
                    .lines()
                    .collect(Collectors.joining("\n"))
                    .replaceAll("(?i)" + DEFAULT_ACCENT_COLOR, colorString(accentColor))
                    .replaceAll("(?i)" + DEFAULT_ACCENT_LIGHT_COLOR, colorString(accentLightColor))
                    .replaceAll("(?i)" + DEFAULT_ACCENT_LIGHTER_COLOR, colorString(accentLighterColor))
                    .replaceAll("(?i)" + DEFAULT_ACCENT_LIGHTEST_COLOR, colorString(accentLightestColor))
                    .replaceAll("(?i)" + DEFAULT_ACCENT_DARK_COLOR, colorString(accentDarkColor));
                return new ByteArrayInputStream(css.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        });
    }

    // returns the specified file from disk
    private Response diskFile(Path filepath) {
        try {
            // A folder is answered with a redirect to its index.html, so "/help" goes to
            // "/help/index.html".
            if (Files.isDirectory(filepath)) {
                return redirectTo(filepath.resolve("index.html"));
            }
            // A missing or unreadable file throws FileNotFoundException, an IOException, which
            // becomes a 404.
            InputStream data = new FileInputStream(filepath.toString());
            String mimeType = getMimeTypeForFile(filepath.getFileName().toString());
            return newChunkedResponse(Response.Status.OK, mimeType, data);
        } catch (IOException ex) {
            return errorMessage(Response.Status.NOT_FOUND);
        }
    }

    // returns the specified file from the classpath
    private Response staticFile(String filename) {
        return staticFile(filename, Function.identity());
    }

    // returns the specified file from the classpath filtered by the specified function
    private Response staticFile(String filename, Function< InputStream, InputStream > filter) {
        // The request path is used as the resource name, so "/jquery.min.js" maps to jquery.min.js
        // at the classpath root.
        InputStream data = getClass().getClassLoader().getResourceAsStream(filename);
        if (data == null) {
            return errorMessage(Response.Status.NOT_FOUND);
        }
        String mimeType = getMimeTypeForFile(filename);
        return newChunkedResponse(Response.Status.OK, mimeType, filter.apply(data));
    }

    // redirects to the specified path
    private Response redirectTo(Path filepath) {
        // Backslashes from Windows path separators become slashes, so the Location header holds a
        // URL path.
        String pathWithForwardSlashes = filepath.toString().replace('\\', '/');
        Response response = newFixedLengthResponse(Response.Status.TEMPORARY_REDIRECT, "text/plain", "");
        response.addHeader("Location", "/" + pathWithForwardSlashes);
        return response;
    }

    private Response errorMessage(Response.IStatus status) {
        return newFixedLengthResponse(status, "text/plain", status.getDescription());
    }

    /**
     * Accepts six hex digits with or without a leading "#", so "#FF8800" gives 0xFF8800. Anything
     * that fails to parse falls back to a fixed colour instead of failing the request.
     */
    private static int parseColor(String color) {
        try {
            if (color.startsWith("#")) {
                color = color.substring(1);
            }
            return Integer.parseInt(color, 16);
        } catch (RuntimeException ex) {
            return 0x00ff00ff;
        }
    }

    private static String colorString(int color) {
        // Zero-padded to six digits, so 0x63B1 prints as "#0063b1".
        return String.format("#%06x", color);
    }

    private static int brightenColor(int color, float increment) {
        return adjustColor(color, hsb -> {
            hsb[1] = Math.max(hsb[1] - 0.15f * increment, 0.0f);
            hsb[2] = Math.min(hsb[2] + 0.05f * increment, 1.0f);
        });
    }

    private static int darkenColor(int color) {
        // Only brightness changes, scaled to 68%, so a full-brightness colour drops to 0.68 while
        // hue and saturation stay.
        return adjustColor(color, hsb -> hsb[2] = (float) (hsb[2] * 0.68d));
    }

    private static int adjustColor(int color, Consumer< float[] > adjustor) {
        Color c = new Color(color);
        float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
        adjustor.accept(hsb);
        // HSBtoRGB sets the top alpha byte, so it is masked off to keep colorString at six hex
        // digits.
        return Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]) & 0x00FFFFFF;
    }

    private static Configuration.Build getBuildFromInstaller(boolean testing) {

        if (testing) {
            return new Configuration.Build("9.9.9999", "19990909");
        }

        try {
            // The version file is read from the parent of the working directory.
            try (InputStream stream = new FileInputStream("../version.txt")) {
                Properties versionProperties = new Properties();
                versionProperties.load(stream);
                String timestamp = versionProperties.getProperty("TIMESTAMP", "");
                String version = versionProperties.getProperty("VERSION", "");
                String build = versionProperties.getProperty("BUILD", "");
                // The build number becomes an extra dotted part before any "-" suffix. With
                // version "1.2-beta" and build "345", "345" is inserted at index 3 and then "." at
                // the same index, giving "1.2.345-beta". Without a "-", "1.2" becomes "1.2.345".
                int insertPoint = version.indexOf('-');
                if (insertPoint < 0) {
                    insertPoint = version.length();
                }
                StringBuffer combined = new StringBuffer(version);
                combined.insert(insertPoint, build);
                combined.insert(insertPoint, ".");
                return new Configuration.Build(combined.toString(), timestamp);
            }
        } catch (NumberFormatException | IOException ex) {
            // A missing or unreadable version file gives an empty version and timestamp.
            return new Configuration.Build("", "");
        }
    }
}
