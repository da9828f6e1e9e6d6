/*
 * End-of-run UI update, posted to the event thread by EngineProgressListener.onDone. It marks the
 * window idle, resets the buttons and syncs the token spinner. It then shows either a
 * paused-for-tokens state or a completion summary with counts.
 */
package com.belnodex;

import java.awt.Color;

class DoneUpdate implements Runnable {

    final EngineProgressListener listener;
    private final Main.BugFixerEngine engine;
    private final int errors;
    private final int fixed;
    private final int skipped;

    /**
     * The argument order here is errors, fixed, skipped, which differs from onDone's order of
     * fixed, skipped, errors.
     */
    DoneUpdate(EngineProgressListener listener, Main.BugFixerEngine engine,
               int errors, int fixed, int skipped) {
        this.listener = listener;
        this.engine   = engine;
        this.errors   = errors;
        this.fixed    = fixed;
        this.skipped  = skipped;
    }

    @Override
    public void run() {
        // Clears running and activeEngine before the controls are re-enabled, so a new start sees
        // an idle window.
        listener.window.running = false;
        listener.window.activeEngine = null;
        listener.window.btnStart.setEnabled(true);
        listener.window.btnRestart.setEnabled(true);
        listener.window.btnRetrySelected.setEnabled(true);
        listener.window.btnStop.setEnabled(false);
        // Puts the engine config's current maxTokens value into the spinner.
        listener.window.spnMaxTokens.setValue(engine.cfg.maxTokens);

        // When paused, the progress bar keeps its last value and Start becomes Resume. The early
        // return skips the 100% mark and the summary.
        if (engine.pausedForTokens) {
            listener.window.progressBar.setString("En pause - tokens insuffisants");
            listener.window.btnStart.setText("> Reprendre");
            listener.window.setStatus(
                    "En pause : rechargez le quota Anthropic puis cliquez sur Reprendre.",
                    Main.MainWindow.C_WARN);
            return;
        }

        listener.window.progressBar.setValue(100);
        listener.window.progressBar.setString("Termine");
        listener.window.btnStart.setText("> Lancer");
        // Any error wins, then any fix, otherwise the dim colour. For example, errors=1 and
        // fixed=3 gives the error colour, while errors=0 and fixed=3 gives the success colour.
        Color sc = errors > 0 ? Main.MainWindow.C_ERROR
                              : (fixed > 0 ? Main.MainWindow.C_SUCCESS
                                           : Main.MainWindow.C_TEXT_DIM);
        listener.window.setStatus(
                "OK Termine - " + fixed + " corrige(s), " + skipped +
                " inchange(s), " + errors + " erreur(s).", sc);
    }
}
