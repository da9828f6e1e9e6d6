/*
 * Draws a donut chart of integer values per category, with a title, the grand total in the centre
 * and a legend to the right giving each share as a percentage. setData replaces the map and
 * requests a repaint; paintComponent rebuilds the whole layout from the current panel size on each
 * paint. Slices and legend rows walk the entries in the same map order and share colours by index
 * through usedColors, so each legend square matches its slice.
 */
package com.velterex.gui;

import com.velterex.util.NumberFormatUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Panneau dessinant un <b>diagramme circulaire (donut/pie chart)</b>
 * en Java2D. Affiche la répartition d'une métrique quelconque entre
 * des catégories, avec le total au centre.
 *
 * <p>Une légende colorée est affichée à droite du camembert avec le
 * pourcentage de chaque catégorie.</p>
 */
public class PieChartPanel extends JPanel {

    /**
     * Map iteration order sets the order of slices and legend rows; the default LinkedHashMap
     * keeps insertion order.
     */
    private Map<String, Integer> data = new LinkedHashMap<>();
    private String title;

    /**
     * Twelve colours picked by index modulo 12, so a thirteenth category reuses the first colour.
     */
    private final Color[] palette = {
            new Color(66, 133, 244),
            new Color(219, 68, 55),
            new Color(244, 180, 0),
            new Color(15, 157, 88),
            new Color(171, 71, 188),
            new Color(0, 172, 193),
            new Color(255, 112, 67),
            new Color(158, 157, 36),
            new Color(92, 107, 192),
            new Color(216, 27, 96),
            new Color(0, 121, 107),
            new Color(121, 85, 72)
    };

    public PieChartPanel(String title) {
        this.title = title;
        setPreferredSize(new Dimension(420, 320));
        setBackground(Color.WHITE);
    }

