/*
 * Output of a building at one level: coin and experience per production cycle and the cycle
 * length, which Building uses for the help reward.
 */
package com.melverio.game.mcity.model;

public class BuildingLevelInfo {
	
	public int level;
	
	public int produceCoin;
	
	public long produceDuration;
	
	public int produceExp;
	
	public BuildingLevelInfo(int level, int produceCoin, long produceDuration, int produceExp){
		this.level = level;
		this.produceCoin = produceCoin;
		this.produceDuration = produceDuration;
		this.produceExp = produceExp;
	}

}
