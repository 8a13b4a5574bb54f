/*
 * Cost of reaching one level: coins, duration, experience and the materials needed. BuildingConfig
 * looks these up by level, and the level 1 entry serves as initial construction.
 */
package com.melverio.game.mcity.model;

public class BuildingConditionInfo {

	public int level;
	
	public int upgradeCoin;
	
	public long upgradeDuration;
	
	public int upgradeExp;
	
	public Material[] _needMaterials;
	
	public BuildingConditionInfo(int level, int upgradeCoin, long upgradeDuration, int upgradeExp, Material[] needMaterials){
		this.level = level;
		this.upgradeCoin = upgradeCoin;
		this.upgradeDuration = upgradeDuration;
		this.upgradeExp = upgradeExp;
		_needMaterials = needMaterials;
	}
}
