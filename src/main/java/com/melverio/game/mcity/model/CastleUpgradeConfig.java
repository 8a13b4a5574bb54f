/*
 * Plain value holder pairing a castle level with an mid and a needLevel; the fields do not change
 * after construction.
 */
package com.melverio.game.mcity.model;

public class CastleUpgradeConfig {
	
	private int _level;
	
	private int _needLevel;
	
	private int _mid;

	protected CastleUpgradeConfig(int level, int mid, int needLevel) {
		_level = level;
		_mid = mid;
		_needLevel = needLevel;
		
	}
	public int getLevel() {
		return _level;
	}
	
	public int getMid() {
		return _mid;
	}
	
	public int getNeedLevel(){
		return _needLevel;
	}
}
