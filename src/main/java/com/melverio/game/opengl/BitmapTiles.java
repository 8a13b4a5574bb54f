package com.melverio.game.opengl;

import com.melverio.game.global.GlobalSession;
import com.melverio.game.util.BitmapRes;

import javax.microedition.khronos.opengles.GL10;

/**
 * A row of tiles cut from an asset strip of equal tiles (read left to right, then row by row),
 * drawn side by side from the origin. At most maxTiles tiles are shown.
 */
public class BitmapTiles {

	private Bitmap[] _tiles = new Bitmap[0];
	private float _tileWidth;
	private int[] _shown;
	private int _shownCount;

	public BitmapTiles(String assetPath, int tileWidth, int tileHeight, int maxTiles) {
		this(assetPath, tileWidth, tileHeight, maxTiles, 1.0f);
	}

	public BitmapTiles(String assetPath, int tileWidth, int tileHeight, int maxTiles,
			float scale) {
		_tileWidth = tileWidth * scale;
		_shown = new int[maxTiles];
		android.graphics.Bitmap strip = new BitmapRes().load(GlobalSession.getApplicationContext(),
				assetPath);
		if (strip != null) {
			int columns = strip.getWidth() / tileWidth;
			int rows = strip.getHeight() / tileHeight;
			_tiles = new Bitmap[columns * rows];
			for (int i = 0; i < _tiles.length; i++) {
				android.graphics.Bitmap tile = android.graphics.Bitmap.createBitmap(strip,
						(i % columns) * tileWidth, (i / columns) * tileHeight, tileWidth,
						tileHeight);
				_tiles[i] = new Bitmap(tile, scale);
			}
		}
	}

	/**
	 * Shows tiles[0..count-1], cut to maxTiles.
	 */
	public void setTiles(int[] tiles, int count) {
		_shownCount = Math.min(count, _shown.length);
		System.arraycopy(tiles, 0, _shown, 0, _shownCount);
	}

	public void draw(GL10 gl) {
		gl.glPushMatrix();
		for (int i = 0; i < _shownCount; i++) {
			int tile = _shown[i];
			if (tile >= 0 && tile < _tiles.length) {
				_tiles[tile].draw(gl);
			}
			gl.glTranslatef(_tileWidth, 0, 0);
		}
		gl.glPopMatrix();
	}
}
