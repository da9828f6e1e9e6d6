/*
 * Drives the encryption window in this same JVM. openWindow starts Main and polls until a showing
 * JFrame holds a CoffrePanel, then writes a docs folder with two small files into the shared
 * temporary directory. Each test calls run, which fills the form on the event thread, clicks
 * Lancer, waits for the resulting dialog by its title and returns that dialog's message. The tests
 * run in their declared order and share state: the second decrypts the docs.coffre made by the
 * first, and the third reuses that archive with a wrong key.
 */
package com.syvaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The window as Main opens it with no arguments; each test answers the dialog it brings up. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CoffrePanelTest {
    /**
     * Static, so JUnit makes one directory for the whole class and the archive written by one test
     * is still there for the next.
     */
    @TempDir
    static Path dir;
    /**
     * Set once in openWindow and read by every test and helper.
     */
    static Main.CoffrePanel panel;

    @BeforeAll
    static void openWindow() throws Exception {
        Main.main(new String[0]);
        // Polls every 50 ms, up to 60 s, for the first showing JFrame whose content pane is a
        // CoffrePanel.
        panel = await(() -> Arrays.stream(Window.getWindows())
                .filter(w -> w.isShowing() && w instanceof JFrame && ((JFrame) w).getContentPane() instanceof Main.CoffrePanel)
                .map(w -> (Main.CoffrePanel) ((JFrame) w).getContentPane()).findFirst().orElse(null));
        Path docs = Files.createDirectories(dir.resolve("docs"));
        Files.writeString(docs.resolve("a.txt"), "alpha");
        Files.writeString(docs.resolve("b.txt"), "beta");
    }

    @AfterAll
    static void closeWindow() throws Exception {
        // Disposes the window found in openWindow, on the event thread.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(panel).dispose());
    }

    @Test
    @Order(1)
    void encryptsFolder() throws Exception {
        assertEquals("Chiffrement termine.", run("Chiffrer", "docs", "docs.coffre", "secret", "Operation terminee"));
        assertEquals(100, panel.progressBar.getValue());
        assertTrue(Files.size(dir.resolve("docs.coffre")) > 47);
    }

    @Test
    @Order(2)
    void decryptsThatArchive() throws Exception {
        // Uses the docs.coffre from test 1; the restored folder keeps its own name, so the files
        // land under restored/docs.
        assertEquals("Dechiffrement termine.", run("Dechiffrer", "docs.coffre", "restored", "secret", "Operation terminee"));
        assertEquals("alpha", Files.readString(dir.resolve("restored/docs/a.txt")));
        assertEquals("beta", Files.readString(dir.resolve("restored/docs/b.txt")));
    }

    @Test
    @Order(3)
    void reportsMistakes() throws Exception {
        // A wrong key must fail without leaving a docs folder in the destination.
        assertEquals("Cle incorrecte ou fichier chiffre corrompu.", run("Dechiffrer", "docs.coffre", "wrong", "faux", "Erreur"));
        assertFalse(Files.exists(dir.resolve("wrong/docs")));
        String status = panel.statusLabel.getText();
        // An empty destination is caught before any work starts: the status label keeps its
        // earlier text and Lancer stays enabled.
        assertEquals("Source, destination et cle sont obligatoires.", run("Chiffrer", "docs", "", "secret", "Information manquante"));
        assertEquals(status, panel.statusLabel.getText());
        assertTrue(button("Lancer").isEnabled());
    }

    /** Fills the form, clicks Lancer, and returns the message of the dialog titled title once it is dismissed. */
    static String run(String mode, String source, String destination, String key, String title) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            button(mode).doClick();
            // find lists components depth-first in layout order, so indexes 0, 1 and 2 are source,
            // destination and key as the panel places them.
            List<JTextField> fields = find(panel, JTextField.class);
            // An empty argument stays empty instead of resolving to the temporary directory
            // itself, so the form's own missing-field check is what runs.
            fields.get(0).setText(source.isEmpty() ? "" : dir.resolve(source).toString());
            fields.get(1).setText(destination.isEmpty() ? "" : dir.resolve(destination).toString());
            fields.get(2).setText(key);
        });
        // Queued with invokeLater rather than invokeAndWait, because the click can open a modal
        // dialog that would keep invokeAndWait from returning.
        SwingUtilities.invokeLater(() -> button("Lancer").doClick());
        JDialog dialog = await(() -> Arrays.stream(Window.getWindows())
                .filter(w -> w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle()))
                .map(w -> (JDialog) w).findFirst().orElse(null));
        // The dialog's option pane holds the text; String.valueOf turns its Object message into
        // the returned string.
        String message = String.valueOf(find(dialog, JOptionPane.class).get(0).getMessage());
        SwingUtilities.invokeAndWait(dialog::dispose);
        return message;
    }

    /**
     * Throws NoSuchElementException when no button in the panel carries exactly this text.
     */
    static AbstractButton button(String text) {
        return find(panel, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    /**
     * Walks the tree depth-first, adding each match before searching inside it, so results follow
     * the order in which the containers hold them.
     */
    static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    /**
     * Calls condition on the calling thread every 50 ms until it returns non-null, and fails with
     * timed out once 60 s have passed.
     */
    static <T> T await(Supplier<T> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        T value;
        while ((value = condition.get()) == null) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
        return value;
    }
}
