/*
 * Receives each queued request's outcome on the request thread; batchResult marks replies from a
 * batch.
 */
package com.melverio.game.mcity.model;

public interface RequestControllerObserver {
	
	public void requestControllerDidFail(RequestTask task, Exception e);
	
	public void requestControllerDidReceiveResponse(RequestTask task, Object[] result, boolean batchResult);
}
