/*
 * Writes the analysis results held in a ProjectStats to disk in three forms: a CSV of code metrics
 * per file, a CSV of images, and a plain-text report. Each export opens its own UTF-8 writer on
 * the target path, writes a header, then one line per item. The writer is closed by
 * try-with-resources. The methods share no state and may be called in any order. Text values in
 * CSV rows pass through escape, while numbers in the report go through NumberFormatUtil for
 * space-grouped thousands and comma decimals.
 */
package com.velterex.util;

import com.velterex.model.FileStats;
import com.velterex.model.ImageStats;
import com.velterex.model.OtherExtensionSummary;
import com.velterex.model.ProjectStats;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Utilitaire d'export des résultats d'analyse : CSV (par fichier et images) et
 * résumé texte.
 */
public final class CsvExporter {

    /**
     * Private so the class is only used through its static methods.
     */
    private CsvExporter() {
    }

    /**
     * Exporte la liste des fichiers de code analysés dans un fichier CSV.
     */
    public static void exportCsv(ProjectStats stats, Path target) throws IOException {
        // With no open options, Files.newBufferedWriter creates the target or truncates an
        // existing file. Try-with-resources flushes and closes it when the loop ends or when a
        // getter throws.
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(target, StandardCharsets.UTF_8))) {
            // The ten header names must stay in the same order as the ten values appended to each
            // row below. Semicolon is the column separator, which is why escape looks for it.
            writer.println("Fichier;Langage;Lignes totales;Lignes de code;Commentaires;Lignes vides;"
                    + "Classes;Methodes;Complexite;Taille (octets)");
            for (FileStats f : stats.getFiles()) {
                StringBuilder line = new StringBuilder();
                // Only the path and language are text and go through escape. Counts are appended
                // raw, so 12345 stays "12345" here, while the text report would show it as "12
                // 345".
                line.append(escape(f.getFilePath())).append(';')
                    .append(escape(f.getLanguage())).append(';')
                    .append(f.getTotalLines()).append(';')
                    .append(f.getCodeLines()).append(';')
                    .append(f.getCommentLines()).append(';')
                    .append(f.getBlankLines()).append(';')
                    .append(f.getClassCount()).append(';')
                    .append(f.getMethodCount()).append(';')
                    .append(f.getComplexity()).append(';')
                    .append(f.getSizeBytes());
                writer.println(line.toString());
            }
        }
    }

    /**
     * Exporte la liste des images dans un fichier CSV.
     */
    public static void exportImagesCsv(ProjectStats stats, Path target) throws IOException {
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(target, StandardCharsets.UTF_8))) {
            // Three columns, matching the three values appended per image in the loop.
            writer.println("Fichier;Format;Taille (octets)");
            for (ImageStats img : stats.getImages()) {
                StringBuilder line = new StringBuilder();
                // The format string is escaped like the path, since either could contain the
                // separator.
                line.append(escape(img.getFilePath())).append(';')
                    .append(escape(img.getFormat())).append(';')
                    .append(img.getSizeBytes());
                writer.println(line.toString());
            }
        }
    }

    /**
     * Exporte un résumé texte donnant un aperçu rapide des principales mesures.
     */
    public static void exportSummaryTxt(ProjectStats stats, Path target) throws IOException {
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(target, StandardCharsets.UTF_8))) {
            // A new formatter is built for each call and used only locally, so no instance is
            // shared between threads. The timestamp uses the default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            writer.println("=========================================================");
            writer.println(" RAPPORT D'ANALYSE DE CODE SOURCE");
            writer.println("=========================================================");
            writer.println("Genere le      : " + sdf.format(new Date()));
            writer.println("Dossier analyse: " + stats.getRootPath());
            // Durations are whole milliseconds, so 12345 is printed as "12 345 ms".
            writer.println("Duree analyse  : " + NumberFormatUtil.formatInt(stats.getAnalysisDurationMs()) + " ms");
            writer.println();
            writer.println("--- Resume global ---");
            writer.println("Fichiers analyses     : " + NumberFormatUtil.formatInt(stats.getFileCount()));
            writer.println("Fichiers ignores      : " + NumberFormatUtil.formatInt(stats.getSkippedFiles()));
            writer.println("Lignes totales        : " + NumberFormatUtil.formatInt(stats.getTotalLines()));
            writer.println("Lignes de code        : " + NumberFormatUtil.formatInt(stats.getTotalCodeLines()));
            writer.println("Lignes de commentaires: " + NumberFormatUtil.formatInt(stats.getTotalCommentLines()));
            writer.println("Lignes vides          : " + NumberFormatUtil.formatInt(stats.getTotalBlankLines()));
            writer.println("Classes / structures  : " + NumberFormatUtil.formatInt(stats.getTotalClasses()));
            writer.println("Methodes (estimation) : " + NumberFormatUtil.formatInt(stats.getTotalMethods()));
            writer.println("Complexite totale     : " + NumberFormatUtil.formatInt(stats.getTotalComplexity()));
            // The average goes through formatDecimal with two decimals, so 3.456 becomes "3,46".
            writer.println("Complexite moyenne/fichier : "
                    + NumberFormatUtil.formatDecimal(stats.getAverageComplexityPerFile()));
            writer.println("Taille totale (octets): " + NumberFormatUtil.formatInt(stats.getTotalSizeBytes()));
            writer.println();
            writer.println("--- Repartition par langage (lignes de code) ---");
            // Rows follow whatever iteration order the map from ProjectStats has. The same holds
            // for the file-count and image-format sections.
            for (Map.Entry<String, Integer> e : stats.getCodeLinesByLanguage().entrySet()) {
                writer.println(String.format("  %-15s : %s lignes",
                        e.getKey(), NumberFormatUtil.formatInt(e.getValue())));
            }
            writer.println();
            writer.println("--- Repartition par langage (nombre de fichiers) ---");
            for (Map.Entry<String, Integer> e : stats.getFileCountByLanguage().entrySet()) {
                writer.println(String.format("  %-15s : %s fichier(s)",
                        e.getKey(), NumberFormatUtil.formatInt(e.getValue())));
            }
            writer.println();
            writer.println("--- Top 10 des fichiers les plus volumineux ---");
            int rank = 1;
            // The rank starts at 1 and is post-incremented per line. %2d pads the rank to two
            // characters, and %-60s left-aligns the path in 60 characters. A longer path is not
            // cut and pushes the line count to the right.
            for (FileStats f : stats.getTopFilesByLines(10)) {
                writer.println(String.format("  %2d. %-60s %10s lignes",
                        rank++, f.getFilePath(), NumberFormatUtil.formatInt(f.getTotalLines())));
            }
            writer.println();
            writer.println("--- Images du projet ---");
            writer.println("Fichiers images        : " + NumberFormatUtil.formatInt(stats.getImageCount()));
            // Sizes here use formatBytes rather than formatInt. For example, 1536 bytes becomes
            // "1,50 Ko", and anything under 1024 prints in "o".
            writer.println("Taille totale images   : " + NumberFormatUtil.formatBytes(stats.getTotalImageSizeBytes()));
            writer.println();
            writer.println("--- Repartition des images par format (nombre de fichiers) ---");
            for (Map.Entry<String, Integer> e : stats.getImageCountByFormat().entrySet()) {
                writer.println(String.format("  %-20s : %s fichier(s)",
                        e.getKey(), NumberFormatUtil.formatInt(e.getValue())));
            }
            writer.println();
            writer.println("--- Top 10 des images les plus volumineuses ---");
            int imgRank = 1;
            // Same layout as the file ranking, but the last column holds a size label instead of a
            // line count.
            for (ImageStats img : stats.getTopImagesBySize(10)) {
                writer.println(String.format("  %2d. %-60s %10s",
                        imgRank++, img.getFilePath(), NumberFormatUtil.formatBytes(img.getSizeBytes())));
            }
            writer.println();
            writer.println("--- Autres fichiers (ni code analyse, ni image) ---");
            writer.println("Fichiers                : " + NumberFormatUtil.formatInt(stats.getOtherFileCount()));
            writer.println("Taille totale           : " + NumberFormatUtil.formatBytes(stats.getTotalOtherFileSizeBytes()));
            writer.println();
            writer.println("--- Repartition des autres fichiers par extension ---");
            // Each extension gets one line with its file count and its total size.
            for (OtherExtensionSummary s : stats.getOtherFilesSummary()) {
                writer.println(String.format("  %-20s : %s fichier(s), %s",
                        s.getExtension(), NumberFormatUtil.formatInt(s.getFileCount()),
                        NumberFormatUtil.formatBytes(s.getTotalSizeBytes())));
            }
            writer.println("=========================================================");
        }
    }

    /** Entoure de guillemets les valeurs contenant le séparateur, et double les guillemets internes. */
    private static String escape(String value) {
        // A null value becomes an empty field, so the row keeps its column count.
        if (value == null) {
            return "";
        }
        // A value holding a semicolon, a double quote or a newline is wrapped in quotes, and each
        // inner quote is doubled. For example, a"b becomes "a""b". Any other value is returned
        // unchanged.
        if (value.contains(";") || value.contains("\"") || value.contains("\n")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
