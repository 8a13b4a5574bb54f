/*
 * Read-only settings for one user level: exp, coin and gold rewards and a farm limit, built only
 * by package code.
 */
package com.melverio.game.mcity.model;

public class UserLevelConfig {

	private int _rewardGold;
	private int _rewardCoin;
	private int _exp;
	private int _farmLimit;
	private int _level;

	/**
	 * Arguments come as coin, then gold.
	 */
	protected UserLevelConfig(int level, int exp, int rewardCoin,
			int rewardGold, int farmLimit) {
		_level = level;
		_exp = exp;
		_rewardCoin = rewardCoin;
		_rewardGold = rewardGold;
		_farmLimit = farmLimit;
	}


	public int getLevel() {
		return _level;
	}

	public int getExp() {
		return _exp;
	}

	public int getRewardCoin() {
		return _rewardCoin;
	}

	public int getRewardGold() {
		return _rewardGold;
	}

	public int getFarmLimit() {// 最多的垦地数目
		return _farmLimit;
	}
}
