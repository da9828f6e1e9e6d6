/*
 * Records one file's outcome on the event thread. It appends a row with the name, label, detail
 * and full path, and advances the shared completion counter. It then updates the progress bar,
 * scrolls to the new row and refreshes the stats labels.
 */
package com.belnodex;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

class FileResultUpdate implements Runnable {

    final EngineProgressListener listener;
    private final Main.BugFixerEngine.FileResult result;
    private final String  path;
    private final String  detail;
    private final AtomicInteger completedFiles;
    private final Main.BugFixerEngine engine;

    FileResultUpdate(EngineProgressListener listener,
                     Main.BugFixerEngine.FileResult result, String path,
                     String detail, AtomicInteger completedFiles,
                     Main.BugFixerEngine engine) {
        this.listener       = listener;
        this.result         = result;
        this.path           = path;
        this.detail         = detail;
        this.completedFiles = completedFiles;
        this.engine         = engine;
    }

    @Override
    public void run() {
        String resultLabel;
        switch (result) {
            case FIXED:
                resultLabel = "OK Corrige";
                break;
            case SKIPPED:
                resultLabel = "o Inchange";
                break;
            case ERROR:
                resultLabel = "X Erreur";
                break;
            case CANCELLED:
                resultLabel = "X Annule";
                break;
            case MISSING:
                resultLabel = "! Manquant";
                break;
            case LIBRARY_MISSING:
                resultLabel = "! Librairie";
                break;
            default:
                // Any enum constant not listed above falls back to its raw name as the label.
                resultLabel = result.name();
        }
        listener.window.tableModel.addRow(
                new Object[]{ new File(path).getName(), resultLabel,
                              detail, path });
        // MISSING and LIBRARY_MISSING rows are added to the table but don't count toward progress.
        // For them the current count is only re-read, so the bar reflects files actually
        // processed.
        int completed = completedFiles.get();
        if (result != Main.BugFixerEngine.FileResult.MISSING &&
            result != Main.BugFixerEngine.FileResult.LIBRARY_MISSING) {
            completed = completedFiles.incrementAndGet();
        }
        // The denominator is clamped to at least 1, so a totalFiles of 0 doesn't divide by zero.
        // For example, 3 of 8 gives 37.5, truncated to 37.
        int pct = (int) (completed * 100.0 / Math.max(1, engine.totalFiles));
        listener.window.progressBar.setValue(pct);
        listener.window.progressBar.setString(
                completed + " / " + engine.totalFiles);
        // The last model row is converted to a view index because the table may be sorted or
        // filtered. A result of -1 means a filter hides the row, and no scrolling happens.
        int viewRow = listener.window.resultTable.convertRowIndexToView(
                listener.window.tableModel.getRowCount() - 1);
        if (viewRow >= 0) {
            listener.window.resultTable.scrollRectToVisible(
                    listener.window.resultTable.getCellRect(viewRow, 0, true));
        }
        listener.window.updateStatsLabels(engine);
    }
}
