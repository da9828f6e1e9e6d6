/*
 * Forwards a click on the destination browse button to the panel, which opens a chooser and fills
 * the destination field.
 */
package com.syvaria;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DestinationBrowseListener implements ActionListener {
	final Main.CoffrePanel panel;

	DestinationBrowseListener(Main.CoffrePanel panel) {
		this.panel=panel;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) { 
		panel.chooseDestination();
	}
}
