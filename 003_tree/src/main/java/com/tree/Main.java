/*
 * Runs a two-panel desktop file explorer on the local disks. Each BrowserPanel pairs a lazily
 * loaded directory tree with a file table filtered by a filename mask (filespec), a directory mask
 * (treespec), a sort order and one of three view modes. Key bindings, context-menu items and the
 * command dispatcher all act on whichever panel is active; copy, graft and other cross-panel
 * operations target the other panel's current directory. After a command, refreshAll rebuilds both
 * tables, which re-triggers autoview in the lower text area. State shared by both panels lives in
 * the outer frame: the tag set, the 60-entry log, the last masks and the menu mode.
 */
package com.tree;

import com.velterex.splashscreen.CL_AsyncImageLoader;
import com.velterex.splashscreen.CL_SplashScreen;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.DosFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

/**
 * XTree Advanced Console
 * Explorateur de fichiers inspiré de XTree avec panneaux Branch, Showall,
 * Global, filespec, treespec, vue texte, tags et historique d'opérations.
 */
public final class Main extends JFrame {

    private static final long serialVersionUID = 1L;

    /**
     * Cap on how many entries one Showall or Global scan collects, so a whole-disk walk stops
     * early.
     */
    private static final int RECURSIVE_LIMIT = 5000;
    /**
     * Byte limit for text loaded into the viewer and editor: 256 * 1024 = 262144 bytes, which
     * formatSize shows as "256K".
     */
    private static final int VIEW_LIMIT = 256 * 1024;

    
    /**
     * Copies a file or directory tree on a background thread, reporting a percentage through
     * "progress" and the path being copied through a "message" property. startCopyWithProgress
     * listens to both and sets onFinished to close its dialog.
     */
    private final class CopyWorker extends SwingWorker<Void, Void> {
	    private final File source;
	    private final File target;
	    /**
	     * Sum of all file sizes under the source, computed once at construction. Clamped to at
	     * least 1 so that copying an empty directory or a zero-length file cannot divide by zero
	     * in the percentage.
	     */
	    private final long total;
	    /**
	     * Bytes written so far across every file of the copy, so the percentage covers the whole
	     * tree rather than the current file.
	     */
	    private long copied;
	    /**
	     * Set by the caller after construction and before execute; run on the event thread at the
	     * end of done() whether the copy succeeded, failed or was cancelled.
	     */
	    private Runnable onFinished;

	    CopyWorker(File source, File target) {
	        this.source = source;
	        this.target = target;
	        this.total = Math.max(1L, totalBytes(source));
	    }

	    /**
	     * Walks the tree, then forces 100 so the bar ends full even when the integer percentage
	     * rounded down or the source held no bytes.
	     */
	    @Override
	    protected Void doInBackground() throws Exception {
	        copyRecursive(source, target);
	        setProgress(100);
	        return null;
	    }

	    /**
	     * Runs on the event thread once the background work ends. get() rethrows a failure from
	     * doInBackground, wrapped in an ExecutionException, which goes to showError. It is skipped
	     * after a cancel, where it would throw a cancellation instead.
	     */
	    @Override
	    protected void done() {
	        try {
	            if (isCancelled()) {
	                addLog("Copy cancelled " + source.getAbsolutePath());
	            } else {
	                get();
	                addLog("Copy done " + source.getAbsolutePath() + " -> " + target.getAbsolutePath());
	            }
	        } catch (Exception ex) {
	            showError(ex);
	        }
	        if (onFinished != null) {
	            onFinished.run();
	        }
	    }

	    /**
	     * Depth-first copy that mirrors the source layout under the target, creating directories
	     * first. The cancel check at entry and after each child stops the walk soon after the user
	     * presses Annuler.
	     */
	    private void copyRecursive(File from, File to) throws IOException {
	        if (isCancelled()) {
	            return;
	        }
	        // SwingWorker delivers this property change to its listeners on the event thread, so
	        // the dialog label can be updated directly from the listener.
	        firePropertyChange("message", null, from.getAbsolutePath());
	        if (from.isDirectory()) {
	            // createDirectories does not fail when the directory already exists, so copying
	            // into a partly existing tree carries on.
	            Files.createDirectories(to.toPath());
	            // listFiles returns null for an unreadable directory; that directory is then
	            // created empty and skipped.
	            File[] children = from.listFiles();
	            if (children != null) {
	                for (File child : children) {
	                    copyRecursive(child, new File(to, child.getName()));
	                    if (isCancelled()) {
	                        return;
	                    }
	                }
	            }
	            return;
	        }
	        copyFileBytes(from, to);
	    }

	    /**
	     * Streams one file in 64 KB blocks, updating the shared byte counter and the progress
	     * after each block. Example: with total 4000 bytes and copied reaching 3000, the
	     * percentage is 3000 * 100 / 4000 = 75.
	     */
	    private void copyFileBytes(File from, File to) throws IOException {
	        // Parent directories are created first, so a single file copied to a path whose
	        // directories do not exist yet still gets written.
	        Files.createDirectories(to.getParentFile().toPath());
	        InputStream in = new FileInputStream(from);
	        OutputStream out = null;
	        try {
	            out = Files.newOutputStream(to.toPath());
	            byte[] buffer = new byte[64 * 1024];
	            int read;
	            while ((read = in.read(buffer)) >= 0) {
	                // Checked after each block is read and before it is written; the method then
	                // returns, and the finally block still closes both streams.
	                if (isCancelled()) {
	                    return;
	                }
	                out.write(buffer, 0, read);
	                copied += read;
	                // The multiplication is done in long, and Math.min keeps the value at 100 or
	                // below, which setProgress requires.
	                int percent = (int) Math.min(100, (copied * 100) / total);
	                setProgress(percent);
	            }
	        } finally {
	            // Nested finally so the output stream is closed even when closing the input
	            // throws. out is null when the target could not be created.
	            try {
	                in.close();
	            } finally {
	                if (out != null) out.close();
	            }
	        }
	        // Gives the copy the source's modification time. A failure here is ignored, so the
	        // copied bytes stay in place.
	        try {
	            Files.setLastModifiedTime(to.toPath(), Files.getLastModifiedTime(from.toPath()));
	        } catch (IOException ignored) {
	        }
	    }
	}

	/**
	 * BRANCH lists only the current directory, SHOWALL walks the current directory recursively,
	 * and GLOBAL walks every filesystem root. All three are chosen per panel from the context
	 * menu.
	 */
	private enum ViewMode { BRANCH, SHOWALL, GLOBAL }

    /**
     * Absolute paths of tagged entries, shared by both panels and shown as "*" in the table's
     * first column. Delete and rename drop the old path from it.
     */
    private final Set<String> tagged = new HashSet<String>();
    /**
     * Newest entry first, trimmed to 60 entries by addLog and shown in the history area.
     */
    private final LinkedList<String> log = new LinkedList<String>();

    private BrowserPanel leftPanel;
    private BrowserPanel rightPanel;
    /**
     * The panel that commands, key bindings and autoview act on. It is switched by activate()
     * whenever a panel's tree, table or menu is used.
     */
    private BrowserPanel activePanel;
    private JSplitPane splitPane;

    private JTextArea viewer;
    private JTextArea history;
    private JLabel status;
    private JLabel mode;
    private JTextField searchField;

    /**
     * When on, each table selection change shows the selected entry in the viewer. F7 toggles it.
     */
    private boolean autoview = true;
    /**
     * Stepped 0 -> 1 -> 2 -> 0 by F4 or the Config menu item; it only changes the status bar
     * colour.
     */
    private int menuMode = 0; // 0 standard, 1 alt, 2 ctrl
    /**
     * Filespec and treespec last confirmed with Enter or a sort change in either panel. Ctrl+F and
     * Ctrl+\ copy them back into the active panel's fields.
     */
    private String lastFilespec = "*.*";
    private String lastTreespec = "*";
    
