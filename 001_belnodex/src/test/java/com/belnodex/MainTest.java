/*
 * Drives the window as a user would, clicking its buttons on the event thread against a local
 * Messages API server on a free port, and checks table rows, rewritten files, labels and log. Each
 * test writes its files into a fresh temporary folder, and run clicks a button then waits until
 * Start is enabled again. The server takes a credit value, and restartApi swaps in a new one to
 * exhaust or refill it.
 */
package com.belnodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.europesoftwares.stubs.MessagesApiStub;
import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job through the window, against the Messages API stand-in on a free port. */
class MainTest {

    @TempDir
    Path dir;
    HttpServer api;
    Main.MainWindow w;

    @BeforeEach
    void open() throws Exception {
        // Port 0 lets the server pick a free port; the second argument is the credit, and the
        // pause test uses 1 to run out.
        api = MessagesApiStub.start(0, 1_000_000);
        // The window is built and filled on the event thread, and its base URL pointed at the
        // local server.
        SwingUtilities.invokeAndWait(() -> {
            w = new Main.MainWindow();
            w.cfg.baseUrl = url(api);
            w.txtFolder.setText(dir.toString());
            w.txtApiKey.setText("test-key");
        });
    }

    @AfterEach
    void close() throws Exception {
        api.stop(0);
        SwingUtilities.invokeAndWait(w::dispose);
    }

    /**
     * A.java has trailing spaces to remove, B.java is already correct and C.java imports a package
     * nothing provides, so C gets a library row and an unchanged row; the jar is indexed but not
     * queued, giving Files : 3.
     */
    @Test
    void runFixesChangedFilesSkipsCleanOnesAndNamesMissingLibraries() throws Exception {
        project();
        run(w.btnStart);
        // Sorted because the two workers finish in any order.
        assertEquals(List.of("A.java OK Corrige", "B.java o Inchange", "C.java ! Librairie",
                             "C.java o Inchange"), sorted(rows()));
        assertEquals("package p;\nimport java.util.List;\nclass A {\n}\n", read("p/A.java"));
        assertEquals("import p.A;\nimport org.lib.Thing;\nclass B {}\n", read("B.java"));
        SwingUtilities.invokeAndWait(() -> {
            assertEquals("OK Termine - 1 corrige(s), 2 inchange(s), 0 erreur(s).", w.lblStatus.getText());
            assertEquals("Corriges : 1", w.lblFixed.getText());
            assertEquals("Fichiers : 3", w.lblFiles.getText());
            assertEquals(100, w.progressBar.getValue());
            // The missing wildcard import is logged with its .* restored.
            assertTrue(w.txtLog.getText().contains("org.absent.*"), w.txtLog.getText());
        });
    }

    /**
     * With credit 1 one file is done, at least one fails and Start turns into > Reprendre; against
     * a new server with ample credit, resuming finishes the rest, and each file appears as done
     * once, so the finished one is not sent again.
     */
    @Test
    void creditRunOutPausesThenResumeFinishesTheRest() throws Exception {
        project();
        restartApi(1);
        run(w.btnStart);
        assertEquals("> Reprendre", w.btnStart.getText());
        assertEquals("En pause - tokens insuffisants", w.progressBar.getString());
        assertEquals(1, done(rows()).size());
        assertTrue(rows().stream().anyMatch(r -> r.endsWith("X Erreur")));
        restartApi(1_000_000);
        run(w.btnStart);
        assertEquals("> Lancer", w.btnStart.getText());
        assertEquals(List.of("A.java", "B.java", "C.java"), sorted(done(rows())));
    }

