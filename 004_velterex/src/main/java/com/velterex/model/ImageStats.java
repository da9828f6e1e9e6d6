package com.velterex.model;

/**
 * Métadonnées d'un fichier image : son chemin, son nom, son format reconnu et
 * son poids. Pas de dimensions ni de contenu.
 */
public class ImageStats {

    /** Chemin du fichier. */
    private final String filePath;

    private final String fileName;

    /** Format résolu, ex. « PNG », « PSD (Photoshop) », « RAW (Canon) ». */
    private final String format;

    private final long sizeBytes;

    /**
     * Stores the arguments as given: nothing checks for null, a negative size, or that fileName
     * matches the last part of filePath.
     */
    public ImageStats(String filePath, String fileName, String format, long sizeBytes) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.format = format;
        this.sizeBytes = sizeBytes;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFormat() {
        return format;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }
}
