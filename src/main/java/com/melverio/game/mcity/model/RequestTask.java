/*
 * Describes one queued call: the observer to notify, the gateway command, its wrapped arguments
 * and whether it may join a batch.
 */
package com.melverio.game.mcity.model;

public class RequestTask {
	
	protected boolean batchFlag;
	
	protected String command;
	
	protected Object[] arguments;
	
	protected RequestControllerObserver observer;
	
	protected RequestTask() {
		
	}
	
	protected void init(RequestControllerObserver observer, String command,
			Object[] arguments, boolean batchFlag) {
		this.observer = observer;
		this.command = command;
		this.arguments = arguments;
		this.batchFlag = batchFlag;
	}
}
