package com.velterex.model;

/**
 * Statistiques d'un fichier source analysé : son chemin, son nom, son langage,
 * son poids et ses compteurs de lignes, de classes, de méthodes et de complexité.
 */
public class FileStats {

    /** Chemin du fichier. */
    private final String filePath;

    private final String fileName;

    /** Nom du langage, ex. « Java ». */
    private final String language;

    private final long sizeBytes;

    private int totalLines;
    private int codeLines;
    private int commentLines;
    private int blankLines;
    private int classCount;
    private int methodCount;
    private int complexity;

    /**
     * Stores the arguments as given; the counters start at 0 and are set by the analyzer.
     */
    public FileStats(String filePath, String fileName, String language, long sizeBytes) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.language = language;
        this.sizeBytes = sizeBytes;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getLanguage() {
        return language;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public int getTotalLines() {
        return totalLines;
    }

    public void setTotalLines(int totalLines) {
        this.totalLines = totalLines;
    }

    public int getCodeLines() {
        return codeLines;
    }

    public void setCodeLines(int codeLines) {
        this.codeLines = codeLines;
    }

    public int getCommentLines() {
        return commentLines;
    }

    public void setCommentLines(int commentLines) {
        this.commentLines = commentLines;
    }

    public int getBlankLines() {
        return blankLines;
    }

    public void setBlankLines(int blankLines) {
        this.blankLines = blankLines;
    }

    public int getClassCount() {
        return classCount;
    }

    public void setClassCount(int classCount) {
        this.classCount = classCount;
    }

    public int getMethodCount() {
        return methodCount;
    }

    public void setMethodCount(int methodCount) {
        this.methodCount = methodCount;
    }

    public int getComplexity() {
        return complexity;
    }

    public void setComplexity(int complexity) {
        this.complexity = complexity;
    }

    /** Pourcentage de lignes de commentaires par rapport aux lignes de code. */
    public double getCommentRatioPercent() {
        // Same rule as LanguageSummary: no code lines yields 0.0.
        return codeLines == 0 ? 0.0 : (commentLines * 100.0) / codeLines;
    }
}
