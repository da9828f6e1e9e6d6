/*
 * Copies SwingWorker progress events onto the panel's progress bar and ignores other property
 * changes, such as the worker's state.
 */
package com.syvaria;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ProgressBarUpdater implements PropertyChangeListener {
	final Main.CoffrePanel panel;
	
	ProgressBarUpdater(Main.CoffrePanel panel){
		this.panel=panel;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event){
		if ("progress".equals(event.getPropertyName())) {
			panel.progressBar.setValue((Integer) event.getNewValue());
		}
	}
}