    /**
     * With --self-test as the first argument, runs selfTest after the splash and exits without
     * opening the window. Otherwise it builds the frame on the event thread.
     */
    public static void main(String [] args) {
        // Create splash screen and position it at the center of the screen
     	CL_SplashScreen screen = new CL_SplashScreen();
     	screen.setUndecorated(true);
     	screen.positionAtCenter(1,1);
     	screen.setVisible(true);

     	//Create an Async Image Loader and start it

     	CL_AsyncImageLoader loader = new CL_AsyncImageLoader(screen);
     	
     	loader.start();

     	// Wait for 3 seconds
     	
     	try {
     		// The splash stays up for three seconds while the main thread sleeps. An interruption
     		// only prints its stack trace, and startup carries on.
     		Thread.sleep(3000);
     	}
     	catch (InterruptedException ex) {
     		ex.printStackTrace();
     	}

     	// Hide screen
     	
     	screen.dispose();
     	
     	// Occasionally open the publisher page in the browser
        // nextInt(20) == 0 gives a one-in-twenty chance on each start. A failure only prints a
        // stack trace.
        if ((0==new java.util.Random().nextInt(20)) && Desktop.isDesktopSupported() && (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))) {
            try {
                Desktop.getDesktop().browse(new URI("https://links.example/go?SOFTWARE=KF0"));
            } catch (Exception ex) { 
            	ex.printStackTrace();
            }
            
        }
        
