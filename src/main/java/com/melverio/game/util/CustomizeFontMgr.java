/*
 * Loads one typeface from the app's assets and applies it to text views; init must run first,
 * since _typeface stays null until then.
 */
package com.melverio.game.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Applies a font shipped in the assets to text views.
 */
public class CustomizeFontMgr {

	private Typeface _typeface;

	public void init(Context context, String fontAsset) {
		_typeface = Typeface.createFromAsset(context.getAssets(), fontAsset);
	}

	public void setFont(TextView view) {
		view.setTypeface(_typeface);
	}

	public void setFontAndBoldStyle(TextView view) {
		view.setTypeface(_typeface, Typeface.BOLD);
	}
}
