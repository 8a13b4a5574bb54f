package com.melverio.game.mcity.model;

/**
 * A building that produces materials instead of coins.
 */
public class Manufacturer extends Building {

	protected Manufacturer(long sbid, int bid, int wid, int level, int direction, BuildingConfig config, int buildingStatus, long remainDuration) {
		super(sbid, bid, wid, level, direction, config, buildingStatus, remainDuration);
	}
}
