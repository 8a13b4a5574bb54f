/*
 * Gives every model one reentrant lock, through lock and unlock, and the request-observer role.
 */
package com.melverio.game.mcity.model;

import java.util.concurrent.locks.ReentrantLock;

public abstract class BaseModel implements RequestControllerObserver {

	private final ReentrantLock _lock = new ReentrantLock();

	public void lock() {
		_lock.lock();
	}

	public void unlock() {
		_lock.unlock();
	}
}
