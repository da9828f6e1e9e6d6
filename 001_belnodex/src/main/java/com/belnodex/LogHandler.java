/*
 * java.util.logging handler that sends every record to the window's log, marking WARNING and above
 * as errors. It appends directly when already on the event thread and otherwise queues a
 * LogAppendUpdate, so Swing is only touched from that thread.
 */
package com.belnodex;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.SwingUtilities;

class LogHandler extends Handler {

    final Main.MainWindow window;

    LogHandler(Main.MainWindow window) {
        this.window = window;
        setLevel(Level.ALL);
    }

    @Override
    public void publish(LogRecord r) {
        if (r == null) return;
        // This is the raw message with no formatter applied, so parameter placeholders stay
        // unfilled.
        String msg     = r.getMessage();
        boolean isErr  = r.getLevel().intValue() >= Level.WARNING.intValue();
        if (SwingUtilities.isEventDispatchThread()) {
            window.appendLog(msg, isErr);
        } else {
            SwingUtilities.invokeLater(new LogAppendUpdate(this, msg, isErr));
        }
    }

    @Override
    public void flush() {}
    @Override
    public void close() {}
}
