/*
 * Pools Request objects on a stack: get reuses the last freed one or creates one, and free returns
 * it.
 */
package com.melverio.game.mcity.model;

import java.util.Stack;

public class RequestFactory {

	protected static Stack<Request> _requests = new Stack<Request>();

	protected static Request get() {
		if (!_requests.empty()) {
			return _requests.pop();
		}
		return new Request();
	}

	protected static void free(Request request) {
		_requests.push(request);
	}
}
