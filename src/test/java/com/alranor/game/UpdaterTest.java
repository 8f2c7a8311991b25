/*
 * Runs Updater against update files served by the JDK's own HTTP server on 127.0.0.1.
 */
package com.alranor.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets a fresh temp web root and a local server that answers from the served map.
 * Updater.ORIGIN is static, so serve() resets it before every test, including after the test that
 * points it at a closed port.
 */
class UpdaterTest {
    @TempDir File root;
    final Map<String, byte[]> served = new HashMap<>();
    HttpServer server;

    @BeforeEach
    void serve() throws IOException {
        // Port 0 lets the OS choose a free port, and the chosen port is read back for ORIGIN once
        // the server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = served.get(path);
            // The manifest path always answers with a 302 to /moved/updates.txt, whatever served
            // holds, so run reaches the manifest only by following the redirect.
            if (path.equals("/app-updates.txt")) {
                ex.getResponseHeaders().add("Location", "/moved/updates.txt");
                // A length of -1 sends the headers with no response body.
                ex.sendResponseHeaders(302, -1);
            } else if (body == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
        Updater.ORIGIN = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() { server.stop(0); }

    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    static String sha256(byte[] d) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(d));
    }

    /** Serves text at path and returns its "f" line hash. */
    String serve(String path, String text) throws Exception {
        served.put("/" + path, utf8(text));
        // The "f" line hash is the first 16 hex digits of the text's 64-digit SHA-256.
        return sha256(utf8(text)).substring(0, 16);
    }

    /** Serves a zip of n files, index.html tagged with version among them, and returns its "full" line. */
    String bundle(int n, String version) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // The zip holds n entries: index.html plus js/f1.js to js/f(n-1).js. With n = 20, the last
        // entry is js/f19.js, which fullBundleInstallsIntoFreshRoot checks.
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            z.putNextEntry(new ZipEntry("index.html"));
            z.write(utf8("<script src=\"app.js?v=" + version + "\">"));
            for (int i = 1; i < n; i++) {
                z.putNextEntry(new ZipEntry("js/f" + i + ".js"));
                z.write(utf8("// " + i));
            }
        }
        byte[] zip = bo.toByteArray();
        served.put("/b" + n + ".zip", zip);
        // The line reads "full <zip length> <full SHA-256 hex> /b<n>.zip". Each n gets its own
        // path, so bundles of different sizes can be served side by side.
        return "full " + zip.length + " " + sha256(zip) + " /b" + n + ".zip\n";
    }

    /** Makes slot "a" active at 1.0 with index.html, keep.js and old.css. */
    void installA() throws Exception {
        File a = new File(root, "a");
        Updater.write(new File(a, "index.html"), utf8("app.js?v=1.0"));
        Updater.write(new File(a, "keep.js"), utf8("keep"));
        Updater.write(new File(a, "old.css"), utf8("old"));
        // The record, not the files, makes "a" active. Tests then expect updates to be staged into
        // "b".
        new Overlay(root).pointAt("a", "1.0");
    }

    void assertActive(String slot, String version) throws IOException {
        Overlay ov = new Overlay(root);
        ov.load();
        assertEquals(new File(root, slot), ov.dir());
        assertEquals(version, ov.version());
    }

    @Test
    void stepwiseUpdateStagesIntoOtherSlot() throws Exception {
        installA();
        // The full line names a path the server answers with 404. Success therefore shows that the
        // chained steps 1.0 to 1.1 to 1.2 were used.
        String manifest = "latest 1.2\nfull 10 00 /missing.zip\n"
                + "step 1.0 1.1\nf app.js " + serve("app.js", "app 1.1") + "\n"
                + "f js/new.js " + serve("js/new.js", "new") + "\nd old.css\n"
                + "step 1.1 1.2\nf index.html " + serve("index.html", "app.js?v=1.2") + "\n";
        assertEquals("1.2", Updater.apply(root, "1.0", manifest, null));
        // keep.js comes across from "a" unchanged. old.css is gone because of the "d" line in the
        // first step.
        assertActive("b", "1.2");
        File b = new File(root, "b");
        assertEquals("keep", Overlay.readText(new File(b, "keep.js")));
        assertEquals("app 1.1", Overlay.readText(new File(b, "app.js")));
        assertEquals("new", Overlay.readText(new File(b, "js/new.js")));
        assertFalse(new File(b, "old.css").exists());
    }

    @Test
    void fullBundleInstallsIntoFreshRoot() throws Exception {
        // With no installed version, the bundle is installed, and a root with no record gets slot
        // "a".
        assertEquals("2.0", Updater.apply(root, null, "latest 2.0\n" + bundle(20, "2.0"), null));
        assertActive("a", "2.0");
        assertEquals("// 19", Overlay.readText(new File(root, "a/js/f19.js")));
    }

    @Test
    void runFetchesManifestThroughRedirect() throws Exception {
        // The step line's first field is empty, and the test expects it to apply when nothing is
        // installed.
        served.put("/moved/updates.txt",
                utf8("latest 1.0\nstep  1.0\nf index.html " + serve("index.html", "?v=1.0") + "\n"));
        assertEquals("1.0", Updater.run(root, null, null));
        assertActive("a", "1.0");

        // The socket is closed as soon as its port is read, so connections to that port are
        // refused. run must then fail with the message "offline".
        try (ServerSocket closed = new ServerSocket(0)) {
            Updater.ORIGIN = "http://127.0.0.1:" + closed.getLocalPort();
        }
        assertEquals("offline", assertThrows(IOException.class, () -> Updater.run(root, "1.0", null)).getMessage());
    }

    @Test
    void nothingToDoLeavesActiveSlot() throws Exception {
        installA();
        // There are three no-op cases. The first is already at latest. The second has no latest
        // line. The third has steps that reach only 1.1 while latest is 1.2, and there is no full
        // line.
        assertNull(Updater.apply(root, "1.0", "latest 1.0\n", null));
        assertNull(Updater.apply(root, "1.0", "# no latest\nstep 1.0 1.1\n", null));
        assertNull(Updater.apply(root, "1.0", "latest 1.2\nstep 1.0 1.1\n", null));
        assertActive("a", "1.0");
        assertEquals("keep", Overlay.readText(new File(root, "a/keep.js")));
    }

    @Test
    void failureLeavesPreviousSlotActive() throws Exception {
        installA();
        String step = "latest 1.1\nstep 1.0 1.1\n";
        // index.html is served here so that the first case fetches a real body to check against
        // its hash.
        serve("index.html", "?v=1.1");
        // Each case pairs a manifest with its expected message. In the "tag" case, the step
        // changes app.js but leaves index.html tagged 1.0. replaceFirst swaps the bundle's length
        // field for 5.
        String[][] cases = {
            { step + "f index.html 0000000000000000\n", "hash index.html" },
            { step + "f ../x " + serve("x", "x") + "\n", "path ../x" },
            { step + "f app.js " + serve("app.js", "app") + "\n", "tag" },
            { "latest 2.0\n" + bundle(20, "2.0").replaceFirst(" \\d+ ", " 5 "), "bundle size" },
            { "latest 2.0\n" + bundle(3, "2.0"), "short bundle" },
        };
        for (String[] c : cases) {
            assertEquals(c[1], assertThrows(IOException.class,
                    () -> Updater.apply(root, "1.0", c[0], null)).getMessage());
            // Slot "a" must stay active at 1.0 after each failure, so every case starts from the
            // same state.
            assertActive("a", "1.0");
        }
    }
}
