/*
 * Immutable config row of four ints: a min and max bound, a face and a production rate, set once
 * by the protected constructor.
 */
package com.melverio.game.mcity.model;

public class HappinessConfig {

	private int _min;

	private int _max;

	private int _face;

	private int _rate;

	protected HappinessConfig(int min, int max, int face, int rate) {
		_min = min;
		_max = max;
		_face = face;
		_rate = rate;
	}

	public int getMin() {
		return _min;
	}

	public int getMax() {
		return _max;
	}

	public int getFace() {
		return _face;
	}

	/**
	 * 1000 is +0% production.
	 */
	public int getRate() {
		return _rate;
	}
}
