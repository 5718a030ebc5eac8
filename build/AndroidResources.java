/*
 * Runs the resource half of the Android build for the project directory given as the only
 * argument. main walks every AAR under target/aar/all, sending classes to classes or test-classes
 * and, for main AARs only, rewriting their res/ and collecting each one's package and R.txt. aapt
 * then runs twice over one ordered list of -S directories: first to learn which resources exist,
 * then with a generated public.xml that fixes ids taken from committed R.java files, and the build
 * fails if any pinned id came out different. The second pass's symbols become R classes for the
 * library packages, compiled into classes, and the final resources.ap_ path goes into
 * Robolectric's config. The static base and target must be set by main before any helper runs.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

/**
 * Build step run by Maven (exec-maven-plugin, `java AndroidResources.java <project dir>`), JDK only.
 * Does the part of the Android build that Maven has no plugin for:
 * unpacks the AARs' classes (test AARs into test-classes), filters the libraries' resources so that
 * Debian's aapt v1 takes them, pins the ids of the committed R.java files with a public.xml,
 * packages the resources, writes and compiles the libraries' R classes, and writes Robolectric's
 * test_config.properties.
 */
public class AndroidResources {
    static final String APP_PACKAGE = "com.norvoro.nextview";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Resource types whose committed ids are never copied into public.xml; writePublicXml skips
     * nested R classes with these names.
     */
    static final Set<String> UNPINNED = Set.of("attr", "anim", "styleable");
    /**
     * Finds a trailing API-level qualifier on a res directory name, e.g. "values-v31" gives 31 and
     * "drawable-v21" gives 21; unpack drops directories at 30 and above.
     */
    static final Pattern VERSION_QUALIFIER = Pattern.compile("-v([0-9]+)$");

