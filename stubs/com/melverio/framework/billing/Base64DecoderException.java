// Stands in for the billing library's Base64 decoding error.
package com.melverio.framework.billing;

public class Base64DecoderException extends Exception {

	private static final long serialVersionUID = 1L;

	public Base64DecoderException(String s) {
		super(s);
	}
}
