// Build step run by Maven (exec-maven-plugin, generate-sources): the Android part of the build that
// Maven has no plugin for here. It unpacks the AARs listed in target/aars.txt (classes into
// target/classes, test-only ones into target/test-classes), compiles src/main/res with the AARs'
// resources through Debian's aapt into target/resources.ap_ and the R classes into
// target/generated-sources/r. aapt v1 wants attr as type 01 while the code's numbers have anim at
// 01 and attr at 04, so the two type bytes are swapped before aapt (in <public> pins) and after it
// (in the .ap_ and the R files).
import java.io.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidResources {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Both are set at the start of main; list, unpack and every other helper resolve paths against
     * target, so main must run first.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath();
        target = base.resolve("target");
        // Removing the main AARs from the test list keeps a shared AAR out of test-classes; it is
        // unpacked only once, into classes.
        List<Path> aars = list("aars.txt"), testAars = new ArrayList<>(list("test-aars.txt"));
        testAars.removeAll(aars);
        List<Path> resDirs = new ArrayList<>();
        // The TreeSet sorts the packages and drops duplicates, so aapt writes each R class once;
        // each AAR with resources adds its own manifest package.
        Set<String> packages = new TreeSet<>(List.of("jp.galnorex.kreader.android", "jp.galnorex.kreader.prod",
                "tw.com.galnorex", "app.uiframework"));
        for (Path aar : aars) {
            Path dir = unpack(aar, target.resolve("classes"));
            Path res = dir.resolve("res");
            boolean hasRes = false;
            // A res folder counts only if it holds something; an empty one adds no -S directory
            // and no package.
            if (Files.isDirectory(res)) try (Stream<Path> s = Files.list(res)) { hasRes = s.findAny().isPresent(); }
            if (hasRes) {
                resDirs.add(res);
                // Only the first package="…" in the AAR's manifest is taken; a manifest without
                // one adds no package.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
        }
        for (Path aar : testAars) unpack(aar, target.resolve("test-classes"));
        Path appRes = target.resolve("res-app"), idRes = target.resolve("res-ids");
        copyApp(base.resolve("src/main/res"), appRes);
        // The app's folder goes first so that aapt, which takes the first match from left to
        // right, prefers its resources over same-named ones in AARs.
        List<Path> all = new ArrayList<>(List.of(appRes));
        all.addAll(resDirs);
        // The ids are collected before idRes joins the list, so the generated file is never
        // scanned for ids itself.
        declareIds(all, idRes.resolve("values/ids_generated.xml"));
        all.add(idRes);
        Path gen = target.resolve("generated-sources/r"), apk = target.resolve("resources.ap_");
        // Emptying gen first keeps no R file for a package that has left the list.
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK));
        for (Path r : all) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        // This name is dropped after the AARs have been read, so it is never passed as an extra
        // package even if an AAR's manifest named it.
        packages.remove("jp.galnorex.kreader.android.epub");
        cmd.addAll(List.of("-J", gen.toString(), "--extra-packages", String.join(":", packages), "-F", apk.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A failed aapt stops the build before any swap runs.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        swapApk(apk);
        try (Stream<Path> s = Files.walk(gen)) {
            for (Path r : s.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList())) {
                Files.writeString(r, swapHex(Files.readString(r)));
            }
        }
    }

    static List<Path> list(String name) throws IOException {
        Path f = target.resolve(name);
        if (!Files.exists(f)) return List.of();
        // Entries are split on the platform path separator (':' on Unix); empty pieces are
        // dropped, so a blank file gives an empty list.
        return Arrays.stream(Files.readString(f).trim().split(File.pathSeparator))
                .filter(s -> !s.isEmpty()).map(Paths::get).collect(Collectors.toList());
    }

    /** Unzips an AAR into target/aar/NAME (once), and its classes.jar and libs/*.jar into classes. */
    static Path unpack(Path aar, Path classes) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        // The .done marker is created last, so an unpack cut short has no marker and is redone
        // from a deleted folder.
        Path dir = target.resolve("aar").resolve(name), done = dir.resolve(".done");
        // This marker lives in the classes folder itself, so classes and test-classes are tracked
        // apart, and a cleaned classes folder is filled again even when the AAR folder is done.
        Path classesDone = classes.resolve(".aar-" + name);
        if (!Files.exists(done)) {
            deleteTree(dir);
            unzip(aar, dir);
            Path values = dir.resolve("res");
            if (Files.isDirectory(values)) {
                // Folders for API levels past the framework's 29 name attributes that it lacks.
                try (Stream<Path> s = Files.list(values)) {
                    // Matches folder names ending in -v3 and more digits, for example values-v31;
                    // -v2x and -v4x folders stay.
                    for (Path x : s.filter(f -> f.getFileName().toString().matches(".*-v3\\d+")).collect(Collectors.toList())) deleteTree(x);
                }
                try (Stream<Path> s = Files.walk(values)) {
                    // Any folder whose name begins with values is fixed, qualified ones such as
                    // values-night included.
                    for (Path x : s.filter(f -> f.getParent().getFileName().toString().startsWith("values")
                            && f.toString().endsWith(".xml")).collect(Collectors.toList())) {
                        Files.writeString(x, fixValues(Files.readString(x)));
                    }
                }
            }
            Files.createFile(done);
        }
        if (!Files.exists(classesDone)) {
            if (Files.exists(dir.resolve("classes.jar"))) unzip(dir.resolve("classes.jar"), classes);
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                    for (Path j : s.filter(f -> f.toString().endsWith(".jar")).collect(Collectors.toList())) unzip(j, classes);
                }
            }
            // An AAR with neither jar never creates classes, so the folder is made here before its
            // marker.
            Files.createDirectories(classes);
            Files.createFile(classesDone);
        }
        return dir;
    }

    /** What aapt v1 can't read in newer values files: bare <id/> items and formats on android: attrs in styleables. */
    static String fixValues(String xml) {
        // Example: <id name="foo"/> becomes <item type="id" name="foo"/>.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        Matcher m = Pattern.compile("(?s)<declare-styleable.*?</declare-styleable>").matcher(xml);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            // The two replacements cover format before and after the name: <attr format="color"
            // name="android:textColor"/> becomes <attr name="android:textColor"/>; attrs outside
            // declare-styleable keep their format.
            String block = m.group().replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"android:", "<attr name=\"android:")
                    .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
            // quoteReplacement keeps any $ or \ in the block from being read as a group reference.
            m.appendReplacement(out, Matcher.quoteReplacement(block));
        }
        m.appendTail(out);
        return out.toString();
    }

    static void copyApp(Path from, Path to) throws IOException {
        deleteTree(to);
        Files.createDirectories(to);
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : s.collect(Collectors.toList())) {
                Path dest = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) { Files.createDirectories(dest); continue; }
                // Files that are not XML get empty text, so the check below never matches them.
                String text = f.toString().endsWith(".xml") ? Files.readString(f) : "";
                // Example: name="3d_view" or @+id/2nd stops the build here, before aapt runs.
                Matcher bad = Pattern.compile("(?:name=\"|@\\+id/)([0-9][^\"]*)").matcher(text);
                if (bad.find()) throw new IllegalStateException(f + ": resource name " + bad.group(1) + " is no Java name");
                // Only values XML is rewritten; every other file is copied byte for byte.
                if (f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml")) {
                    Files.writeString(dest, swapPins(text));
                } else {
                    Files.copy(f, dest);
                }
            }
        }
    }

    /** Pins are written with the code's numbers; aapt gets anim and attr with their type bytes swapped. */
    static String swapPins(String xml) {
        // Only <public> tags of type anim or attr are touched; ids in other pins keep their type
        // byte.
        Matcher m = Pattern.compile("<public\\s[^>]*type=\"(anim|attr)\"[^>]*>").matcher(xml);
        StringBuilder out = new StringBuilder();
        while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(swapHex(m.group())));
        m.appendTail(out);
        return out.toString();
    }

    static String swapHex(String text) {
        // Takes 0x7f01 or 0x7f04 plus four hex digits: 0x7f040012 becomes 0x7f010012 and back.
        Matcher m = Pattern.compile("0x7f0([14])([0-9a-fA-F]{4})").matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) m.appendReplacement(out, "0x7f0" + (m.group(1).equals("1") ? "4" : "1") + m.group(2));
        m.appendTail(out);
        return out.toString();
    }

    /** aapt v1 needs every id that a layout names with @id declared before use: declare each @+id. */
    static void declareIds(List<Path> resDirs, Path out) throws IOException {
        Set<String> ids = new TreeSet<>();
        // TreeSet below declares an id named in several folders once, in sorted order.
        Pattern p = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
        for (Path r : resDirs) {
            try (Stream<Path> s = Files.walk(r)) {
                for (Path f : s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList())) {
                    Matcher m = p.matcher(Files.readString(f));
                    while (m.find()) ids.add(m.group(1));
                }
            }
        }
        Files.createDirectories(out.getParent());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : ids) xml.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.writeString(out, xml.append("</resources>\n").toString());
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path dest = to.resolve(e.getName()).normalize();
                // An entry whose name resolves outside the target folder, such as one with ../, is
                // skipped.
                if (!dest.startsWith(to.normalize())) continue;
                if (e.isDirectory()) { Files.createDirectories(dest); continue; }
                Files.createDirectories(dest.getParent());
                // REPLACE_EXISTING lets a later jar overwrite a class of the same name from an
                // earlier one.
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts each child before its parent, so folders are empty when they are
            // deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }

    // ---- the type byte swap in the compiled resources ----

    static void swapApk(Path apk) throws IOException {
        // The rewritten archive goes to a temporary file; both zips are closed when the try ends,
        // before the move replaces the original.
        Path tmp = apk.resolveSibling("resources.ap_.tmp");
        try (ZipFile zip = new ZipFile(apk.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                byte[] data = zip.getInputStream(e).readAllBytes();
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (e.getName().equals("resources.arsc")) swapTable(b);
                else if (e.getName().endsWith(".xml") && data.length > 8 && b.getShort(0) == 0x0003) swapXml(b);
                ZipEntry n = new ZipEntry(e.getName());
                // ZipOutputStream requires size, compressed size and CRC before a STORED entry is
                // written; other entries default to deflated.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    n.setMethod(ZipEntry.STORED);
                    n.setSize(data.length);
                    n.setCompressedSize(data.length);
                    n.setCrc(crc.getValue());
                }
                out.putNextEntry(n);
                out.write(data);
                out.closeEntry();
            }
        }
        Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    static int swapId(int id) {
        int type = (id >>> 16) & 0xff;
        // Only ids of package 0x7f are swapped: 0x7f01002a gets type 5-1=4, giving 0x7f04002a;
        // framework ids such as 0x0101xxxx stay.
        if ((id >>> 24) == 0x7f && (type == 1 || type == 4)) return (id & 0xff00ffff) | ((5 - type) << 16);
        return id;
    }

    /** A Res_value at pos: references and attribute references get the swap. */
    static void swapValue(ByteBuffer b, int pos) {
        // The Res_value data type is the byte at +3 and the data at +4; types 1, 2, 7 and 8 are
        // references, attribute references and their dynamic forms.
        int type = b.get(pos + 3) & 0xff;
        if (type == 1 || type == 2 || type == 7 || type == 8) b.putInt(pos + 4, swapId(b.getInt(pos + 4)));
    }

    static void swapTable(ByteBuffer b) {
        // Each chunk starts with type (u16), header size (u16 at +2) and total size (u32 at +4);
        // the loop walks the table's top-level chunks.
        int pos = b.getShort(2) & 0xffff, end = b.getInt(4);
        while (pos < end) {
            int type = b.getShort(pos) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0200) swapPackage(b, pos);
            pos += size;
        }
    }

    static void swapPackage(ByteBuffer b, int pkg) {
        // The type strings offset follows the package's 8-byte chunk header, its 4-byte id and its
        // 256-byte name.
        int typeStrings = pkg + b.getInt(pkg + 8 + 4 + 256);
        // Type id n has name string n-1, so swapping the offsets of strings 0 and 3 gives types 1
        // and 4 each other's names.
        int offsets = typeStrings + (b.getShort(typeStrings + 2) & 0xffff);
        int first = b.getInt(offsets);
        b.putInt(offsets, b.getInt(offsets + 12));
        b.putInt(offsets + 12, first);
        int pos = pkg + (b.getShort(pkg + 2) & 0xffff), end = pkg + b.getInt(pkg + 4);
        while (pos < end) {
            int type = b.getShort(pos) & 0xffff, size = b.getInt(pos + 4);
            // Type (0x0201) and typeSpec (0x0202) chunks hold their type id at +8; both get the
            // swap, only type chunks carry entries.
            if (type == 0x0201 || type == 0x0202) {
                int id = b.get(pos + 8) & 0xff;
                if (id == 1 || id == 4) b.put(pos + 8, (byte) (5 - id));
            }
            if (type == 0x0201) swapEntries(b, pos);
            pos += size;
        }
    }

    static void swapEntries(ByteBuffer b, int chunk) {
        // The entry count is at +12 and the start of the entry data at +16; the offset array
        // follows the header, whose size includes the config.
        int count = b.getInt(chunk + 12), entries = chunk + b.getInt(chunk + 16);
        int offsets = chunk + (b.getShort(chunk + 2) & 0xffff);
        for (int i = 0; i < count; i++) {
            int off = b.getInt(offsets + 4 * i);
            // An offset of -1 marks an entry missing in this config.
            if (off == -1) continue;
            int e = entries + off, headerSize = b.getShort(e) & 0xffff, flags = b.getShort(e + 2) & 0xffff;
            // Flag bit 1 marks a map entry; a simple entry has one Res_value right after its
            // header.
            if ((flags & 1) == 0) { swapValue(b, e + headerSize); continue; }
            // A map entry holds its parent reference at +8 and its item count at +12; each item is
            // a 4-byte attribute id followed by an 8-byte Res_value, 12 bytes in all.
            b.putInt(e + 8, swapId(b.getInt(e + 8)));
            int n = b.getInt(e + 12), map = e + headerSize;
            for (int k = 0; k < n; k++, map += 12) {
                b.putInt(map, swapId(b.getInt(map)));
                swapValue(b, map + 4);
            }
        }
    }

    static void swapXml(ByteBuffer b) {
        int pos = b.getShort(2) & 0xffff, end = b.getInt(4);
        while (pos < end) {
            int type = b.getShort(pos) & 0xffff, header = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0180) {
                // The resource map (0x0180) is an array of attribute ids matching the string pool,
                // so each 4-byte word is swapped.
                for (int i = pos + header; i < pos + size; i += 4) b.putInt(i, swapId(b.getInt(i)));
            } else if (type == 0x0102) {
                // A start element (0x0102) keeps the attribute start, size and count at +8, +10
                // and +12 of its extension; each attribute's typed value sits 12 bytes in.
                int ext = pos + header, start = b.getShort(ext + 8) & 0xffff, each = b.getShort(ext + 10) & 0xffff;
                int count = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < count; i++) swapValue(b, ext + start + i * each + 12);
            } else if (type == 0x0104) {
                // A CDATA chunk (0x0104) has its typed value after the 4-byte data string
                // reference.
                swapValue(b, pos + header + 4);
            }
            pos += size;
        }
    }
}
