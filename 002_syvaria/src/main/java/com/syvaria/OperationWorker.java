/*
 * Runs one encrypt or restore off the event thread and reports the outcome on it. doInBackground
 * resolves the typed paths and calls Main with a bridge that turns percentages into SwingWorker
 * progress. done wipes the key, re-enables the panel and shows success or the unwrapped error.
 */
package com.syvaria;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

class OperationWorker extends SwingWorker<Void, Void>{
	final Main.CoffrePanel panel;
	private final String sourceText;
	private final String destinationText;
	private final boolean encrypt;
	private final char[] password;
	
	OperationWorker(Main.CoffrePanel panel, String sourceText, String destinationText, boolean encrypt, char[] password) {
		this.panel=panel;
		this.sourceText=sourceText;
		this.destinationText=destinationText;
		this.encrypt=encrypt;
		this.password=password;
	}
	
	/**
	 * Exposes the protected setProgress to the bridge; values stay within 0 to 100, the range
	 * setProgress accepts.
	 */
	void reportProgress(final int percent){
		setProgress(percent);
	}
	
	@Override
	protected Void doInBackground() throws Exception {
		final Path source = Paths.get(sourceText).toAbsolutePath().normalize();
		final Path destination = Paths.get(destinationText).toAbsolutePath().normalize();
		// Les callbacks du traitement ne peuvent pas toucher Swing directement.
		// setProgress notifie l'interface de maniere thread-safe.
		final Main.ProgressListener listener = new OperationProgressBridge(this);
		if (encrypt) {
			Main.encrypt(source, destination, password, listener);
		} else {
			Main.decryptRestoringOriginalName(source, destination, password, listener);
		}
	   return null;
	}
	
	@Override
	protected void done() {
		// The key is cleared first, on success and failure alike.
		Arrays.fill(password, '\0');
		panel.setBusy(false);
		try {
			get();
			// Forced to 100, since intermediate progress events may be merged before they reach
			// the bar.
			panel.progressBar.setValue(100);
			panel.statusLabel.setText(encrypt ? "Fichier protege cree." : "Contenu restaure.");
			JOptionPane.showMessageDialog(panel, encrypt ? "Chiffrement termine." : "Dechiffrement termine.", "Operation terminee", JOptionPane.INFORMATION_MESSAGE);
		} catch (final Exception e) {
			// get() renvoie l'exception de l'arriere-plan dans une ExecutionException.
			final Throwable cause = e.getCause() == null ? e : e.getCause();
			panel.statusLabel.setText("Erreur.");
			JOptionPane.showMessageDialog(panel, panel.readableError(cause), "Erreur", JOptionPane.ERROR_MESSAGE);
		}
	}
}
