/*
 * Prepares the resources of an app folder and of unpacked library archives so that one aapt v1
 * `package` run can compile them all, then produces R classes and a Robolectric properties file
 * from the result. run() drives a fixed order: copy and filter folders by version qualifier,
 * optionally pin ids from a committed R.java, collect every macro from all folders before any
 * rewrite reads them, rewrite each folder, report left-out files, then build and run the aapt
 * command. The instance carries the shared state: the option map most steps read, the macro table,
 * the skipped-file and library-symbol maps filled during extraction, the rewrite counters and the
 * notes printed at the end.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Packages the app's and the AARs' resources with Debian's aapt (v1), for plain Maven.
 *
 * Run as a JDK single-file program (java AarResources.java key=value ...). Steps:
 *  1. takes res/, AndroidManifest.xml and R.txt out of every AAR under aarDir (one folder per AAR,
 *     as maven-dependency-plugin copy-dependencies with useSubDirectoryPerArtifact leaves them);
 *  2. rewrites what only aapt2 understands into the aapt v1 equivalent:
 *     - {@code <id name="x"/>}                  -> {@code <item type="id" name="x"/>}
 *     - {@code <macro name="m">body</macro>}     -> removed; every {@code @macro/m} replaced by body
 *     - {@code <aapt:attr name="android:x">...}  -> inline XML moved to its own file name__N.xml,
 *                                                   referenced as android:x="@type/name__N" (as aapt2 does)
 *     - an {@code <attr name="y"/>} repeated in one declare-styleable -> the repeat is dropped
 *     - resource folders qualified -vNN with NN > maxApi are left out (framework-res.apk of API maxApi
 *       does not know their android: attributes and colours); resources that would then be missing
 *       are listed;
 *  3. runs aapt package once over the app res (first, so it wins) and all AAR res folders
 *     (--auto-add-overlay), with --extra-packages for every AAR that has a non-empty R.txt;
 *  4. optionally checks the committed app R.java against aapt's ids and drops aapt's app R;
 *  5. writes com/android/tools/test_config.properties for Robolectric.
 */
