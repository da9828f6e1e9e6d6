/*
 * Starts the selected operation when the run button is clicked, by calling the panel's
 * runOperation on the event thread.
 */
package com.syvaria;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RunListener implements ActionListener{
	final Main.CoffrePanel panel;
	
	RunListener(Main.CoffrePanel panel){
		this.panel=panel;
	}
	
	@Override
	public void actionPerformed(ActionEvent e){
		panel.runOperation();
	}
}
