/*
 * Drives the two-panel file explorer that Main.main opens in this same JVM, through its real
 * components. The frame and its tables, trees, text fields and text areas are found once in start
 * and shared by every test. Helpers move between folders by double-clicking table rows, open the
 * right-click menu with synthetic mouse events, answer option panes by setting their value, and
 * send key chords through a Robot. Every Swing read runs on the event thread through on, and
 * waitFor polls its condition there. Because the window persists across tests, tests that change
 * specs or views set them back before ending.
 */
package com.tree;

import static java.awt.event.KeyEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.*;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the window that main builds, under Xvfb; dialogs are answered from here. */
class ExplorerTest {

    @TempDir static Path tmp;
    /**
     * The first showing Main frame; start fails after 20 s if none appears.
     */
    static Frame frame;
    static Robot robot;
    static List<JTable> tables;
    static List<JTree> trees;
    static List<JTextField> fields; // filespec, treespec of A, of B, then search
    static List<JTextArea> areas; // viewer, history

    @BeforeAll
    static void start() throws Exception {
        Main.main(new String[0]);
        // The condition both finds the frame and records it, and returns true once one is showing.
        waitFor(() -> { for (Frame f : Frame.getFrames()) if (f instanceof Main && f.isShowing()) frame = f; return frame != null; });
        tables = all(frame, JTable.class);
        trees = all(frame, JTree.class);
        fields = all(frame, JTextField.class);
        areas = all(frame, JTextArea.class);
        robot = new Robot();
    }

    @AfterEach
    void closeDialogs() throws Exception {
        // Answers NO to each option pane still showing, so a dialog left open by one test does not
        // block the next.
        for (JOptionPane p; (p = on(ExplorerTest::pane)) != null; ) answer(p, JOptionPane.NO_OPTION, null);
    }

    static <T> T on(Callable<T> c) throws Exception {
        // Wrapping the call lets its result, or its exception through get, come back to the
        // calling thread.
        FutureTask<T> f = new FutureTask<T>(c);
        SwingUtilities.invokeAndWait(f);
        return f.get();
    }

    static void waitFor(BooleanSupplier c) throws Exception {
        // Each condition check runs on the event thread through on; polls every 50 ms for up to 20
        // s.
        long end = System.currentTimeMillis() + 20000;
        while (!on(c::getAsBoolean)) {
            assertTrue(System.currentTimeMillis() < end, "condition not met in 20 s");
            Thread.sleep(50);
        }
    }

    static <T> List<T> all(Component c, Class<T> type) {
        List<T> out = new ArrayList<T>();
        if (type.isInstance(c)) out.add(type.cast(c));
        // A JMenu keeps its items in its popup menu rather than among its children, so the popup
        // is searched too.
        if (c instanceof JMenu) out.addAll(all(((JMenu) c).getPopupMenu(), type));
        if (c instanceof Container) for (Component k : ((Container) c).getComponents()) out.addAll(all(k, type));
        return out;
    }

    static File mk(String name, String text) throws Exception {
        File f = tmp.resolve(name).toFile();
        f.getParentFile().mkdirs();
        // Null text makes a directory; otherwise the file is written with the given text,
        // replacing any earlier content.
        if (text != null) Files.writeString(f.toPath(), text);
        else f.mkdir();
        return f;
    }

    static List<Object> rows(int p) throws Exception {
        // Column 2 holds the names, so this is the list of names shown in panel p, in display
        // order.
        return on(() -> { List<Object> l = new ArrayList<Object>(); for (int i = 0; i < tables.get(p).getRowCount(); i++) l.add(tables.get(p).getValueAt(i, 2)); return l; });
    }

    static Rectangle cell(int p, String name) throws Exception {
        // indexOf gives -1 for a null name, which is allowed here and maps to a rectangle above
        // the table.
        int row = rows(p).indexOf(name);
        assertTrue(name == null || row >= 0, name + " not listed");
        // For a missing row the rectangle at y -9 puts the event at y -7, outside every row, which
        // counts as a click on empty space.
        return on(() -> row < 0 ? new Rectangle(0, -9, 0, 0) : tables.get(p).getCellRect(row, 2, true));
    }

