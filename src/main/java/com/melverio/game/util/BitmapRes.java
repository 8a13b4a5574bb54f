package com.melverio.game.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the bitmaps of one layout and keeps them, so the layout can recycle them all when its
 * dialog closes. A drawable or asset loaded twice is decoded once.
 */
public class BitmapRes {

	private Map<String, Bitmap> _bitmaps = new HashMap<String, Bitmap>();

	public Bitmap load(Resources res, int drawableId) {
		String key = "res:" + drawableId;
		Bitmap bitmap = _bitmaps.get(key);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(res, drawableId);
			if (bitmap != null) {
				_bitmaps.put(key, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * Returns null when the asset is missing or cannot be decoded.
	 */
	public Bitmap load(Context context, String assetPath) {
		String key = "asset:" + assetPath;
		Bitmap bitmap = _bitmaps.get(key);
		if (bitmap == null) {
			InputStream in = null;
			try {
				in = context.getAssets().open(assetPath);
				bitmap = BitmapFactory.decodeStream(in);
			} catch (IOException e) {
				return null;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
			if (bitmap != null) {
				_bitmaps.put(key, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * The user's photo. small picks the half-size picture.
	 */
	public Bitmap load(Context context, int photoId, boolean small) {
		return load(context, "photo_" + photoId + (small ? "_s.png" : ".png"));
	}

	public void recycleAll() {
		for (Bitmap bitmap : _bitmaps.values()) {
			bitmap.recycle();
		}
		_bitmaps.clear();
	}

	public static String getAvatarPath(int aid, boolean small) {
		return "avatar_" + aid + (small ? "_s.png" : ".png");
	}

	public static String getDefaultAvatarPath(boolean small) {
		return small ? "avatar_default_s.png" : "avatar_default.png";
	}

	public static String getMaterialPath(int mid, boolean small) {
		return "material_" + mid + (small ? "_s.png" : ".png");
	}
}
