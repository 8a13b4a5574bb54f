package com.melverio.game.mcity.model;

public class MapConfig {

	private int _type;

	private int _coin;

	protected MapConfig(int type, int coin) {
		_type = type;
		_coin = coin;
	}

	public int getType() {
		return _type;
	}

	/**
	 * Coins to extend the map once.
	 */
	public int getCoin() {
		return _coin;
	}
}