    static void mouse(int p, String name, int id, int button, int clicks) throws Exception {
        Rectangle r = cell(p, name);
        JTable t = tables.get(p);
        // Button 3 sets the button-3 mask and marks the event as a popup trigger; the point lies 2
        // pixels inside the cell's top-left corner.
        SwingUtilities.invokeAndWait(() -> t.dispatchEvent(new MouseEvent(t, id, 0, button == 3 ? InputEvent.BUTTON3_DOWN_MASK : 0, r.x + 2, r.y + 2, clicks, button == 3, button)));
    }

    static void root(int p) throws Exception {
        // Clearing first makes setSelectionRow(0) fire a selection change even when row 0 is
        // already selected.
        SwingUtilities.invokeAndWait(() -> { trees.get(p).clearSelection(); trees.get(p).setSelectionRow(0); });
    }

    /** Opens the folder in panel p from the root by double-clicks, as a user would. */
    static void go(int p, File dir) throws Exception {
        root(p);
        // Iterating a Path yields its name elements without the root, e.g. /tmp/junit/nav gives
        // tmp, junit, nav; each is double-clicked in turn, which assumes row 0 lists the root
        // those names start from.
        for (Path part : dir.toPath()) mouse(p, part.toString(), MouseEvent.MOUSE_CLICKED, 1, 2);
    }

    /** Right-clicks the row (or empty space if null) of panel p and picks the menu item. */
    static void menu(int p, String row, String item) throws Exception {
        mouse(p, row, MouseEvent.MOUSE_PRESSED, 3, 1);
        // Deferred to the event thread, because the chosen item may open a modal dialog that would
        // keep invokeAndWait from returning.
        SwingUtilities.invokeLater(() -> {
            // The first element of the selected path is the popup that the right-click press
            // opened.
            for (JMenuItem m : all(MenuSelectionManager.defaultManager().getSelectedPath()[0].getComponent(), JMenuItem.class)) {
                if (m.getText().equals(item)) {
                    MenuSelectionManager.defaultManager().clearSelectedPath();
                    m.doClick(0);
                }
            }
        });
        // Waits until the queued click has been handled; a modal dialog opened by the click runs
        // its own event loop, so this call still returns while the dialog is up.
        on(() -> null);
    }

    /** The option pane of a dialog on screen, or null; on the event thread. */
    static JOptionPane pane() {
        // Scans every showing window, dialogs included, and returns the first option pane found.
        for (Window w : Window.getWindows()) if (w.isShowing() && !all(w, JOptionPane.class).isEmpty()) return all(w, JOptionPane.class).get(0);
        return null;
    }

    static JOptionPane waitDialog() throws Exception {
        waitFor(() -> pane() != null);
        return on(ExplorerTest::pane);
    }

    static void answer(JOptionPane p, Object value, String input) throws Exception {
        // Setting the input value before the value lets an input dialog return the typed text, and
        // setting the value closes the pane's dialog.
        SwingUtilities.invokeAndWait(() -> { if (input != null) p.setInputValue(input); p.setValue(value); });
    }

    static void answer(Object value, String input) throws Exception {
        answer(waitDialog(), value, input);
    }

    static void keys(Component c, int... chord) throws Exception {
        SwingUtilities.invokeAndWait(() -> c.requestFocus());
        // Robot key events go to the focus owner, so the chord waits until c has focus.
        waitFor(c::isFocusOwner);
        for (int k : chord) robot.keyPress(k);
        for (int k : chord) robot.keyRelease(k);
        // Waits once the keys are up: a wait between press and release lets the X server repeat.
        robot.waitForIdle();
    }

    static String text(int area) throws Exception {
        return on(areas.get(area)::getText);
    }

    static void set(int field, String text, boolean enter) throws Exception {
        // With enter set, postActionEvent fires the field's action listeners as the Enter key
        // would.
        SwingUtilities.invokeAndWait(() -> { fields.get(field).setText(text); if (enter) fields.get(field).postActionEvent(); });
    }