    /**
     * Four files against a server that holds each request until released: Stop must cancel the
     * requests in flight, and queued files must leave no row, so every row is cancelled and no
     * file changes.
     */
    @Test
    void stopCancelsFilesInFlightAndQueuedOnesNeverStart() throws Exception {
        for (int i = 0; i < 4; i++) write("F" + i + ".java", "class F {   }\n");
        // arrived proves a request is in flight before Stop; release frees the held handlers
        // afterwards so the server can stop.
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer hang = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hang.createContext("/", ex -> {
            arrived.countDown();
            try {
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ex.close();
        });
        hang.start();
        try {
            w.cfg.baseUrl = url(hang);
            click(w.btnStart);
            assertTrue(arrived.await(30, TimeUnit.SECONDS));
            String[] status = new String[1];
            // Stop is clicked and the status read in one event-thread task, so no later update can
            // replace Arret demande... in between.
            SwingUtilities.invokeAndWait(() -> {
                w.btnStop.doClick();
                status[0] = w.lblStatus.getText();
            });
            assertEquals("Arret demande...", status[0]);
            await(() -> w.btnStart.isEnabled());
        } finally {
            release.countDown();
            hang.stop(0);
        }
        List<String> rows = rows();
        // At most THREADS rows, one for each worker that had a request in flight.
        assertTrue(rows.size() >= 1 && rows.size() <= Main.BugFixerEngine.Config.THREADS, rows.toString());
        assertTrue(rows.stream().allMatch(r -> r.endsWith("X Annule")), rows.toString());
        for (int i = 0; i < 4; i++) assertEquals("class F {   }\n", read("F" + i + ".java"));
    }

    /**
     * After a full run, B.java is deleted and A.java gets new trailing spaces; retrying the A and
     * B rows appends two rows after the first four, A corrected and B missing.
     */
    @Test
    void retrySelectionRunsTheSelectedRowsAndMarksDeletedFilesMissing() throws Exception {
        project();
        run(w.btnStart);
        Files.delete(dir.resolve("B.java"));
        write("p/A.java", "class A { }  \n");
        SwingUtilities.invokeAndWait(() -> {
            for (int r = 0; r < w.tableModel.getRowCount(); r++) {
                // Column 0 holds the file name; both C.java rows stay unselected.
                if (!w.tableModel.getValueAt(r, 0).equals("C.java")) w.resultTable.addRowSelectionInterval(r, r);
            }
        });
        run(w.btnRetrySelected);
        List<String> rows = rows();
        assertEquals(List.of("A.java OK Corrige", "B.java ! Manquant"), sorted(rows.subList(4, rows.size())));
        assertEquals("class A { }\n", read("p/A.java"));
    }

    /**
     * Restart clears the first run's rows and counts: A, now clean, is unchanged and B, given a
     * trailing tab, is corrected, so the count is 1 again.
     */
    @Test
    void restartClearsTheTableAndRunsTheWholeFolderAgain() throws Exception {
        project();
        run(w.btnStart);
        write("B.java", "class B {\t\n}\n");
        run(w.btnRestart);
        assertEquals(List.of("A.java o Inchange", "B.java OK Corrige", "C.java ! Librairie",
                             "C.java o Inchange"), sorted(rows()));
        assertEquals("Corriges : 1", w.lblFixed.getText());
    }

    /**
     * Refused starts show a dialog, create no engine and add no rows; then a 2-token limit cuts
     * every answer short, so every file errors, none is rewritten and the status turns red.
     */
    @Test
    void mistakesShowAnErrorAndWriteNothing() throws Exception {
        project();
        SwingUtilities.invokeAndWait(() -> w.txtFolder.setText(dir.resolve("absent").toString()));
        click(w.btnStart);
        assertTrue(dialog().contains("dossier source existant"));
        SwingUtilities.invokeAndWait(() -> {
            w.txtFolder.setText(dir.toString());
            w.txtApiKey.setText("");
        });
        click(w.btnStart);
        assertTrue(dialog().contains("cle API"));
        assertNull(w.activeEngine);
        assertEquals(0, rows().size());

        // An answer longer than max_tokens is cut off: an error, and the file stays as it was.
        SwingUtilities.invokeAndWait(() -> {
            w.txtApiKey.setText("test-key");
            w.spnMaxTokens.setValue(2);
        });
        run(w.btnStart);
        assertEquals(List.of("A.java X Erreur", "B.java X Erreur", "C.java ! Librairie", "C.java X Erreur"),
                     sorted(rows()));
        assertEquals("package p;\nimport java.util.List;\nclass A {   \n}\n", read("p/A.java"));
        assertEquals(Main.MainWindow.C_ERROR, w.lblStatus.getForeground());
    }

    /** A file with trailing spaces, a clean one using a project class and a jar's class, and one
     *  importing a package that no jar holds. */
    private void project() throws Exception {
        write("p/A.java", "package p;\nimport java.util.List;\nclass A {   \n}\n");
        write("B.java", "import p.A;\nimport org.lib.Thing;\nclass B {}\n");
        write("C.java", "import org.absent.*;\nclass C {}\n");
        Files.createDirectories(dir.resolve("lib"));
        // The jar holds one empty entry named org/lib/Thing.class, enough for B's import to
        // resolve.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("lib/lib.jar")))) {
            jar.putNextEntry(new JarEntry("org/lib/Thing.class"));
        }
    }

