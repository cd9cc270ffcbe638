import java.io.File;
import java.util.Arrays;

/**
 * Build step run by Maven at generate-test-resources (JDK only, run as a single source file):
 * makes the certificate of the tracking server's stand-in (stubs/server) with the JDK's keytool,
 * once: server.p12 (key and certificate for the app's three host names, read by the stand-in) and
 * truststore.p12 (the certificate alone, given to the test JVM as javax.net.ssl.trustStore).
 * Arg: output folder (target/stand-in).
 */
public class StandInCertificate {
    static final String PASSWORD = "stand-in";

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        File server = new File(dir, "server.p12"), trust = new File(dir, "truststore.p12"), cer = new File(dir, "server.cer");
        if (server.exists() && trust.exists()) return;
        dir.mkdirs();
        server.delete();
        trust.delete();
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=apisite.example", "-ext", "SAN=dns:apisite.example,dns:mainsite.example,dns:mainsite-ru.example",
                "-keystore", server.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-alias", "server", "-keystore", server.getPath(), "-storepass", PASSWORD, "-file", cer.getPath());
        keytool("-importcert", "-noprompt", "-alias", "server", "-file", cer.getPath(),
                "-keystore", trust.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
    }

    static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + Arrays.toString(args));
    }
}
