package com.melverio.game.layout;

/**
 * The design screens that layout boxes are given on.
 */
public enum Screen {
	WVGA(800, 480);

	private final int _width;
	private final int _height;

	private Screen(int width, int height) {
		_width = width;
		_height = height;
	}

	public int getWidth() {
		return _width;
	}

	public int getHeight() {
		return _height;
	}
}
