package com.velterex.gui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Petite "carte" affichant une statistique unique (titre + valeur),
 * accompagnée d'une fine barre verticale colorée à gauche : carte
 * blanche, titre en majuscules au-dessus d'une valeur grande et bien
 * lisible.
 *
 * <p>Le dessin (coins arrondis, ombre portée très douce, bordure fine,
 * accent coloré sur le bord gauche) est entièrement fait en Java2D dans
 * {@link #paintComponent}, sans librairie externe.</p>
 */
public class StatCard extends JPanel {

    private final JLabel valueLabel;
    private final Color accent;

    /** Rayon d'arrondi des coins de la carte (px). */
    private static final int ARC = 12;

    public StatCard(String title, String value, Color accent) {
        super(new BorderLayout(2, 2));
        // A null accent falls back to gray.
        this.accent = accent != null ? accent : new Color(90, 90, 90);
        // Non-opaque, so Swing does not fill the full rectangle. The area outside the rounded
        // corners shows the parent.
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(14, 18, 14, 16));
        setPreferredSize(new Dimension(160, 78));

        JLabel titleLabel = new JLabel(title.toUpperCase());
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 10.5f));
        titleLabel.setForeground(new Color(130, 130, 138));

        valueLabel = new JLabel(value);
        valueLabel.setFont(valueLabel.getFont().deriveFont(Font.BOLD, 22f));
        valueLabel.setForeground(new Color(33, 33, 38));
        valueLabel.setHorizontalAlignment(SwingConstants.LEFT);

        add(titleLabel, BorderLayout.NORTH);
        add(valueLabel, BorderLayout.CENTER);
    }

    public void setValue(String value) {
        valueLabel.setText(value);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Draws on a copy so that color and stroke changes do not leak into super.paintComponent
        // or the child labels. The copy is disposed below.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        int w = getWidth();
        int h = getHeight();

        // Ombre portée très douce (rectangle semi-transparent décalé).
        g2.setColor(new Color(0, 0, 0, 14));
        // Offset by (1, 2) while the card below is 2 to 3 px smaller, so the shadow shows only on
        // the right and bottom.
        g2.fill(new RoundRectangle2D.Double(1, 2, w - 2, h - 2, ARC, ARC));

        // Fond blanc de la carte
        g2.setColor(Color.WHITE);
        g2.fill(new RoundRectangle2D.Double(0, 0, w - 2, h - 3, ARC, ARC));

        // Bordure fine
        g2.setColor(new Color(232, 232, 236));
        g2.setStroke(new BasicStroke(1f));
        g2.draw(new RoundRectangle2D.Double(0, 0, w - 3, h - 4, ARC, ARC));

        // Bande d'accent colorée sur le bord gauche
        g2.setColor(accent);
        g2.fill(new RoundRectangle2D.Double(0, 0, 5, h - 3, ARC, ARC));
        // Covers the right-hand rounding of the 5 px strip so the accent meets the white card on a
        // straight edge.
        g2.fillRect(3, 0, 3, h - 3); // rétablit un bord droit net malgré l'arrondi du fill précédent

        g2.dispose();
        // Runs after the custom drawing. Because the panel is non-opaque, it does not paint over
        // the card.
        super.paintComponent(g);
    }
}
