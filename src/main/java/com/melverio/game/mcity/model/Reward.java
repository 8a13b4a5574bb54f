/*
 * Holds a reward's type code and amount, both fixed at construction; the TYPE_ constants name the
 * known type codes.
 */
package com.melverio.game.mcity.model;

public class Reward {
	public static final int TYPE_COIN = 1;
	public static final int TYPE_EXP = 2;
	public static final int TYPE_GOLD = 3;
	public static final int TYPE_MATERIAL_BASE = 1000;
	
	private int _type;
	private int _count;

	public Reward(int type, int count) {
		_type = type;
		_count = count;
	
	}

	public int getType() {
		return _type;
	}

	public int getCount() {
		return _count;
	}
}