    /**
     * base is the absolute project directory and target its target directory; both are set once at
     * the top of main and read by aapt, writePublicXml and writeLibraryRs.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Path.of(args[0]).toAbsolutePath();
        target = base.resolve("target");
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        // Main AARs are told apart by file name alone: an AAR in aar/all whose name also appears
        // in aar/main goes to classes and has its resources unpacked, and any other goes to
        // test-classes with its resources skipped.
        Set<String> mainAars = list(target.resolve("aar/main")).stream()
                .map(p -> p.getFileName().toString()).collect(Collectors.toSet());

        // package -> R.txt lines of every AAR with that package; AAR name -> its res dir
        Map<String, List<String>> libraryRs = new TreeMap<>();
        Map<String, Path> libraryRes = new TreeMap<>();
        for (Path aar : list(target.resolve("aar/all"))) {
            String name = aar.getFileName().toString();
            boolean main = mainAars.contains(name);
            Path res = target.resolve("aar-res").resolve(name.replace(".aar", "")).resolve("res");
            // Passing null for res makes unpack return right after reading the manifest and R.txt,
            // so test AARs add no resources.
            String[] packageAndR = unpack(aar, main ? classes : testClasses, main ? res : null);
            if (main && packageAndR[0] != null) {
                // Several AARs can share one package; their R.txt lines are concatenated here, and
                // writeLibraryRs collapses duplicates.
                libraryRs.computeIfAbsent(packageAndR[0], k -> new ArrayList<>()).addAll(lines(packageAndR[1]));
                // An AAR that had no resources left after filtering gets no -S entry.
                if (Files.isDirectory(res)) libraryRes.put(name, res);
            }
        }

        // The leftmost -S wins: the app, its pinned ids, then material, exoplayer-ui and appcompat first.
        List<Path> resDirs = new ArrayList<>(List.of(base.resolve("src/main/res")));
        for (String first : List.of("material-", "exoplayer-ui-", "appcompat-1")) {
            libraryRes.keySet().stream().filter(name -> name.startsWith(first)).findFirst()
                    .ifPresent(name -> resDirs.add(libraryRes.remove(name)));
        }
        resDirs.addAll(libraryRes.values());

        // This first pass has no public.xml; only its symbol keys are used, to learn which
        // resources exist after merging.
        Map<String, String> unpinned = aapt(resDirs, "unpinned");
        Path publicRes = target.resolve("public-res/res/values");
        // Only keys aapt produced are pinned, so entries in R.java whose resource no longer exists
        // are left out.
        Map<String, Long> pinned = writePublicXml(publicRes, unpinned.keySet());
        // Inserted at index 1, right after the app's own res, so the pinned ids sit ahead of every
        // library directory; getParent gives public-res/res, with values/ beneath it.
        resDirs.add(1, publicRes.getParent());
        // This pass overwrites the first pass's resources.ap_, so the package handed to
        // Robolectric is the pinned one.
        Map<String, String> symbols = aapt(resDirs, "pinned");

        List<String> wrong = new ArrayList<>();
        pinned.forEach((key, id) -> {
            String actual = symbols.get(key);
            // Ids are compared as numbers: aapt prints hex such as "0x…", which Long.decode reads,
            // while R.java ids were parsed as decimal. A key missing from the second pass counts
            // as wrong too.
            if (actual == null || !id.equals(Long.decode(actual))) wrong.add(key + " " + actual + " != " + id);
        });
        if (!wrong.isEmpty()) throw new IllegalStateException("aapt gave other ids than R.java: " + wrong);

        // Runs only after the check, so the library R classes get the verified second-pass values.
        writeLibraryRs(libraryRs, symbols, classes);

        Path config = Files.createDirectories(testClasses.resolve("com/android/tools"));
        // Robolectric looks for com/android/tools/test_config.properties on the test classpath;
        // all paths written are absolute.
        Files.writeString(config.resolve("test_config.properties"),
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                        + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                        + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            // Sorted so AARs are visited in a stable order; a missing directory yields an empty
            // list instead of an exception.
            return s.sorted().collect(Collectors.toList());
        }
    }

    static List<String> lines(String text) {
        // An AAR without R.txt gives null here and so adds no lines.
        return text == null ? List.of() : Arrays.asList(text.split("\n"));
    }

    /** Unzips classes.jar and libs/*.jar into classes and the filtered res/ into res; returns package and R.txt. */
    static String[] unpack(Path aar, Path classes, Path res) throws IOException {
        String packageName = null, rTxt = null;
        Map<String, String> resFiles = new TreeMap<>();
        Map<String, byte[]> binaries = new TreeMap<>();
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                byte[] data = zip.getInputStream(e).readAllBytes();
                // Only jars directly under libs/ match, as [^/]+ excludes deeper paths.
                if (n.equals("classes.jar") || n.matches("libs/[^/]+\\.jar")) {
                    unzip(data, classes);
                } else if (n.equals("AndroidManifest.xml")) {
                    // Takes the first package attribute in the manifest text, found by regex
                    // without parsing the XML.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(data, StandardCharsets.UTF_8));
                    if (m.find()) packageName = m.group(1);
                } else if (n.equals("R.txt")) {
                    rTxt = new String(data, StandardCharsets.UTF_8);
                } else if (res != null && n.startsWith("res/")) {
                    // split("/")[1] is the directory under res/, e.g. "res/values-v31/values.xml"
                    // gives "values-v31", so 31 and the file is skipped, while "res/values-v21/…"
                    // is kept.
                    Matcher v = VERSION_QUALIFIER.matcher(n.split("/")[1]);
                    if (v.find() && Integer.parseInt(v.group(1)) >= 30) continue;
                    // XML is buffered rather than written straight away, because a macro defined
                    // in one file may be used in another.
                    if (n.endsWith(".xml")) resFiles.put(n, new String(data, StandardCharsets.UTF_8));
                    else binaries.put(n, data);
                }
            }
        }
        if (res == null) return new String[] {packageName, rTxt};

        // material's <macro>s are inlined where they are used
        Map<String, String> macros = new HashMap<>();
        // Only macros whose body holds no markup match; the leading whitespace goes with each
        // definition, so no blank line is left behind.
        Pattern macro = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Map.Entry<String, String> f : resFiles.entrySet()) {
            Matcher m = macro.matcher(f.getValue());
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
            f.setValue(m.replaceAll(""));
        }
        for (Map.Entry<String, String> f : resFiles.entrySet()) {
            String text = f.getValue();
            for (Map.Entry<String, String> m : macros.entrySet()) {
                // A reference is replaced only where it ends a text node (followed by "<") or an
                // attribute value (followed by a quote), so "@macro/m" does not also hit
                // "@macro/mx". For example, with a macro m whose body is "?attr/x", ">@macro/m<"
                // becomes ">?attr/x<".
                text = text.replace("@macro/" + m.getKey() + "<", m.getValue() + "<")
                        .replace("@macro/" + m.getKey() + "\"", m.getValue() + "\"");
            }
            // Values files are rewritten: the android:lStar attr becomes a local float attr named
            // android_lStar; <id/> becomes <item type="id"/>; format is dropped from android:
            // attrs in either attribute order; and percent dimens become fraction items, e.g.
            // <dimen name="d">50%</dimen> turns into <item name="d" type="dimen"
            // format="fraction">50%</item>.
            if (f.getKey().startsWith("res/values")) {
                text = text.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>")
                        .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                        .replaceAll("<dimen name=\"([^\"]+)\">([-0-9.]+%)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
            } else {
                // Outside values, each "@id/" reference becomes "@+id/", which declares the id
                // where it is used.
                text = text.replace("\"@id/", "\"@+id/");
            }
            // The parent of res is used because entry names already begin with "res/".
            write(res.getParent().resolve(f.getKey()), text.getBytes(StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, byte[]> b : binaries.entrySet()) write(res.getParent().resolve(b.getKey()), b.getValue());
        return new String[] {packageName, rTxt};
    }

    static void unzip(byte[] jar, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (!e.isDirectory()) write(dir.resolve(e.getName()), in.readAllBytes());
            }
        }
    }

    static void write(Path file, byte[] data) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }

    /** Runs aapt and returns its symbols: "type name" -> value (an id, or an int[] in braces). */
    static Map<String, String> aapt(List<Path> resDirs, String pass) throws Exception {
        // Each pass writes to its own directory, so the unpinned R.txt and gen output stay apart
        // from the pinned ones.
        Path out = Files.createDirectories(target.resolve("aapt/" + pass));
        Path gen = Files.createDirectories(out.resolve("gen"));
        // -m with -J makes aapt generate R.java in gen; --auto-add-overlay lets later -S
        // directories add new resources, not only override existing ones.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK));
        for (Path dir : resDirs) cmd.addAll(List.of("-S", dir.toString()));
        cmd.addAll(List.of("--output-text-symbols", out.toString(), "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's messages to the build log; a nonzero exit stops the build.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed (" + pass + ")");
        Map<String, String> symbols = new HashMap<>();
        for (String line : Files.readAllLines(out.resolve("R.txt"))) {
            // Each R.txt line reads "kind type name value", e.g. "int string title 0x…" gives the
            // key "string title". The limit of 4 keeps a styleable's "{ a, b }" value whole.
            String[] f = line.split(" ", 4);
            symbols.put(f[1] + " " + f[2], f[3]);
        }
        return symbols;
    }

    /** Pins the committed R.java ids that aapt v1 can keep, for resources that exist; returns them. */
    static Map<String, Long> writePublicXml(Path dir, Set<String> existing) throws IOException {
        Map<String, Long> pinned = new TreeMap<>();
        // Matches each nested class indented four spaces, with its body ending at the first
        // newline followed by four spaces and "}"; DOTALL lets the body span lines.
        Pattern type = Pattern.compile("class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL);
        // Matches decimal int fields only; int[] fields do not match.
        Pattern field = Pattern.compile("public static int (\\w+) = (\\d+);");
        // Both committed R files feed one map; if the same key appears in both, the later file's
        // id replaces the earlier one.
        for (String r : List.of(APP_PACKAGE.replace('.', '/'), "androidx/fragment")) {
            Matcher t = type.matcher(Files.readString(base.resolve("src/main/java/" + r + "/R.java")));
            while (t.find()) {
                if (UNPINNED.contains(t.group(1))) continue;
                Matcher f = field.matcher(t.group(2));
                while (f.find()) {
                    String key = t.group(1) + " " + f.group(1);
                    if (existing.contains(key)) pinned.put(key, Long.parseLong(f.group(2)));
                }
            }
        }
        StringBuilder publicXml = new StringBuilder("<resources>\n");
        StringBuilder ids = new StringBuilder("<resources>\n");
        pinned.forEach((key, id) -> {
            String[] k = key.split(" ");
            // Style fields use underscores where the resource name has dots, e.g. style
            // "Theme_App" is written as "Theme.App".
            String name = k[0].equals("style") ? k[1].replace('_', '.') : k[1];
            // The id is written as eight hex digits, e.g. 2131034112 becomes "0x7f050000".
            publicXml.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", k[0], name, id));
            if (k[0].equals("id")) ids.append("    <item type=\"id\" name=\"").append(name).append("\"/>\n");
        });
        write(dir.resolve("public.xml"), (publicXml + "</resources>\n").getBytes(StandardCharsets.UTF_8));
        write(dir.resolve("ids.xml"), (ids + "</resources>\n").getBytes(StandardCharsets.UTF_8));
        return pinned;
    }

    /** Writes one non-final R class per library package, with its own R.txt's symbols and aapt's values. */
    static void writeLibraryRs(Map<String, List<String>> libraryRs, Map<String, String> symbols, Path classes)
            throws IOException {
        Path src = target.resolve("aapt/library-r");
        List<String> files = new ArrayList<>();
        for (Map.Entry<String, List<String>> lib : libraryRs.entrySet()) {
            // The app and androidx.fragment have committed R.java sources, so no class is
            // generated for them.
            if (lib.getKey().equals(APP_PACKAGE) || lib.getKey().equals("androidx.fragment")) continue;
            Map<String, Set<String>> types = new TreeMap<>();
            for (String line : lib.getValue()) {
                String[] f = line.split(" ", 4);
                // Keeps only the library symbols present in the final merge and skips malformed
                // lines; the TreeSet collapses duplicates from several AARs and sorts the fields.
                if (f.length == 4 && symbols.containsKey(f[1] + " " + f[2])) {
                    types.computeIfAbsent(f[1], k -> new TreeSet<>()).add(f[0] + " " + f[2]);
                }
            }
            StringBuilder java = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
            types.forEach((type, fields) -> {
                java.append("    public static final class ").append(type).append(" {\n");
                for (String f : fields) {
                    String[] kindName = f.split(" ");
                    // kindName[0] is "int" or "int[]", and the value is copied exactly as aapt
                    // printed it, so an int[] field gets a "{ … }" initializer.
                    java.append("        public static ").append(kindName[0]).append(' ').append(kindName[1]).append(" = ")
                            .append(symbols.get(type + " " + kindName[1])).append(";\n");
                }
                java.append("    }\n");
            });
            Path file = src.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
            write(file, (java + "}\n").getBytes(StandardCharsets.UTF_8));
            files.add(file.toString());
        }
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", classes.toString()));
        javac.addAll(files);
        // Compiles in process into the same classes directory as the AAR classes; output goes to
        // the default streams, and a nonzero result fails the build.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac failed on the libraries' R classes");
        }
    }
}
