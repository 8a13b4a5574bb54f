/*
 * Immutable value of one help reward: a user name, bid, quantity and reward, all public final.
 */
package com.melverio.game.mcity.model;

public class HelpReward {

	public final String uname;

	public final int bid;

	public final int quantity;

	public final int reward;

	public HelpReward(String uname, int bid, int quantity, int reward) {
		this.uname = uname;
		this.bid = bid;
		this.quantity = quantity;
		this.reward = reward;
	}
}
