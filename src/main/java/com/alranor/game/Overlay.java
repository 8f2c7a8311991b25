/*
 * Records which of the two slot directories under a web root, "a" or "b", is active and which
 * version it holds. The record is one small text file directly in the web root, outside both slots,
 * so it survives the staging slot being deleted and lasts across runs.
 */
package com.alranor.game;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The active slot of a web root and its version, as last recorded by pointAt. */
public final class Overlay {
    /** Name of the record file in the web root: the slot name on one line, the version on the next. */
    private static final String RECORD = "active.txt";

    private final File webRoot;
    private String slot, version;

    public Overlay(File webRoot) { this.webRoot = webRoot; }

    /** Reads the record; with none yet, dir and version stay null. */
    public void load() throws IOException {
        File rec = new File(webRoot, RECORD);
        if (!rec.isFile()) return;
        String[] t = readText(rec).split("\n");
        slot = t[0];
        version = t.length > 1 ? t[1] : null;
    }

    /** The active slot's directory, or null when none is active. */
    public File dir() { return slot == null ? null : new File(webRoot, slot); }

    /** The version recorded for the active slot, or null. */
    public String version() { return version; }

    /** Makes the named slot active at the given version; the record is replaced only by a complete file. */
    public void pointAt(String slotName, String version) throws IOException {
        Updater.write(new File(webRoot, RECORD), (slotName + "\n" + version + "\n").getBytes("UTF-8"));
    }

    /** The file's whole text, as UTF-8. */
    public static String readText(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