    @Test
    void navigationByTheTreeThenByDoubleClicks() throws Exception {
        mk("nav/sub/a.txt", "a");
        JTree tree = trees.get(0);
        // Expands the tree one level at a time down to tmp. at starts at the root; each row
        // matching at is expanded and at grows by one name, e.g. / then /tmp then /tmp/junit, and
        // the row for tmp itself is selected instead. Expanded children appear after row i, and
        // getRowCount is read again on each pass, so the same loop reaches them.
        SwingUtilities.invokeAndWait(() -> {
            Path at = tmp.getRoot();
            for (int i = 0; i < tree.getRowCount(); i++) {
                if (at.toFile().equals(((DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent()).getUserObject())) {
                    if (at.equals(tmp)) tree.setSelectionRow(i);
                    else {
                        tree.expandRow(i);
                        at = at.resolve(tmp.getName(at.getNameCount()));
                    }
                }
            }
        });
        // Selecting tmp in the tree lists its folders in panel 0's table.
        assertTrue(rows(0).contains("nav"), rows(0).toString());
        mouse(0, "nav", MouseEvent.MOUSE_CLICKED, 1, 2);
        mouse(0, "sub", MouseEvent.MOUSE_CLICKED, 1, 2);
        assertEquals(List.of("a.txt"), rows(0));
    }

    @Test
    void viewsFilespecTreespecAndSort() throws Exception {
        File views = mk("views/a.txt", "a").getParentFile();
        mk("views/b.dat", "b");
        mk("views/sub/c.txt", "c".repeat(3000));
        go(1, views);
        // Folders are listed first, then files by name.
        assertEquals(List.of("sub", "a.txt", "b.dat"), rows(1));
        set(2, "*.txt", true);
        // The *.txt filespec hides b.dat but keeps the sub folder.
        assertEquals(List.of("sub", "a.txt"), rows(1));
        menu(1, "a.txt", "Showall");
        // Showall adds files from subfolders, here c.txt from sub.
        assertEquals(List.of("sub", "a.txt", "c.txt"), rows(1));
        menu(1, "a.txt", "Taille");
        // Taille orders files by size, so the 3000-byte c.txt comes before the 1-byte a.txt.
        assertEquals(List.of("sub", "c.txt", "a.txt"), rows(1));
        set(3, "*sub", true);
        // The *sub treespec leaves only the sub folder and its file.
        assertEquals(List.of("sub", "c.txt"), rows(1));
        set(3, tmp.getRoot().resolve(tmp.getName(0)) + "*", true);
        // With the treespec set to the root plus tmp's first name and a star, e.g. /tmp*, Global
        // lists a.txt and c.txt from different folders while b.dat stays filtered out.
        menu(1, null, "Global");
        assertTrue(rows(1).containsAll(List.of("a.txt", "c.txt")) && !rows(1).contains("b.dat"), rows(1).toString());
        // Branch, Nom and the two fields set without Enter put back the views and field texts that
        // the other tests start from.
        menu(1, null, "Branch");
        menu(1, null, "Nom");
        set(2, "*.*", false);
        set(3, "*", false);
    }

    @Test
    void autoviewShowsTextAndZipListings() throws Exception {
        File auto = mk("auto/a.txt", "hello").getParentFile();
        // An empty entry named inner.txt is enough for the listing to name it.
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(auto.toPath().resolve("z.zip")))) {
            z.putNextEntry(new ZipEntry("inner.txt"));
        }
        go(0, auto);
        // Row 1 is z.zip, after a.txt; selecting that row alone fills the viewer.
        SwingUtilities.invokeAndWait(() -> tables.get(0).setRowSelectionInterval(1, 1));
        assertTrue(text(0).contains("inner.txt"), text(0));
        SwingUtilities.invokeAndWait(() -> tables.get(0).setRowSelectionInterval(0, 0));
        assertTrue(text(0).contains("hello"), text(0));
    }

    @Test
    void archiveZipMakesAndListsAnArchiveOfTheActivePanel() throws Exception {
        // Panel 1 moves first, so panel 0, moved last, is the active panel.
        go(1, mk("arc2/r.dat", "other").getParentFile());
        File arc = mk("arc/a.txt", "hello").getParentFile();
        go(0, arc);
        menu(0, "a.txt", "Archive ZIP");
        assertTrue(new File(arc, "a.txt.zip").isFile());
        // The same menu item on a .zip lists the archive's contents in the viewer instead of
        // archiving it again.
        menu(0, "a.txt.zip", "Archive ZIP");
        assertTrue(text(0).startsWith("Open archive") && text(0).contains("a.txt"), text(0));
    }

    @Test
    void copyOfAFolderToTheOtherPanelButNotIntoItself() throws Exception {
        File d = mk("copy/d/f.txt", "data").getParentFile();
        // dst is an empty folder; panel 1 shows it as the copy target.
        go(1, mk("copy/dst", null));
        go(0, d.getParentFile());
        menu(0, "d", "Copy vers l'autre panneau");
        waitFor(() -> areas.get(1).getText().contains("Copy done"));
        assertEquals("data", Files.readString(tmp.resolve("copy/dst/d/f.txt")));
        // With the other panel inside d itself, copying d there is refused and no d/d is made.
        go(1, d);
        menu(0, "d", "Copy vers l'autre panneau");
        assertTrue(text(1).contains("Copy refusee"));
        assertFalse(new File(d, "d").exists());
    }

    @Test
    void deleteRenameMakedirGraftAndPruneOnAMadeFolder() throws Exception {
        File ops = mk("ops/x.txt", "x").getParentFile();
        mk("ops/y.txt", "y");
        mk("ops/w.txt", "w");
        mk("ops/g/in.txt", "g");
        File keep = mk("out/keep.txt", "k");
        // p/link points outside ops, to out, so pruning p must not follow the link and delete
        // keep.txt.
        Files.createSymbolicLink(mk("ops/p/in.txt", "p").toPath().resolveSibling("link"), keep.getParentFile().toPath());
        go(0, ops);
        menu(0, "x.txt", "Delete");
        answer(JOptionPane.YES_OPTION, null);
        waitFor(() -> !new File(ops, "x.txt").exists());
        menu(0, "y.txt", "Rename");
        answer(JOptionPane.OK_OPTION, "z.txt");
        waitFor(() -> new File(ops, "z.txt").exists());
        // Renaming z.txt onto the existing w.txt brings up an error dialog, answered two lines
        // below; both files stay as they were.
        menu(0, "z.txt", "Rename");
        answer(JOptionPane.OK_OPTION, "w.txt");
        answer(JOptionPane.OK_OPTION, null);
        assertTrue(text(1).contains("Erreur"));
        assertEquals("w", Files.readString(tmp.resolve("ops/w.txt")));
        assertTrue(new File(ops, "z.txt").exists());
        menu(0, null, "Makedir");
        answer(JOptionPane.OK_OPTION, "newdir");
        waitFor(() -> new File(ops, "newdir").isDirectory());
        go(1, mk("dest", null));
        go(0, new File(ops, "g"));
        // After a yes, Graft moves g, the folder shown in panel 0, into dest, shown in panel 1.
        menu(0, null, "Graft vers l'autre panneau");
        answer(JOptionPane.YES_OPTION, null);
        waitFor(() -> new File(tmp.toFile(), "dest/g/in.txt").exists() && !new File(ops, "g").exists());
        go(0, new File(ops, "p"));
        menu(0, null, "Prune branche");
        answer(JOptionPane.YES_OPTION, null);
        waitFor(() -> !new File(ops, "p").exists());
        assertTrue(keep.exists());
        root(0);
        // On the root row both actions are refused without any dialog, only with messages in the
        // history.
        menu(0, null, "Prune branche");
        menu(0, null, "Graft vers l'autre panneau");
        assertNull(on(ExplorerTest::pane));
        assertTrue(text(1).contains("Prune refuse sur une racine") && text(1).contains("Graft impossible sur cette racine"));
    }

    @Test
    void tagAndStatsFromTheMenu() throws Exception {
        go(0, mk("tag/t.txt", "t").getParentFile());
        menu(0, "t.txt", "Tag / Untag");
        // Column 0 shows * for a tagged row.
        assertEquals("*", on(() -> tables.get(0).getValueAt(0, 0)));
        menu(0, "t.txt", "Stats");
        assertTrue(text(0).startsWith("Statistiques") && text(0).contains("Tags: 1"), text(0));
        menu(0, "t.txt", "Tag / Untag");
        assertEquals("", on(() -> tables.get(0).getValueAt(0, 0)));
    }

    @Test
    void oneWordSavesTheFileAndNeedsASelection() throws Exception {
        File e = mk("word/e.txt", "old");
        go(0, e.getParentFile());
        menu(0, "e.txt", "1Word editor");
        // The editor is an option pane holding a text area; OK followed by a yes confirmation
        // writes the new text.
        JOptionPane p = waitDialog();
        SwingUtilities.invokeAndWait(() -> all(p, JTextArea.class).get(0).setText("new"));
        answer(p, JOptionPane.OK_OPTION, null);
        answer(JOptionPane.YES_OPTION, null);
        // new is 3 bytes long, so a length of 3 means the write has landed.
        waitFor(() -> e.length() == 3);
        assertEquals("new", Files.readString(e.toPath()));
        File big = mk("word/big.txt", "x".repeat(300 * 1024));
        go(0, big.getParentFile());
        menu(0, "big.txt", "1Word editor");
        // A 300 KiB file gets a dialog answered OK and no editor after it, and the file stays
        // unchanged.
        answer(JOptionPane.OK_OPTION, null);
        assertNull(on(ExplorerTest::pane));
        assertEquals(300 * 1024, big.length());
        go(0, mk("empty", null));
        // An empty folder has no row to select, so the editor reports in the history instead of
        // opening.
        menu(0, null, "1Word editor");
        assertNull(on(ExplorerTest::pane));
        assertTrue(text(1).contains("Aucun element selectionne"));
    }

    @Test
    void searchAfterAMenuViewReadsTheActivePanel() throws Exception {
        go(1, mk("f1/right/r.dat", "other").getParentFile());
        go(0, mk("f1/left/c.txt", "a needle here").getParentFile());
        // View shows c.txt in the viewer before the search runs.
        menu(0, "c.txt", "View");
        assertTrue(text(0).contains("needle"), text(0));
        set(4, "needle", true);
        // The history counts one hit, and the viewer names the file.
        assertTrue(text(1).contains("Search \"needle\" 1 hit(s)") && text(0).contains("c.txt"), text(1));
        set(4, " ", true);
        // A blank search is reported as empty.
        assertTrue(text(1).contains("Recherche vide"));
    }

    @Test
    void keysFromATable() throws Exception {
        File k = mk("keys/k.txt", "k").getParentFile();
        go(0, k);
        set(0, "*.txt", true);
        set(1, "*keys*", true);
        // Made after panel 0 has listed the folder, so it appears only after F2 refreshes the
        // listing.
        mk("keys/new.txt", "n");
        keys(tables.get(0), VK_F2);
        assertEquals(List.of("k.txt", "new.txt"), rows(0));
        set(0, "*.none", false);
        set(1, "zzz", false);
        // Both fields were changed without Enter; Ctrl+F brings back the filespec last applied,
        // *.txt.
        keys(tables.get(0), VK_CONTROL, VK_F);
        assertEquals("*.txt", on(fields.get(0)::getText));
        // Ctrl+\ likewise brings back the treespec *keys*.
        keys(tables.get(0), VK_CONTROL, VK_BACK_SLASH);
        assertEquals("*keys*", on(fields.get(1)::getText));
        assertTrue(on(tables.get(0)::getSelectedRow) >= 0);
        // F8 hides panel B, so its table stops showing; F8 again, from the search field, brings it
        // back.
        keys(tables.get(0), VK_F8);
        assertFalse(on(tables.get(1)::isShowing));
        keys(fields.get(4), VK_F8);
        waitFor(() -> !tables.get(1).getVisibleRect().isEmpty());
        // The / key on a table shows statistics in the viewer.
        keys(tables.get(0), VK_SLASH);
        assertTrue(text(0).startsWith("Statistiques"), text(0));
        set(0, "*.*", false);
        set(1, "*", false);
    }

    @Test
    void typingInAFieldOnlyTypesText() throws Exception {
        File typ = mk("typ/pack.txt", "pack").getParentFile();
        go(1, mk("typ2", null));
        go(0, typ);
        set(0, "", false);
        // Robot takes each char as the key code of the same value; without Shift, P, N and G type
        // lower case, so png/ shows that / reached the field as text rather than acting as the
        // table's statistics key.
        for (char c : "PNG/".toCharArray()) keys(fields.get(0), c);
        assertEquals("png/", on(fields.get(0)::getText));
        set(0, "*.*", false);
        set(4, "", false);
        // Enter, key code 10 like \n, runs the search; the letters open no dialog and leave the
        // folder in place.
        for (char c : "PACK\n".toCharArray()) keys(fields.get(4), c);
        assertNull(on(ExplorerTest::pane));
        assertTrue(typ.exists());
        assertTrue(text(1).contains("Search \"pack\" 1 hit(s)"), text(1));
    }
}
