/*
 * A material id and the count held; addCount changes the count in place, so every holder of the
 * object sees it.
 */
package com.melverio.game.mcity.model;

public class Material {
	private int _mid;
	private int _count;

	protected Material(int mid, int count) {
		_mid = mid;
		_count = count;
	}

	public int getMid() {
		return _mid;
	}

	public int getCount() {
		return _count;
	}

	public void addCount(int delta) {
		_count += delta;
	}
}
