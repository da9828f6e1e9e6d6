/*
 * Event-thread update for a stop request. It marks the window not running, disables Stop and shows
 * a warning status. All other buttons are left unchanged.
 */
package com.belnodex;

class StopRequestUpdate implements Runnable {

    final Main.MainWindow window;

    StopRequestUpdate(Main.MainWindow window) {
        this.window = window;
    }

    @Override
    public void run() {
        window.running = false;
        window.btnStop.setEnabled(false);
        window.setStatus("Arret demande...", Main.MainWindow.C_WARN);
    }
}