    /**
     * The server is replaced rather than reset, and the window pointed at its new port.
     */
    private void restartApi(long credit) throws Exception {
        api.stop(0);
        api = MessagesApiStub.start(0, credit);
        w.cfg.baseUrl = url(api);
    }

    private static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void write(String name, String text) throws Exception {
        Files.createDirectories(dir.resolve(name).getParent());
        Files.writeString(dir.resolve(name), text);
    }

    private String read(String name) throws Exception {
        return Files.readString(dir.resolve(name));
    }

    /** Clicks later, so that a dialog it opens doesn't hold the test. */
    private static void click(JButton b) {
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Clicks and waits for the run to end. */
    private void run(JButton b) throws Exception {
        click(b);
        await(() -> w.btnStart.isEnabled());
    }

    /**
     * Polls every 20 ms for up to 30 seconds, evaluating the condition on the event thread as
     * Swing requires.
     */
    private static void await(BooleanSupplier condition) throws Exception {
        boolean[] ok = new boolean[1];
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30); !ok[0]; Thread.sleep(20)) {
            // Fails the test instead of hanging when the condition never comes true.
            assertTrue(System.nanoTime() < end, "timed out");
            SwingUtilities.invokeAndWait(() -> ok[0] = condition.getAsBoolean());
        }
    }

    /** Closes the error dialog and gives its message. */
    private static String dialog() throws Exception {
        String[] msg = new String[1];
        await(() -> {
            for (Window win : Window.getWindows()) {
                if (win instanceof JDialog && win.isShowing()) {
                    // The test takes the first child of the dialog's content pane to be the
                    // JOptionPane and reads its message.
                    msg[0] = String.valueOf(((JOptionPane) ((JDialog) win).getContentPane().getComponent(0)).getMessage());
                    win.dispose();
                }
            }
            // Keeps polling until some dialog has been found and closed.
            return msg[0] != null;
        });
        return msg[0];
    }

    /** Each row as "name result". */
    private List<String> rows() throws Exception {
        List<String> rows = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            for (int r = 0; r < w.tableModel.getRowCount(); r++) {
                rows.add(w.tableModel.getValueAt(r, 0) + " " + w.tableModel.getValueAt(r, 1));
            }
        });
        return rows;
    }

    /** The names of the rows fixed or unchanged. */
    private static List<String> done(List<String> rows) {
        // The name is the text before the first space, such as A.java from A.java OK Corrige.
        return rows.stream().filter(r -> r.endsWith("OK Corrige") || r.endsWith("o Inchange"))
                .map(r -> r.split(" ")[0]).collect(Collectors.toList());
    }

    private static List<String> sorted(List<String> list) {
        return list.stream().sorted().collect(Collectors.toList());
    }
}
