/*
 * Holds one server call, with its target script, function and arguments, set by init on an
 * instance taken from RequestFactory.
 */
package com.melverio.game.mcity.model;

public class Request {

	protected String php;

	protected String function;

	protected Object[] arguments;

	protected Request() {

	}

	protected void init(String php, String function, Object[] arguments) {
		this.php = php;
		this.function = function;
		this.arguments = arguments;
	}
}
