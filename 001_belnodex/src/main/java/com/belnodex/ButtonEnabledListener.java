/*
 * Restyles a Swing button whenever one of its properties changes. Colours and cursor come from the
 * button's current enabled state, not from the event. An enabled button gets the supplied colours
 * and a hand cursor. A disabled one gets a fixed grey pair and the default cursor.
 */
package com.belnodex;

import java.awt.Color;
import java.awt.Cursor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;

class ButtonEnabledListener implements PropertyChangeListener {

    final Main.MainWindow window;
    private final JButton button;
    private final Color   normal;
    private final Color   foreground;

    ButtonEnabledListener(Main.MainWindow window, JButton button, Color normal, Color foreground) {
        this.window     = window;
        this.button     = button;
        this.normal     = normal;
        this.foreground = foreground;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // The code reads isEnabled() rather than the event's new value. Any property change
        // therefore reapplies the look for the current state, including changes to unrelated
        // properties.
        if (button.isEnabled()) {
            button.setBackground(normal);
            button.setForeground(foreground);
            button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else {
            button.setBackground(new Color(215, 220, 228));
            button.setForeground(new Color(85, 92, 105));
            button.setCursor(Cursor.getDefaultCursor());
        }
    }
}
