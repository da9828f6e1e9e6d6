/*
 * Runs on the event thread after the engine run throws. It marks the window not running,
 * re-enables Start, Restart and Retry, disables Stop, and passes the exception message to
 * showError.
 */
package com.belnodex;

class EngineErrorUpdate implements Runnable {

    final EngineRunner runner;
    private final Exception ex;

    EngineErrorUpdate(EngineRunner runner, Exception ex) {
        this.runner = runner;
        this.ex     = ex;
    }

    @Override
    public void run() {
        runner.window.running = false;
        runner.window.btnStart.setEnabled(true);
        runner.window.btnRestart.setEnabled(true);
        runner.window.btnRetrySelected.setEnabled(true);
        runner.window.btnStop.setEnabled(false);
        runner.window.showError("Erreur inattendue :\n" + ex.getMessage());
    }
}
