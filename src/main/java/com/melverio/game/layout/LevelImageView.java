/*
 * Draws a row of five-pointed stars as a level gauge. setTotalLevels sets the star count and so
 * the measured width, and setLevel sets how many are filled. Star, gap and outline sizes are the
 * design sizes times LayoutSize's scale, read once when the view is built. One star path is built
 * in the constructor and translated for each star when drawing.
 */
package com.melverio.game.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.melverio.game.util.BitmapRes;

/**
 * A row of level stars: the first level stars filled, the rest of the total empty.
 */
public class LevelImageView extends View {

	private static final int STAR_SIZE = 24;
	private static final int STAR_GAP = 4;

	private static final int FILLED_COLOR = 0xFFFFC21C;
	private static final int EMPTY_COLOR = 0xFFD9CBB0;
	private static final int OUTLINE_COLOR = 0xFF9B5000;

	private int _totalLevels;
	private int _level;
	private float _starSize;
	private float _gap;

	private Path _star = new Path();
	private Paint _fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint _outline = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * On a 1600x960 screen with scaled true, getScale gives 1.5, so stars are 36 px with 6 px gaps
	 * and a 2.25 px outline; the outline never goes below 1 px.
	 */
	public LevelImageView(Context context, BitmapRes bitmapRes, boolean scaled) {
		super(context);
		float scale = LayoutSize.getScale(scaled);
		_starSize = STAR_SIZE * scale;
		_gap = STAR_GAP * scale;
		_fill.setStyle(Paint.Style.FILL);
		_outline.setStyle(Paint.Style.STROKE);
		_outline.setStrokeWidth(Math.max(1, scale * 1.5f));
		_outline.setColor(OUTLINE_COLOR);
		// buildStar reads _starSize, so it has to stay after the size lines.
		buildStar();
	}

	public void setTotalLevels(int totalLevels) {
		_totalLevels = totalLevels;
		// The count changes the row width, so a new measure is requested as well as a redraw.
		requestLayout();
		invalidate();
	}

	public void setLevel(int level) {
		_level = level;
		// Only fill colours change, so a redraw is enough; a level above the total fills every
		// star, and zero or below fills none.
		invalidate();
	}

	/**
	 * A five-pointed star filling a square of the star size, top point up.
	 */
	private void buildStar() {
		float c = _starSize / 2f;
		float outer = c * 0.95f;
		float inner = outer * 0.45f;
		_star.reset();
		for (int i = 0; i < 10; i++) {
			// Ten vertices 36 degrees apart, starting straight up, alternate outer and inner
			// radius to give the five points.
			double angle = Math.PI / 5 * i - Math.PI / 2;
			float r = (i % 2 == 0) ? outer : inner;
			float x = c + (float) (Math.cos(angle) * r);
			float y = c + (float) (Math.sin(angle) * r);
			if (i == 0) {
				_star.moveTo(x, y);
			} else {
				_star.lineTo(x, y);
			}
		}
		_star.close();
	}

	private float rowWidth() {
		// Five stars at scale 1 give 5 * 24 + 4 * 4 = 136 px; with zero stars the max keeps the
		// gap count from going negative, so the width is 0.
		return _totalLevels * _starSize + Math.max(0, _totalLevels - 1) * _gap;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) Math.ceil(rowWidth());
		int height = (int) Math.ceil(_starSize);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float x = (getWidth() - rowWidth()) / 2f;
		float y = (getHeight() - _starSize) / 2f;
		for (int i = 0; i < _totalLevels; i++) {
			_fill.setColor(i < _level ? FILLED_COLOR : EMPTY_COLOR);
			canvas.save();
			// When the view is narrower than the row, x is negative and clamped to 0, so the row
			// starts at the left edge and runs off the right.
			canvas.translate(Math.max(0, x) + i * (_starSize + _gap), y);
			canvas.drawPath(_star, _fill);
			canvas.drawPath(_star, _outline);
			canvas.restore();
		}
	}
}
