package com.melverio.game.layout;

/**
 * A box x, y, width, height on a design screen, answered in pixels of the real screen. The box
 * keeps the value NEED_SCALED_IN_LARGE_SCREEN had when it was built: when true, a screen larger
 * than the design grows the box by only half of the extra zoom.
 */
public class LayoutSize {

	public static boolean NEED_SCALED_IN_LARGE_SCREEN = true;

	private static int _screenWidth = Screen.WVGA.getWidth();
	private static int _screenHeight = Screen.WVGA.getHeight();

	private Data _data;
	private int _left;
	private int _top;
	private int _width;
	private int _height;

	public LayoutSize(Data data) {
		this(data, NEED_SCALED_IN_LARGE_SCREEN);
	}

	private LayoutSize(Data data, boolean scaledInLargeScreen) {
		_data = data;
		float scaleX = (float) _screenWidth / data._screenWidth;
		float scaleY = (float) _screenHeight / data._screenHeight;
		float damp = damping(Math.min(scaleX, scaleY), scaledInLargeScreen);
		scaleX *= damp;
		scaleY *= damp;
		_left = Math.round(data._x * scaleX);
		_top = Math.round(data._y * scaleY);
		_width = Math.round(data._width * scaleX);
		_height = Math.round(data._height * scaleY);
	}

	/**
	 * The whole real screen, whatever the flag.
	 */
	public static LayoutSize getFullSize() {
		return new LayoutSize(new Data(Screen.WVGA, 0, 0, Screen.WVGA.getWidth(),
				Screen.WVGA.getHeight(), Screen.WVGA.getWidth(), Screen.WVGA.getHeight()), false);
	}

	static void setScreenSize(int screenWidth, int screenHeight) {
		_screenWidth = screenWidth;
		_screenHeight = screenHeight;
	}

	/**
	 * The ratio-keeping scale of the design screen to the real one, damped like the boxes.
	 */
	static float getScale(boolean scaledInLargeScreen) {
		float scale = Math.min((float) _screenWidth / Screen.WVGA.getWidth(),
				(float) _screenHeight / Screen.WVGA.getHeight());
		return scale * damping(scale, scaledInLargeScreen);
	}

	/**
	 * Scale 2 damped gives 1.5: the factor returned is 0.75.
	 */
	private static float damping(float scale, boolean scaledInLargeScreen) {
		if (scaledInLargeScreen && scale > 1) {
			return (1 + (scale - 1) / 2f) / scale;
		}
		return 1;
	}

	public int getWidth() {
		return _width;
	}

	public int getHeight() {
		return _height;
	}

	/**
	 * scaled false answers the design value.
	 */
	public int getLeft(boolean scaled) {
		return scaled ? _left : _data._x;
	}

	public int getTop(boolean scaled) {
		return scaled ? _top : _data._y;
	}

	public static class Data {
		private int _x;
		private int _y;
		private int _width;
		private int _height;
		private int _screenWidth;
		private int _screenHeight;

		public Data(Screen screen, int x, int y, int width, int height, int screenWidth,
				int screenHeight) {
			_x = x;
			_y = y;
			_width = width;
			_height = height;
			_screenWidth = screenWidth;
			_screenHeight = screenHeight;
		}
	}
}
