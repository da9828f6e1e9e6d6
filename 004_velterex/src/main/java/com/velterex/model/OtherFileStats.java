package com.velterex.model;

/**
 * Métadonnées d'un fichier ni image ni code analysé : son chemin, son nom,
 * son extension (libellé) et son poids.
 */
public class OtherFileStats {

    /** Chemin du fichier. */
    private final String filePath;

    private final String fileName;

    /** Libellé de l'extension, ex. « TXT » ou « (sans extension) ». */
    private final String extension;

    private final long sizeBytes;

    /**
     * Stores the arguments as given.
     */
    public OtherFileStats(String filePath, String fileName, String extension, long sizeBytes) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.extension = extension;
        this.sizeBytes = sizeBytes;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getExtension() {
        return extension;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }
}
