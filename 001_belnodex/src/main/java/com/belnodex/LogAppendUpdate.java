/*
 * Carries one log message and its error flag, so LogHandler can append it to the window's log
 * later on the event thread.
 */
package com.belnodex;

class LogAppendUpdate implements Runnable {

    final LogHandler handler;
    private final String msg;
    private final boolean err;

    LogAppendUpdate(LogHandler handler, String msg, boolean err) {
        this.handler = handler;
        this.msg     = msg;
        this.err     = err;
    }

    @Override
    public void run() {
        handler.window.appendLog(msg, err);
    }
}
