/*
 * Swaps a button's background between a hover colour and its normal colour as the mouse enters and
 * leaves it.
 */
package com.belnodex;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

class ButtonHoverListener extends MouseAdapter {

    final Main.MainWindow window;
    private final JButton button;
    private final Color   hover;
    private final Color   normal;

    ButtonHoverListener(Main.MainWindow window, JButton button, Color hover, Color normal) {
        this.window = window;
        this.button = button;
        this.hover  = hover;
        this.normal = normal;
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // A disabled button is skipped, so it keeps its current background, such as the grey one
        // ButtonEnabledListener applies.
        if (button.isEnabled()) button.setBackground(hover);
    }
    @Override
    public void mouseExited(MouseEvent e) {
        if (button.isEnabled()) button.setBackground(normal);
    }
}
