package com.melverio.game.mcity.ui;

/**
 * Places grid cells on the map's plane (y up). Cell (0,0) has its top corner at the origin; x runs
 * down to the right and y down to the left. Example: cell (2,0) has its left corner at x 32 and its
 * bottom corner at y -64.
 */
public class GridPixelCoordinateTransform {

	/**
	 * The x of the cell's left corner.
	 */
	public static float gridToPixelX(int x, int y) {
		return (x - y - 1) * MiracleConfigs.GRID_WIDTH / 2F;
	}

	/**
	 * The y of the cell's bottom corner.
	 */
	public static float gridToPixelY(int x, int y) {
		return -(x + y + 2) * MiracleConfigs.GRID_HEIGHT / 2F;
	}
}
