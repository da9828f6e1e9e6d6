/*
 * Drives the Swing window from the test thread. Buttons are clicked with invokeLater so that modal
 * file choosers and message dialogs can open without blocking the test. The helpers then find
 * those dialogs among the open windows, answer them on the event thread, and poll until labels,
 * tables or buttons show the expected state. Every read or write of Swing state goes through on,
 * which runs it with invokeAndWait and rethrows any exception it threw. Each test builds its input
 * files under a JUnit temporary folder.
 */
package com.velterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @Test
    void analyzesTheChosenFolderIntoCardsTablesAndCharts(@TempDir Path dir) throws Exception {
        Main m = analyzed(dir);
        List<String> cards = new ArrayList<>();
        // Each card is read as a container whose second child (index 1) is the label holding its
        // value, kept in card order.
        for (Component c : m.cards) cards.add(((JLabel) ((Container) c).getComponent(1)).getText());
        // "2,00" is a value written with two decimals and a comma as separator; the others are
        // plain integers.
        assertEquals(List.of("1", "7", "5", "1", "1", "1", "1", "2,00", "1", "1", "0"), cards);
        assertEquals("Java", m.languageModel.getValueAt(0, 0));
        assertEquals(1L, m.languageModel.getValueAt(0, 1));
        assertEquals(1, m.fileModel.getRowCount());
        assertEquals(dir.resolve("A.java").toString(), m.fileModel.getValueAt(0, 0));
        // The code chart holds A.java's five code lines, while the file chart counts one Java
        // file.
        assertEquals(Map.of("Java", 5), data(m.codeChart));
        assertEquals(Map.of("Java", 1), data(m.fileChart));
        assertEquals(Map.of("PNG", 1), data(m.imageChart));
        // logo.png has 2048 bytes, so the size chart shows 2 for PNG (2048 / 1024), beside a count
        // of 1 in the image chart.
        assertEquals(Map.of("PNG", 2), data(m.imageSizeChart));
    }

    @Test
    void exportsWriteTheirFilesAndReportErrors(@TempDir Path dir) throws Exception {
        Main m = analyzed(dir);
        // Paths line up with exportButtons by index: the code file table, the image table, then
        // the text report.
        Path[] out = {dir.resolve("f.csv"), dir.resolve("i.csv"), dir.resolve("r.txt")};
        for (int i = 0; i < 3; i++) {
            click(m.exportButtons[i]);
            choose(out[i]);
            String written = "Fichier ecrit : " + out[i];
            // Waiting for each export's status message ensures the file is fully written before
            // the next click and before the files are read below.
            waitFor(() -> m.status.getText().equals(written));
        }
        // The rows are semicolon-separated, and the last column is read with Files.size rather
        // than written out.
        assertEquals(List.of("Fichier;Langage;Lignes totales;Lignes de code;Commentaires;Lignes vides;Classes;Methodes;Complexite;Taille (octets)",
                dir.resolve("A.java") + ";Java;7;5;1;1;1;1;2;" + Files.size(dir.resolve("A.java"))), Files.readAllLines(out[0]));
        assertEquals(List.of("Fichier;Format;Taille (octets)", dir.resolve("logo.png") + ";PNG;2048"), Files.readAllLines(out[1]));
        assertTrue(Files.readAllLines(out[2]).contains("Fichiers analyses     : 1"));
        click(m.exportButtons[0]);
        // A path inside a folder that does not exist makes the write fail, and the failure has to
        // surface as a message dialog.
        choose(dir.resolve("absent/f.csv"));
        assertTrue(message().startsWith("Erreur d'export"));
    }

    @Test
    void cancelEndsTheRunEarly(@TempDir Path dir) throws Exception {
        // Reading a fifo waits for a writer, so the walk holds on whichever comes first.
        File[] fifos = {dir.resolve("a.java").toFile(), dir.resolve("b.java").toFile()};
        List<CompletableFuture<FileOutputStream>> writers = new ArrayList<>();
        for (File f : fifos) {
            // mkfifo must exit with 0, so this test needs a system that has that command.
            assertEquals(0, new ProcessBuilder("mkfifo", f.getPath()).start().waitFor());
            // Opening a fifo for writing blocks until a reader opens it, so each open runs on its
            // own new thread and finishes only once the analysis opens that fifo.
            writers.add(CompletableFuture.supplyAsync(() -> {
                try {
                    return new FileOutputStream(f);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }, r -> new Thread(r).start()));
        }
        Main m = on(Main::new);
        on(() -> { m.folderField.setText(dir.toString()); return null; });
        click(m.analyzeButton);
        CompletableFuture.anyOf(writers.toArray(new CompletableFuture[0])).get(30, TimeUnit.SECONDS);
        // The index of the fifo the analysis is reading; the other one stays unopened.
        int opened = writers.get(0).isDone() ? 0 : 1;
        on(() -> { m.cancelButton.doClick(); return null; });
        // Closing the writer gives the blocked read end-of-file, so the file being read completes
        // and the cancel can take effect.
        writers.get(opened).get().close();
        waitFor(() -> m.exportButtons[0].isEnabled());
        // Only the fifo read before the cancel is counted.
        assertEquals(1, m.fileModel.getRowCount());
        assertTrue(m.status.getText().startsWith("Analyse annulee"));
        // Opening the unread fifo releases its still-blocked writer thread, which is then closed,
        // so no thread is left waiting.
        new FileInputStream(fifos[1 - opened]).close();
        writers.get(1 - opened).get().close();
    }

    @Test
    void emptyFieldsAndMissingFolderOnlyShowAMessage(@TempDir Path dir) throws Exception {
        Main m = on(Main::new);
        click(m.analyzeButton);
        assertEquals("Indiquez un dossier et des extensions.", message());
        // A list made only of a comma and spaces counts as no extensions at all.
        on(() -> { m.folderField.setText(dir.toString()); m.extensionsField.setText(" , "); return null; });
        click(m.analyzeButton);
        assertEquals("Indiquez un dossier et des extensions.", message());
        on(() -> { m.folderField.setText(dir.resolve("absent").toString()); m.extensionsField.setText("java"); return null; });
        click(m.analyzeButton);
        assertEquals("Dossier introuvable : " + dir.resolve("absent"), message());
        // After these refusals, analysis can still be started and export is still off.
        assertTrue(on(() -> m.analyzeButton.isEnabled() && !m.exportButtons[0].isEnabled()));
    }

    /** The window as main builds it, its folder picked with Parcourir and analyzed. */
    private static Main analyzed(Path dir) throws Exception {
        // Seven lines: one comment line, one blank and five code lines, the same sample as in
        // CodeAnalyzerTest.
        Files.writeString(dir.resolve("A.java"), "// commentaire\n\npublic class A {\n    public void run() {\n        if (x) { y(); }\n    }\n}\n");
        Files.write(dir.resolve("logo.png"), new byte[2048]);
        // A file that is neither code nor image, counted among the other files.
        Files.writeString(dir.resolve("notes.dat"), "donnees");
        Main m = on(Main::new);
        click(m.browseButton);
        choose(dir);
        // Export stays disabled until an analysis has run.
        assertFalse(on(() -> m.exportButtons[0].isEnabled()));
        click(m.analyzeButton);
        // The first export button turning on marks the end of the analysis.
        waitFor(() -> m.exportButtons[0].isEnabled());
        return m;
    }

    private static Object data(Component chart) throws Exception {
        // Reads the chart's private field named data by reflection.
        Field f = chart.getClass().getDeclaredField("data");
        f.setAccessible(true);
        return f.get(chart);
    }

    private static void click(JButton b) {
        // invokeLater returns at once, so a modal dialog that the click opens does not block the
        // test thread.
        SwingUtilities.invokeLater(b::doClick);
    }

    private static void choose(Path file) throws Exception {
        JFileChooser chooser = shown(JFileChooser.class);
        // approveSelection closes the chooser as if its approve button were pressed, with the
        // given file selected.
        on(() -> { chooser.setSelectedFile(file.toFile()); chooser.approveSelection(); return null; });
    }

    private static String message() throws Exception {
        JOptionPane pane = shown(JOptionPane.class);
        // Setting a value closes a dialog that JOptionPane built, which lets the call that showed
        // it return.
        return on(() -> { pane.setValue(JOptionPane.OK_OPTION); return String.valueOf(pane.getMessage()); });
    }

    /** Waits for a dialog holding a component of this type, and returns that component. */
    private static <T> T shown(Class<T> type) throws Exception {
        // Only showing dialogs are searched, so a chooser or pane already closed is not found
        // again.
        List<T> found = new ArrayList<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) find(w, type, found);
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    /**
     * Depth-first, adding the container itself before its children.
     */
    private static <T> void find(Component c, Class<T> type, List<T> found) {
        if (type.isInstance(c)) found.add(type.cast(c));
        if (c instanceof Container) for (Component k : ((Container) c).getComponents()) find(k, type, found);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives the condition 30 seconds, checked on the event thread every 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!on(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timeout");
            Thread.sleep(20);
        }
    }

    private static <T> T on(Callable<T> task) throws Exception {
        List<T> result = new ArrayList<>();
        Exception[] error = {null};
        // Catching inside the task lets the test see the task's own exception instead of the
        // InvocationTargetException that invokeAndWait would wrap it in; the list also carries a
        // null result.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.add(task.call());
            } catch (Exception e) {
                error[0] = e;
            }
        });
        if (error[0] != null) throw error[0];
        return result.get(0);
    }
}
