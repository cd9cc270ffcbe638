/*
 * Unpacks each AAR, copies the classes of its classes.jar and libs jars into a classes folder, and
 * gathers META-INF/services files into a map that writeServices writes once per folder, so a later
 * jar adds lines to a service file instead of replacing it. Main AARs also add their manifest
 * package to the extra-package set and, when their res folder holds files, a compiled resource
 * zip. The app's own resources are then compiled and stable ids are read from the hand-written R
 * sources. A single aapt2 link joins all of these, and any nonzero tool exit aborts through run.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by Maven at generate-sources (JDK only, run as a single source file):
 * unpacks the AAR dependencies listed by dependency:build-classpath, puts their classes on the
 * class path (target/classes, test-only AARs into target/test-classes), and links the
 * resources of the app and of the AARs with aapt2 into target/resources.ap_ and R classes.
 * Args: project dir, build dir, framework-res.apk.
 */
public class AndroidResources {
    // R classes that the first commit holds by hand: aapt2 must keep their ids (--stable-ids)
    static final String[] HAND_WRITTEN_R = {"androidx.cardview", "androidx.lifecycle.ktx",
            "androidx.lifecycle.runtime", "androidx.savedstate.ktx"};
    /**
     * Colon-separated, the form that --extra-packages takes; these packages get R classes whether
     * or not any AAR manifest names them.
     */
    static final String APP_EXTRA_PACKAGES = "com.lib.customtools:com.lib.logger:com.app.lgtregistration:com.lorvito.updater";

    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]), target = Paths.get(args[1]);
        String frameworkRes = args[2];
        List<Path> mainAars = readList(target.resolve("aars-main.txt"));
        List<Path> testAars = readList(target.resolve("aars-test.txt"));
        // An AAR on both lists is handled only as a main AAR, so its classes go into classes and
        // not again into test-classes.
        testAars.removeAll(mainAars);

        Path aarsDir = target.resolve("aars");
        // Keyed by the path inside the jar, such as META-INF/services/x; the TreeMap writes them
        // in sorted order.
        Map<Path, String> services = new TreeMap<>();
        List<String> libraryZips = new ArrayList<>();
        // The TreeSet drops duplicates and sorts, so a package found both here and in a manifest
        // is passed once.
        Set<String> extraPackages = new TreeSet<>(Arrays.asList(APP_EXTRA_PACKAGES.split(":")));
        for (Path aar : mainAars) {
            Path dir = unpack(aar, aarsDir);
            extractJars(dir, target.resolve("classes"), services);
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            // Hand-written R packages are left out so aapt2 does not generate R classes for them.
            if (pkg != null && !Arrays.asList(HAND_WRITTEN_R).contains(pkg)) extraPackages.add(pkg);
            Path res = dir.resolve("res");
            if (Files.isDirectory(res) && hasFiles(res)) {
                Path zip = aarsDir.resolve(dir.getFileName() + ".res.zip");
                // An existing zip from an earlier build is reused, keyed only by the unpacked
                // folder name.
                if (!Files.exists(zip)) run("aapt2", "compile", "--dir", res.toString(), "-o", zip.toString());
                libraryZips.add(zip.toString());
            }
        }
        // Written only after every main AAR is read, so each service file holds the merged lines
        // of all jars.
        writeServices(services, target.resolve("classes"));
        Map<Path, String> testServices = new TreeMap<>();
        for (Path aar : testAars) extractJars(unpack(aar, aarsDir), target.resolve("test-classes"), testServices);
        writeServices(testServices, target.resolve("test-classes"));

        Path appZip = target.resolve("res-app.zip");
        // Unlike the library zips, the app zip is always rebuilt, because its sources live in the
        // project.
        Files.deleteIfExists(appZip);
        run("aapt2", "compile", "--dir", project.resolve("src/main/res").toString(), "-o", appZip.toString());

        Path stableIds = target.resolve("stable-ids.txt");
        Files.write(stableIds, stableIds(project.resolve("src/main/java")));
        Path rDir = target.resolve("generated-sources/r");
        // Clearing the folder keeps R files from packages no longer listed from staying behind.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        List<String> link = new ArrayList<>(Arrays.asList("aapt2", "link", "-I", frameworkRes,
                "--manifest", project.resolve("src/main/AndroidManifest.xml").toString(), "--auto-add-overlay",
                "--java", rDir.toString(), "--extra-packages", String.join(":", extraPackages),
                "--stable-ids", stableIds.toString(), "-o", target.resolve("resources.ap_").toString()));
        if (Files.isDirectory(project.resolve("src/main/assets"))) {
            link.add("-A");
            link.add(project.resolve("src/main/assets").toString());
        }
        // With --auto-add-overlay, each later -R overlays earlier ones, so the app zip added last
        // wins over library resources of the same name.
        for (String zip : libraryZips) { link.add("-R"); link.add(zip); }
        link.add("-R");
        link.add(appZip.toString());
        run(link.toArray(new String[0]));
        // the four hand-written R classes stay in src/main/java
        for (String pkg : HAND_WRITTEN_R) Files.deleteIfExists(rDir.resolve(pkg.replace('.', '/')).resolve("R.java"));
    }

    static List<Path> readList(Path file) throws IOException {
        List<Path> out = new ArrayList<>();
        // A missing list file means no AARs of that kind. Trim drops the trailing newline, and
        // empty pieces, as from an empty file, are skipped.
        if (!Files.exists(file)) return out;
        for (String p : new String(Files.readAllBytes(file)).trim().split(File.pathSeparator))
            if (!p.isEmpty()) out.add(Paths.get(p));
        return out;
    }

    static Path unpack(Path aar, Path aarsDir) throws IOException {
        // For example, lib-1.0.aar unpacks to aars/lib-1.0, and a folder already there is taken as
        // done.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = aarsDir.resolve(name);
        if (Files.isDirectory(dir)) return dir;
        // Unpacking into a .tmp folder and moving it afterwards keeps an interrupted run from
        // leaving a half-filled folder that the check above would accept.
        Path tmp = aarsDir.resolve(name + ".tmp");
        deleteTree(tmp);
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = tmp.resolve(e.getName()).normalize();
                // Entries that normalize to a path outside the folder, such as ../x, are skipped.
                if (!out.startsWith(tmp)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.move(tmp, dir);
        return dir;
    }

    static void extractJars(Path aarDir, Path classes, Map<Path, String> services) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        Path libs = aarDir.resolve("libs");
        if (Files.isDirectory(libs)) try (DirectoryStream<Path> s = Files.newDirectoryStream(libs, "*.jar")) {
            for (Path p : s) jars.add(p);
        }
        for (Path jar : jars) try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // module-info.class and META-INF files other than services are not copied. For
                // other files, a later jar replaces a same-named file from an earlier one.
                if (e.isDirectory() || n.endsWith("module-info.class")) continue;
                if (n.startsWith("META-INF/")) {
                    if (n.startsWith("META-INF/services/"))
                        services.merge(Paths.get(n), new String(in.readAllBytes()) + "\n", String::concat);
                    continue;
                }
                Path out = classes.resolve(n).normalize();
                if (!out.startsWith(classes)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void writeServices(Map<Path, String> services, Path classes) throws IOException {
        for (Map.Entry<Path, String> e : services.entrySet()) {
            Path out = classes.resolve(e.getKey());
            Files.createDirectories(out.getParent());
            Files.write(out, e.getValue().getBytes());
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // Takes the first package="..." attribute; returns null when there is no manifest or no
        // match.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(manifest)));
        return m.find() ? m.group(1) : null;
    }

    /** Lines "com.app.LiveGPSTracker:type/name = 0x7f......" for every id of the hand-written R classes. */
    static List<String> stableIds(Path javaDir) throws IOException {
        Set<String> lines = new TreeSet<>();
        Pattern type = Pattern.compile("class (\\w+) \\{"), field = Pattern.compile("int (\\w+) = (\\d+);");
        for (String pkg : HAND_WRITTEN_R) {
            String current = null;
            for (String line : Files.readAllLines(javaDir.resolve(pkg.replace('.', '/')).resolve("R.java"))) {
                Matcher t = type.matcher(line), f = field.matcher(line);
                // A class line sets the current resource type. Fields that come before any class
                // line, and fields of styleable, are ignored.
                if (t.find()) current = t.group(1);
                else if (f.find() && current != null && !current.equals("styleable")) {
                    // Style names use underscores where the resource name has dots, so Theme_App
                    // becomes Theme.App. A value of 2131230720 becomes 0x7f080000.
                    String name = current.equals("style") ? f.group(1).replace('_', '.') : f.group(1);
                    lines.add("com.app.LiveGPSTracker:" + current + "/" + name + " = 0x"
                            + Long.toHexString(Long.parseLong(f.group(2))));
                }
            }
        }
        return new ArrayList<>(lines);
    }

    static boolean hasFiles(Path dir) throws IOException {
        // True only if a regular file exists at some depth, so a res folder with only empty
        // subfolders is skipped.
        try (var s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var s = Files.walk(dir)) {
            // Reverse order puts a/b before a, so each folder is emptied before it is deleted.
            for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }

    static void run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // Tool output goes to the build console, and a nonzero exit throws an exception naming the
        // full command.
        if (p.waitFor() != 0) throw new IOException("failed: " + String.join(" ", cmd));
    }
}
