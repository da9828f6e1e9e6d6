/*
 * Builds the code-analyzer window. Analyser reads a folder and a comma-separated extension list, a
 * CodeAnalyzer walks the folder inside a SwingWorker, and the resulting ProjectStats fills eleven
 * stat cards, two tables and four charts. Progress text flows from the analyzer callback through
 * publish to the status label, while Annuler calls cancel on the analyzer of the running job. The
 * last result is kept in stats, which the three export buttons pass to CsvExporter methods, so
 * those buttons stay disabled until a first result is shown.
 */
package com.velterex;

import com.velterex.analyzer.CodeAnalyzer;
import com.velterex.constants.CL_Constants;
import com.velterex.gui.BarChartPanel;
import com.velterex.gui.FileStatsTableModel;
import com.velterex.gui.LanguageSummaryTableModel;
import com.velterex.gui.PieChartPanel;
import com.velterex.gui.StatCard;
import com.velterex.model.LanguageProfile;
import com.velterex.model.ProjectStats;
import com.velterex.splashscreen.CL_AsyncImageLoader;
import com.velterex.splashscreen.CL_SplashScreen;
import com.velterex.util.CsvExporter;
import com.velterex.util.NumberFormatUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

/**
 * Fenetre de l'analyseur de code source : choix du dossier et des extensions,
 * analyse en tache de fond, cartes de totaux, tableaux, graphiques et exports.
 */
public final class Main extends JFrame implements CL_Constants {

    private static final long serialVersionUID = 1L;

    /**
     * One card per title, in this order; showResult builds its values in the same order, so a new
     * title needs a matching value there.
     */
    private static final String[] CARD_TITLES = {
            "Fichiers", "Lignes totales", "Code", "Commentaires", "Lignes vides", "Classes",
            "Methodes", "Complexite moy.", "Images", "Autres fichiers", "Fichiers ignores"
    };

    /** Ecrit un resultat d'analyse dans un fichier (les methodes de CsvExporter). */
    private interface Export {
        void write(ProjectStats stats, Path target) throws IOException;
    }

    final JTextField folderField = new JTextField(40);
    final JTextField extensionsField = new JTextField(40);
    final JButton browseButton = new JButton("Parcourir...");
    final JButton analyzeButton = new JButton("Analyser");
    final JButton cancelButton = new JButton("Annuler");
    final JLabel status = new JLabel(" ");
    /**
     * Filled in the constructor, one card per CARD_TITLES entry.
     */
    final StatCard[] cards = new StatCard[CARD_TITLES.length];
    final LanguageSummaryTableModel languageModel = new LanguageSummaryTableModel();
    final FileStatsTableModel fileModel = new FileStatsTableModel();
    final BarChartPanel codeChart = new BarChartPanel("Lignes de code par langage");
    final PieChartPanel fileChart = new PieChartPanel("Fichiers par langage");
    final BarChartPanel imageChart = new BarChartPanel("Images par format");
    final PieChartPanel imageSizeChart = new PieChartPanel("Taille des images par format (Ko)");
    /**
     * Built by field initializers before the constructor body runs; each button starts disabled.
     */
    final JButton[] exportButtons = {
            exportButton("Exporter CSV fichiers", "fichiers.csv", CsvExporter::exportCsv),
            exportButton("Exporter CSV images", "images.csv", CsvExporter::exportImagesCsv),
            exportButton("Exporter resume texte", "resume.txt", CsvExporter::exportSummaryTxt)
    };

    /**
     * The analyzer of the latest analysis, read by the Annuler listener; Annuler is enabled only
     * after this field is set.
     */
    private CodeAnalyzer analyzer;
    /**
     * The last shown result, null until showResult first runs, which is also when the export
     * buttons become enabled.
     */
    private ProjectStats stats;