        if (args.length > 0 && "--self-test".equals(args[0])) {
            selfTest();
            return;
        }
        // Swing components are created and shown on the event dispatch thread, not on the main
        // thread that ran the splash.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Main frame = new Main();
                frame.setVisible(true);
            }
        });
        
    }

    /**
     * Headless check of the pure helpers plus one tree load. Any mismatch throws
     * IllegalStateException, and success prints the first root's child count and the Java version.
     * mask and formatSize are checked against known values: "A?C.*" must match "ABC.DAT", and 2048
     * bytes must format as "2K".
     */
    private static void selfTest() {
        if (!mask("*.txt").matcher("README.TXT").matches()) throw new IllegalStateException("mask failed");
        if (!mask("A?C.*").matcher("ABC.DAT").matches()) throw new IllegalStateException("wildcard failed");
        if (!"2K".equals(formatSize(2048))) throw new IllegalStateException("formatSize failed");
        if (!"gz".equals(ext(new File("archive.tar.gz")))) throw new IllegalStateException("ext failed");
        if (File.listRoots().length == 0) throw new IllegalStateException("no roots");
        File firstRoot = File.listRoots()[0];
        Main.DirTreeNode rootNode = new Main.DirTreeNode(firstRoot);
        // Passing no model makes loadChildren use plain child edits, which is right here because
        // the node belongs to no tree.
        rootNode.loadChildren(null);
        System.out.println("TREE_ROOT_CHILDREN " + firstRoot.getAbsolutePath() + " = " + rootNode.getChildCount());
        System.out.println("SELF_TEST_OK Java " + System.getProperty("java.version"));
    }

    /**
     * Order matters here. buildUi creates both panels and the history area before installKeys and
     * addLog use them. refreshAll runs after that to fill both tables and set the active border.
     */
    private Main() {
        super("XTree Advanced Console - Generated by OpenAI (Codex)");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setMinimumSize(new Dimension(1180, 740));
        buildUi();
        installKeys();
        addLog("Disques detectes: " + File.listRoots().length);
        refreshAll();
        setLocationRelativeTo(null);
    }

    /**
     * Lays out the title bar, the two browser panels side by side above the viewer and log deck,
     * and the status line at the bottom.
     */
    private void buildUi() {
        JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setBorder(new EmptyBorder(8, 8, 8, 8));
        root.setBackground(Theme.BG);
        setContentPane(root);

        root.add(buildTop(), BorderLayout.NORTH);

        File[] roots = File.listRoots();
        // Falls back to the home directory when no filesystem roots are reported. With only one
        // root, both panels start on it.
        File first = roots.length > 0 ? roots[0] : new File(System.getProperty("user.home"));
        File second = roots.length > 1 ? roots[1] : first;
        leftPanel = new BrowserPanel("Panneau A", first);
        rightPanel = new BrowserPanel("Panneau B", second);
        activePanel = leftPanel;

        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel);
        splitPane.setResizeWeight(0.5);
        splitPane.setContinuousLayout(true);

        // The 0.72 resize weight gives most of any extra height to the two panels rather than to
        // the lower deck.
        JSplitPane vertical = new JSplitPane(JSplitPane.VERTICAL_SPLIT, splitPane, buildLowerDeck());
        vertical.setResizeWeight(0.72);
        vertical.setContinuousLayout(true);
        root.add(vertical, BorderLayout.CENTER);

        root.add(buildStatusBar(), BorderLayout.SOUTH);
    }

    private JComponent buildTop() {
        JPanel top = new JPanel(new BorderLayout(8, 8));
        top.setOpaque(false);

        JPanel title = new JPanel(new BorderLayout());
        title.setOpaque(false);
        JLabel h = new JLabel("XTREE ADVANCED CONSOLE");
        h.setForeground(Theme.ACCENT);
        h.setFont(Theme.TITLE);
        JLabel sub = new JLabel("Explorateur XTree pour les fichiers de l'ordinateur");
        sub.setForeground(Theme.MUTED);
        title.add(h, BorderLayout.NORTH);
        title.add(sub, BorderLayout.SOUTH);
        top.add(title, BorderLayout.WEST);

        mode = label("Branch view");
        top.add(mode, BorderLayout.EAST);
        return top;
    }

    private JComponent buildLowerDeck() {
        JPanel lower = new JPanel(new GridLayout(1, 2, 8, 8));
        lower.setBackground(Theme.BG);

        viewer = new JTextArea();
        viewer.setEditable(false);
        viewer.setLineWrap(true);
        viewer.setWrapStyleWord(true);
        viewer.setFont(Theme.MONO);
        viewer.setBackground(Theme.SURFACE);
        viewer.setForeground(Theme.TEXT);
        lower.add(wrap("Autoview F7 / Formatted viewer", new JScrollPane(viewer)));

        JPanel tools = new JPanel(new BorderLayout(6, 6));
        tools.setBackground(Theme.PANEL);
        JPanel search = new JPanel(new BorderLayout(5, 5));
        search.setOpaque(false);
        searchField = new JTextField();
        searchField.setFont(Theme.MONO);
        // Enter in the search field scans the text of every file in the active panel's current
        // listing.
        searchField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { searchText(); }
        });
        JLabel go = label("Entrer = Search text");
        search.add(searchField, BorderLayout.CENTER);
        search.add(go, BorderLayout.EAST);
        tools.add(search, BorderLayout.NORTH);

        history = new JTextArea();
        history.setEditable(false);
        history.setFont(Theme.MONO);
        history.setBackground(Theme.SURFACE);
        history.setForeground(Theme.MUTED);
        tools.add(new JScrollPane(history), BorderLayout.CENTER);
        lower.add(wrap("Journal & historique", tools));

        return lower;
    }

    private JComponent buildStatusBar() {
        status = label("F2 Redraw | F4 Menus | F7 Autoview | F8 Split | Alt+Z Log | Ctrl+F Filespec | Ctrl+\\ Treespec | / Stats");
        status.setBorder(new EmptyBorder(6, 8, 6, 8));
        return status;
    }

    /**
     * Frames a component with a line border and a caption label on top; used for both halves of
     * the lower deck.
     */
    private JComponent wrap(String title, JComponent body) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Theme.PANEL);
        panel.setBorder(BorderFactory.createLineBorder(Theme.LINE));
        JLabel l = label(title);
        l.setBorder(new EmptyBorder(6, 8, 6, 8));
        panel.add(l, BorderLayout.NORTH);
        panel.add(body, BorderLayout.CENTER);
        return panel;
    }

    private JLabel label(String text) {
        JLabel l = new JLabel(text);
        l.setFont(Theme.MONO);
        l.setForeground(Theme.TEXT);
        return l;
    }

    /**
     * Registers each shortcut under its own KeyStroke in the root pane's ActionMap, with no
     * InputMap entries. Shortcuts therefore fire only through the global key dispatcher installed
     * at the end.
     */
    private void installKeys() {
        JComponent pane = getRootPane();
        bind(pane, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "redraw", new Runnable() {
            public void run() { refreshAll(); addLog("Redraw screen"); }
        });
        bind(pane, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), "menu", new Runnable() {
            public void run() { cycleMenu(); }
        });
        bind(pane, KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0), "autoview", new Runnable() {
            public void run() { autoview = !autoview; addLog("Autoview " + (autoview ? "on" : "off")); refreshAll(); }
        });
        bind(pane, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), "split", new Runnable() {
            public void run() { toggleSplit(); }
        });
        // Only writes a log line; nothing is saved to disk.
        bind(pane, KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.ALT_DOWN_MASK), "save", new Runnable() {
            public void run() { addLog("Alt+Z: etat de session conserve dans le journal"); }
        });
        // Restores the remembered filespec into the active panel and refreshes it. The panel's
        // Enter handler is not run, so lastFilespec itself is unchanged.
        bind(pane, KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK), "lastFilespec", new Runnable() {
            public void run() { activePanel.filespec.setText(lastFilespec); activePanel.refreshFiles(); addLog("Ctrl+F " + lastFilespec); }
        });
        bind(pane, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH, KeyEvent.CTRL_DOWN_MASK), "lastTreespec", new Runnable() {
            public void run() { activePanel.treespec.setText(lastTreespec); activePanel.refreshFiles(); addLog("Ctrl+\\ " + lastTreespec); }
        });
        bind(pane, KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, 0), "stats", new Runnable() {
            public void run() { showStats(); }
        });
        // Plain G and P run graft and prune, which move or delete real directories after a
        // confirmation dialog.
        bind(pane, KeyStroke.getKeyStroke(KeyEvent.VK_G, 0), "graft", new Runnable() {
            public void run() { command("graft"); }
        });
        bind(pane, KeyStroke.getKeyStroke(KeyEvent.VK_P, 0), "prune", new Runnable() {
            public void run() { command("prune"); }
        });
        // The window's keys go first, before the table, tree, field or split pane that has the
        // focus takes F2, F8 or Ctrl+\ for itself. A plain key that types a character (G, P, /)
        // stays text in a field.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
            // getKeyStrokeForEvent gives a distinct stroke for pressed, released and typed events.
            // The map keys are pressed strokes, so only the KEY_PRESSED event finds an action.
            Action action = pane.getActionMap().get(KeyStroke.getKeyStrokeForEvent(e));
            // A plain key with a printable character aimed at a text field counts as typing.
            // Example: 'g' in the filespec field stays text, while F2 in the same field has no
            // character and still redraws.
            boolean typing = e.getModifiersEx() == 0 && e.getKeyChar() != KeyEvent.CHAR_UNDEFINED && e.getComponent() instanceof JTextField;
            // Returning false passes the event on normally. Shortcuts are also ignored while
            // another window, such as the copy dialog, has the focus.
            if (action == null || typing || !isFocused()) return false;
            action.actionPerformed(new ActionEvent(e.getComponent(), ActionEvent.ACTION_PERFORMED, null));
            return true;
        });
    }

    /**
     * Wraps a Runnable as a named Swing Action stored in the ActionMap under the KeyStroke itself,
     * which is the lookup key the dispatcher uses.
     */
    private void bind(JComponent c, KeyStroke key, String name, final Runnable action) {
        // Keyed by the stroke, for the key dispatcher of installKeys.
        c.getActionMap().put(key, new AbstractAction(name) {
            private static final long serialVersionUID = 1L;
            public void actionPerformed(ActionEvent e) { action.run(); }
        });
    }

    /**
     * Central dispatcher for the action names used by the context menu and the G/P keys. It checks
     * that a table row is selected where one is needed, shows any exception in an error dialog,
     * then refreshes both panels. Unknown names such as "stats" fall through the chain and do
     * nothing inside the try.
     */
    private void command(String action) {
        File selected = activePanel.selectedEntry();
        if (needsFile(action) && selected == null) {
            addLog("Aucun element selectionne");
            return;
        }
        try {
            if ("copy".equals(action)) copy(selected);
            else if ("delete".equals(action)) deleteFile(selected);
            else if ("rename".equals(action)) rename(selected);
            else if ("view".equals(action)) showFile(selected);
            else if ("execute".equals(action)) execute(selected);
            else if ("tag".equals(action)) toggleTag(selected);
            else if ("attribute".equals(action)) attribute(selected);
            else if ("mkdir".equals(action)) makeDir();
            else if ("graft".equals(action)) graft();
            else if ("prune".equals(action)) prune();
            else if ("archive".equals(action)) archive(selected);
            else if ("editor".equals(action)) edit(selected);
            else if ("config".equals(action)) cycleMenu();
        } catch (Exception ex) {
            showError(ex);
        }
        // Runs after every command, including failed ones and declined confirmations. Stats come
        // after it, so that the autoview of the refresh does not overwrite them.
        refreshAll();
        if ("stats".equals(action)) showStats();
    }

    private boolean needsFile(String action) {
        // Membership is a substring test on this space-separated list. mkdir, graft, prune,
        // config and stats are not in it, so they run even when nothing is selected.
        return "copy delete rename view execute tag attribute archive editor".contains(action);
    }

    /**
     * Copies the selected entry into the other panel's current directory under a free name. The
     * work itself runs in the background with a progress dialog.
     */
    private void copy(File file) throws IOException {
        File dest = uniqueFile(new File(otherPanel().currentDir, file.getName()));
        // Stops a directory being copied into itself or below itself. Example: copying /data/a
        // while the other panel shows /data/a gives /data/a/a, which is inside the source, so the
        // copy is refused.
        if (file.isDirectory() && isInside(dest, file)) {
            addLog("Copy refusee: destination dans le dossier source");
            return;
        }
        // The dialog is not modal, so this returns right away; "Copy started" is logged while the
        // worker is still running.
        startCopyWithProgress(file, dest);
        addLog("Copy started " + file.getAbsolutePath() + " -> " + dest.getAbsolutePath());
    }
    
    /**
     * Builds a small non-modal dialog with a progress bar, a label for the current path and a
     * cancel button, then starts the worker. Closing the window by its frame is disabled, so the
     * dialog goes away only through onFinished once the worker has finished.
     */
    private void startCopyWithProgress(File source, File target) {
        final CopyWorker worker = new CopyWorker(source, target);
        final JDialog dialog = new JDialog(this, "Copy", false);
        final JProgressBar progress = new JProgressBar(0, 100);
        final JLabel title = label("Preparation de la copie...");
        final JLabel detail = label(source.getAbsolutePath());
        final JButton cancel = new JButton("Annuler");
        progress.setStringPainted(true);
        JPanel body = new JPanel(new BorderLayout(8, 8));
        body.setBorder(new EmptyBorder(12, 12, 12, 12));
        body.setBackground(Theme.PANEL);
        title.setForeground(Theme.TEXT);
        detail.setForeground(Theme.MUTED);
        body.add(title, BorderLayout.NORTH);
        body.add(progress, BorderLayout.CENTER);
        body.add(detail, BorderLayout.SOUTH);
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        footer.setBackground(Theme.PANEL);
        footer.add(cancel);
        dialog.setLayout(new BorderLayout());
        dialog.add(body, BorderLayout.CENTER);
        dialog.add(footer, BorderLayout.SOUTH);
        dialog.setSize(520, 170);
        dialog.setLocationRelativeTo(this);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // cancel(true) also interrupts the worker thread. The copy loops notice the cancel
                // at their next isCancelled check.
                worker.cancel(true);
                title.setText("Annulation...");
            }
        });
        // Only "progress" and "message" are handled. The worker's "state" changes reach this
        // listener too and are ignored.
        worker.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if ("progress".equals(evt.getPropertyName())) {
                    progress.setValue((Integer) evt.getNewValue());
                } else if ("message".equals(evt.getPropertyName())) {
                    detail.setText(String.valueOf(evt.getNewValue()));
                }
            }
        });
        // Must be set before execute so done() finds it. It closes the dialog and redraws both
        // panels so the new copy shows up.
        worker.onFinished = new Runnable() {
            public void run() {
                dialog.dispose();
                refreshAll();
            }
        };
        worker.execute();
        dialog.setVisible(true);
    }

    /**
     * Deletes a single real file after confirmation. Directories are refused here and have to go
     * through Prune.
     */
    private void deleteFile(File file) throws IOException {
        if (file.isDirectory()) {
            addLog("Delete: utilisez Prune pour supprimer une branche");
            return;
        }
        // A "No" answer returns without an exception, and command still refreshes both panels
        // afterwards.
        if (!confirm("Supprimer le fichier reel ?", file.getAbsolutePath())) return;
        Files.delete(file.toPath());
        tagged.remove(file.getAbsolutePath());
        addLog("Delete " + file.getAbsolutePath());
    }

    /**
     * Renames within the same directory. A null (cancelled) or blank answer does nothing, and the
     * name is trimmed first.
     */
    private void rename(File file) throws IOException {
        String value = JOptionPane.showInputDialog(this, "Nouveau nom", file.getName());
        if (value == null || value.trim().length() == 0) return;
        File target = new File(file.getParentFile(), value.trim());
        // Files.move without options throws when the target already exists; command then shows
        // that error.
        Files.move(file.toPath(), target.toPath());
        tagged.remove(file.getAbsolutePath());
        addLog("Rename -> " + target.getAbsolutePath());
    }

    /**
     * Hands the file to the desktop's default application for its type. Where Desktop is
     * unavailable, only a log line is written.
     */
    private void execute(File file) throws IOException {
        if (Desktop.isDesktopSupported()) {
            Desktop.getDesktop().open(file);
            addLog("Execute/open " + file.getAbsolutePath());
        } else {
            addLog("Desktop.open indisponible");
        }
    }

    /**
     * Edits the R/H/S/A flags as free text. Each letter is detected anywhere in the answer, in any
     * case, so "r a" sets read-only and archive and clears hidden and system.
     */
    private void attribute(File file) throws IOException {
        String current = attributes(file);
        String value = JOptionPane.showInputDialog(this, "Attributs DOS R H S A", current);
        if (value == null) return;
        // The DOS view is null on filesystems without DOS attributes; only the read-only flag is
        // then mapped, through the write permission.
        DosFileAttributeView dos = Files.getFileAttributeView(file.toPath(), DosFileAttributeView.class);
        String up = value.toUpperCase(Locale.ENGLISH);
        if (dos != null) {
            dos.setReadOnly(up.indexOf('R') >= 0);
            dos.setHidden(up.indexOf('H') >= 0);
            dos.setSystem(up.indexOf('S') >= 0);
            dos.setArchive(up.indexOf('A') >= 0);
        } else {
            file.setWritable(up.indexOf('R') < 0);
        }
        addLog("Attribute " + file.getAbsolutePath() + " = " + attributes(file));
    }

    /**
     * Creates one directory inside the active panel's current directory. createDirectory fails if
     * the name already exists, and the error reaches showError through command.
     */
    private void makeDir() throws IOException {
        String value = JOptionPane.showInputDialog(this, "Nom du nouveau repertoire", "NEWDIR");
        if (value == null || value.trim().length() == 0) return;
        File dir = new File(activePanel.currentDir, value.trim());
        Files.createDirectory(dir.toPath());
        addLog("Makedir " + dir.getAbsolutePath());
        // Rebuilds the whole tree so the new directory appears; expanded branches other than the
        // roots collapse.
        activePanel.reloadTree();
    }

    /**
     * Moves the active panel's whole current directory into the other panel's current directory,
     * keeping its name or a numbered variant. Afterwards the active panel points at the old
     * parent, and both trees are rebuilt.
     */
    private void graft() throws IOException {
        File source = activePanel.currentDir;
        File dest = new File(otherPanel().currentDir, source.getName());
        // A root has no parent and cannot be moved. Grafting a directory onto itself, when both
        // panels show the same directory, is refused too.
        if (source.getParentFile() == null || source.equals(otherPanel().currentDir)) {
            addLog("Graft impossible sur cette racine");
            return;
        }
        if (!confirm("Deplacer ce repertoire reel ?", source.getAbsolutePath() + "\nvers\n" + dest.getAbsolutePath())) return;
        Files.move(source.toPath(), uniqueFile(dest).toPath());
        // The old path no longer exists after the move, so the panel steps up to the parent before
        // refreshAll lists it.
        activePanel.currentDir = source.getParentFile();
        addLog("Graft " + source.getAbsolutePath() + " -> " + otherPanel().currentDir.getAbsolutePath());
        leftPanel.reloadTree();
        rightPanel.reloadTree();
    }

    /**
     * Deletes the active panel's current directory and everything under it after confirmation,
     * then moves the panel to the parent.
     */
    private void prune() throws IOException {
        File dir = activePanel.currentDir;
        if (dir.getParentFile() == null) {
            addLog("Prune refuse sur une racine");
            return;
        }
        if (!confirm("Supprimer toute cette branche reelle ?", dir.getAbsolutePath())) return;
        // deleteRecursive stops at the first entry that cannot be deleted; entries removed before
        // that stay removed.
        deleteRecursive(dir);
        activePanel.currentDir = dir.getParentFile();
        addLog("Prune " + dir.getAbsolutePath());
        activePanel.reloadTree();
    }

    /**
     * For a .zip, lists its entries in the viewer. For any other file, writes a new archive next
     * to it holding that one file, named after the file plus ".zip" or a numbered variant.
     */
    private void archive(File file) throws IOException {
        if (file.isDirectory()) {
            addLog("Archive: selectionnez un fichier");
            return;
        }
        if (file.getName().toLowerCase(Locale.ENGLISH).endsWith(".zip")) {
            viewer.setText(listZip(file));
            addLog("Open archive " + file.getAbsolutePath());
            return;
        }
        File zip = uniqueFile(new File(file.getParentFile(), file.getName() + ".zip"));
        // Nested try/finally blocks close the entry input first and the zip stream last, even when
        // copying fails.
        ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()));
        try {
            out.putNextEntry(new ZipEntry(file.getName()));
            InputStream in = new FileInputStream(file);
            try {
                copyStream(in, out);
            } finally {
                in.close();
            }
            out.closeEntry();
        } finally {
            out.close();
        }
        addLog("Make archive " + zip.getAbsolutePath());
    }

    /**
     * Opens a text file in a modal editing dialog. Changes are written back only after OK and a
     * second confirmation, and only when the whole file fitted in the editor.
     */
    private void edit(File file) throws IOException {
        if (file.isDirectory()) {
            addLog("1Word: selectionnez un fichier texte");
            return;
        }
        // readText applies VIEW_LIMIT and appends a truncation notice, which is why the larger
        // file is made read-only below.
        final JTextArea edit = new JTextArea(readText(file), 20, 72);
        edit.setFont(Theme.MONO);
        // Past VIEW_LIMIT only the start of the file is shown, so it is read-only and never saved.
        final boolean whole = file.length() <= VIEW_LIMIT;
        edit.setEditable(whole);
        int result = JOptionPane.showConfirmDialog(this, new JScrollPane(edit), "1Word - " + file.getName(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (whole && result == JOptionPane.OK_OPTION && confirm("Enregistrer dans le fichier reel ?", file.getAbsolutePath())) {
            // Writes the edited text with the platform's default charset, the same one readText
            // used to decode it.
            Files.write(file.toPath(), edit.getText().getBytes(Charset.defaultCharset()));
            addLog("1Word saved " + file.getAbsolutePath());
        }
    }

    /**
     * Adds or removes the absolute path in the shared tag set. The table's Tag column shows the
     * change on the next refresh.
     */
    private void toggleTag(File file) {
        String path = file.getAbsolutePath();
        if (tagged.contains(path)) {
            tagged.remove(path);
            addLog("Untag " + path);
        } else {
            tagged.add(path);
            addLog("Tag " + path);
        }
    }

    /**
     * Autoview and View target: describes directories, lists .zip entries, otherwise shows the
     * file text up to VIEW_LIMIT. Read errors are shown in the viewer itself instead of a dialog.
     */
    private void showFile(File file) {
        try {
            if (file == null) return;
            if (file.isDirectory()) {
                viewer.setText("Directory " + file.getAbsolutePath() + "\n\nDouble-clic pour ouvrir ce dossier dans le panneau.");
                viewer.setCaretPosition(0);
                return;
            }
            if (file.getName().toLowerCase(Locale.ENGLISH).endsWith(".zip")) {
                viewer.setText(listZip(file));
            } else {
                viewer.setText("View " + file.getAbsolutePath() + "\n\n" + readText(file));
            }
            // Scrolls back to the top so a new file is not shown at the previous scroll position.
            viewer.setCaretPosition(0);
        } catch (Exception ex) {
            viewer.setText("Impossible de lire " + file + "\n\n" + ex.getMessage());
        }
    }

    /**
     * Case-insensitive substring search over the files (not directories) the active panel
     * currently lists. It reports each matching file once, with a snippet around the first hit.
     */
    private void searchText() {
        String q = searchField.getText().trim().toLowerCase(Locale.ENGLISH);
        if (q.length() == 0) {
            addLog("Recherche vide");
            return;
        }
        StringBuilder out = new StringBuilder();
        int count = 0;
        // visibleFilesOnly rescans with the current masks and view, so Global mode can read up to
        // RECURSIVE_LIMIT entries from disk. Files that cannot be read are skipped silently.
        for (File file : activePanel.visibleFilesOnly()) {
            try {
                String text = readText(file);
                if (text.toLowerCase(Locale.ENGLISH).contains(q)) {
                    count++;
                    out.append(file.getAbsolutePath()).append('\n');
                    out.append("  ").append(snippet(text, q)).append("\n\n");
                }
            } catch (Exception ignored) { }
        }
        // The hit count is the number of matching files, not the number of occurrences.
        viewer.setText(count == 0 ? "Aucun resultat." : out.toString());
        addLog("Search \"" + q + "\" " + count + " hit(s)");
    }

    /**
     * Totals the sizes of the files in the active panel's current listing, directories excluded,
     * and reports them with the tag count and view name.
     */
    private void showStats() {
        List<File> files = activePanel.visibleFilesOnly();
        long bytes = 0;
        for (File f : files) bytes += f.length();
        viewer.setText("Statistiques\n\nRepertoire: " + activePanel.currentDir.getAbsolutePath()
                + "\nFichiers visibles: " + files.size()
                + "\nTaille visible: " + formatSize(bytes)
                + "\nTags: " + tagged.size()
                + "\nVue: " + activePanel.viewName());
        addLog("Stats");
    }

    /**
     * Steps the menu mode 0 -> 1 -> 2 -> 0 and colours the status bar to match: text colour, gold,
     * then blue.
     */
    private void cycleMenu() {
        menuMode = (menuMode + 1) % 3;
        String name = menuMode == 0 ? "standard" : menuMode == 1 ? "alt" : "ctrl";
        addLog("Menu " + name);
        status.setForeground(menuMode == 1 ? Theme.GOLD : menuMode == 2 ? Theme.BLUE : Theme.TEXT);
    }

    /**
     * Hides or shows panel B. Panel A stays where it is, and the active panel does not change.
     */
    private void toggleSplit() {
        rightPanel.setVisible(!rightPanel.isVisible());
        addLog("Split screen " + (rightPanel.isVisible() ? "on" : "off"));
        // Resets the divider, which stays at the edge while panel B is hidden.
        splitPane.resetToPreferredSizes();
    }

    /**
     * With the two panels as the only choices, this is whichever one is not active.
     */
    private BrowserPanel otherPanel() {
        return activePanel == leftPanel ? rightPanel : leftPanel;
    }

    private void refreshAll() {
        // Each refresh reselects a row, whose listener activates its panel and shows the row, so
        // the active panel is refreshed last and stays active.
        BrowserPanel active = activePanel;
        otherPanel().refreshFiles();
        activePanel = active;
        active.refreshFiles();
        activePanel.markActive(true);
        otherPanel().markActive(false);
        // The mode label in the title bar follows the active panel's view after every refresh.
        mode.setText(activePanel.viewName() + " view");
        history.setText(joinLog());
    }

    /**
     * Prepends an "HH:mm  message" line and keeps only the 60 newest entries.
     */
    private void addLog(String message) {
        String time = new SimpleDateFormat("HH:mm").format(new Date());
        log.addFirst(time + "  " + message);
        while (log.size() > 60) log.removeLast();
        // history is still null while buildUi runs; the entries kept until then appear when the
        // area is first filled.
        if (history != null) history.setText(joinLog());
    }

    private String joinLog() {
        StringBuilder sb = new StringBuilder();
        for (String s : log) sb.append(s).append('\n');
        return sb.toString();
    }

    /**
     * Logs the exception message and shows it in a modal error dialog.
     */
    private void showError(Exception ex) {
        addLog("Erreur: " + ex.getMessage());
        JOptionPane.showMessageDialog(this, ex.getMessage(), "Erreur fichier", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Logs a directory that could not be listed for security reasons; null is ignored.
     */
    private void noteAccessDenied(File file) {
        if (file != null) addLog("Acces ignore: " + file.getAbsolutePath());
    }

    /**
     * True only when the user clicks Yes. Closing the dialog counts as No.
     */
    private boolean confirm(String title, String text) {
        return JOptionPane.showConfirmDialog(this, text, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
    }

    /**
     * Deletes children before their parent, since Files.delete refuses a non-empty directory.
     */
    private static void deleteRecursive(File file) throws IOException {
        // A symbolic link is deleted itself, not what it points to.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) deleteRecursive(child);
            }
        }
        Files.delete(file.toPath());
    }

    /**
     * Returns the wanted file if it is free; otherwise inserts 2, 3, and so on before the last
     * extension until a free name is found. Example: report.txt becomes report2.txt, then
     * report3.txt. A name whose only dot is its first character, such as .profile, is treated as
     * having no extension and becomes .profile2.
     */
    private static File uniqueFile(File wanted) {
        if (!wanted.exists()) return wanted;
        String name = wanted.getName();
        String base = name;
        String ext = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            base = name.substring(0, dot);
            ext = name.substring(dot);
        }
        File parent = wanted.getParentFile();
        int i = 2;
        File candidate;
        do {
            candidate = new File(parent, base + i + ext);
            i++;
        } while (candidate.exists());
        return candidate;
    }

    /**
     * Reads the whole file when it fits VIEW_LIMIT. Otherwise it keeps only the first block and
     * appends a notice with the limit as formatted by formatSize.
     */
    private static String readText(File file) throws IOException {
        if (file.length() > VIEW_LIMIT) {
            byte[] bytes = new byte[VIEW_LIMIT];
            InputStream in = new FileInputStream(file);
            int read;
            try {
                // A single read call fills at most VIEW_LIMIT bytes. A -1 result becomes an empty
                // string through Math.max.
                read = in.read(bytes);
            } finally {
                in.close();
            }
            // Decoding with the default charset can split a multi-byte character at the cut-off.
            return new String(bytes, 0, Math.max(0, read), Charset.defaultCharset()) + "\n\n[Affichage limite aux premiers " + formatSize(VIEW_LIMIT) + "]";
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        return new String(bytes, Charset.defaultCharset());
    }

    /**
     * Reads entries in sequence from the zip stream and prints one line each, with a [DIR] prefix
     * for directories.
     */
    private static String listZip(File file) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("Open archive ").append(file.getAbsolutePath()).append("\n\n");
        ZipInputStream in = new ZipInputStream(new FileInputStream(file));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                sb.append(entry.isDirectory() ? "[DIR] " : "      ").append(entry.getName());
                // getSize returns -1 when the size is not known from the local entry header, and
                // the size column is then left blank.
                sb.append("  ").append(entry.getSize() >= 0 ? formatSize(entry.getSize()) : "").append('\n');
                in.closeEntry();
            }
        } finally {
            in.close();
        }
        return sb.toString();
    }

    /**
     * Copies the stream to its end in 8 KB blocks; neither stream is closed here.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) >= 0) out.write(buffer, 0, read);
    }
    
    /**
     * Recursive byte total for the copy progress. Missing paths and unreadable directories count
     * as zero.
     */
    private static long totalBytes(File source) {
        if (source == null || !source.exists()) return 0;
        if (source.isFile()) return Math.max(0, source.length());
        long total = 0;
        File[] children = source.listFiles();
        if (children == null) return 0;
        for (File child : children) total += totalBytes(child);
        return total;
    }

    /**
     * Compares canonical paths, so symbolic links and ".." segments are resolved first. The
     * separator is appended so that /data/ab is not counted as inside /data/a.
     */
    private static boolean isInside(File child, File parent) throws IOException {
        String childPath = child.getCanonicalPath();
        String parentPath = parent.getCanonicalPath();
        return childPath.equals(parentPath) || childPath.startsWith(parentPath + File.separator);
    }

    /**
     * Returns the DOS flags as space-separated letters such as "R A", or "-" when none is set.
     * Without DOS attributes it reports only "A" for writable or "R" for read-only.
     */
    private static String attributes(File file) throws IOException {
        DosFileAttributeView dos = Files.getFileAttributeView(file.toPath(), DosFileAttributeView.class);
        if (dos != null) {
            DosFileAttributes attrs = dos.readAttributes();
            StringBuilder sb = new StringBuilder();
            if (attrs.isReadOnly()) sb.append("R ");
            if (attrs.isHidden()) sb.append("H ");
            if (attrs.isSystem()) sb.append("S ");
            if (attrs.isArchive()) sb.append("A ");
            return sb.length() == 0 ? "-" : sb.toString().trim();
        }
        return file.canWrite() ? "A" : "R";
    }

    /**
     * Cuts up to 36 characters before the first match and 60 after its end, flattening line breaks
     * so the snippet fits on one line. Lower-casing with the English locale keeps indexes aligned
     * with the original for most text.
     */
    private static String snippet(String content, String q) {
        String lower = content.toLowerCase(Locale.ENGLISH);
        int i = lower.indexOf(q);
        if (i < 0) return "";
        int start = Math.max(0, i - 36);
        int end = Math.min(content.length(), i + q.length() + 60);
        return content.substring(start, end).replace('\n', ' ');
    }

    /**
     * Uses 1024-based units with strict comparisons. Example: 1024 gives "1024B", 2048 gives "2K"
     * (integer division), and 1572864 gives "1.5M".
     */
    private static String formatSize(long size) {
        if (size > 1024 * 1024) return String.format(Locale.ENGLISH, "%.1fM", size / (1024.0 * 1024.0));
        if (size > 1024) return (size / 1024) + "K";
        return size + "B";
    }

    /**
     * Turns a DOS-style wildcard into an anchored case-insensitive regex: * becomes .*, ? becomes
     * one character, and regex metacharacters are escaped. Example: "A?C.*" becomes ^A.C\..*$,
     * which matches ABC.DAT. A null or blank mask is treated as "*".
     */
    private static Pattern mask(String text) {
        String value = (text == null || text.trim().length() == 0) ? "*" : text.trim();
        StringBuilder out = new StringBuilder("^");
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '*') out.append(".*");
            else if (ch == '?') out.append('.');
            else if ("\\.[]{}()+-^$|".indexOf(ch) >= 0) out.append('\\').append(ch);
            else out.append(ch);
        }
        out.append('$');
        return Pattern.compile(out.toString(), Pattern.CASE_INSENSITIVE);
    }

    /**
     * Text after the last dot, so archive.tar.gz gives "gz"; a name without a dot gives "". A
     * leading dot counts too: .profile gives "profile".
     */
    private static String ext(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    /**
     * Roots such as C:\ or / have an empty name, so their absolute path is shown instead.
     */
    static String displayName(File file) {
        String name = file.getName();
        return name.length() == 0 ? file.getAbsolutePath() : name;
    }

    /**
     * One explorer panel: a directory tree on the left and a file table on the right, with filter
     * fields, a sort box and a context menu. Tree selection, a double-click on a directory row and
     * menu actions all change currentDir, make this panel active and relist the table.
     */
    private final class BrowserPanel extends JPanel {
        private static final long serialVersionUID = 1L;

        private final String title;
        /**
         * Directory the table lists. Graft and prune in the outer class also change it directly.
         */
        private File currentDir;
        private ViewMode view = ViewMode.BRANCH;
        private final JTree tree;
        private final JTable table;
        /**
         * Table data for this panel only; the tag set and formatting helpers it reads are shared.
         */
        private final FileTableModel model = new FileTableModel();
        private final JLabel pathLabel = label("");
        /**
         * Filename mask applied to files. In Branch view directories are always listed regardless
         * of it.
         */
        private final JTextField filespec = new JTextField("*.*", 7);
        /**
         * Directory-path mask, used only by the recursive Showall and Global scans.
         */
        private final JTextField treespec = new JTextField("*", 7);
        /**
         * The item index selects the comparator: 0 name, 1 extension, 2 size, 3 date.
         */
        private final JComboBox<String> sort = new JComboBox<String>(new String[] { "Nom", "Extension", "Taille", "Date" });
        private JPopupMenu contextMenu;

        /**
         * Builds the header, tree, table and menus, then wires the listeners. The tree is loaded
         * last, once everything it touches exists.
         */
        BrowserPanel(String title, File start) {
            super(new BorderLayout(5, 5));
            this.title = title;
            this.currentDir = start;
            setBackground(Theme.PANEL);
            setBorder(BorderFactory.createLineBorder(Theme.LINE, 1));

            JPanel head = new JPanel(new BorderLayout());
            head.setOpaque(false);
            JPanel nameBox = new JPanel(new BorderLayout());
            nameBox.setOpaque(false);
            JLabel name = label(title);
            name.setBorder(new EmptyBorder(5, 6, 5, 6));
            pathLabel.setForeground(Theme.MUTED);
            pathLabel.setBorder(new EmptyBorder(0, 6, 5, 12));
            nameBox.add(name, BorderLayout.NORTH);
            nameBox.add(pathLabel, BorderLayout.SOUTH);
            head.add(nameBox, BorderLayout.WEST);

            JPanel filters = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 3));
            filters.setOpaque(false);
            filters.add(label("Filespec"));
            filters.add(filespec);
            filters.add(label("Treespec"));
            filters.add(treespec);
            filters.add(sort);
            filters.add(label("Vue par clic droit"));
            head.add(filters, BorderLayout.CENTER);
            add(head, BorderLayout.NORTH);

            tree = new JTree();
            tree.setFont(Theme.MONO);
            tree.setBackground(Theme.SURFACE);
            tree.setForeground(Theme.TEXT);
            tree.setCellRenderer(new FileRenderer());
            // Loads a directory's subdirectories on first expansion, replacing the "..."
            // placeholder. The tree model is passed so the tree is told about the changed
            // children.
            tree.addTreeWillExpandListener(new TreeWillExpandListener() {
                public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
                    Object last = event.getPath().getLastPathComponent();
                    if (last instanceof DirTreeNode) {
                        ((DirTreeNode) last).loadChildren((DefaultTreeModel) tree.getModel());
                    }
                }

                public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
                }
            });
            // Selecting a directory node in the tree makes it the current directory. Nodes that
            // are not directory nodes, such as the "..." placeholder, are ignored.
            tree.addTreeSelectionListener(e -> {
                Object value = tree.getLastSelectedPathComponent();
                if (value instanceof DirTreeNode) {
                    File dir = ((DirTreeNode) value).file;
                    if (dir != null && dir.isDirectory()) {
                        currentDir = dir;
                        activate();
                        addLog("Log " + currentDir.getAbsolutePath());
                        refreshFiles();
                    }
                }
            });

            table = new JTable(model);
            table.setFont(Theme.MONO);
            table.setRowHeight(24);
            table.setBackground(Theme.SURFACE);
            table.setForeground(Theme.TEXT);
            table.setSelectionBackground(Theme.FOCUS);
            table.setSelectionForeground(Theme.TEXT);
            table.setGridColor(Theme.LINE);
            // Fires once per settled selection change, including the reselection done by
            // refreshFiles. The panel then becomes active, which is why refreshAll restores the
            // active panel afterwards.
            table.getSelectionModel().addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) {
                    activate();
                    File entry = selectedEntry();
                    if (autoview && entry != null) showFile(entry);
                }
            });
            // A left double-click on a directory row enters that directory; double-clicking a file
            // does nothing here.
            table.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                        int row = table.rowAtPoint(e.getPoint());
                        // Guards against a click below the last row, where rowAtPoint returns -1.
                        if (row >= 0 && row < model.entries.size()) {
                            File entry = model.entries.get(row);
                            if (entry.isDirectory()) {
                                currentDir = entry;
                                activate();
                                addLog("Log " + currentDir.getAbsolutePath());
                                refreshFiles();
                            }
                        }
                    }
                }
            });

            JSplitPane pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), new JScrollPane(table));
            pane.setResizeWeight(0.38);
            pane.setContinuousLayout(true);
            add(pane, BorderLayout.CENTER);
            // Tree, table and the panel background share one popup menu.
            contextMenu = buildContextMenu();
            installContextMenu(tree);
            installContextMenu(table);
            installContextMenu(this);

            // Enter in either mask field, or any change of the sort box, remembers both masks for
            // Ctrl+F and Ctrl+\ and relists the table.
            ActionListener filterAction = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    lastFilespec = filespec.getText();
                    lastTreespec = treespec.getText();
                    refreshFiles();
                }
            };
            filespec.addActionListener(filterAction);
            treespec.addActionListener(filterAction);
            sort.addActionListener(filterAction);

            reloadTree();
        }

        /**
         * Each item calls command with a fixed action name; the view and sort submenus act on this
         * panel directly.
         */
        private JPopupMenu buildContextMenu() {
            JPopupMenu menu = new JPopupMenu(title);
            addMenuItem(menu, "View", "view");
            addMenuItem(menu, "Copy vers l'autre panneau", "copy");
            addMenuItem(menu, "Delete", "delete");
            addMenuItem(menu, "Rename", "rename");
            addMenuItem(menu, "eXecute / Open", "execute");
            addMenuItem(menu, "Tag / Untag", "tag");
            addMenuItem(menu, "Attributs R/H/S/A", "attribute");
            addMenuItem(menu, "Archive ZIP", "archive");
            addMenuItem(menu, "1Word editor", "editor");
            menu.addSeparator();
            addMenuItem(menu, "Makedir", "mkdir");
            addMenuItem(menu, "Graft vers l'autre panneau", "graft");
            addMenuItem(menu, "Prune branche", "prune");
            menu.addSeparator();
            JMenu viewMenu = new JMenu("Vue");
            addViewItem(viewMenu, "Branch", ViewMode.BRANCH);
            addViewItem(viewMenu, "Showall", ViewMode.SHOWALL);
            addViewItem(viewMenu, "Global", ViewMode.GLOBAL);
            menu.add(viewMenu);
            JMenu sortMenu = new JMenu("Tri");
            addSortItem(sortMenu, "Nom", 0);
            addSortItem(sortMenu, "Extension", 1);
            addSortItem(sortMenu, "Taille", 2);
            addSortItem(sortMenu, "Date", 3);
            menu.add(sortMenu);
            menu.addSeparator();
            addMenuItem(menu, "Stats", "stats");
            addMenuItem(menu, "Config menu", "config");
            return menu;
        }

        private void addMenuItem(JPopupMenu menu, String text, final String action) {
            JMenuItem item = new JMenuItem(text);
            item.setFont(Theme.MONO);
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Activates this panel first, so command acts on this panel's selection even
                    // if the other panel was active.
                    activate();
                    command(action);
                }
            });
            menu.add(item);
        }

        private void addViewItem(JMenu menu, String text, final ViewMode next) {
            JMenuItem item = new JMenuItem(text);
            item.setFont(Theme.MONO);
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setView(next);
                }
            });
            menu.add(item);
        }

        /**
         * Sets the sort box, whose own listener already relists and stores the masks. The explicit
         * refresh afterwards relists a second time.
         */
        private void addSortItem(JMenu menu, String text, final int index) {
            JMenuItem item = new JMenuItem(text);
            item.setFont(Theme.MONO);
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // A sort change is applied to the table right away.
                    sort.setSelectedIndex(index);
                    activate();
                    refreshFiles();
                    addLog("Sort " + sort.getSelectedItem());
                }
            });
            menu.add(item);
        }

        /**
         * Switches this panel's view mode, relists it, and updates the title-bar mode label.
         */
        private void setView(ViewMode next) {
            view = next;
            activate();
            addLog(viewName() + " view");
            refreshFiles();
            mode.setText(viewName() + " view");
        }

        /**
         * Listens on both press and release because which of the two is the popup trigger depends
         * on the platform.
         */
        private void installContextMenu(JComponent component) {
            component.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    maybeShowContext(component, e);
                }

                public void mouseReleased(MouseEvent e) {
                    maybeShowContext(component, e);
                }
            });
        }

        /**
         * Selects the row or tree node under the pointer before showing the menu, so commands act
         * on what was right-clicked. Right-clicking below the rows clears the table selection, and
         * commands that need a file then log that nothing is selected.
         */
        private void maybeShowContext(JComponent component, MouseEvent e) {
            if (!e.isPopupTrigger()) return;
            activate();
            if (component == table) {
                int row = table.rowAtPoint(e.getPoint());
                if (row >= 0) table.getSelectionModel().setSelectionInterval(row, row);
                else table.clearSelection();
            } else if (component == tree) {
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                if (path != null) {
                    tree.setSelectionPath(path);
                }
            }
            contextMenu.show(component, e.getX(), e.getY());
        }

        /**
         * Makes this panel the target of commands and keys, with a 2-pixel gold border on it and a
         * 1-pixel line border on the other panel.
         */
        private void activate() {
            activePanel = this;
            markActive(true);
            otherPanel().markActive(false);
        }

        private void markActive(boolean active) {
            setBorder(BorderFactory.createLineBorder(active ? Theme.GOLD : Theme.LINE, active ? 2 : 1));
        }

        /**
         * Rebuilds the tree from scratch: a hidden root holding one node per filesystem root, with
         * each root's subdirectories already loaded and expanded. Each subdirectory node lists its
         * own subdirectories when created, to decide whether it gets a "..." placeholder.
         */
        private void reloadTree() {
            // A null file makes the "Computer" node, which never loads children of its own.
            DirTreeNode root = new DirTreeNode(null);
            for (File r : File.listRoots()) {
                DirTreeNode drive = new DirTreeNode(r);
                // No model is passed because the node is not in a tree yet; plain child edits are
                // enough.
                drive.loadChildren(null);
                root.add(drive);
            }
            tree.setModel(new DefaultTreeModel(root));
            tree.setRootVisible(false);
            tree.setShowsRootHandles(true);
            for (int i = 0; i < root.getChildCount(); i++) {
                tree.expandPath(new TreePath(((DefaultMutableTreeNode) root.getChildAt(i)).getPath()));
            }
        }

        /**
         * Relists the table and reselects by row index rather than by file, falling back to row 0
         * when the old index no longer exists. An empty listing clears the viewer text, but only
         * when this panel is active.
         */
        private void refreshFiles() {
            pathLabel.setText(currentDir.getAbsolutePath());
            // Read before setEntries, because the table's selection is cleared when the data
            // changes.
            int selected = table.getSelectedRow();
            model.setEntries(visibleEntries());
            if (model.getRowCount() > 0) {
                int next = selected >= 0 && selected < model.getRowCount() ? selected : 0;
                table.getSelectionModel().setSelectionInterval(next, next);
            } else {
                table.clearSelection();
                if (activePanel == this) {
                    viewer.setText("Aucun fichier visible dans " + currentDir.getAbsolutePath());
                }
            }
        }

        /**
         * Builds the listing for the current view from the two masks, sorts it with directories
         * first, and logs when a recursive scan reached RECURSIVE_LIMIT.
         */
        private List<File> visibleEntries() {
            List<File> out = new ArrayList<File>();
            Pattern fileMask = mask(filespec.getText());
            Pattern treeMask = mask(treespec.getText());
            if (view == ViewMode.BRANCH) {
                File[] children = listFilesSafe(currentDir);
                if (children != null) {
                    for (File f : children) {
                        // In Branch view hidden entries are skipped and only files are filtered by
                        // filespec; treespec plays no part.
                        if (f.isDirectory() && !f.isHidden()) out.add(f);
                        else if (f.isFile() && !f.isHidden() && fileMask.matcher(f.getName()).matches()) out.add(f);
                    }
                }
            } else if (view == ViewMode.SHOWALL) {
                // The recursive views count directories and files together against
                // RECURSIVE_LIMIT.
                collectEntries(currentDir, out, fileMask, treeMask, RECURSIVE_LIMIT);
            } else {
                // Global mode shares one limit across all roots, so a large first root can use it
                // all before later roots are reached.
                for (File root : File.listRoots()) collectEntries(root, out, fileMask, treeMask, RECURSIVE_LIMIT);
            }
            Collections.sort(out, comparator());
            if (out.size() >= RECURSIVE_LIMIT) addLog("Scan limite a " + RECURSIVE_LIMIT + " elements");
            return out;
        }

        /**
         * Used by search and stats: the current listing with directories removed.
         */
        private List<File> visibleFilesOnly() {
            List<File> files = new ArrayList<File>();
            for (File entry : visibleEntries()) if (entry.isFile()) files.add(entry);
            return files;
        }

        /**
         * Depth-first scan that adds matching directories and files to out until it holds limit
         * entries. A directory is added and entered only when it passes the tree test, so a
         * failing directory hides its whole subtree.
         */
        private void collectEntries(File dir, List<File> out, Pattern fileMask, Pattern treeMask, int limit) {
            if (out.size() >= limit || dir == null || !dir.isDirectory()) return;
            String path = dir.getAbsolutePath();
            File[] children = listFilesSafe(dir);
            if (children == null) return;
            for (File f : children) {
                if (out.size() >= limit) return;
                // Passes when treespec matches the directory being scanned or the entry's own full
                // path, or when the treespec field is exactly "*". Example: with treespec
                // "*\src*", files directly in a folder named src pass because the parent path
                // matches.
                boolean treeMatches = treeMask.matcher(path).matches() || treeMask.matcher(f.getAbsolutePath()).matches() || "*".equals(treespec.getText());
                if (f.isDirectory() && treeMatches) {
                    out.add(f);
                    collectEntries(f, out, fileMask, treeMask, limit);
                } else if (f.isFile() && fileMask.matcher(f.getName()).matches() && treeMatches) {
                    out.add(f);
                }
            }
        }

        /**
         * Directories always sort before files. Size and date sort largest and newest first,
         * extension sorts by extension and then by name, and name order ignores case.
         */
        private Comparator<File> comparator() {
            // The sort index is read once, so a comparator keeps its order even if the box changes
            // during the sort.
            final int s = sort.getSelectedIndex();
            return new Comparator<File>() {
                public int compare(File a, File b) {
                    if (a.isDirectory() && !b.isDirectory()) return -1;
                    if (!a.isDirectory() && b.isDirectory()) return 1;
                    if (s == 2) return Long.compare(b.length(), a.length());
                    if (s == 3) return Long.compare(b.lastModified(), a.lastModified());
                    if (s == 1) {
                        int c = ext(a).compareToIgnoreCase(ext(b));
                        if (c != 0) return c;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            };
        }

        /**
         * Returns the file on the selected row, or null when nothing is selected.
         */
        private File selectedEntry() {
            int row = table.getSelectedRow();
            return row >= 0 && row < model.entries.size() ? model.entries.get(row) : null;
        }

        private String viewName() {
            return view == ViewMode.BRANCH ? "Branch" : view == ViewMode.SHOWALL ? "Showall" : "Global";
        }

        /**
         * Returns null instead of throwing when access is denied, logging the directory; listFiles
         * itself also returns null for unreadable directories.
         */
        private File[] listFilesSafe(File dir) {
            try {
                return dir.listFiles();
            } catch (SecurityException ex) {
                noteAccessDenied(dir);
                return null;
            }
        }
    }

    /**
     * Table model over the panel's current list of files. Every cell is computed when it is
     * painted, so size, date and attributes come fresh from disk.
     */
    private final class FileTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        private final String[] columns = { "Tag", "Type", "Nom", "Taille", "Date", "Attr" };
        /**
         * Replaced as a whole by setEntries; the list passed in is kept as given.
         */
        private List<File> entries = new ArrayList<File>();
        private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        /**
         * fireTableDataChanged makes the table repaint all rows and drop its current selection.
         */
        void setEntries(List<File> next) {
            entries = next;
            fireTableDataChanged();
        }

        public int getRowCount() { return entries.size(); }
        public int getColumnCount() { return columns.length; }
        public String getColumnName(int column) { return columns[column]; }

        public Object getValueAt(int row, int column) {
            File f = entries.get(row);
            // Reads the frame's shared tag set, so tags show up in both panels.
            if (column == 0) return tagged.contains(f.getAbsolutePath()) ? "*" : "";
            if (column == 1) return f.isDirectory() ? "DIR" : "FILE";
            if (column == 2) return displayName(f);
            if (column == 3) return f.isDirectory() ? "" : formatSize(f.length());
            if (column == 4) return df.format(new Date(f.lastModified()));
            // The last column, Attr, shows "?" when reading the attributes fails.
            try { return attributes(f); } catch (IOException ex) { return "?"; }
        }
    }

    /**
     * Tree node for one directory whose subdirectories are loaded on demand. A node with
     * subdirectories starts with a single "..." placeholder child, so the tree draws an expand
     * handle before anything is loaded.
     */
    static final class DirTreeNode extends DefaultMutableTreeNode {
        private static final long serialVersionUID = 1L;
        private final File file;
        /**
         * Set once the real children have been loaded, so a node is listed at most once per tree
         * build.
         */
        private boolean loaded;

        /**
         * Listing the directory here means each node costs one directory read when it is created.
         */
        DirTreeNode(File file) {
            super(file == null ? "Computer" : file);
            this.file = file;
            if (file != null && hasSubdirs(file)) add(new DefaultMutableTreeNode("..."));
        }

        /**
         * Replaces the placeholder with one sorted node per subdirectory. With a model it goes
         * through the model's remove and insert methods so an open tree is notified. Without one,
         * for a node not yet in any tree, it edits the children directly.
         */
        void loadChildren(DefaultTreeModel model) {
            // The "Computer" root has no file and keeps the children added by reloadTree.
            if (loaded || file == null) return;
            if (model != null) {
                while (getChildCount() > 0) {
                    model.removeNodeFromParent((DefaultMutableTreeNode) getChildAt(0));
                }
            } else {
                removeAllChildren();
            }
            File[] dirs = listDirectories(file);
            if (dirs != null) {
                // Sorted case-insensitively by displayed name, so roots and ordinary folders order
                // the same way.
                Arrays.sort(dirs, new Comparator<File>() {
                    public int compare(File a, File b) {
                        return displayName(a).compareToIgnoreCase(displayName(b));
                    }
                });
                for (File d : dirs) {
                    DirTreeNode child = new DirTreeNode(d);
                    if (model == null) add(child);
                    else model.insertNodeInto(child, this, getChildCount());
                }
            }
            loaded = true;
        }

        /**
         * Lists the directory in full just to learn whether it has any subdirectory.
         */
        private static boolean hasSubdirs(File dir) {
            File[] dirs = listDirectories(dir);
            return dirs != null && dirs.length > 0;
        }

        /**
         * Asks FileSystemView first, with file hiding off so hidden directories are included. If
         * it finds nothing, falls back to plain listFiles with a directory filter. Access errors
         * yield an empty array.
         */
        private static File[] listDirectories(File dir) {
            List<File> dirs = new ArrayList<File>();
            try {
                FileSystemView view = FileSystemView.getFileSystemView();
                File[] files = view.getFiles(dir, false);
                if (files != null) {
                    for (File file : files) {
                        Boolean traversable = view.isTraversable(file);
                        // Entries the platform view marks as traversable count as directories even
                        // when isDirectory is false.
                        if (file.isDirectory() || Boolean.TRUE.equals(traversable)) dirs.add(file);
                    }
                }
            } catch (SecurityException ex) {
                return new File[0];
            }
            if (dirs.isEmpty()) {
                try {
                    File[] files = dir.listFiles(pathname -> pathname.isDirectory());
                    if (files != null) dirs.addAll(Arrays.asList(files));
                } catch (SecurityException ex) {
                    return new File[0];
                }
            }
            return dirs.toArray(new File[dirs.size()]);
        }
    }

    /**
     * Draws tree nodes in the monospaced font, labelling file nodes through displayName so roots
     * show their full path.
     */
    private static final class FileRenderer extends DefaultTreeCellRenderer {
        private static final long serialVersionUID = 1L;
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            setFont(Theme.MONO);
            // The cast holds because every node this tree gets from reloadTree or loadChildren is
            // a DefaultMutableTreeNode.
            Object u = ((DefaultMutableTreeNode) value).getUserObject();
            if (u instanceof File) {
                setText(displayName((File) u));
            }
            return c;
        }
    }

    /**
     * Colours and fonts shared by every component of the window.
     */
    private static final class Theme {
        static final Color BG = new Color(238, 241, 245);
        static final Color PANEL = new Color(255, 255, 255);
        static final Color SURFACE = new Color(250, 252, 255);
        static final Color BUTTON = new Color(232, 238, 246);
        static final Color TEXT = new Color(31, 41, 55);
        static final Color MUTED = new Color(100, 116, 139);
        static final Color ACCENT = new Color(20, 126, 91);
        static final Color GOLD = new Color(180, 117, 18);
        static final Color BLUE = new Color(37, 99, 235);
        static final Color LINE = new Color(203, 213, 225);
        static final Color FOCUS = new Color(211, 232, 255);
        static final Font MONO = new Font("Consolas", Font.PLAIN, 13);
        static final Font TITLE = new Font("Consolas", Font.BOLD, 22);
    }
}
