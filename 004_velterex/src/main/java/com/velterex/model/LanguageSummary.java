/*
 * Holds fixed per-language totals with three derived averages, each of which returns 0.0 instead
 * of dividing by zero.
 */
package com.velterex.model;

/**
 * Résumé des lignes et complexité cumulées pour un langage de programmation.
 */
public class LanguageSummary {
    private final String language;
    /**
     * An int, unlike the long line and complexity totals, and the divisor for both per-file
     * averages.
     */
    private final int fileCount;
    private final long totalLines;
    private final long codeLines;
    private final long commentLines;
    private final long blankLines;
    private final long classCount;
    private final long methodCount;
    private final long complexity;

    public LanguageSummary(String language, int fileCount, long totalLines, long codeLines,
                           long commentLines, long blankLines, long classCount,
                           long methodCount, long complexity) {
        this.language = language;
        this.fileCount = fileCount;
        this.totalLines = totalLines;
        this.codeLines = codeLines;
        this.commentLines = commentLines;
        this.blankLines = blankLines;
        this.classCount = classCount;
        this.methodCount = methodCount;
        this.complexity = complexity;
    }

    public String getLanguage() {
        return language;
    }

    public int getFileCount() {
        return fileCount;
    }

    public long getTotalLines() {
        return totalLines;
    }

    public long getCodeLines() {
        return codeLines;
    }

    public long getCommentLines() {
        return commentLines;
    }

    public long getBlankLines() {
        return blankLines;
    }

    public long getClassCount() {
        return classCount;
    }

    public long getMethodCount() {
        return methodCount;
    }

    public long getComplexity() {
        return complexity;
    }

    /** Moyenne de lignes physiques par fichier de ce langage. */
    public double getAvgLinesPerFile() {
        // The cast keeps the fraction: 1001 lines over 8 files gives 125.125, where long division
        // would give 125.
        return fileCount == 0 ? 0.0 : (double) totalLines / fileCount;
    }

    /** Pourcentage de lignes de commentaires par rapport aux lignes de code. */
    public double getCommentRatioPercent() {
        // Measured against code lines rather than all lines, so it can exceed 100: 30 comment
        // lines over 20 code lines gives 150.0. With no code lines it returns 0.0 even when
        // comments exist.
        return codeLines == 0 ? 0.0 : (commentLines * 100.0) / codeLines;
    }

    /** Complexité cumulée moyenne par fichier d'un même langage. */
    public double getAvgComplexityPerFile() {
        // Zero files gives 0.0, and complexity 45 over 6 files gives 7.5.
        return fileCount == 0 ? 0.0 : (double) complexity / fileCount;
    }
}
