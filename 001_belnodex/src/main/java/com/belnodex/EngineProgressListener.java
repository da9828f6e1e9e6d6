/*
 * Bridges engine callbacks onto the Swing event thread. Each callback wraps its arguments in an
 * update Runnable and queues it with invokeLater. The AtomicInteger is shared across every
 * FileResultUpdate as the running count of completed files.
 */
package com.belnodex;

import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

class EngineProgressListener implements Main.BugFixerEngine.ProgressListener {

    final Main.MainWindow window;
    private final Main.BugFixerEngine engine;
    private final AtomicInteger completedFiles;

    EngineProgressListener(Main.MainWindow window, Main.BugFixerEngine engine,
                           AtomicInteger completedFiles) {
        this.window         = window;
        this.engine         = engine;
        this.completedFiles = completedFiles;
    }

    @Override
    public void onFileStart(int idx, int total, String path) {
        SwingUtilities.invokeLater(new FileStartUpdate(this, path));
    }

    @Override
    public void onFileResult(String path, Main.BugFixerEngine.FileResult r, String detail) {
        SwingUtilities.invokeLater(
                new FileResultUpdate(this, r, path, detail, completedFiles, engine));
    }

    @Override
    public void onDone(int fixed, int skipped, int errors) {
        SwingUtilities.invokeLater(new DoneUpdate(this, engine, errors, fixed, skipped));
    }
}