    public static void main(String[] args) {
        // Create splash screen and position it at the center of the screen
        CL_SplashScreen screen = new CL_SplashScreen();
        screen.setUndecorated(true);
        screen.positionAtCenter(1, 1);
        screen.setVisible(true);
        new CL_AsyncImageLoader(screen).start();
        try {
            // The splash stays up for a fixed 3 s on the calling thread, then is disposed before
            // the main window is built on the event thread.
            Thread.sleep(3000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        screen.dispose();
        SwingUtilities.invokeLater(() -> new Main().setVisible(true));
    }

    Main() {
        super(SOFTWARE);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setMinimumSize(new Dimension(1100, 760));

        // The default extension list is every supported extension, sorted in natural order and
        // joined by commas.
        List<String> extensions = new ArrayList<>(LanguageProfile.supportedExtensions());
        extensions.sort(null);
        extensionsField.setText(String.join(",", extensions));
        folderField.setFont(FONT_ARIAL_PLAIN_12);
        extensionsField.setFont(FONT_ARIAL_PLAIN_12);
        status.setFont(FONT_ARIAL_PLAIN_12);
        cancelButton.setEnabled(false);
        browseButton.addActionListener(e -> browse());
        analyzeButton.addActionListener(e -> analyze());
        cancelButton.addActionListener(e -> {
            analyzer.cancel();
            cancelButton.setEnabled(false);
        });

        JPanel top = new JPanel(new GridLayout(0, 1));
        top.add(row(new JLabel("Dossier :"), folderField, browseButton));
        top.add(row(new JLabel("Extensions :"), extensionsField, analyzeButton, cancelButton));

        JPanel cardPanel = new JPanel(new GridLayout(0, 6, 8, 8));
        for (int i = 0; i < cards.length; i++) {
            // Hues spread evenly around the colour wheel: card i gets hue i/11, e.g. card 5 gets
            // about 0.45.
            cards[i] = new StatCard(CARD_TITLES[i], "-", Color.getHSBColor(i / (float) cards.length, 0.6f, 0.8f));
            cardPanel.add(cards[i]);
        }
        JTable fileTable = new JTable(fileModel);
        // Only the file table sorts when its column headers are clicked.
        fileTable.setAutoCreateRowSorter(true);
        JPanel charts = new JPanel(new GridLayout(2, 2, 8, 8));
        charts.add(codeChart);
        charts.add(fileChart);
        charts.add(imageChart);
        charts.add(imageSizeChart);
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Langages", new JScrollPane(new JTable(languageModel)));
        tabs.addTab("Fichiers", new JScrollPane(fileTable));
        tabs.addTab("Graphiques", new JScrollPane(charts));
        JPanel center = new JPanel(new BorderLayout(8, 8));
        center.add(cardPanel, BorderLayout.NORTH);
        center.add(tabs, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(status, BorderLayout.CENTER);
        bottom.add(row(exportButtons), BorderLayout.EAST);

        JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setBorder(new EmptyBorder(8, 8, 8, 8));
        root.add(top, BorderLayout.NORTH);
        root.add(center, BorderLayout.CENTER);
        root.add(bottom, BorderLayout.SOUTH);
        setContentPane(root);
        setLocationRelativeTo(null);
    }

    private static JPanel row(Component... components) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (Component c : components) {
            row.add(c);
        }
        return row;
    }

    private void browse() {
        // The chooser opens at the folder already typed, if there is one.
        JFileChooser chooser = new JFileChooser(folderField.getText());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            folderField.setText(chooser.getSelectedFile().getPath());
        }
    }

    private void analyze() {
        Set<String> extensions = new HashSet<>();
        // Entries are trimmed and lower-cased, blanks are dropped and duplicates merged, e.g. "
        // Java, ,JS,java" gives {java, js}.
        for (String ext : extensionsField.getText().split(",")) {
            if (!ext.trim().isEmpty()) {
                extensions.add(ext.trim().toLowerCase());
            }
        }
        if (folderField.getText().trim().isEmpty() || extensions.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Indiquez un dossier et des extensions.");
            return;
        }
        final Path folder = Paths.get(folderField.getText().trim());
        // A missing path or a regular file is refused before any analysis starts.
        if (!Files.isDirectory(folder)) {
            JOptionPane.showMessageDialog(this, "Dossier introuvable : " + folder);
            return;
        }
        // Captured in a final local so the worker keeps its own analyzer, while the field lets
        // Annuler reach it.
        final CodeAnalyzer current = new CodeAnalyzer(extensions, CodeAnalyzer.DEFAULT_IGNORED_DIRS);
        analyzer = current;
        // Analyser stays disabled while the worker runs, so only one analysis is in flight at a
        // time.
        analyzeButton.setEnabled(false);
        cancelButton.setEnabled(true);
        new SwingWorker<ProjectStats, String>() {
            @Override
            protected ProjectStats doInBackground() throws IOException {
                // Runs off the event thread; the callback's count and file become progress lines
                // through publish.
                return current.analyze(folder, (count, file) ->
                        publish(NumberFormatUtil.formatInt(count) + " fichier(s) : " + file));
            }

            @Override
            protected void process(List<String> lines) {
                // publish may deliver lines in batches, and only the newest is shown.
                status.setText(lines.get(lines.size() - 1));
            }

            @Override
            protected void done() {
                // Annuler disables its button, so a still enabled one means the walk ran to its end.
                String end = cancelButton.isEnabled() ? "Analyse terminee" : "Analyse annulee";
                // end is read before this reset; reading it afterwards would make every run look
                // cancelled.
                analyzeButton.setEnabled(true);
                cancelButton.setEnabled(false);
                try {
                    // get rethrows a failure of doInBackground wrapped in an ExecutionException,
                    // whose cause the dialog shows.
                    showResult(get());
                    // Reads stats, which showResult has just set.
                    status.setText(end + " en " + NumberFormatUtil.formatInt(stats.getAnalysisDurationMs()) + " ms");
                } catch (Exception ex) {
                    status.setText(" ");
                    JOptionPane.showMessageDialog(Main.this, "Erreur d'analyse : " + ex.getCause());
                }
            }
        }.execute();
    }

    private void showResult(ProjectStats result) {
        stats = result;
        String[] values = {
                NumberFormatUtil.formatInt(result.getFileCount()),
                NumberFormatUtil.formatInt(result.getTotalLines()),
                NumberFormatUtil.formatInt(result.getTotalCodeLines()),
                NumberFormatUtil.formatInt(result.getTotalCommentLines()),
                NumberFormatUtil.formatInt(result.getTotalBlankLines()),
                NumberFormatUtil.formatInt(result.getTotalClasses()),
                NumberFormatUtil.formatInt(result.getTotalMethods()),
                NumberFormatUtil.formatDecimal(result.getAverageComplexityPerFile()),
                NumberFormatUtil.formatInt(result.getImageCount()),
                NumberFormatUtil.formatInt(result.getOtherFileCount()),
                NumberFormatUtil.formatInt(result.getSkippedFiles())
        };
        for (int i = 0; i < cards.length; i++) {
            // values and cards share CARD_TITLES's order and length of 11.
            cards[i].setValue(values[i]);
        }
        languageModel.setRows(result.getLanguageBreakdown());
        fileModel.setRows(result.getFiles());
        codeChart.setData(result.getCodeLinesByLanguage());
        fileChart.setData(result.getFileCountByLanguage());
        imageChart.setData(result.getImageCountByFormat());
        imageSizeChart.setData(result.getImageSizeKbByFormat());
        // The exports become available from the first result on.
        for (JButton b : exportButtons) {
            b.setEnabled(true);
        }
    }

    private JButton exportButton(String text, String fileName, Export export) {
        JButton button = new JButton(text);
        button.setEnabled(false);
        button.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            // Suggests the export's default file name in the chooser's starting folder.
            chooser.setSelectedFile(new File(fileName));
            if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                try {
                    // Writes whatever result stats holds at click time, not the one current when
                    // the button was made.
                    export.write(stats, chooser.getSelectedFile().toPath());
                    status.setText("Fichier ecrit : " + chooser.getSelectedFile());
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(this, "Erreur d'export : " + ex);
                }
            }
        });
        return button;
    }
}
