// Stand-in for the tracking server's site files (the real server can't be had): ver.php with the
// version given in stubs/server/version.properties, the APK file it names, and the manual pages
// (phpb/viewtopic.php ... type=text) from stubs/server/pages, read by the app's HtmlLoader.
package trackingserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import trackingserver.TrackingServer.Request;

import static trackingserver.TrackingServer.text;

public class Site {
    static final String VERSION_FILE = "stubs/server/version.properties";
    static final String PAGES = "stubs/server/pages";
    static final String APK_PATH = "/files/LiveGPSTracker.apk";

    private final TrackingServer server;

    Site(TrackingServer server) {
        this.server = server;
    }

    void addEndpoints() {
        server.add("/ver.php", this::version);
        server.add(APK_PATH, r -> Files.readAllBytes(apk().toPath()));
        server.add("/phpb/viewtopic.php", this::page);
    }

    private static Properties versionFile() throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(VERSION_FILE)) {
            p.load(in);
        }
        return p;
    }

    private static File apk() throws IOException {
        return new File(versionFile().getProperty("apk"));
    }

    /** ver.php?app=lgta: versionName|apkUrl|size|versionCode. */
    private byte[] version(Request r) throws IOException {
        if (!r.get("app").equals("lgta")) return null;
        Properties p = versionFile();
        return text(p.getProperty("versionName") + "|https://" + r.host + APK_PATH + "|" + apk().length() + "|" + p.getProperty("versionCode"));
    }

    /** A manual page as the forum's text export, in windows-1251 as HtmlLoader reads it. */
    private byte[] page(Request r) throws IOException {
        File file = new File(PAGES, "f" + r.get("f") + "-t" + r.get("t") + ".txt");
        if (!file.isFile()) return null;
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).getBytes(Charset.forName("windows-1251"));
    }
}
