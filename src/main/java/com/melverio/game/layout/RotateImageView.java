/*
 * Turns an int into tile indices, stored from the start of a small array, and paints each tile cut
 * from one grid bitmap. The tile size is the bitmap divided into the given rows and the columns
 * needed to hold tileCount. Drawing scales each tile by LayoutSize's scale.
 */
package com.melverio.game.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.melverio.game.util.BitmapRes;
import com.melverio.game.util.DigitUtil;

/**
 * Draws a number with the tiles of an asset strip: tiles 0-9 are the digits, tile 10 the minus
 * sign. The tiles are drawn left to right from the left edge, centred vertically; spacing (strip
 * pixels, may be negative) is added between neighbours.
 */
public class RotateImageView extends View {

	private static final int MINUS_TILE = 10;

	private Bitmap _strip;
	private int _columns;
	private int _tileWidth;
	private int _tileHeight;
	private int _spacing;
	private float _scale;

	private int[] _digits = new int[11];
	private int _digitCount;

	private Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Rect _src = new Rect();
	private RectF _dst = new RectF();

	public RotateImageView(Context context, String assetPath, int tileCount, int rows,
			int spacing, BitmapRes bitmapRes, boolean scaled) {
		super(context);
		_strip = bitmapRes.load(context, assetPath);
		// Columns round up: 11 tiles in 2 rows need 6 columns.
		_columns = (tileCount + rows - 1) / rows;
		if (_strip != null) {
			_tileWidth = _strip.getWidth() / _columns;
			_tileHeight = _strip.getHeight() / rows;
		}
		_spacing = spacing;
		_scale = LayoutSize.getScale(scaled);
		setNumber(0);
	}

	public void setNumber(int number) {
		boolean minus = number < 0;
		// Widening to long before abs keeps Integer.MIN_VALUE positive; its 10 digits plus the
		// minus tile fill all 11 slots.
		int start = DigitUtil.intToDigitsL(Math.abs((long) number), _digits);
		if (minus) {
			start--;
			_digits[start] = MINUS_TILE;
		}
		_digitCount = _digits.length - start;
		// Moves the digits, which end at the array's last slot, down to index 0 so onDraw reads
		// them from the start.
		System.arraycopy(_digits, start, _digits, 0, _digitCount);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (_strip == null) {
			return;
		}
		float width = _tileWidth * _scale;
		float height = _tileHeight * _scale;
		float x = 0;
		float y = (getHeight() - height) / 2f;
		for (int i = 0; i < _digitCount; i++) {
			int tile = _digits[i];
			int left = (tile % _columns) * _tileWidth;
			// The minus tile 10 in a 6-column grid comes from column 4, row 1.
			int top = (tile / _columns) * _tileHeight;
			_src.set(left, top, left + _tileWidth, top + _tileHeight);
			_dst.set(x, y, x + width, y + height);
			canvas.drawBitmap(_strip, _src, _dst, _paint);
			x += width + _spacing * _scale;
		}
	}
}
