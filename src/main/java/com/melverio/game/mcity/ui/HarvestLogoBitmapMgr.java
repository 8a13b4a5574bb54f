package com.melverio.game.mcity.ui;

import com.melverio.game.opengl.Bitmap;
import com.melverio.game.opengl.scale.ScaleType;

/**
 * The crop logos shown in a ripe farm's bubble, one asset per plant config (logo_<fid>.png).
 */
public class HarvestLogoBitmapMgr {

	private static final HarvestLogoBitmapMgr _instance = new HarvestLogoBitmapMgr();

	public static HarvestLogoBitmapMgr getInstance() {
		return _instance;
	}

	private HarvestLogoBitmapMgr() {
	}

	/**
	 * Null when the plant has no logo asset.
	 */
	public Bitmap getFarmHarvestLogo(int fid) {
		return BitmapManager.getInstance().getBitmapByPath("logo_" + fid + ".png", ScaleType.KeepRatio, 0.4F);
	}
}
