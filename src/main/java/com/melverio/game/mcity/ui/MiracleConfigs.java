package com.melverio.game.mcity.ui;

/**
 * Sizes of the map's isometric grid in design pixels: one cell is a diamond GRID_WIDTH wide and
 * GRID_HEIGHT high.
 */
public class MiracleConfigs {

	public static final int GRID_WIDTH = 64;

	public static final int GRID_HEIGHT = 32;
}
