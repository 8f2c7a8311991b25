/*
 * Applies an over-the-air update to web content kept in two sibling slot directories, "a" and "b",
 * under a web root. The entry point fetches a text manifest, or takes one already fetched, and
 * parses it into a target version, an optional full zip bundle and per-file steps. It then builds
 * the new content in the inactive slot: either a copy of the active slot patched by a chain of
 * steps, or an unpacked bundle. It checks index.html and only then points the Overlay at the
 * staged slot, so any failure before that leaves the previous slot active.
 */
package com.alranor.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Over-the-air updates of the web content. The manifest tells us whether and how to update: a full
 * bundle, or a list of per-file steps (those leading from the installed version are applied in order).
 * Everything is staged into the inactive slot and verified (index.html carries ?v=latest and step files
 * match their hashes) before the active slot changes.
 */
public final class Updater {
    /**
     * Sent as the User-Agent header on every request made by getBytes.
     */
    private static final String UA = "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36 AlranorApp";

    /** Supplies bundled assets. */
    public interface Assets {
        /**
         * Not called anywhere in this class; apply and run only pass it through.
         */
        InputStream open(String path) throws IOException;
    }

    /** A per-file update step: fromV -> toV. */
    private static final class Step {
        String fromV, toV;
        /**
         * Each entry holds the path relative to the slot and the first 16 hex digits of the file's
         * SHA-256, compared against sha16.
         */
        final List<String[]> files = new ArrayList<>();   // [path, shortHash]
        /**
         * Files are removed only if they exist as regular files; directories named here stay.
         */
        final List<String> dels = new ArrayList<>();      // paths removed
    }


    private Updater() {}

    /** Fetches the app-updates manifest, then prepares the update. */
    public static String run(File webRoot, String installedVersion, Assets assets) throws IOException {
        // The millisecond query value gives a fresh URL on each call, alongside the no-cache
        // header set in getBytes; an unreachable manifest throws "offline".
        String manifest = getText(ORIGIN + "/app-updates.txt?t=" + System.currentTimeMillis());
        return apply(webRoot, installedVersion, manifest, assets);
    }

