/*
 * Mutable coin and gold balances as longs, constructible only from this package or subclasses.
 */
package com.melverio.game.mcity.model;

public class Currency {

	private long _coin;

	private long _gold;

	protected Currency(long coin, long gold) {
		_coin = coin;
		_gold = gold;
	}

	public long getCoin() {
		return _coin;
	}

	public void setCoin(long coin) {
		_coin = coin;
	}

	public void setGold(long gold) {
		_gold = gold;
	}
}
