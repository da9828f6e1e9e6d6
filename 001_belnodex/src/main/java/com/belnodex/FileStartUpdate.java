/*
 * Shows the file currently being processed in the status line, using the accent colour. Only the
 * last path segment is displayed.
 */
package com.belnodex;

import java.io.File;

class FileStartUpdate implements Runnable {

    final EngineProgressListener listener;
    private final String          path;

    FileStartUpdate(EngineProgressListener listener, String path) {
        this.listener = listener;
        this.path     = path;
    }

    @Override
    public void run() {
        listener.window.setStatus("Traitement : " +
                new File(path).getName(), Main.MainWindow.C_ACCENT);
    }
}
