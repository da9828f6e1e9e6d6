/*
 * Processes one file of a run. Unless the engine is cancelled or paused for tokens, it notifies
 * the listener that the file is starting and then calls processFile. The flags are read when the
 * task runs, so tasks that start after a stop or pause do nothing.
 */
package com.belnodex;

import java.io.File;

class FileStartTask implements Runnable {

    final Main.BugFixerEngine engine;
    private final int        fileIndex;
    private final int        total;
    private final File       file;

    FileStartTask(Main.BugFixerEngine engine, int fileIndex, int total, File file) {
        this.engine    = engine;
        this.fileIndex = fileIndex;
        this.total     = total;
        this.file      = file;
    }

    @Override
    public void run() {
        if (!engine.cancelled && !engine.pausedForTokens) {
            if (engine.listener != null)
                engine.listener.onFileStart(fileIndex, total,
                        file.getAbsolutePath());
            engine.processFile(file, fileIndex, total);
        }
    }
}
