package com.melverio.game.mcity.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.melverio.game.global.GlobalSession;
import com.melverio.game.opengl.Bitmap;
import com.melverio.game.opengl.scale.ScaleType;
import com.melverio.game.util.BitmapRes;

import java.util.HashMap;

/**
 * The GL images of the game, each made once: assets by path, and the diamond tiles drawn under
 * facilities and as the map's ground, by size in cells.
 */
public class BitmapManager {

	private static final BitmapManager _instance = new BitmapManager();

	private HashMap<String, Bitmap> _bitmaps = new HashMap<String, Bitmap>();
	private HashMap<Integer, Bitmap> _bitmaps02 = new HashMap<Integer, Bitmap>();
	private HashMap<Integer, Bitmap> _invalidBitmaps = new HashMap<Integer, Bitmap>();
	private HashMap<Integer, Bitmap> _grounds = new HashMap<Integer, Bitmap>();

	public static BitmapManager getInstance() {
		return _instance;
	}

	private BitmapManager() {
	}

	/**
	 * KeepRatio scales both sides by scale. A missing asset gives null, and is not looked for
	 * again.
	 */
	public synchronized Bitmap getBitmapByPath(String path, ScaleType scaleType, float scale) {
		String key = path + ":" + scaleType + ":" + scale;
		if (_bitmaps.containsKey(key)) {
			return _bitmaps.get(key);
		}
		android.graphics.Bitmap bmp = new BitmapRes().load(GlobalSession.getApplicationContext(), path);
		Bitmap bitmap = bmp == null ? null : new Bitmap(bmp, scale);
		_bitmaps.put(key, bitmap);
		return bitmap;
	}

	/**
	 * The green tile marking where a facility of this size stands.
	 */
	public synchronized Bitmap getBitmap02BySize(int size) {
		return getDiamond(_bitmaps02, size, 0x9970E070, 0xFFE0FFE0, false);
	}

	/**
	 * The red tile marking a spot where a facility of this size cannot stand.
	 */
	public synchronized Bitmap getBitmapBySize(int size) {
		return getDiamond(_invalidBitmaps, size, 0x99E03030, 0xFFFFD0D0, false);
	}

	/**
	 * Grass for a whole map of size cells per side, with the cell lines drawn in.
	 */
	public synchronized Bitmap getGroundBySize(int size) {
		return getDiamond(_grounds, size, 0xFF5E9E3C, 0xFF4A8030, true);
	}

	private Bitmap getDiamond(HashMap<Integer, Bitmap> cache, int size, int fillColor, int lineColor,
			boolean cellLines) {
		Bitmap bitmap = cache.get(size);
		if (bitmap == null) {
			bitmap = createDiamond(size, fillColor, lineColor, cellLines);
			cache.put(size, bitmap);
		}
		return bitmap;
	}

	/**
	 * A diamond size cells wide: size * GRID_WIDTH by size * GRID_HEIGHT pixels, filled and
	 * outlined, optionally with its cell lines.
	 */
	private Bitmap createDiamond(int size, int fillColor, int lineColor, boolean cellLines) {
		int cellWidth = MiracleConfigs.GRID_WIDTH;
		int cellHeight = MiracleConfigs.GRID_HEIGHT;
		int width = size * cellWidth;
		int height = size * cellHeight;
		android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(width, height,
				android.graphics.Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Path path = new Path();
		path.moveTo(width / 2F, 0);
		path.lineTo(width, height / 2F);
		path.lineTo(width / 2F, height);
		path.lineTo(0, height / 2F);
		path.close();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(fillColor);
		canvas.drawPath(path, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(lineColor);
		paint.setStrokeWidth(2F);
		if (cellLines) {
			for (int i = 1; i < size; i++) {
				canvas.drawLine(width / 2F - i * cellWidth / 2F, i * cellHeight / 2F,
						width - i * cellWidth / 2F, height / 2F + i * cellHeight / 2F, paint);
				canvas.drawLine(width / 2F + i * cellWidth / 2F, i * cellHeight / 2F,
						i * cellWidth / 2F, height / 2F + i * cellHeight / 2F, paint);
			}
		}
		canvas.drawPath(path, paint);
		return new Bitmap(bmp, 1F);
	}
}
