package com.melverio.game.mcity.ui;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * A spinning wait sign over the whole screen that takes every tap while it is up. One instance
 * lives in _this from show until hide.
 */
public class ProgressDialog {

	private static ProgressDialog _this;

	private MiracleCityActivity _activity;
	private RelativeLayout _dialog;

	private ProgressDialog(MiracleCityActivity activity) {
		_activity = activity;
		_dialog = new RelativeLayout(activity);
		_dialog.setBackgroundColor(0x66000000);
		// swallow clicks so they don't reach the views below
		_dialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		ProgressBar progressBar = new ProgressBar(activity);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		_dialog.addView(progressBar, params);
		_activity.getRootView().addView(_dialog, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * A second show while one is up changes nothing.
	 */
	public static void show(MiracleCityActivity activity) {
		if (_this == null) {
			_this = new ProgressDialog(activity);
		}
	}

	public static void hide() {
		if (_this != null) {
			_this._activity.getRootView().removeView(_this._dialog);
			_this = null;
		}
	}

	public static boolean isVisible() {
		return _this != null && _this._dialog.getVisibility() == View.VISIBLE;
	}
}
