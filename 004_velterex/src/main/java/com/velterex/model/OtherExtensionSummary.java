package com.velterex.model;

/**
 * Résumé d'un type de fichier, par extension :
 * <ul>
 *   <li>le nombre de fichiers pour cette extension;</li>
 *   <li>la taille totale en octets de tous ces fichiers.</li>
 * </ul>
 */
public class OtherExtensionSummary {
    private final String extension;
    private final int fileCount;
    private final long totalSizeBytes;

    /**
     * Stores values as given. The total size is a long, so sums beyond the int range fit; nothing
     * checks for negatives.
     */
    public OtherExtensionSummary(String extension, int fileCount, long totalSizeBytes) {
        this.extension = extension;
        this.fileCount = fileCount;
        this.totalSizeBytes = totalSizeBytes;
    }

    public String getExtension() {
        return extension;
    }

    public int getFileCount() {
        return fileCount;
    }

    public long getTotalSizeBytes() {
        return totalSizeBytes;
    }
}