    /**
     * The map is kept as given; a null map would fail at data.isEmpty() on the next paint.
     */
    public void setData(Map<String, Integer> newData) {
        this.data = newData;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        int width = getWidth();
        int height = getHeight();
        int padding = 16;

        // Titre
        g2.setColor(new Color(40, 40, 40));
        g2.setFont(g2.getFont().deriveFont(Font.BOLD, 14f));
        g2.drawString(title, padding, padding + 12);

        if (data.isEmpty()) {
            g2.setFont(g2.getFont().deriveFont(Font.PLAIN, 12f));
            g2.setColor(Color.GRAY);
            g2.drawString("Aucune donnée à afficher", padding, padding + 40);
            return;
        }

        // Somme totale pour calculer les angles proportionnels.
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(data.entrySet());
        // Summed into a long so many large Integer values cannot overflow an int total.
        long total = 0;
        for (Map.Entry<String, Integer> e : entries) {
            total += e.getValue();
        }
        // A total of zero or less (for example every value 0) leaves only the title drawn, and
        // avoids dividing by zero when computing sweeps.
        if (total <= 0) return;

        // Zone du camembert : carré à gauche sous le titre.
        int chartTop = padding + 30;
        // At 420x320 the legend gets 140 px, the diameter is min(420-140-48, 320-46-16) = min(232,
        // 258) = 232, so the centre is at (132, 162).
        int legendWidth = Math.min(180, width / 3);
        int diameter = Math.min(width - legendWidth - padding * 3,
                height - chartTop - padding);
        // A 60 px floor keeps the pie visible even when the panel is too small, at the cost of
        // overflowing it.
        diameter = Math.max(60, diameter);
        int cx = padding + diameter / 2;
        int cy = chartTop + diameter / 2;

        // Java2D measures arcs in degrees counterclockwise from three o'clock, so 90 is the top
        // and a negative extent sweeps clockwise.
        double startAngle = 90.0; // on part du haut (12h)
        int colorIndex = 0;
        List<Color> usedColors = new ArrayList<>();

        for (Map.Entry<String, Integer> e : entries) {
            // Values 30 and 10 give a total of 40 and sweeps of 270 and 90 degrees; a zero value
            // gives an empty slice.
            double sweep = (e.getValue() / (double) total) * 360.0;
            Color c = palette[colorIndex % palette.length];
            // Recorded so legend row i is painted with the same colour as slice i.
            usedColors.add(c);
            g2.setColor(c);
            // Arc2D.PIE dessine une part de camembert complète
            // (du centre vers le bord puis autour).
            Arc2D.Double arc = new Arc2D.Double(cx - diameter / 2.0, cy - diameter / 2.0,
                    diameter, diameter, startAngle, -sweep, Arc2D.PIE);
            g2.fill(arc);
            // Trait blanc entre les parts pour bien les distinguer.
            g2.setColor(Color.WHITE);
            g2.setStroke(new BasicStroke(2f));
            g2.draw(arc);
            // The next slice starts exactly where this one ended, so the slices close the full
            // circle.
            startAngle -= sweep;
            colorIndex++;
        }

        // Trou central (donut) pour un rendu moderne.
        int holeDiameter = (int) (diameter * 0.55);
        // The hole is 55% of the pie, 127 px for a 232 px diameter, and is painted white to match
        // the white background set in the constructor.
        g2.setColor(Color.WHITE);
        Ellipse2D.Double hole = new Ellipse2D.Double(
                cx - holeDiameter / 2.0, cy - holeDiameter / 2.0,
                holeDiameter, holeDiameter);
        g2.fill(hole);

        // Total au centre du donut.
        g2.setColor(new Color(60, 60, 60));
        g2.setFont(g2.getFont().deriveFont(Font.BOLD, 15f));
        String totalStr = NumberFormatUtil.formatInt(total);
        FontMetrics tfm = g2.getFontMetrics();
        // Centred horizontally by measured width; half the ascent minus 2 places the baseline near
        // the centre line.
        g2.drawString(totalStr, cx - tfm.stringWidth(totalStr) / 2,
                cy + tfm.getAscent() / 2 - 2);

        // Légende à droite du camembert.
        int legendX = padding * 2 + diameter;
        // The legend starts one padding to the right of the pie, whose left edge sits at padding.
        int legendY = chartTop + 6;
        g2.setFont(g2.getFont().deriveFont(Font.PLAIN, 11f));
        FontMetrics lfm = g2.getFontMetrics();
        // Space under the title divided by the entry count, clamped to 14 to 20 px: 274 px for 5
        // entries gives 20, for 30 entries gives 14.
        int rowHeight = Math.min(20, Math.max(14, (height - chartTop) / Math.max(1, entries.size())));

        colorIndex = 0;
        for (Map.Entry<String, Integer> e : entries) {
            // A row that would cross the bottom padding is replaced by an ellipsis and the loop
            // stops; the omitted categories still appear as slices.
            if (legendY + rowHeight > height - padding) {
                // Plus de place : on indique que d'autres catégories existent.
                g2.setColor(Color.GRAY);
                g2.drawString("…", legendX, legendY + lfm.getAscent());
                break;
            }
            g2.setColor(usedColors.get(colorIndex));
            g2.fillRoundRect(legendX, legendY + 2, 10, 10, 3, 3);
            g2.setColor(new Color(60, 60, 60));
            double pct = (e.getValue() / (double) total) * 100.0;
            // Sixty pixels are kept free for the percentage suffix; when the remaining width is
            // zero or less, truncate returns the label unchanged.
            String label = truncate(e.getKey(), lfm, width - legendX - 60)
                    + String.format("  %.1f %%", pct);
            g2.drawString(label, legendX + 16, legendY + lfm.getAscent() + 1);
            legendY += rowHeight;
            colorIndex++;
        }
    }

    private static String truncate(String text, FontMetrics fm, int maxWidth) {
        // Returns the text whole when it fits or when maxWidth is not positive; otherwise it drops
        // trailing characters until text plus the ellipsis fits, stopping at one character, so the
        // result can still be wider than maxWidth.
        if (maxWidth <= 0 || fm.stringWidth(text) <= maxWidth) {
            return text;
        }
        String result = text;
        while (result.length() > 1 && fm.stringWidth(result + "…") > maxWidth) {
            result = result.substring(0, result.length() - 1);
        }
        return result + "…";
    }
}
