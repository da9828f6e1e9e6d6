/*
 * Opens the panel's source chooser when the source browse button is clicked; the chooser's mode
 * follows the selected radio button.
 */
package com.syvaria;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SourceBrowseListener implements ActionListener {
	final Main.CoffrePanel panel;

	SourceBrowseListener(Main.CoffrePanel panel) {
		this.panel=panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) { 
		panel.chooseSource();
	}
	
}