public class AarResources {
  static final String AAPT_NS = "http://schemas.android.com/aapt";
  static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
  /**
   * The lookahead accepts the number only when a dash or the end follows, e.g. "values-night-v31"
   * gives 31 and "drawable-v21-ldrtl" gives 21.
   */
  static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)(?=-|$)");
  /**
   * Matches only a macro tag whose sole attribute is name; the body is matched lazily across
   * lines, and trailing whitespace is consumed so removing a definition leaves no blank line.
   */
  static final Pattern MACRO_DEF = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>\\s*", Pattern.DOTALL);
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
  /**
   * Covers both `<id name="x"/>` and `<id name="x"></id>`; an id tag with further attributes or
   * content is not matched and stays as it is.
   */
  static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
  /**
   * The three groups (opening tag, body, closing tag) let dedupeStyleables rebuild each block with
   * its original tags around a cleaned body.
   */
  static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable\\b[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
  /**
   * Leading whitespace is part of the match, so dropping a repeated reference also removes its
   * indentation and line break.
   */
  static final Pattern STYLEABLE_ATTR_REF = Pattern.compile("\\s*<attr\\s+name=\"([^\"]+)\"\\s*/>");
  static final Pattern PACKAGE = Pattern.compile("<manifest\\b[^>]*?\\spackage=\"([^\"]+)\"", Pattern.DOTALL);
  static final Pattern R_CLASS = Pattern.compile("public static final class (\\w+)");
  /**
   * Only int fields with a hex value match, so int[] arrays and decimal styleable indexes never
   * reach parseR's result.
   */
  static final Pattern R_FIELD = Pattern.compile("public static (?:final )?int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+);");

  /**
   * Filled from the key=value arguments in order; a repeated key keeps its last value.
   */
  final Map<String, String> opt = new LinkedHashMap<>();
  /**
   * One table for every folder: a name defined twice keeps the body collected last, and folders
   * are visited app first, then libraries in sorted order.
   */
  final Map<String, String> macros = new TreeMap<>();
  final List<String> notes = new ArrayList<>();
  /**
   * These counters feed only the summary line printed at the end of run().
   */
  int fixedIds, fixedIdRefs, fixedDimenFractions, fixedMacroRefs, fixedStyleableDups, fixedInline, fixedFrameworkAttrFormats;
  /**
   * The value group allows digits, minus and dot followed by % or %p, so `<dimen
   * name="w">50%p</dimen>` becomes an item of format fraction holding 50%p.
   */
  static final Pattern DIMEN_FRACTION = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>");
  static final Pattern ATTR_TAG = Pattern.compile("<attr\\b[^>]*>");
  static final Pattern FORMAT_ATTR = Pattern.compile("\\s+format=\"[^\"]*\"");

  /**
   * Each argument is split at its first '=', so a value may itself contain '=': "x=a=b" sets x to
   * "a=b".
   */
  public static void main(String[] args) throws Exception {
    AarResources t = new AarResources();
    for (String a : args) {
      int i = a.indexOf('=');
      if (i < 0) throw new IllegalArgumentException("expected key=value: " + a);
      t.opt.put(a.substring(0, i), a.substring(i + 1));
    }
    t.run();
  }

  /**
   * An option given as "key=" counts as missing, just like an absent one.
   */
  String req(String k) {
    String v = opt.get(k);
    if (v == null || v.isEmpty()) throw new IllegalArgumentException("missing option " + k);
    return v;
  }

  void run() throws Exception {
    long t0 = System.currentTimeMillis();
    Path aarDir = Paths.get(req("aarDir"));
    Path work = Paths.get(req("workDir"));
    Path appRes = Paths.get(req("appRes"));
    Path manifest = Paths.get(req("manifest")).toAbsolutePath();
    Path gen = Paths.get(req("genDir"));
    Path apk = Paths.get(req("apk")).toAbsolutePath();
    // A non-numeric maxApi makes parseInt throw before any file is touched.
    int maxApi = Integer.parseInt(opt.getOrDefault("maxApi", "29"));
    // Both output trees are wiped first because Files.copy and Files.move are called without a
    // replace option and would fail on files left by an earlier run.
    deleteTree(work);
    deleteTree(gen);
    Files.createDirectories(work);
    Files.createDirectories(gen);

    // 1. app res is copied too, so the same aapt2-to-aapt rewrites apply to it
    List<Path> resDirs = new ArrayList<>();
    Path appCopy = work.resolve("app/res");
    copyRes(appRes, appCopy, maxApi, "app");
    // Pinning runs on the copy before rewrite, so its layout scan sees the app's own @id and @+id
    // references as written.
    if (opt.containsKey("committedR")) pinCommittedIds(appCopy, Paths.get(opt.get("committedR")));
    resDirs.add(appCopy);

    List<String> extraPackages = new ArrayList<>();
    List<Path> libs;
    // Sorting by path string makes the folder order, and with it the -S order and which duplicate
    // macro wins, the same on every run.
    try (Stream<Path> s = Files.list(aarDir)) {
      libs = s.filter(Files::isDirectory).sorted(Comparator.comparing(Path::toString)).collect(Collectors.toList());
    }
    for (Path lib : libs) {
      Path aar;
      try (Stream<Path> s = Files.list(lib)) {
        // Only the first .aar the listing returns is used; a folder without one is skipped below.
        aar = s.filter(p -> p.toString().endsWith(".aar")).findFirst().orElse(null);
      }
      if (aar == null) continue;
      String name = lib.getFileName().toString();
      Path out = work.resolve("lib").resolve(name);
      String pkg = null;
      boolean hasSymbols = false;
      boolean hasRes = false;
      String rTxt = "";
      try (ZipFile zf = new ZipFile(aar.toFile())) {
        for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements(); ) {
          ZipEntry e = en.nextElement();
          String n = e.getName();
          if (e.isDirectory()) continue;
          if (n.equals("AndroidManifest.xml")) {
            Matcher m = PACKAGE.matcher(read(zf, e));
            if (m.find()) pkg = m.group(1);
          } else if (n.equals("R.txt")) {
            rTxt = read(zf, e);
            // A whitespace-only R.txt counts as having no symbols, so that library gets neither an
            // extra package nor a generated R.
            hasSymbols = !rTxt.trim().isEmpty();
          } else if (n.startsWith("res/")) {
            // The folder is the text between "res/" and the next slash, e.g.
            // "res/values-v31/values.xml" gives "values-v31".
            String folder = n.substring(4, n.indexOf('/', 4));
            if (tooNew(folder, maxApi)) {
              // The path is stored relative to res/ so reportSkipped can find the same entry again
              // as "res/" plus this path.
              skipped(name, n.substring(4));
              continue;
            }
            // The whole entry name is resolved under out, so files land in out/res/..., which is
            // the folder added to resDirs below.
            Path dest = out.resolve(n);
            Files.createDirectories(dest.getParent());
            try (InputStream in = zf.getInputStream(e)) {
              Files.copy(in, dest);
            }
            hasRes = true;
          }
        }
      }
      // A library manifest without a package attribute stops the whole run, since neither
      // --extra-packages nor a library R could be named.
      if (pkg == null) throw new IllegalStateException("no package in manifest of " + aar);
      if (hasSymbols) {
        extraPackages.add(pkg);
        // Two archives sharing a package have their R.txt texts joined, so both symbol lists end
        // up in the one R written for it.
        libSymbols.merge(pkg, rTxt, (x, y) -> x + "\n" + y);
      }
      // A library with symbols but no copied resources still gets an R, but adds no -S folder.
      if (hasRes) resDirs.add(out.resolve("res"));
    }

    // 2. rewrite aapt2-only syntax
    for (Path r : resDirs) collectMacros(r);
    for (Path r : resDirs) rewrite(r);
    // Runs after rewrite, so ids already turned from `<id>` into `<item type="id">` are visible to
    // VALUE_NAME when kept names are collected.
    reportSkipped(resDirs);

    // 3. aapt
    List<String> cmd = new ArrayList<>();
    // Without an aapt option the executable is looked up as plain "aapt" on the PATH.
    cmd.add(opt.getOrDefault("aapt", "aapt"));
    cmd.add("package");
    cmd.add("-f");
    cmd.add("-m");
    cmd.add("--auto-add-overlay");
    cmd.add("--no-crunch");
    cmd.add("-M");
    cmd.add(manifest.toString());
    // -S folders follow resDirs order: the app copy first, then libraries in sorted folder order.
    for (Path r : resDirs) {
      cmd.add("-S");
      cmd.add(r.toString());
    }
    // Assets are passed only when the option names an existing directory; otherwise the option is
    // ignored without a message.
    if (opt.containsKey("assets") && Files.isDirectory(Paths.get(opt.get("assets")))) {
      cmd.add("-A");
      cmd.add(opt.get("assets"));
    }
    if (opt.containsKey("androidAll")) {
      // framework resources newer than framework-res.apk (API 29): a stub package "android" with
      // their real ids, taken from android.R in android-all, so that AARs' android:lStar,
      // @android:color/system_* ... resolve (aapt merges both into one package group)
      cmd.add("-I");
      // The stub apk is built here, before the framework -I is added, so it is listed ahead of
      // framework-res.
      cmd.add(buildFrameworkStub(work.resolve("android-stub")).toString());
    }
    cmd.add("-I");
    cmd.add(req("framework"));
    cmd.add("-J");
    cmd.add(gen.toString());
    cmd.add("--output-text-symbols");
    cmd.add(work.toString());
    // Only libR=aapt lets aapt write the library R classes; any other value or none makes
    // writeLibraryRs write them after a successful run.
    boolean aaptLibR = "aapt".equals(opt.get("libR"));
    if (aaptLibR && !extraPackages.isEmpty()) {
      // aapt v1 writes every resource of the app into every extra package's R (35 x 2.7 MB here)
      cmd.add("--extra-packages");
      cmd.add(String.join(":", extraPackages));
    }
    cmd.add("-F");
    cmd.add(apk.toString());
    Files.createDirectories(apk.getParent());
    // The space-joined command is saved so the run can be repeated by hand; the failure message
    // below points to this file.
    Files.write(work.resolve("aapt-command.txt"), (String.join(" ", cmd) + "\n").getBytes(StandardCharsets.UTF_8));
    long t1 = System.currentTimeMillis();
    // stderr is merged into stdout, and the loop reads to the end before waitFor, so both streams
    // pass the warning filter and the pipe cannot fill and block aapt.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    int warnings = 0;
    try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      for (String line; (line = r.readLine()) != null; ) {
        // libandroidfw warns for every look-up of a stub entry past framework-res's entry count
        if (line.contains("is beyond type entryCount") || line.contains("entry count inconsistent")) warnings++;
        else System.out.println(line);
      }
    }
    int rc = p.waitFor();
    long t2 = System.currentTimeMillis();
    if (warnings > 0) notes.add(warnings + " libandroidfw warnings about framework stub entries not shown");
    // Library R classes are written only on success; on failure the exception below follows, and
    // the collected notes are not printed.
    if (rc == 0 && !aaptLibR) writeLibraryRs(work.resolve("R.txt"), gen);
    if (rc != 0) throw new IllegalStateException("aapt failed (" + rc + "), command in " + work.resolve("aapt-command.txt"));

    // 4. committed app R.java
    String appPackage = opt.get("appPackage");
    if (appPackage != null && opt.containsKey("committedR")) {
      // The package becomes a path below genDir, e.g. "a.b.c" gives genDir/a/b/c/R.java.
      Path genR = gen.resolve(appPackage.replace('.', '/')).resolve("R.java");
      checkCommittedR(Paths.get(opt.get("committedR")), genR);
      // aapt's app R is moved into workDir with a .txt suffix, so genDir keeps only the library R
      // classes while the generated ids stay available to look at.
      Files.move(genR, work.resolve("aapt-app-R.java.txt"));
    }

    // 5. Robolectric build-system properties
    if (opt.containsKey("testConfig")) {
      Path tc = Paths.get(opt.get("testConfig"));
      Files.createDirectories(tc.getParent());
      // An absent appPackage is written as an empty android_custom_package value.
      String props = "android_resource_apk=" + apk + "\n"
          + "android_merged_manifest=" + manifest + "\n"
          + "android_custom_package=" + (appPackage == null ? "" : appPackage) + "\n";
      Files.write(tc, props.getBytes(StandardCharsets.UTF_8));
    }
    for (String n : notes) System.out.println("[aar-res] " + n);
    // The prep time spans everything up to the aapt start, including building the framework stub;
    // the aapt time covers the run and reading its output.
    System.out.printf("[aar-res] %d res folders, %d R packages; rewrites: %d <id>, %d @id->@+id, %d fraction dimens, %d @macro refs (%d macros), "
            + "%d inline aapt:attr, %d repeated styleable attrs, %d formats of android: attrs; prep %d ms, aapt %d ms%n",
        resDirs.size(), extraPackages.size(), fixedIds, fixedIdRefs, fixedDimenFractions, fixedMacroRefs, macros.size(), fixedInline,
        fixedStyleableDups, fixedFrameworkAttrFormats, t1 - t0, t2 - t1);
  }

  // ---------------------------------------------------------------- committed ids

  static final Pattern LAYOUT_ID = Pattern.compile("\"@\\+?id/([A-Za-z0-9_]+)\"");

  /**
   * Keeps the ids of the committed R.java: writes values/public.xml pinning every resource that the
   * app's res defines and R.java names, and declares as {@code <item type="id">} the ids that the
   * app's layouts use (aapt v1 pins only ids declared in values).
   */
  void pinCommittedIds(Path appCopy, Path committedR) throws IOException {
    // Keys look like "id.ok" and values are the committed hex strings, e.g. "0x7f0a0001".
    Map<String, String> ids = parseR(readString(committedR));
    // Entries are "type/name"; files outside values contribute their path-derived name, such as
    // "layout/main".
    Set<String> defined = new TreeSet<>(resourceNames(appCopy, null));
    Set<String> layoutIds = new TreeSet<>();
    for (Path f : xmlFiles(appCopy, false)) {
      Matcher m = LAYOUT_ID.matcher(readString(f));
      while (m.find()) {
        // A layout id is declared only if the committed R names it and no values file already
        // defines it, e.g. @+id/ok with id.ok in R.java and no item for it in values.
        if (ids.containsKey("id." + m.group(1)) && !defined.contains("id/" + m.group(1))) layoutIds.add(m.group(1));
      }
    }
    StringBuilder idXml = new StringBuilder("<resources>\n");
    for (String id : layoutIds) {
      idXml.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
      // Adding the id to defined lets the public.xml loop below pin it as well.
      defined.add("id/" + id);
    }
    idXml.append("</resources>\n");
    StringBuilder pub = new StringBuilder("<resources>\n");
    int pinned = 0;
    for (String d : defined) {
      int slash = d.indexOf('/');
      String type = d.substring(0, slash), name = d.substring(slash + 1);
      // Dots in names turn into underscores to match R field names: style "Theme.App" is looked up
      // as "style.Theme_App".
      String id = ids.get(type + "." + name.replace('.', '_'));
      // Resources the committed R does not name are left unpinned, so aapt gives them ids of its
      // own.
      if (id == null) continue;
      pub.append("  <public type=\"").append(type).append("\" name=\"").append(name).append("\" id=\"").append(id).append("\"/>\n");
      pinned++;
    }
    pub.append("</resources>\n");
    Files.createDirectories(appCopy.resolve("values"));
    // Both files go into the copy's values folder, so they are compiled with the app resources and
    // are rewritten like the others.
    Files.write(appCopy.resolve("values/zz_layout_ids.xml"), idXml.toString().getBytes(StandardCharsets.UTF_8));
    Files.write(appCopy.resolve("values/zz_public.xml"), pub.toString().getBytes(StandardCharsets.UTF_8));
    notes.add("committed R.java: " + pinned + " ids pinned in public.xml");
  }

  // ---------------------------------------------------------------- copying and filtering

  static boolean tooNew(String folder, int maxApi) {
    // Only a version above maxApi counts: with maxApi 29, "values-v31" is too new, while
    // "drawable-v21" and "layout" are kept.
    Matcher m = VERSION_QUALIFIER.matcher(folder);
    return m.find() && Integer.parseInt(m.group(1)) > maxApi;
  }

  /**
   * Label (library folder name or "app") to paths relative to res; the TreeMap sorts the report by
   * label.
   */
  final Map<String, List<String>> skippedFiles = new TreeMap<>();

  void skipped(String lib, String path) {
    skippedFiles.computeIfAbsent(lib, k -> new ArrayList<>()).add(path);
  }

  /**
   * A missing source folder is a no-op; the first path element of each file is its resource
   * folder, checked against maxApi.
   */
  void copyRes(Path from, Path to, int maxApi, String label) throws IOException {
    if (!Files.isDirectory(from)) return;
    try (Stream<Path> s = Files.walk(from)) {
      for (Path p : (Iterable<Path>) s::iterator) {
        if (Files.isDirectory(p)) continue;
        Path rel = from.relativize(p);
        if (tooNew(rel.getName(0).toString(), maxApi)) {
          skipped(label, rel.toString());
          continue;
        }
        Path dest = to.resolve(rel.toString());
        Files.createDirectories(dest.getParent());
        // Copying fails if the target exists, which the deleteTree of workDir at the start of
        // run() prevents.
        Files.copy(p, dest);
      }
    }
  }

  // ---------------------------------------------------------------- rewrites

  void collectMacros(Path res) throws IOException {
    // Only values files are read; a file without "<macro" is left untouched, while a file with one
    // is rewritten without its definitions.
    for (Path f : xmlFiles(res, true)) {
      String s = readString(f);
      if (!s.contains("<macro")) continue;
      Matcher m = MACRO_DEF.matcher(s);
      while (m.find()) macros.put(m.group(1), m.group(2).trim());
      Files.write(f, m.replaceAll("").getBytes(StandardCharsets.UTF_8));
    }
  }

  void rewrite(Path res) throws Exception {
    for (Path f : xmlFiles(res, false)) {
      String s = readString(f);
      String o = s;
      // Whether a file is a values file is decided by the name of its parent folder, so qualified
      // folders like values-night count too.
      boolean values = f.getParent().getFileName().toString().startsWith("values");
      if (s.contains("@macro/")) s = expandMacros(s, f);
      if (values) {
        if (s.contains("<id")) {
          Matcher m = ID_TAG.matcher(s);
          StringBuilder b = new StringBuilder();
          while (m.find()) {
            fixedIds++;
            m.appendReplacement(b, Matcher.quoteReplacement("<item type=\"id\" name=\"" + m.group(1) + "\"/>"));
          }
          m.appendTail(b);
          s = b.toString();
        }
        if (s.contains("<declare-styleable")) s = dedupeStyleables(s);
        if (s.contains("%</dimen>") || s.contains("%p</dimen>")) {
          // aapt2 takes a fraction in <dimen>; aapt v1 wants the explicit <item> form (same value)
          Matcher m = DIMEN_FRACTION.matcher(s);
          StringBuilder b = new StringBuilder();
          while (m.find()) {
            fixedDimenFractions++;
            m.appendReplacement(b, Matcher.quoteReplacement(
                "<item type=\"dimen\" name=\"" + m.group(1) + "\" format=\"fraction\">" + m.group(2) + "</item>"));
          }
          m.appendTail(b);
          s = b.toString();
        }
      }
      if (!values && s.contains("\"@id/")) {
        // aapt2 resolves an @id/x that a later element (or file) declares with @+id/x; aapt v1 only
        // knows ids seen so far: declare them all at the point of use
        int before = s.length();
        s = s.replace("\"@id/", "\"@+id/");
        // Each replacement adds one '+' character, so the growth in length equals the count: three
        // @id references make the text three longer.
        fixedIdRefs += (s.length() - before);
      }
      if (!s.equals(o)) Files.write(f, s.getBytes(StandardCharsets.UTF_8));
      // extractInline parses the file from disk, so the changed text must be written just above
      // before it runs.
      if (!values && s.contains(AAPT_NS) && s.contains("aapt:attr")) extractInline(f);
    }
  }

  String expandMacros(String s, Path f) {
    // macro bodies may use other macros
    for (int round = 0; round < 10 && s.contains("@macro/"); round++) {
      Matcher m = MACRO_REF.matcher(s);
      StringBuilder b = new StringBuilder();
      while (m.find()) {
        String body = macros.get(m.group(1));
        if (body == null) throw new IllegalStateException("undefined @macro/" + m.group(1) + " in " + f);
        fixedMacroRefs++;
        m.appendReplacement(b, Matcher.quoteReplacement(body));
      }
      m.appendTail(b);
      s = b.toString();
    }
    return s;
  }

  /**
   * Works per declare-styleable block: first the names of attrs declared with more than a bare
   * name, then removal of bare references that repeat a name or a declaration, then removal of
   * format from android: attrs.
   */
  String dedupeStyleables(String s) {
    Matcher m = STYLEABLE.matcher(s);
    StringBuilder b = new StringBuilder();
    while (m.find()) {
      String body = m.group(2);
      Set<String> seen = new HashSet<>();
      Matcher full = Pattern.compile("<attr\\s+name=\"([^\"]+)\"").matcher(body);
      // names declared with a body or format count as seen first
      Matcher r = STYLEABLE_ATTR_REF.matcher(body);
      StringBuilder nb = new StringBuilder();
      Set<String> declared = new HashSet<>();
      while (full.find()) {
        // Up to 200 characters after the name decide whether the tag is bare: `<attr name="a"
        // format="color"/>` continues with format, so a counts as declared and a later `<attr
        // name="a"/>` is dropped.
        String rest = body.substring(full.end(), Math.min(body.length(), full.end() + 200)).trim();
        if (!rest.startsWith("/>")) declared.add(full.group(1));
      }
      seen.addAll(declared);
      Set<String> selfClosingSeen = new HashSet<>();
      while (r.find()) {
        String n = r.group(1);
        if (selfClosingSeen.contains(n) || declared.contains(n)) {
          fixedStyleableDups++;
          // Replacing with nothing removes the reference together with its leading whitespace.
          r.appendReplacement(nb, "");
        } else {
          selfClosingSeen.add(n);
          r.appendReplacement(nb, Matcher.quoteReplacement(r.group()));
        }
      }
      r.appendTail(nb);
      // aapt v1 takes <attr name="android:x" format="..."/> in a styleable as a second definition of
      // the framework attribute ("has already been defined"); aapt2 ignores the format: drop it
      Matcher af = ATTR_TAG.matcher(nb);
      StringBuilder nb2 = new StringBuilder();
      while (af.find()) {
        String tag = af.group();
        // e.g. `<attr name="android:textColor" format="color"/>` becomes `<attr
        // name="android:textColor"/>`.
        if (tag.contains("name=\"android:") && FORMAT_ATTR.matcher(tag).find()) {
          fixedFrameworkAttrFormats++;
          tag = FORMAT_ATTR.matcher(tag).replaceAll("");
        }
        af.appendReplacement(nb2, Matcher.quoteReplacement(tag));
      }
      af.appendTail(nb2);
      m.appendReplacement(b, Matcher.quoteReplacement(m.group(1) + nb2 + m.group(3)));
    }
    m.appendTail(b);
    return b.toString();
  }

  /** Moves every {@code <aapt:attr>} child to its own file, as aapt2 does with $name__N resources. */
  void extractInline(Path f) throws Exception {
    // Namespace awareness is needed so getElementsByTagNameNS finds aapt:attr by its namespace URI
    // whatever prefix the file uses.
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    Document doc = dbf.newDocumentBuilder().parse(f.toFile());
    Element root = doc.getDocumentElement();
    String folder = f.getParent().getFileName().toString();
    // The resource type is the folder name without qualifiers, e.g. "drawable-v24" gives
    // "drawable", used in the reference written back.
    String type = folder.contains("-") ? folder.substring(0, folder.indexOf('-')) : folder;
    String base = f.getFileName().toString().replaceFirst("\\.xml$", "");
    // The counter is per file, so the new files are named base__0, base__1 and so on in the order
    // of extraction.
    int counter = 0;
    while (true) {
      // The element list is fetched again every round because each round removes one element and
      // changes the nesting.
      NodeList all = doc.getElementsByTagNameNS(AAPT_NS, "attr");
      if (all.getLength() == 0) break;
      Element inner = null;
      // The first aapt:attr without an aapt:attr inside it is taken, so inner ones are extracted
      // first and an outer one holds only references when its turn comes.
      for (int i = 0; i < all.getLength() && inner == null; i++) {
        Element e = (Element) all.item(i);
        if (e.getElementsByTagNameNS(AAPT_NS, "attr").getLength() == 0) inner = e;
      }
      Element child = null;
      // Only the first element child becomes the new file's root; text and comments around it are
      // skipped.
      for (Node n = inner.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n instanceof Element) {
          child = (Element) n;
          break;
        }
      }
      if (child == null) throw new IllegalStateException("empty aapt:attr in " + f);
      String newName = base + "__" + counter++;
      Document nd = dbf.newDocumentBuilder().newDocument();
      Element nr = (Element) nd.importNode(child, true);
      nd.appendChild(nr);
      NamedNodeMap rootAttrs = root.getAttributes();
      // Namespace declarations of the root, except the aapt one, are copied unless the child
      // already has them, so prefixes such as android: stay bound in the new file.
      for (int i = 0; i < rootAttrs.getLength(); i++) {
        Attr a = (Attr) rootAttrs.item(i);
        if (XMLNS_NS.equals(a.getNamespaceURI()) && !AAPT_NS.equals(a.getValue()) && !nr.hasAttribute(a.getName())) {
          nr.setAttributeNS(XMLNS_NS, a.getName(), a.getValue());
        }
      }
      // The new file goes next to the source, so it shares its folder and qualifiers.
      write(nd, f.resolveSibling(newName + ".xml"));
      Element parent = (Element) inner.getParentNode();
      String attr = inner.getAttribute("name");
      int colon = attr.indexOf(':');
      // A prefixed name like "android:drawable" is resolved to its URI in the parent's scope; an
      // unprefixed name gets no namespace.
      String ns = colon < 0 ? null : parent.lookupNamespaceURI(attr.substring(0, colon));
      // e.g. in drawable/icon.xml the first extraction sets android:drawable="@drawable/icon__0"
      // on the parent before the aapt:attr is removed.
      parent.setAttributeNS(ns, attr, "@" + type + "/" + newName);
      parent.removeChild(inner);
      fixedInline++;
    }
    // The aapt declaration is dropped only after every aapt:attr is gone, then the whole document
    // is written back over the file.
    if (root.hasAttributeNS(XMLNS_NS, "aapt")) root.removeAttributeNS(XMLNS_NS, "aapt");
    write(doc, f);
  }

  /**
   * Lists left-out folders per label, then opens the archives again to read the skipped files and
   * names every resource they define that no kept folder defines.
   */
  void reportSkipped(List<Path> kept) throws IOException {
    if (skippedFiles.isEmpty()) return;
    // names (type/name) defined in the kept folders
    Set<String> keptNames = new HashSet<>();
    for (Path r : kept) keptNames.addAll(resourceNames(r, null));
    for (Map.Entry<String, List<String>> e : skippedFiles.entrySet()) {
      Set<String> folders = new TreeSet<>();
      // Folders come from the recorded paths, e.g. "values-v31/values.xml" gives "values-v31".
      for (String p : e.getValue()) folders.add(p.substring(0, p.indexOf('/')));
      notes.add("left out of " + e.getKey() + ": " + folders + " (" + e.getValue().size() + " files)");
    }
    // which skipped names have no other definition: re-read them from the AARs is costly; the
    // skipped values files were not extracted, so compare by name from the zips again
    Path aarDir = Paths.get(req("aarDir"));
    Set<String> lost = new TreeSet<>();
    // Depth 2 reaches aarDir/<library>/<name>.aar; an archive counts only if its folder name is a
    // label with skipped files.
    try (Stream<Path> s = Files.walk(aarDir, 2)) {
      for (Path aar : (Iterable<Path>) s.filter(p -> p.toString().endsWith(".aar"))::iterator) {
        String lib = aar.getParent().getFileName().toString();
        if (!skippedFiles.containsKey(lib)) continue;
        try (ZipFile zf = new ZipFile(aar.toFile())) {
          for (String p : skippedFiles.get(lib)) {
            ZipEntry ze = zf.getEntry("res/" + p);
            // namesIn reads the entry text for every path, but for files outside values only the
            // path decides the name.
            for (String n : namesIn(p, read(zf, ze))) if (!keptNames.contains(n)) lost.add(n);
          }
        }
      }
    }
    notes.add(lost.isEmpty() ? "every resource left out has a definition in another folder"
        : "resources only defined in left-out folders (" + lost.size() + "): " + lost);
  }

  Set<String> resourceNames(Path res, Set<String> into) throws IOException {
    Set<String> out = into == null ? new HashSet<>() : into;
    for (Path f : listFiles(res)) {
      String rel = res.relativize(f).toString();
      // Files outside values are named from their path only, so an empty text is passed for them.
      out.addAll(namesIn(rel, rel.startsWith("values") ? readString(f) : ""));
    }
    return out;
  }

  /**
   * The tag, any attributes before name, and the name are captured; an item's type is looked for
   * in those preceding attributes.
   */
  static final Pattern VALUE_NAME = Pattern.compile("<(string|color|dimen|style|bool|integer|plurals|string-array|integer-array|array|drawable|fraction|attr|item)\\b([^>]*?)\\bname=\"([^\"]+)\"");
  static final Pattern ITEM_TYPE = Pattern.compile("type=\"([^\"]+)\"");

  /**
   * e.g. "layout-land/main.xml" gives "layout/main", "drawable/icon.9.png" gives "drawable/icon"
   * (cut at the first dot), and in values `<string-array name="s">` gives "array/s" while `<item
   * type="id" name="b"/>` gives "id/b".
   */
  static List<String> namesIn(String rel, String text) {
    List<String> out = new ArrayList<>();
    String folder = rel.substring(0, rel.indexOf('/'));
    String type = folder.contains("-") ? folder.substring(0, folder.indexOf('-')) : folder;
    if (!type.equals("values")) {
      String file = rel.substring(rel.lastIndexOf('/') + 1);
      out.add(type + "/" + file.substring(0, file.indexOf('.')));
      return out;
    }
    Matcher m = VALUE_NAME.matcher(text);
    while (m.find()) {
      String t = m.group(1);
      if (t.equals("item")) {
        Matcher it = ITEM_TYPE.matcher(m.group(2));
        if (!it.find()) continue; // an item inside a style or array
        t = it.group(1);
      }
      if (t.endsWith("-array")) t = "array";
      out.add(t + "/" + m.group(3));
    }
    return out;
  }

  // ---------------------------------------------------------------- library R classes

  final Map<String, String> libSymbols = new TreeMap<>();

  /** One R per library package, holding just the symbols of its own R.txt, with the app's ids (as AGP does). */
  void writeLibraryRs(Path fullRTxt, Path gen) throws IOException {
    // R.txt lines are "kind type name value"; splitting into at most four parts keeps an int[]
    // value with spaces in the last part, and the first three form the key.
    Map<String, String> all = new java.util.HashMap<>();
    for (String line : Files.readAllLines(fullRTxt, StandardCharsets.UTF_8)) {
      String[] f = line.split(" ", 4);
      if (f.length == 4) all.put(f[0] + " " + f[1] + " " + f[2], f[3]);
    }
    int fields = 0;
    List<String> missing = new ArrayList<>();
    for (Map.Entry<String, String> lib : libSymbols.entrySet()) {
      String pkg = lib.getKey();
      Map<String, List<String>> byType = new TreeMap<>();
      Set<String> seen = new HashSet<>();
      // The library's own R.txt decides which symbols its R gets; values come from the app's full
      // R.txt, so library constants equal the ids in the final apk.
      for (String line : lib.getValue().split("\n")) {
        String[] f = line.trim().split(" ", 4);
        if (f.length < 3) continue;
        String key = f[0] + " " + f[1] + " " + f[2];
        // Keys repeated, as in joined R.txt texts, are written once.
        if (!seen.add(key)) continue;
        String value = all.get(key);
        if (value == null) {
          // Symbols the app's R.txt lacks are reported as package:type/name and left out of the
          // class.
          missing.add(pkg + ":" + f[1] + "/" + f[2]);
          continue;
        }
        String decl = f[0].equals("int[]")
            ? "public static final int[] " + f[2] + " = " + value.replace("{", "{").trim() + ";"
            : "public static final int " + f[2] + " = " + value + ";";
        // Declarations are grouped by type; the TreeMap orders the nested classes by type name.
        byType.computeIfAbsent(f[1], k -> new ArrayList<>()).add(decl);
        fields++;
      }
      StringBuilder b = new StringBuilder("/* generated by AarResources from ").append(fullRTxt.getFileName())
          .append(" */\npackage ").append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
      for (Map.Entry<String, List<String>> t : byType.entrySet()) {
        b.append("  public static final class ").append(t.getKey()).append(" {\n    private ").append(t.getKey()).append("() {}\n");
        for (String d : t.getValue()) b.append("    ").append(d).append("\n");
        b.append("  }\n");
      }
      b.append("}\n");
      Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
      Files.createDirectories(out.getParent());
      Files.write(out, b.toString().getBytes(StandardCharsets.UTF_8));
    }
    // At most the first 40 missing symbols are listed in the note, after their total count.
    notes.add("library R classes: " + libSymbols.size() + " packages, " + fields + " fields"
        + (missing.isEmpty() ? "" : "; symbols of a library R.txt missing from the app (" + missing.size() + "): "
        + missing.subList(0, Math.min(40, missing.size()))));
  }

  // ---------------------------------------------------------------- framework stub

  static final Pattern SPEC = Pattern.compile("spec resource 0x[0-9a-f]{8} android:([a-z]+)/(\\S+):");

  /**
   * Collects the names framework-res already defines, loads android.R classes from the androidAll
   * jar, and for each field not yet known writes a placeholder value plus a public entry with the
   * field's real id; aapt then packages these into a stub apk of package "android".
   */
  Path buildFrameworkStub(Path dir) throws Exception {
    String aapt = opt.getOrDefault("aapt", "aapt");
    Process dump = new ProcessBuilder(aapt, "dump", "resources", req("framework")).redirectErrorStream(true).start();
    Set<String> known = new HashSet<>();
    try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(dump.getInputStream(), StandardCharsets.UTF_8))) {
      for (String line; (line = r.readLine()) != null; ) {
        Matcher m = SPEC.matcher(line);
        // Dots in dumped names become underscores to match android.R field names.
        if (m.find()) known.add(m.group(1) + "/" + m.group(2).replace('.', '_'));
      }
    }
    // A non-zero exit or no parsed entries at all stops the run, since every field would otherwise
    // count as new.
    if (dump.waitFor() != 0 || known.isEmpty()) throw new IllegalStateException("aapt dump resources failed");
    StringBuilder values = new StringBuilder("<resources>\n");
    StringBuilder pub = new StringBuilder("<resources>\n");
    int count = 0;
    List<String> staged = new ArrayList<>();
    // A null parent loader means android.R classes come only from the androidAll jar, not from the
    // running JDK.
    try (java.net.URLClassLoader cl = new java.net.URLClassLoader(new java.net.URL[] {Paths.get(req("androidAll")).toUri().toURL()}, null)) {
      for (String type : new String[] {"attr", "id", "string", "dimen", "color", "drawable", "integer", "bool"}) {
        Class<?> c;
        try {
          c = Class.forName("android.R$" + type, false, cl);
        } catch (ClassNotFoundException e) {
          continue;
        }
        // the type id most fields of android.R.<type> have; others (e.g. 0x01b7.... of flagged,
        // still staged APIs) cannot share one public type and are left out
        Map<Integer, Integer> typeIds = new TreeMap<>();
        for (java.lang.reflect.Field f : c.getFields()) {
          // The type byte is bits 16 to 23 of the id, e.g. 0x01050012 gives 0x05; counts per type
          // byte are kept.
          if (f.getType() == int.class) typeIds.merge((f.getInt(null) >> 16) & 0xff, 1, Integer::sum);
        }
        // The type byte held by the most fields is taken as the type's main one.
        int mainType = typeIds.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
        for (java.lang.reflect.Field f : c.getFields()) {
          if (f.getType() != int.class || !java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
          String name = f.getName();
          // Fields framework-res already defines are not stubbed, so they keep their existing
          // definitions.
          if (known.contains(type + "/" + name)) continue;
          int id = f.getInt(null);
          if (((id >> 16) & 0xff) != mainType) {
            staged.add(type + "/" + name);
            continue;
          }
          // Placeholder values only give each name a definition of the right kind; the public
          // entry below carries the real id.
          switch (type) {
            case "attr": values.append("  <attr name=\"").append(name).append("\"/>\n"); break;
            case "id": values.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n"); break;
            case "string": values.append("  <string name=\"").append(name).append("\">x</string>\n"); break;
            case "dimen": values.append("  <dimen name=\"").append(name).append("\">0dp</dimen>\n"); break;
            case "color": values.append("  <color name=\"").append(name).append("\">#00000000</color>\n"); break;
            case "drawable": values.append("  <item type=\"drawable\" name=\"").append(name).append("\">#00000000</item>\n"); break;
            case "integer": values.append("  <integer name=\"").append(name).append("\">0</integer>\n"); break;
            case "bool": values.append("  <bool name=\"").append(name).append("\">false</bool>\n"); break;
            default: throw new AssertionError(type);
          }
          pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
          count++;
        }
      }
    }
    values.append("</resources>\n");
    pub.append("</resources>\n");
    Files.createDirectories(dir.resolve("res/values"));
    Files.write(dir.resolve("res/values/values.xml"), values.toString().getBytes(StandardCharsets.UTF_8));
    Files.write(dir.resolve("res/values/public.xml"), pub.toString().getBytes(StandardCharsets.UTF_8));
    Files.write(dir.resolve("AndroidManifest.xml"),
        "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n".getBytes(StandardCharsets.UTF_8));
    Path apk = dir.resolve("android-stub.apk");
    // The -x flag asks aapt for non-application resource ids, which the pinned ids of package
    // "android" need.
    Process p = new ProcessBuilder(aapt, "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
        "-S", dir.resolve("res").toString(), "-F", apk.toString()).inheritIO().start();
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed on the framework stub in " + dir);
    notes.add("framework stub: " + count + " android resources newer than " + req("framework")
        + "; left out (staged type ids): " + staged);
    return apk;
  }

  // ---------------------------------------------------------------- committed R.java

  void checkCommittedR(Path committed, Path generated) throws IOException {
    Map<String, String> gen = parseR(readString(generated));
    Map<String, String> com = parseR(readString(committed));
    List<String> bad = new ArrayList<>();
    List<String> tolerated = new ArrayList<>();
    int undefined = 0;
    // Types listed comma-separated in allowMismatchTypes only produce a note on mismatch; the
    // default "" yields a set holding only the empty string, which matches no type.
    Set<String> allowed = new HashSet<>(java.util.Arrays.asList(opt.getOrDefault("allowMismatchTypes", "").split(",")));
    for (Map.Entry<String, String> e : com.entrySet()) {
      String g = gen.get(e.getKey());
      String type = e.getKey().substring(0, e.getKey().indexOf('.'));
      // The type is the key part before the first dot, e.g. "id" for "id.ok".
      List<String> into = allowed.contains(type) ? tolerated : bad;
      // Committed names aapt did not produce are only counted, not treated as errors.
      if (g == null) undefined++;
      else if (Long.decode(g).longValue() != Long.decode(e.getValue()).longValue()) {
        into.add(e.getKey() + " committed " + e.getValue() + " but aapt gave " + g);
      }
    }
    if (!tolerated.isEmpty()) notes.add("committed R.java: tolerated mismatches " + tolerated);
    List<String> extra = new ArrayList<>();
    // Names aapt produced that the committed R lacks are counted, leaving out styleable entries.
    for (String k : gen.keySet()) if (!com.containsKey(k) && !k.startsWith("styleable.")) extra.add(k);
    notes.add("committed R.java: " + com.size() + " ids, " + undefined + " not defined in res, " + bad.size() + " wrong; app resources "
        + "and libraries missing from it: " + extra.size());
    // The note above is recorded before this throw, so the counts are known even when mismatches
    // stop the run.
    if (!bad.isEmpty()) throw new IllegalStateException("committed R.java does not match aapt: " + bad);
  }

  /**
   * Reads line by line, remembering the latest nested class header: "public static final class id"
   * followed by "public static final int ok = 0x7f0a0001;" gives "id.ok" mapped to "0x7f0a0001";
   * fields before any class header are ignored.
   */
  static Map<String, String> parseR(String src) {
    Map<String, String> out = new TreeMap<>();
    String cls = null;
    for (String line : src.split("\n")) {
      Matcher c = R_CLASS.matcher(line);
      if (c.find()) cls = c.group(1);
      Matcher f = R_FIELD.matcher(line);
      if (f.find() && cls != null) out.put(cls + "." + f.group(1), f.group(2));
    }
    return out;
  }

  // ---------------------------------------------------------------- helpers

  static List<Path> xmlFiles(Path res, boolean valuesOnly) throws IOException {
    // A file counts as a values file by its parent folder name, the same test rewrite() uses.
    List<Path> out = new ArrayList<>();
    for (Path f : listFiles(res)) {
      if (!f.toString().endsWith(".xml")) continue;
      boolean values = f.getParent().getFileName().toString().startsWith("values");
      if (valuesOnly && !values) continue;
      out.add(f);
    }
    return out;
  }

  /**
   * A missing directory gives an empty list; sorting makes the processing order of files the same
   * on every run.
   */
  static List<Path> listFiles(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) return new ArrayList<>();
    try (Stream<Path> s = Files.walk(dir)) {
      return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
    }
  }

  static void write(Document d, Path f) throws Exception {
    // A default transformer serialises the DOM, with UTF-8 set as the output encoding.
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
    t.transform(new DOMSource(d), new StreamResult(f.toFile()));
  }

  static String read(ZipFile zf, ZipEntry e) throws IOException {
    try (InputStream in = zf.getInputStream(e)) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      // The whole entry is buffered and then decoded as UTF-8.
      in.transferTo(b);
      return b.toString(StandardCharsets.UTF_8);
    }
  }

  static String readString(Path f) throws IOException {
    return new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      // Reverse path order visits children before their parents, so each directory is empty when
      // it is deleted.
      for (Path q : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(q);
    }
  }
}
