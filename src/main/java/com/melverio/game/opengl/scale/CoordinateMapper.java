package com.melverio.game.opengl.scale;

/**
 * Maps the 800x480 design screen to the real screen. getScaleX stretches the width alone, getScale
 * keeps the ratio and fits both sides.
 */
public class CoordinateMapper {

	public static final int DESIGN_WIDTH = 800;
	public static final int DESIGN_HEIGHT = 480;

	private static float _scaleX = 1.0f;
	private static float _scale = 1.0f;

	public static void init(int screenWidth, int screenHeight) {
		_scaleX = (float) screenWidth / DESIGN_WIDTH;
		_scale = Math.min(_scaleX, (float) screenHeight / DESIGN_HEIGHT);
	}

	public static float getScaleX() {
		return _scaleX;
	}

	public static float getScale() {
		return _scale;
	}
}
