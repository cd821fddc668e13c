/*
 * Prepares the Android inputs that a plain Maven build lacks. main reads the AAR lists and returns
 * early when a stamp of the inputs matches the last run. Otherwise it unpacks every AAR, collects
 * library resource folders and their packages, and runs aapt once over everything. It then writes
 * the Robolectric config and writes the stamp last, so a failed aapt run leaves the stamp
 * unchanged and the next build repeats the work.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build helper, run by Maven with the JDK's single-file launcher: unpacks the AARs that
 * maven-dependency-plugin listed, puts their classes where javac and the tests find them, links
 * the app's and the libraries' resources with aapt into R classes and target/resources.ap_, and
 * writes Robolectric's test_config.properties.
 * Arguments: project base dir, aapt command, framework-res.apk.
 */
public class AndroidPrepare {
    public static void main(String[] args) throws Exception {
        // args[0] is the project base dir, args[1] the aapt command and args[2] framework-res.apk.
        Path base = Path.of(args[0]);
        Path target = base.resolve("target");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path appRes = base.resolve("src/main/res");
        Set<String> mainAars = readList(target.resolve("aars-main.txt"));
        Set<String> testAars = readList(target.resolve("aars-test.txt"));
        // An AAR in both lists is unpacked only once, into the main classes.
        testAars.removeAll(mainAars);

        // The stamp changes only when an AAR path, the newest modification time under src/main/res
        // or the manifest's time changes. Edits inside an AAR with the same path go unnoticed.
        String stamp = mainAars + "|" + testAars + "|" + newest(appRes) + "|" + manifest.toFile().lastModified();
        Path stampFile = target.resolve("android-prepare.stamp");
        // resources.ap_ must also exist, so deleting target forces a rebuild even when the stamp
        // matches.
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)
                && Files.exists(target.resolve("resources.ap_"))) {
            System.out.println("Android resources are up to date");
            return;
        }

        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        for (String aar : mainAars) {
            Path dir = unpack(Path.of(aar), target.resolve("aars"), target.resolve("classes"));
            Path res = dir.resolve("res");
            Path rTxt = dir.resolve("R.txt");
            if (Files.isDirectory(res)) {
                rewriteIds(res);
                resDirs.add(res.toString());
            }
            // A non-empty R.txt means the library declares resources. Its manifest package, the
            // first package="..." match, then gets its own R class through --extra-packages, added
            // once even if several AARs share it.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find() && !packages.contains(m.group(1))) {
                    packages.add(m.group(1));
                }
            }
        }
        for (String aar : testAars) {
            unpack(Path.of(aar), target.resolve("aars"), target.resolve("test-classes"));
        }

        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // -f overwrites outputs, -m writes R.java under package folders in -J, and -I supplies the
        // android: framework resources. --auto-add-overlay accepts overlay resources the app
        // lacks. With several -S folders, aapt lets the leftmost win, so the app's res comes
        // before every library's.
        List<String> cmd = new ArrayList<>(Arrays.asList(args[1], "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", args[2], "-S", appRes.toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        // With no library packages the argument is an empty string.
        cmd.addAll(Arrays.asList("--extra-packages", String.join(":", packages),
                "-J", rDir.toString(), "-F", target.resolve("resources.ap_").toString()));
        // inheritIO shows aapt's output in the Maven log. A non-zero exit throws before the config
        // and stamp are written.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // Robolectric looks up com/android/tools/test_config.properties on the test classpath.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_").toAbsolutePath() + "\n"
                + "android_custom_package=com.norsavia.batterymanager\n");
        Files.writeString(stampFile, stamp);
    }

    private static Set<String> readList(Path file) throws IOException {
        Set<String> list = new LinkedHashSet<>();
        if (Files.exists(file)) {
            // Entries are split on the platform path separator and trimmed, and blanks are
            // skipped. The LinkedHashSet keeps the listed order and drops duplicates. A missing
            // file gives an empty set.
            for (String entry : Files.readString(file).trim().split(File.pathSeparator)) {
                if (!entry.isBlank()) {
                    list.add(entry.trim());
                }
            }
        }
        return list;
    }

    private static long newest(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            // Files.walk includes directories, so a folder whose contents changed raises the
            // maximum too.
            return files.mapToLong(p -> p.toFile().lastModified()).max().orElse(0);
        }
    }

    /** Unzips one AAR and copies the classes of classes.jar and libs/*.jar into classesDir. */
    private static Path unpack(Path aar, Path aarsDir, Path classesDir) throws IOException {
        // The unpack folder is named after the AAR file minus ".aar", so lib-1.0.aar goes to
        // aars/lib-1.0.
        Path dir = aarsDir.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
        extract(aar, dir, false);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) {
            jars.add(dir.resolve("classes.jar"));
        }
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> libs = Files.list(dir.resolve("libs"))) {
                libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        // All jars share one classes folder with REPLACE_EXISTING, so a class present in several
        // jars keeps the copy from the last jar extracted.
        for (Path jar : jars) {
            extract(jar, classesDir, true);
        }
        return dir;
    }

    private static void extract(Path zip, Path to, boolean classesOnly) throws IOException {
        try (ZipFile zf = new ZipFile(zip.toFile())) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                // Only jars drop their META-INF entries. The AAR itself is unzipped whole, which
                // keeps its AndroidManifest.xml, R.txt and res.
                if (e.isDirectory() || (classesOnly && e.getName().startsWith("META-INF/"))) {
                    continue;
                }
                // After normalizing, an entry such as "../x" resolves outside the target folder
                // and is skipped.
                Path out = to.resolve(e.getName()).normalize();
                if (!out.startsWith(to)) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                try (InputStream in = zf.getInputStream(e)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** aapt v1 rejects the short form <id name="x"/> in values files. */
    private static void rewriteIds(Path res) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            // Only .xml files directly inside folders named values or values-* are rewritten.
            for (Path p : (Iterable<Path>) files.filter(f -> f.getParent().getFileName().toString()
                    .startsWith("values") && f.toString().endsWith(".xml"))::iterator) {
                String xml = Files.readString(p, StandardCharsets.UTF_8);
                // <id name="foo"/> becomes <item type="id" name="foo"/>. A tag with any other
                // attribute does not match, and unchanged files are not rewritten, so their times
                // stay as they were.
                String fixed = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                if (!fixed.equals(xml)) {
                    Files.writeString(p, fixed, StandardCharsets.UTF_8);
                }
            }
        }
    }
}
