/*
 * Opens a Swing window that sends each Java source file of a chosen folder to the Anthropic
 * Messages API and overwrites the file with the code from the first fenced block of the answer.
 * The window's buttons call startRun, which fills one shared Config and starts a BugFixerEngine on
 * a daemon thread. The engine indexes the project's files and jar entries, picks the files to run
 * and queues one task per file on a two-thread pool. Each outcome goes through report, which
 * updates the counters, logs a line and calls the listener the window installed. Stop only sets
 * the engine's cancelled flag, which processFile checks every 200 ms while it waits for an answer.
 */
package com.belnodex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.lang.module.ModuleFinder;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Correcteur de bugs : chaque fichier source d'un dossier est envoye a l'API Messages
 * d'Anthropic, et le fichier corrige qu'elle renvoie est reecrit a sa place.
 *
 * La cle est lue dans ANTHROPIC_API_KEY, l'adresse de l'API dans ANTHROPIC_BASE_URL.
 */
public final class Main {

    /**
     * The private constructor keeps this holder of nested types and main from being instantiated
     * from outside.
     */
    private Main() {
    }

    public static void main(String[] args) {
        // Swing components belong on the event dispatch thread, so the window is built there
        // rather than on the main thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new MainWindow().setVisible(true);
            }
        });
    }

    /**
     * Walks a source folder and sends each file to the Messages API, on a small fixed thread pool.
     * Results go to the listener; log lines go through java.util.logging.
     */
    static final class BugFixerEngine {

        /**
         * Static, so every engine and every window share one logger; MainWindow adds its handler
         * here, and emit writes each engine message through it.
         */
        static final Logger LOG = Logger.getLogger(BugFixerEngine.class.getName());

        /** Every package of the JDK, slash-separated, to tell its imports from missing ones. */
        private static final Set<String> JDK_PACKAGES = ModuleFinder.ofSystem().findAll().stream()
                .flatMap(m -> m.descriptor().packages().stream())
                .map(p -> p.replace('.', '/').toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
        /**
         * Group 1 takes the dotted name lazily, so a trailing .* falls into group 2; static
         * imports match as well. For import org.absent.*; group 1 is org.absent and group 2 is .*,
         * and MULTILINE lets ^ match at each line start.
         */
        private static final Pattern IMPORT = Pattern.compile(
                "^\\s*import\\s+(?:static\\s+)?([\\w.]+?)(\\.\\*)?\\s*;", Pattern.MULTILINE);
        /**
         * Markdown code fence, used both to wrap the file in the prompt and to find the code block
         * in the answer.
         */
        private static final String FENCE = "```";
        /**
         * One client shared by all engines and workers; its sendAsync lets processFile poll the
         * call for cancellation instead of blocking.
         */
        private static final HttpClient HTTP = HttpClient.newHttpClient();

        /**
         * onFileResult is called on whatever thread reports, and onDone once from the thread
         * running run, after every queued task has returned.
         */
        interface ProgressListener {
            void onFileStart(int idx, int total, String path);
            void onFileResult(String path, FileResult r, String detail);
            void onDone(int fixed, int skipped, int errors);
        }

        /**
         * report counts only FIXED, SKIPPED and ERROR; CANCELLED, MISSING and LIBRARY_MISSING are
         * logged as warnings and passed on but add to no count. LIBRARY_MISSING comes before the
         * request, so one file can get two results.
         */
        enum FileResult { FIXED, SKIPPED, ERROR, CANCELLED, MISSING, LIBRARY_MISSING }

        /**
         * The window holds one instance and hands it to every engine it creates; startRun
         * overwrites apiKey and maxTokens before each run.
         */
        static final class Config {
            static final String MODEL = "claude-sonnet-4-5";
            /**
             * Size of the worker pool; processFile holds its worker until its request ends, so no
             * more than this many files are processed at once.
             */
            static final int THREADS = 2;
            /**
             * Read from the environment when the Config is created; /v1/messages is appended to
             * it, so a value ending in a slash gives a double slash.
             */
            String baseUrl = System.getenv().getOrDefault("ANTHROPIC_BASE_URL",
                                                          "https://api.anthropic.com");
            /**
             * Filled by startRun from the key field and sent as the x-api-key header.
             */
            String apiKey = "";
            /**
             * Sent as max_tokens; an answer cut off at this limit is reported as an error and
             * nothing is written.
             */
            int maxTokens = 16000;
            int maxFileSizeMb = 5;
        }

        final Config cfg;
        /**
         * Set by the Stop button on the event thread and read by the workers, hence volatile; each
         * run builds a new engine, so it never needs resetting.
         */
        volatile boolean cancelled;
        /**
         * Set when the API answers 400 with a credit-balance message; checked once all tasks end,
         * to log the pause.
         */
        volatile boolean pausedForTokens;
        ProgressListener listener;
        /**
         * Written by run once the file list is known and read by the window for its Files count,
         * hence volatile; 0 until then.
         */
        volatile int totalFiles;
        /**
         * Atomic because two workers can report results at the same moment.
         */
        final AtomicInteger fixed   = new AtomicInteger();
        final AtomicInteger skipped = new AtomicInteger();
        final AtomicInteger errors  = new AtomicInteger();
        /** Absolute paths to run instead of the whole folder, or null for the whole folder. */
        List<String> selection;
        /** Absolute paths already fixed or unchanged, left out of this run. */
        Set<String> done = new HashSet<>();
        /** Project files from every folder depth and jar entries, lower-cased, with their folders. */
        private final Set<String> known = new HashSet<>();

        BugFixerEngine(Config cfg) {
            this.cfg = cfg;
        }

        /**
         * Every engine message goes to the shared logger, at WARNING when err is set and at INFO
         * otherwise.
         */
        void emit(String msg, boolean err) {
            LOG.log(err ? Level.WARNING : Level.INFO, msg);
        }

        /**
         * Builds the name index from project files and jar entries, picks the files, queues them
         * and blocks until every task returns, then calls onDone with the three counts. The index
         * is complete before any task is queued, so missingImports in the workers only reads it.
         */
        void run(File sourceDir) throws Exception {
            // Normalized absolute root, so relativize below works on selection paths written in
            // any form.
            Path root = sourceDir.toPath().toAbsolutePath().normalize();
            Set<String> projectFiles = new HashSet<>();
            Files.walkFileTree(root, new ProjectFileCollector(this, root, projectFiles));
            List<File> jars = new ArrayList<>();
            Files.walkFileTree(root, new JarCollector(this, jars));
            // Project files are indexed from each folder depth, so src/main/java/p/a.java also
            // registers p/a.java, the form under which import p.A is looked up.
            for (String rel : projectFiles) index(rel, true);
            for (File jar : jars) {
                try (JarFile jf = new JarFile(jar)) {
                    // Jar entries keep their full path because a class in a jar is named from the
                    // jar root; lower-cased to match the lower-cased lookups.
                    jf.stream().forEach(e -> index(e.getName().toLowerCase(Locale.ROOT), false));
                } catch (IOException e) {
                    // An unreadable jar only loses its entries; the run goes on, and imports it
                    // would have resolved may then be reported missing.
                    emit("[WARN] Jar illisible : " + jar, false);
                }
            }

            List<File> files = new ArrayList<>();
            // With no selection the whole tree is searched for .java files; the jars indexed above
            // are never queued themselves.
            if (selection == null) {
                Files.walkFileTree(root, new FileCollector(this, Set.of(".java"), files));
            } else {
                for (String p : selection) {
                    // Turns a selected path into the root-relative, forward-slash, lower-case form
                    // projectFiles is checked in, so backslash separators and case differences
                    // still match.
                    String rel = root.relativize(Paths.get(p).toAbsolutePath().normalize())
                            .toString().replace('\\', '/').toLowerCase(Locale.ROOT);
                    if (projectFiles.contains(rel)) {
                        files.add(new File(p));
                    } else {
                        // A selected file that is no longer in the project gets a MISSING row and
                        // is not queued.
                        report(p, FileResult.MISSING, "Fichier absent du projet");
                    }
                }
            }
            // Resuming passes the paths already corrected or unchanged; they are dropped before
            // totalFiles is set, so the count and the task numbers cover only the rest.
            files.removeIf(f -> done.contains(f.getAbsolutePath()));
            totalFiles = files.size();
            emit("Dossier " + root + " : " + totalFiles + " fichier(s) a traiter.", false);

            // A new pool for each run; tasks are numbered from 1 to totalFiles in list order,
            // though the two workers may finish out of order.
            ExecutorService pool = Executors.newFixedThreadPool(Config.THREADS);
            for (int i = 0; i < files.size(); i++) {
                pool.execute(new FileStartTask(this, i + 1, totalFiles, files.get(i)));
            }
            // shutdown still lets queued tasks run, and awaitTermination with no practical limit
            // blocks this thread until all have returned, so onDone sees final counts.
            pool.shutdown();
            pool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
            if (pausedForTokens) emit("[PAUSE] Credit Anthropic insuffisant.", true);
            if (listener != null) listener.onDone(fixed.get(), skipped.get(), errors.get());
        }

        /**
         * Reads the file, flags imports that resolve nowhere, sends the whole file and rewrites it
         * only when the code block of a complete answer differs from what was read. Each path out
         * of the method ends in a call to report.
         */
        void processFile(File file, int idx, int total) {
            String path = file.getAbsolutePath();
            String original;
            try {
                // Files.readString decodes as UTF-8; bytes in another encoding throw an
                // IOException here and the file is reported as an ERROR.
                original = Files.readString(file.toPath());
            } catch (IOException e) {
                report(path, FileResult.ERROR, "Lecture impossible : " + e);
                return;
            }
            List<String> missing = missingImports(original);
            // Missing libraries are only reported; the file is still sent, which is why one file
            // can show both a library row and a result row.
            if (!missing.isEmpty()) {
                report(path, FileResult.LIBRARY_MISSING, "Introuvable : " + String.join(", ", missing));
            }
            try {
                // The prompt wraps the file in a java fence, adding a newline when the file lacks
                // one so the closing fence stands on its own line.
                JSONObject body = new JSONObject()
                        .put("model", Config.MODEL)
                        .put("max_tokens", cfg.maxTokens)
                        .put("messages", new JSONArray().put(new JSONObject()
                                .put("role", "user")
                                .put("content", "Corrige les bugs de ce fichier " + file.getName()
                                        + ". Renvoie le fichier entier corrige dans un seul bloc de"
                                        + " code Markdown.\n\n" + FENCE + "java\n"
                                        + original + (original.endsWith("\n") ? "" : "\n") + FENCE)));
                HttpRequest request = HttpRequest.newBuilder(URI.create(cfg.baseUrl + "/v1/messages"))
                        .header("x-api-key", cfg.apiKey)
                        .header("anthropic-version", "2023-06-01")
                        .header("content-type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                        .build();
                // Asynchronous so this worker can poll the future and give up on Stop rather than
                // block until the server answers.
                CompletableFuture<HttpResponse<String>> call =
                        HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString());
                HttpResponse<String> response = null;
                // Waits in short steps so that Stop cancels a file in flight.
                while (response == null && !cancelled) {
                    try {
                        // A failed send surfaces here as ExecutionException, which leaves the loop
                        // for the catch at the end of the method.
                        response = call.get(200, TimeUnit.MILLISECONDS);
                    } catch (TimeoutException e) {
                        // Still in flight.
                    }
                }
                // Checked after the loop, so an answer that arrived just as Stop was pressed is
                // discarded too; past this check response is non-null, since the loop ends only on
                // a response or on cancel.
                if (cancelled) {
                    // Nothing is written for a cancelled file, and it adds to no count.
                    call.cancel(true);
                    report(path, FileResult.CANCELLED, "Arret demande");
                    return;
                }
                if (response.statusCode() != 200) {
                    String msg = errorMessage(response.body());
                    // Only a 400 whose message mentions credit balance marks the run as paused;
                    // the file itself still counts as an error.
                    if (response.statusCode() == 400 && msg.contains("credit balance")) {
                        pausedForTokens = true;
                    }
                    report(path, FileResult.ERROR, "HTTP " + response.statusCode() + " : " + msg);
                    return;
                }
                JSONObject answer = new JSONObject(response.body());
                // A stop_reason of max_tokens means the answer was cut short and its code block
                // may be partial, so the file is left untouched.
                if ("max_tokens".equals(answer.optString("stop_reason"))) {
                    report(path, FileResult.ERROR, "Reponse tronquee (max_tokens = " + cfg.maxTokens
                            + "), rien n'est ecrit");
                    return;
                }
                // Only the text of the first content block is searched for code.
                String code = fencedCode(answer.getJSONArray("content").getJSONObject(0).getString("text"));
                if (code == null) {
                    report(path, FileResult.ERROR, "Pas de bloc de code dans la reponse");
                    return;
                }
                // fencedCode drops the newline before the closing fence, so it is put back when
                // the original ended with one. For an original class B {}\n and an answer block
                // class B {}, the two become equal and the file is SKIPPED rather than rewritten.
                if (original.endsWith("\n") && !code.endsWith("\n")) code += "\n";
                if (code.equals(original)) {
                    report(path, FileResult.SKIPPED, "Aucune correction");
                } else {
                    // Overwrites in place with UTF-8; the original text is not kept anywhere.
                    Files.writeString(file.toPath(), code);
                    report(path, FileResult.FIXED, "Fichier corrige et reecrit");
                }
            } catch (ExecutionException e) {
                // Reports the underlying cause, such as a connection failure, rather than the
                // wrapping exception.
                report(path, FileResult.ERROR, String.valueOf(e.getCause()));
            } catch (Exception e) {
                report(path, FileResult.ERROR, e.toString());
            }
        }

        /** Counts the result, logs it and hands it to the listener. */
        private void report(String path, FileResult r, String detail) {
            if (r == FileResult.FIXED) fixed.incrementAndGet();
            if (r == FileResult.SKIPPED) skipped.incrementAndGet();
            if (r == FileResult.ERROR) errors.incrementAndGet();
            // Every result other than FIXED and SKIPPED is logged as a warning, CANCELLED and
            // MISSING included.
            emit("[" + r + "] " + path + " : " + detail,
                 r != FileResult.FIXED && r != FileResult.SKIPPED);
            // Runs on whichever thread reports; neither run nor processFile switches to the event
            // thread first.
            if (listener != null) listener.onFileResult(path, r, detail);
        }

        /** Records a path and its folders; project files also from each folder depth. */
        private void index(String name, boolean anyDepth) {
            int start = 0;
            do {
                String s = name.substring(start);
                known.add(s);
                // Adds each folder prefix with its trailing slash, so p/a.java also registers p/,
                // which missingImports checks for wildcard imports.
                for (int i = s.indexOf('/'); i >= 0; i = s.indexOf('/', i + 1)) {
                    known.add(s.substring(0, i + 1));
                }
                // Moves past the next slash; with none left indexOf gives -1, start becomes 0 and
                // the loop ends. With anyDepth, p/a.java adds p/a.java and p/, then a.java, then
                // stops; a jar entry runs the body once.
                start = name.indexOf('/', start) + 1;
            } while (anyDepth && start > 0);
        }

        /**
         * Imports found neither in a JDK package, nor as a class of the project (.java or .class),
         * nor in one of its jars. A wildcard import may also name a package of the project or a jar.
         */
        List<String> missingImports(String code) {
            List<String> missing = new ArrayList<>();
            Matcher m = IMPORT.matcher(code);
            while (m.find()) {
                String p = "";
                boolean found = false;
                // Builds the slash path one dotted segment at a time, and any prefix naming a JDK
                // package or a project or jar class is enough: java.util.List passes at java/util,
                // and p.A.Inner passes at p/a.java.
                for (String part : m.group(1).toLowerCase(Locale.ROOT).split("\\.")) {
                    p = p.isEmpty() ? part : p + "/" + part;
                    found |= JDK_PACKAGES.contains(p) || known.contains(p + ".java")
                             || known.contains(p + ".class");
                }
                // A wildcard import also passes when its whole path is a known folder. For
                // org.absent.*, neither org nor org/absent is a package or class and org/absent/
                // is not an indexed folder, so it is reported.
                if (!found && !(m.group(2) != null && known.contains(p + "/"))) {
                    // Reported in its source spelling, with .* put back for a wildcard.
                    missing.add(m.group(1) + (m.group(2) == null ? "" : ".*"));
                }
            }
            return missing;
        }

        /** The code of the first fenced block of an answer, or null. */
        private static String fencedCode(String text) {
            int start = text.indexOf(FENCE);
            // The rest of the opening fence's line, language tag included, is skipped.
            int lineEnd = start < 0 ? -1 : text.indexOf('\n', start);
            int end = lineEnd < 0 ? -1 : text.indexOf("\n" + FENCE, lineEnd);
            // For x, then a fence line with java, then class A {}, then a closing fence, lineEnd
            // is 9 and end is 20, giving class A {} without its last newline. An empty block makes
            // end equal lineEnd, which Math.max turns into an empty string; no closing fence gives
            // null.
            return end < 0 ? null : text.substring(lineEnd + 1, Math.max(end, lineEnd + 1));
        }

        /**
         * Takes error.message from an API error body; a body that is not JSON, or lacks either
         * field, is returned whole instead.
         */
        private static String errorMessage(String body) {
            try {
                return new JSONObject(body).getJSONObject("error").getString("message");
            } catch (JSONException e) {
                return body;
            }
        }
    }

    /**
     * The window: folder, key and token limit, the buttons, the result table, the log, the counts
     * and the status line.
     */
    static final class MainWindow extends JFrame {

        static final Color C_BG       = new Color(244, 246, 250);
        static final Color C_TEXT     = new Color(30, 41, 59);
        static final Color C_TEXT_DIM = new Color(100, 116, 139);
        static final Color C_ACCENT   = new Color(37, 99, 235);
        static final Color C_SUCCESS  = new Color(22, 163, 74);
        static final Color C_WARN     = new Color(217, 119, 6);
        static final Color C_ERROR    = new Color(220, 38, 38);

        volatile boolean running;
        /**
         * The engine of the current or last run, which Stop flags; stays null until a run gets
         * past the checks in startRun.
         */
        volatile BugFixerEngine activeEngine;
        /** The settings of every run; the base address comes from ANTHROPIC_BASE_URL. */
        final BugFixerEngine.Config cfg = new BugFixerEngine.Config();

        final JTextField txtFolder = new JTextField(40);
        /**
         * Pre-filled from ANTHROPIC_API_KEY, empty when that variable is unset.
         */
        final JPasswordField txtApiKey =
                new JPasswordField(System.getenv().getOrDefault("ANTHROPIC_API_KEY", ""), 40);
        /**
         * Starts at the Config default and ranges from 1 to 64000 in steps of 1000.
         */
        final JSpinner spnMaxTokens =
                new JSpinner(new SpinnerNumberModel(cfg.maxTokens, 1, 64000, 1000));
        final JButton btnBrowse        = new JButton("Parcourir...");
        final JButton btnStart         = new JButton("> Lancer");
        final JButton btnRestart       = new JButton("Recommencer");
        final JButton btnRetrySelected = new JButton("Relancer la selection");
        final JButton btnStop          = new JButton("Arreter");
        final JProgressBar progressBar = new JProgressBar(0, 100);
        /**
         * Column 1 holds the result label that resume matches, column 3 the path that resume and
         * retry read back.
         */
        final ReadOnlyTableModel tableModel = new ReadOnlyTableModel(this,
                new Object[]{ "Fichier", "Resultat", "Detail", "Chemin" }, 0);
        final JTable resultTable = new JTable(tableModel);
        final JTextPane txtLog = new JTextPane();
        final JLabel lblStatus  = new JLabel("Pret.");
        final JLabel lblFixed   = new JLabel();
        final JLabel lblSkipped = new JLabel();
        final JLabel lblErrors  = new JLabel();
        final JLabel lblFiles   = new JLabel();

        MainWindow() {
            super("Belnodex - correcteur de bugs");
            setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            // The handler is added to the static engine logger, so it receives the lines of every
            // engine.
            BugFixerEngine.LOG.addHandler(new LogHandler(this));

            JPanel form = new JPanel(new GridBagLayout());
            form.setBackground(C_BG);
            addRow(form, 0, "Dossier source", txtFolder, btnBrowse);
            addRow(form, 1, "Cle API", txtApiKey, null);
            addRow(form, 2, "Max tokens", spnMaxTokens, null);

            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
            buttons.setBackground(C_BG);
            style(btnBrowse, C_TEXT_DIM);
            style(btnStart, C_ACCENT);
            style(btnRestart, C_ACCENT);
            style(btnRetrySelected, C_ACCENT);
            style(btnStop, C_ERROR);
            // Stop starts disabled; startRun enables it when a run begins.
            btnStop.setEnabled(false);
            for (JButton b : new JButton[]{ btnStart, btnRestart, btnRetrySelected, btnStop }) {
                buttons.add(b);
            }
            JPanel top = new JPanel(new BorderLayout());
            top.add(form, BorderLayout.CENTER);
            top.add(buttons, BorderLayout.SOUTH);

            txtLog.setEditable(false);
            JScrollPane logScroll = new JScrollPane(txtLog);
            logScroll.setPreferredSize(new Dimension(900, 160));
            JSplitPane center = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                    new JScrollPane(resultTable), logScroll);
            // The table takes 70% of any extra height and the log the rest.
            center.setResizeWeight(0.7);

            progressBar.setStringPainted(true);
            JPanel counts = new JPanel(new FlowLayout(FlowLayout.LEFT, 16, 2));
            for (JLabel l : new JLabel[]{ lblFixed, lblSkipped, lblErrors, lblFiles }) {
                l.setForeground(C_TEXT);
                counts.add(l);
            }
            JPanel bottom = new JPanel(new BorderLayout(4, 4));
            bottom.setBorder(BorderFactory.createEmptyBorder(4, 8, 6, 8));
            bottom.add(progressBar, BorderLayout.NORTH);
            bottom.add(counts, BorderLayout.CENTER);
            bottom.add(lblStatus, BorderLayout.SOUTH);
            setStatus("Pret.", C_TEXT_DIM);
            // An engine that never runs, whose zero counts set the labels before the first run.
            updateStatsLabels(new BugFixerEngine(cfg));

            add(top, BorderLayout.NORTH);
            add(center, BorderLayout.CENTER);
            add(bottom, BorderLayout.SOUTH);
            setPreferredSize(new Dimension(980, 680));
            pack();
            setLocationRelativeTo(null);

            btnBrowse.addActionListener(e -> chooseFolder());
            // Start resumes after a token pause with the files that have no fixed or unchanged
            // row yet; otherwise it runs the whole folder.
            btnStart.addActionListener(e -> {
                // The button text decides: > Reprendre, which the pause test expects once credit
                // runs out, resumes; any other text starts afresh.
                if (btnStart.getText().equals("> Reprendre")) {
                    Set<String> done = new HashSet<>();
                    for (int r = 0; r < tableModel.getRowCount(); r++) {
                        Object label = tableModel.getValueAt(r, 1);
                        // Only corrected and unchanged rows count as done, so files with error or
                        // cancelled rows are sent again.
                        if ("OK Corrige".equals(label) || "o Inchange".equals(label)) {
                            done.add((String) tableModel.getValueAt(r, 3));
                        }
                    }
                    // The table is kept, so the new rows follow the old ones.
                    startRun(false, null, done);
                } else {
                    startRun(true, null, new HashSet<>());
                }
            });
            // Restart always empties the table and runs the whole folder with nothing marked done.
            btnRestart.addActionListener(e -> startRun(true, null, new HashSet<>()));
            btnRetrySelected.addActionListener(e -> {
                List<String> paths = new ArrayList<>();
                for (int row : resultTable.getSelectedRows()) {
                    // convertRowIndexToModel keeps the lookup right if the view is sorted or
                    // filtered.
                    String p = (String) tableModel.getValueAt(resultTable.convertRowIndexToModel(row), 3);
                    // One file can have two rows, a library row and a result row, so each path is
                    // kept once.
                    if (!paths.contains(p)) paths.add(p);
                }
                // Rows stay; the run covers only the selected files, and a deleted one comes back
                // as MISSING.
                startRun(false, paths, new HashSet<>());
            });
            btnStop.addActionListener(e -> {
                BugFixerEngine engine = activeEngine;
                if (engine != null) {
                    // Only sets the flag; a worker waiting on a request sees it within its 200 ms
                    // poll.
                    engine.cancelled = true;
                    // Runs directly on the event thread, so the status changes at once; the stop
                    // test reads Arret demande... right after the click.
                    new StopRequestUpdate(this).run();
                }
            });
        }

        /**
         * Places label, field and optional button left to right in one GridBag row; only the field
         * takes extra width, and weightx returns to 0 so the button keeps its preferred size.
         */
        private void addRow(JPanel form, int row, String label, Component field, JButton button) {
            GridBagConstraints c = new GridBagConstraints();
            c.gridy = row;
            c.insets = new Insets(6, 8, 2, 8);
            c.anchor = GridBagConstraints.WEST;
            JLabel l = new JLabel(label);
            l.setForeground(C_TEXT);
            form.add(l, c);
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            form.add(field, c);
            c.weightx = 0;
            if (button != null) form.add(button, c);
        }

        /**
         * setOpaque lets the background colour show on look-and-feels that paint their own; the
         * listeners are given the normal colour to restore, and the hover one a darker shade.
         */
        private void style(JButton b, Color normal) {
            b.setBackground(normal);
            b.setForeground(Color.WHITE);
            b.setOpaque(true);
            b.setFocusPainted(false);
            b.addPropertyChangeListener("enabled", new ButtonEnabledListener(this, b, normal, Color.WHITE));
            b.addMouseListener(new ButtonHoverListener(this, b, normal.darker(), normal));
        }

        /**
         * Opens at the typed folder and accepts directories only; cancelling leaves the field as
         * it was.
         */
        private void chooseFolder() {
            JFileChooser chooser = new JFileChooser(txtFolder.getText());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                txtFolder.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        }

        /**
         * Starts an engine on its own thread. clear empties the table first; selection limits the
         * run to those files; done leaves those files out.
         */
        void startRun(boolean clear, List<String> selection, Set<String> done) {
            String folder = txtFolder.getText().trim();
            String key = new String(txtApiKey.getPassword()).trim();
            // Both checks come before any state changes, so a refused start leaves activeEngine,
            // the table and the buttons as they were.
            if (folder.isEmpty() || !new File(folder).isDirectory()) {
                showError("Choisissez un dossier source existant.");
                return;
            }
            if (key.isEmpty()) {
                showError("Saisissez la cle API Anthropic (ou definissez ANTHROPIC_API_KEY).");
                return;
            }
            if (clear) {
                // Resets the button text too, so the next Start runs afresh instead of resuming.
                tableModel.setRowCount(0);
                btnStart.setText("> Lancer");
            }
            // The shared Config is changed in place before the engine receives it.
            cfg.apiKey = key;
            // A SpinnerNumberModel built from ints yields Integer values, so the cast holds.
            cfg.maxTokens = (Integer) spnMaxTokens.getValue();
            BugFixerEngine engine = new BugFixerEngine(cfg);
            engine.selection = selection;
            engine.done = done;
            engine.listener = new EngineProgressListener(this, engine, new AtomicInteger());
            activeEngine = engine;
            running = true;
            // Every run button stays disabled until the run ends; the tests treat Start being
            // enabled again as the end of a run.
            btnStart.setEnabled(false);
            btnRestart.setEnabled(false);
            btnRetrySelected.setEnabled(false);
            btnStop.setEnabled(true);
            progressBar.setValue(0);
            progressBar.setString("");
            updateStatsLabels(engine);
            setStatus("Analyse du dossier...", C_ACCENT);
            // The engine blocks on its pool, so it runs off the event thread; as a daemon thread
            // it does not keep the JVM alive.
            Thread t = new Thread(new EngineRunner(this, engine, new File(folder)), "bug-fixer");
            t.setDaemon(true);
            t.start();
        }

        void setStatus(String text, Color color) {
            lblStatus.setText(text);
            lblStatus.setForeground(color);
        }

        void showError(String message) {
            JOptionPane.showMessageDialog(this, message, "Erreur", JOptionPane.ERROR_MESSAGE);
        }

        /**
         * Appends one line to the log, in C_ERROR for errors and C_TEXT otherwise.
         */
        void appendLog(String msg, boolean err) {
            SimpleAttributeSet style = new SimpleAttributeSet();
            StyleConstants.setForeground(style, err ? C_ERROR : C_TEXT);
            try {
                txtLog.getDocument().insertString(txtLog.getDocument().getLength(), msg + "\n", style);
            } catch (BadLocationException e) {
                // The end of the document is always a valid place.
            }
        }

        /**
         * Reads the engine's counters and totalFiles at the moment of the call; the labels change
         * only when this is called again.
         */
        void updateStatsLabels(BugFixerEngine engine) {
            lblFixed.setText("Corriges : " + engine.fixed.get());
            lblSkipped.setText("Inchanges : " + engine.skipped.get());
            lblErrors.setText("Erreurs : " + engine.errors.get());
            lblFiles.setText("Fichiers : " + engine.totalFiles);
        }
    }
}