    /** Prepares the update from an already-fetched manifest. Returns the new version, or null if a no-op. */
    public static String apply(File webRoot, String installedVersion, String manifest, Assets assets)
            throws IOException {
        // Parse the manifest: "latest <version>", "full <size> <sha256> <path>", "step <from> <to>",
        // "f <path> <hash>", "d <path>".
        String manLatest = null, fullPath = null, fullHash = null;
        long fullSize = 0;
        // Keyed by "from>to": a repeated step keeps its first position but replaces the earlier one.
        Map<String, Step> steps = new LinkedHashMap<>();
        Step cur = null;
        for (String line : manifest.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Tokens are split on single spaces, so two spaces in a row yield an empty token and
            // shift the fields.
            String[] t = line.split(" ");
            if (t[0].equals("latest") && t.length >= 2) {
                manLatest = t[1];
            } else if (t[0].equals("full") && t.length >= 4) {
                long size = -1;
                // An unparsable size stays -1, which later skips the bundle length check.
                try { size = Long.parseLong(t[1]); } catch (NumberFormatException ignore) {}
                fullHash = t[2]; fullPath = t[3]; fullSize = size;
            } else if (t[0].equals("step") && t.length >= 3) {
                cur = new Step(); cur.fromV = t[1]; cur.toV = t[2]; steps.put(t[1] + ">" + t[2], cur);
            } else if (t[0].equals("f") && t.length >= 3 && cur != null) {
                cur.files.add(new String[] { t[1], t[2] });
            } else if (t[0].equals("d") && t.length >= 2 && cur != null) {
                cur.dels.add(t[1]);
            }
        }
        if (manLatest == null) return null;
        if (manLatest.equals(installedVersion)) return null;   // already current

        // Find the chain of steps needed to reach the manifest's latest (if it can be chained); else full.
        List<Step> chain = new ArrayList<>();
        // A null installed version is matched as the empty string, so only a step whose
        // from-version is empty can start the chain.
        String at = installedVersion == null ? "" : installedVersion;
        // Walks from the installed version, taking the first unused step in manifest order whose
        // from-version matches. The contains check blocks reuse of a step and the 64 limit ends
        // the loop in every case. Example: installed 1.0, steps 1.0>1.1 and 1.1>1.2, latest 1.2
        // gives a two-step chain.
        for (int guard = 0; guard < 64; guard++) {
            Step nx = null;
            for (Step s : steps.values()) if (s.fromV.equals(at) && !chain.contains(s)) { nx = s; break; }
            if (nx == null) break;
            chain.add(nx); at = nx.toV;
            if (at.equals(manLatest)) break;
        }
        // If the walk stops short of the latest version, for example when no step leaves 1.1, the
        // full bundle is used instead.
        boolean stepwise = at.equals(manLatest) && !chain.isEmpty();

        // Stage into the inactive slot, then verify before activating.
        Overlay ov = new Overlay(webRoot);
        ov.load();
        File active = ov.dir();
        File slotA = new File(webRoot, "a");
        File slotB = new File(webRoot, "b");
        // Stages into "b" only when the active slot is "a"; with no active slot, or with "b"
        // active, it stages into "a".
        File stage = (active != null && active.getName().equals("a")) ? slotB : slotA;
        deleteTree(stage);
        if (!stage.mkdirs() && !stage.isDirectory()) throw new IOException("slot");

        if (stepwise) {
            // Start from a copy of the active slot, then fetch only the changed files into it.
            if (active != null) copyTree(active, stage);
            for (Step s : chain) {
                for (String[] f : s.files) {
                    File target = inside(stage, f[0]);
                    byte[] data = getBytes(ORIGIN + "/" + f[0] + "?t=" + System.currentTimeMillis());
                    // Any fetch or hash failure aborts the whole update before activation, leaving
                    // the partly staged slot unused.
                    if (data == null) throw new IOException("fetch " + f[0]);
                    if (!sha16(data).equals(f[1])) throw new IOException("hash " + f[0]);
                    write(target, data);
                }
                for (String d : s.dels) {
                    File df = inside(stage, d); if (df.isFile()) df.delete();
                }
            }
        } else {
            // Fallback: download the full bundle.
            if (fullPath == null || fullHash == null) return null;
            byte[] data = getBytes(ORIGIN + fullPath + "?t=" + System.currentTimeMillis());
            if (data == null) throw new IOException("fetch bundle");
            // Checks the size before the hash, so a truncated download fails fast with "bundle
            // size".
            if (fullSize >= 0 && data.length != fullSize) throw new IOException("bundle size");
            if (!sha256(data).equals(fullHash)) throw new IOException("bundle hash");
            unzip(data, stage);
        }

        File idx = new File(stage, "index.html");
        if (!idx.isFile()) throw new IOException("no index");
        // The staged index.html must contain "?v=" followed by the target version. This guards
        // against staging content that does not match the manifest.
        if (Overlay.readText(idx).indexOf("?v=" + manLatest) < 0) throw new IOException("tag");

        ov.pointAt(stage.getName(), manLatest);   // commit last
        ov.load();
        // Returns whatever the reloaded Overlay reports, not manLatest directly.
        return ov.version();
    }

