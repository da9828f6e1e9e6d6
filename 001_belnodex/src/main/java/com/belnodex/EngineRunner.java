/*
 * Runnable for a background thread that runs the engine over one source directory. Any exception
 * escaping engine.run is handed to the event thread as an EngineErrorUpdate, so the window's
 * buttons are reset.
 */
package com.belnodex;

import java.io.File;

import javax.swing.SwingUtilities;

class EngineRunner implements Runnable {

    final Main.MainWindow window;
    private final Main.BugFixerEngine engine;
    private final File sourceDir;

    EngineRunner(Main.MainWindow window, Main.BugFixerEngine engine, File sourceDir) {
        this.window    = window;
        this.engine    = engine;
        this.sourceDir = sourceDir;
    }

    @Override
    public void run() {
        try {
            engine.run(sourceDir);
        } catch (Exception ex) {
            SwingUtilities.invokeLater(new EngineErrorUpdate(this, ex));
        }
    }
}
