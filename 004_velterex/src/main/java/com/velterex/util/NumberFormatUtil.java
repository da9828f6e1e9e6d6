package com.velterex.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Utilitaire de formatage numérique (séparateur de milliers espace, virgule décimale).
 */
public final class NumberFormatUtil {

    /**
     * This starts from the French symbols, then forces a plain space as the grouping separator and
     * a comma for decimals.
     */
    private static final DecimalFormatSymbols SYMBOLS = new DecimalFormatSymbols(Locale.FRANCE);

    static {
        // This block runs before the ThreadLocal fields are set, and initialValue only runs on the
        // first get, so every format sees the adjusted symbols.
        SYMBOLS.setGroupingSeparator(' ');
        SYMBOLS.setDecimalSeparator(',');
    }

    /**
     * DecimalFormat is not thread-safe, so each thread gets its own instance.
     */
    private static final ThreadLocal<DecimalFormat> INT_FORMAT =
            new ThreadLocal<DecimalFormat>() {
                @Override
                protected DecimalFormat initialValue() {
                    return new DecimalFormat("#,##0", SYMBOLS);
                }
            };

    private static final ThreadLocal<DecimalFormat> DECIMAL_FORMAT =
            new ThreadLocal<DecimalFormat>() {
                @Override
                protected DecimalFormat initialValue() {
                    return new DecimalFormat("#,##0.00", SYMBOLS);
                }
            };

    private NumberFormatUtil() {
    }

    /** Formate un entier avec séparateur de milliers (ex : 12 345). */
    public static String formatInt(long value) {
        return INT_FORMAT.get().format(value);
    }

    /** Formate un nombre décimal avec 2 décimales (ex : 1 234,56). */
    public static String formatDecimal(double value) {
        return DECIMAL_FORMAT.get().format(value);
    }

    /** Convertit une taille en octets en libellé lisible (o, Ko, Mo...). */
    public static String formatBytes(long bytes) {
        // Values under 1024, negative ones included, stay in bytes, so 512 gives "512 o".
        if (bytes < 1024) {
            return formatInt(bytes) + " o";
        }
        String[] units = {"Ko", "Mo", "Go", "To"};
        double value = bytes / 1024.0;
        int unitIndex = 0;
        // Each step divides by 1024 and the loop stops at To, so 1536 gives "1,50 Ko" and very
        // large sizes stay in To.
        while (value >= 1024.0 && unitIndex < units.length - 1) {
            value /= 1024.0;
            unitIndex++;
        }
        return formatDecimal(value) + " " + units[unitIndex];
    }
}
