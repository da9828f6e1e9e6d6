/*
 * Maps lowercase file extensions to readable image format names, so callers can tell whether an
 * extension is an image and label it. A static map is filled once when the class loads. Both
 * lookups lowercase their argument before reading it, so matching ignores case.
 */
package com.velterex.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Registre des extensions d'images reconnues.
 *
 * <p>Associe chaque extension (en minuscules) au nom lisible de son format.</p>
 */
public final class ImageFormat {

    /**
     * Must be declared before the static block, because static initializers run in source order
     * and register would otherwise find the map still null.
     */
    private static final Map<String, String> REGISTRY = new HashMap<>();

    static {
        // Formats web / bitmap courants.
        register("PNG", "png");
        register("APNG", "apng");
        // Each alias becomes its own key pointing at the same name, so jpg and jfif both give
        // JPEG.
        register("JPEG", "jpg", "jpeg", "jfif", "jpe", "jif");
        register("GIF", "gif");
        register("BMP", "bmp", "dib");
        register("WEBP", "webp");
        register("TIFF", "tif", "tiff");
        register("ICO", "ico", "cur");
        register("AVIF", "avif");
        register("HEIC/HEIF", "heic", "heif");
        register("JPEG 2000", "jp2", "j2k", "jpf", "jpx");
        register("JPEG XL", "jxl");

        // Vectoriels.
        register("SVG", "svg", "svgz");
        register("EPS", "eps");
        register("WMF/EMF", "wmf", "emf");

        // Fichiers de création / d'édition.
        register("AI (Illustrator)", "ai");
        register("PSD (Photoshop)", "psd", "psb");
        register("XCF (GIMP)", "xcf");
        register("Sketch", "sketch");
        register("Figma", "fig");
        register("CDR (CorelDRAW)", "cdr");
        register("ICNS (macOS)", "icns");

        // RAW « propriétaires ».
        register("RAW (Canon)", "cr2", "cr3", "crw");
        register("RAW (Nikon)", "nef", "nrw");
        register("RAW (Sony)", "arw", "srf", "sr2");
        register("RAW (Adobe)", "dng");
        register("RAW (Olympus)", "orf");
        register("RAW (Panasonic)", "rw2");
        register("RAW (Fuji)", "raf");
        register("RAW (Pentax)", "pef");
        register("RAW (Générique)", "raw");

        // Bitmap « anciens » / spécialisés.
        register("PPM/PGM/PBM/PNM", "ppm", "pgm", "pbm", "pnm");
        register("TGA", "tga");
        register("PCX", "pcx");
        register("EXR (OpenEXR)", "exr");
        register("HDR (Radiance)", "hdr");
        register("DDS (DirectDraw)", "dds");
        register("XBM/XPM", "xbm", "xpm");
    }

    /**
     * Lowercases every key on entry, and a repeated extension would overwrite the earlier name.
     */
    private static void register(String displayName, String... extensions) {
        for (String ext : extensions) {
            REGISTRY.put(ext.toLowerCase(), displayName);
        }
    }

    private ImageFormat() {
    }

    /** Nom lisible du format, ou {@code null} si l'extension n'est pas une image. */
    public static String forExtension(String extension) {
        // A null extension throws NullPointerException. Keys carry no leading dot, so ".png"
        // returns null while "PNG" returns PNG.
        return REGISTRY.get(extension.toLowerCase());
    }

    /**
     * Same result as forExtension returning non-null, since every stored name is a non-null
     * literal.
     */
    public static boolean isImageExtension(String extension) {
        return REGISTRY.containsKey(extension.toLowerCase());
    }
}
