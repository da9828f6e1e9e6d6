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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Panneau dessinant un <b>diagramme en barres horizontales</b> en
 * Java2D, sans librairie externe.
 *
 * <p>Chaque ligne affiche le libellé puis la barre de mesure à côté,
 * suivie de la valeur chiffrée.</p>
 *
 * <p>Le panneau s'adapte automatiquement à la largeur disponible :
 * le tracé est entièrement recalculé dans {@code paintComponent} à
 * chaque redimensionnement, donc il reste propre quel que soit le
 * nombre de barres.</p>
 */
public class BarChartPanel extends JPanel {

    /**
     * The map is drawn in its iteration order. A null value fails on unboxing during painting.
     */
    private Map<String, Integer> data = new LinkedHashMap<>();
    private String title = "";

    /** Palette de couleurs vives, une couleur par barre (cyclique). */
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
            new Color(216, 27, 96)
    };

    public BarChartPanel(String title) {
        this.title = title;
        setPreferredSize(new Dimension(500, 320));
        setBackground(Color.WHITE);
    }

    /**
     * Définit les données à représenter graphiquement (libellé ->
     * valeur). L'ordre d'itération de la carte est utilisé tel quel
     * pour définir l'ordre d'affichage.
     */
    public void setData(Map<String, Integer> newData) {
        // Keeps the caller's map by reference, not a copy, so later changes to it show at the next
        // repaint. A null map fails at the isEmpty check in paintComponent.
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
        int titleHeight = 28;

        // Titre du graphique.
        g2.setColor(new Color(40, 40, 40));
        g2.setFont(g2.getFont().deriveFont(Font.BOLD, 14f));
        g2.drawString(title, padding, padding + 12);

        if (data.isEmpty()) {
            g2.setFont(g2.getFont().deriveFont(Font.PLAIN, 12f));
            g2.setColor(Color.GRAY);
            g2.drawString("Aucune donnée à afficher", padding, titleHeight + 30);
            return;
        }

        // Calcul de la valeur max pour normaliser la largeur des barres.
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(data.entrySet());
        // Starting at 1 keeps the division at the bar length from ever being by zero. When every
        // value is zero or negative, the bars keep the 2 px minimum.
        int max = 1;
        for (Map.Entry<String, Integer> e : entries) {
            if (e.getValue() > max) max = e.getValue();
        }

        // Largeur réservée à l'étiquette, calculée à partir du libellé
        // le plus long, plafonnée pour laisser de la place à la barre.
        FontMetrics fm = g2.getFontMetrics();
        int labelWidth = 0;
        g2.setFont(g2.getFont().deriveFont(Font.PLAIN, 12f));
        // Metrics must be re-read after the font change so that labels are measured in the same 12
        // pt font used to draw them.
        fm = g2.getFontMetrics();
        for (Map.Entry<String, Integer> e : entries) {
            labelWidth = Math.max(labelWidth, fm.stringWidth(e.getKey()));
        }
        // Adds 10 px of margin, capped at a third of the panel. Example: widest label 250 px,
        // width 600 gives min(260, 200) = 200.
        labelWidth = Math.min(labelWidth + 10, width / 3);

        int chartTop = padding + titleHeight;
        int available = height - chartTop - padding;
        int barCount = entries.size();
        // Bar height is clamped to 10..28 px. Example: height 320 gives available = 320 - 44 - 16
        // = 260. Five bars give min(28, 52 - 8) = 28 and gap = (260 - 140) / 5 = 24. With 30 bars
        // the height drops to 10 and the gap to 6, so rows run past the bottom edge.
        int barHeight = Math.max(10, Math.min(28, available / Math.max(1, barCount) - 8));
        int gap = Math.max(6, (available - barHeight * barCount) / Math.max(1, barCount));

        int barAreaX = padding + labelWidth + 8;
        // Keeps 70 px to the right for the number and never goes below 50 px, even on a narrow
        // panel.
        int barAreaWidth = Math.max(50, width - barAreaX - 70); // 70 = place pour le chiffre à droite

        int y = chartTop;
        int colorIndex = 0;
        for (Map.Entry<String, Integer> e : entries) {
            String label = e.getKey();
            int value = e.getValue();
            // The largest value fills the whole bar area. Example: value 30, max 120, area 400
            // gives 100 px.
            int barLength = (int) ((value / (double) max) * barAreaWidth);

            // Libellé, tronqué si trop long pour la zone.
            g2.setColor(new Color(70, 70, 70));
            g2.setFont(g2.getFont().deriveFont(Font.PLAIN, 12f));
            FontMetrics lfm = g2.getFontMetrics();
            // Centers the text baseline roughly on the bar's middle.
            int textY = y + barHeight / 2 + lfm.getAscent() / 2 - 2;
            String truncatedLabel = truncate(label, lfm, labelWidth);
            g2.drawString(truncatedLabel, padding, textY);

            // Barre colorée, arrondie pour un rendu soigné.
            Color barColor = palette[colorIndex % palette.length];
            g2.setColor(barColor);
            g2.fillRoundRect(barAreaX, y, Math.max(2, barLength), barHeight, 6, 6);

            // Valeur chiffrée juste après la barre.
            g2.setColor(new Color(50, 50, 50));
            g2.drawString(NumberFormatUtil.formatInt(value),
                    barAreaX + barLength + 6, textY);

            y += barHeight + gap;
            colorIndex++;
        }

        // Petit axe vertical au départ des barres pour ancrer visuellement.
        g2.setColor(new Color(230, 230, 230));
        g2.setStroke(new BasicStroke(1f));
        // Drawn after the loop because y only then holds the bottom of the last row.
        g2.drawLine(barAreaX, chartTop, barAreaX, y);
    }

    /** Tronque un libellé avec "…" s'il dépasse la largeur demandée. */
    private static String truncate(String text, FontMetrics fm, int maxWidth) {
        if (fm.stringWidth(text) <= maxWidth) {
            return text;
        }
        String result = text;
        // Always keeps at least one character, so the result can still exceed maxWidth when even
        // one character plus the ellipsis is too wide.
        while (result.length() > 1 && fm.stringWidth(result + "…") > maxWidth) {
            result = result.substring(0, result.length() - 1);
        }
        return result + "…";
    }
}
