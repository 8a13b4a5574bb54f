/*
 * Pools RequestTask objects last-in first-out; the request thread frees each task after its
 * callbacks, so get may hand it out again.
 */
package com.melverio.game.mcity.model;

import java.util.Stack;

public class RequestTaskFactory {

	protected static Stack<RequestTask> _tasks = new Stack<RequestTask>();

	protected static RequestTask get() {
		if (!_tasks.empty()) {
			return _tasks.pop();
		}
		return new RequestTask();
	}

	protected static void free(RequestTask task) {
		_tasks.push(task);
	}
}