    private static void unzip(byte[] zip, File dest) throws IOException {
        ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip));
        int count = 0;
        ZipEntry e;
        while ((e = z.getNextEntry()) != null) {
            String name = e.getName();
            // Rejects any name containing "..", even inside a file name, and absolute names, so
            // every entry resolves under dest.
            if (name.indexOf("..") >= 0 || name.startsWith("/")) throw new IOException("entry");
            File out = new File(dest, name);
            if (e.isDirectory()) { out.mkdirs(); continue; }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] tmp = new byte[16 * 1024];
            int n;
            while ((n = z.read(tmp)) > 0) bo.write(tmp, 0, n);
            write(out, bo.toByteArray());
            count++;
        }
        // Only file entries are counted, so a zip with fewer than 20 files fails after its entries
        // have already been written into the staging slot.
        if (count < 20) throw new IOException("short bundle");
    }

    /** Resolves a relative path under base, rejecting any that would land outside it. */
    private static File inside(File base, String rel) throws IOException {
        File f = new File(base, rel);
        // Adding the separator stops a sibling such as "a2" from passing as inside "a". Example:
        // rel "../b/x" under slot "a" resolves to webRoot/b/x and throws.
        String root = base.getCanonicalPath() + File.separator;
        if (!f.getCanonicalPath().startsWith(root)) throw new IOException("path " + rel);
        return f;
    }

    static void write(File path, byte[] data) throws IOException {
        File parent = path.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("mkdir");
        // Writes the whole file to a ".tmp" sibling first, so the target is replaced only by a
        // complete file.
        File tmp = new File(path.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try { out.write(data); } finally { try { out.close(); } catch (IOException ignore) {} }
        // The old file is deleted first because the rename may fail when the target already
        // exists.
        if (path.exists() && !path.delete()) throw new IOException("replace");
        if (!tmp.renameTo(path)) throw new IOException("rename");
    }

    private static void copyTree(File src, File dst) throws IOException {
        File[] kids = src.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            File d = new File(dst, k.getName());
            if (k.isDirectory()) copyTree(k, d);
            else {
                // Reads the length of the file in one buffer; if the file is shorter when read,
                // the rest of the buffer stays zero.
                byte[] data = new byte[(int) k.length()];
                InputStream in = new FileInputStream(k);
                int off = 0;
                try {
                    while (off < data.length) {
                        int n = in.read(data, off, data.length - off);
                        if (n <= 0) break;
                        off += n;
                    }
                } finally { try { in.close(); } catch (IOException ignore) {} }
                write(d, data);
            }
        }
    }

    private static void deleteTree(File dir) {
        if (dir == null || !dir.exists()) return;
        File[] kids = dir.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        // Children are removed first because a directory is deleted only once it is empty.
        dir.delete();
    }

    private static byte[] getBytes(String url) {
        try {
            String current = url;
            HttpURLConnection con = null;
            // Follows at most five redirects by hand, resolving a relative Location against the
            // current URL. After five hops con is null, so the method returns null.
            for (int hops = 0; hops < 5; hops++) {
                URL u = new URL(current);
                con = (HttpURLConnection) u.openConnection();
                con.setConnectTimeout(8000);
                con.setReadTimeout(20000);
                con.setUseCaches(false);
                con.setInstanceFollowRedirects(false);
                con.setRequestProperty("Cache-Control", "no-cache");
                con.setRequestProperty("User-Agent", UA);
                int code = con.getResponseCode();
                if (code == 200) break;
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String loc = con.getHeaderField("Location");
                    if (loc == null) { con.disconnect(); return null; }
                    current = new URL(u, loc).toString();
                    con.disconnect(); con = null;
                    continue;
                }
                con.disconnect();
                return null;
            }
            if (con == null) return null;
            InputStream in = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[32 * 1024];
            int n;
            try {
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } finally { try { in.close(); } catch (IOException ignore) {} }
            return out.toByteArray();
        } catch (Exception e) {
            // Every network or parsing error is turned into null; callers decide whether that is
            // fatal.
            return null;
        }
    }

    private static String getText(String url) throws IOException {
        byte[] b = getBytes(url);
        if (b == null) throw new IOException("offline");
        return new String(b, "UTF-8");
    }

    private static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder();
        // Emits two lowercase hex digits per byte; the masks make negative bytes work, e.g. 0x3F
        // becomes "3f".
        for (byte b : d) sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        return sb.toString();
    }

    private static String sha16(byte[] data) {
        // The first 16 hex digits are the first 8 bytes of the digest, matching the short hashes
        // on "f" lines.
        try { return hex(MessageDigest.getInstance("SHA-256").digest(data)).substring(0, 16); }
        catch (Exception e) { return ""; }
    }

    private static String sha256(byte[] data) {
        try { return hex(MessageDigest.getInstance("SHA-256").digest(data)); }
        catch (Exception e) { return ""; }
    }

    /**
     * Base URL for the manifest, step files and bundle paths; it is non-final and package-visible,
     * so it can be reassigned from the same package.
     */
    static String ORIGIN = "https://updates.example";
}
