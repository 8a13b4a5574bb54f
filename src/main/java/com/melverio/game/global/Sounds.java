package com.melverio.game.global;

/**
 * Sound effects played through MiracleCityActivity.playSound. The values index the effects the
 * activity loads.
 */
public class Sounds {

	public static final int Normal = 0;
	public static final int Close = 1;
	public static final int Cancel = 2;
	public static final int HarvestFarm = 3;
	public static final int HarvestCoin = 4;
	public static final int HarvestMaterial = 5;
	public static final int HarvestCrystal = 6;
	public static final int Sell = 7;
}
