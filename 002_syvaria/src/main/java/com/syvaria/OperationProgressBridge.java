/*
 * Adapts Main's progress callbacks to the worker, forwarding each percentage from the background
 * thread into its progress property.
 */
package com.syvaria;

class OperationProgressBridge implements Main.ProgressListener{
	final OperationWorker worker;
	
	OperationProgressBridge(OperationWorker worker){
		this.worker=worker;
	}
	
	@Override
	public void onProgress(int percent) {
		worker.reportProgress(percent);
	}
}
