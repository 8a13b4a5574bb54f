/*
 * A config entry that gives only a material id, read when material counts load.
 */
package com.melverio.game.mcity.model;

public class MaterialConfig {

	private int _mid;

	protected MaterialConfig(int mid) {
		_mid = mid;
	}

	public int getMid() {
		return _mid;
	}
}
