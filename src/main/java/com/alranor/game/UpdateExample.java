/*
 * A short example of a caller: reads the installed version from the web root's Overlay, runs one
 * update against the given origin and prints what happened.
 * Usage: java -cp target/classes com.alranor.game.UpdateExample <webRoot> <origin>
 */
package com.alranor.game;

import java.io.File;
import java.io.IOException;

public final class UpdateExample {
    private UpdateExample() {}

    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("usage: UpdateExample <webRoot> <origin>");
            System.exit(2);
        }
        File webRoot = new File(args[0]);
        Updater.ORIGIN = args[1];
        try {
            Overlay ov = new Overlay(webRoot);
            ov.load();
            String v = Updater.run(webRoot, ov.version(), null);
            if (v == null) {
                System.out.println("already current: " + ov.version());
                return;
            }
            ov.load();
            System.out.println("updated to " + v + " in " + ov.dir());
        } catch (IOException e) {
            System.err.println("update failed: " + e.getMessage());
            System.exit(1);
        }
    }
}
