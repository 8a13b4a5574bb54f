package com.melverio.game.mcity.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.melverio.game.global.Sounds;
import com.melverio.game.layout.NotifactionLayout;
import com.melverio.game.mcity.R;
import com.melverio.game.mcity.model.ErrorHandler;
import com.moreexchange.util.RateUtil;

/**
 * Single dialog for message 501: the tip with "update", and "later" or, when the Bundle asks for
 * it or the old client is installed (-100), "uninstall" of the copy to remove. The instance lives
 * in _this from show until hide.
 */
public class NotifactionDialog {

	private static NotifactionDialog _this;

	private MiracleCityActivity _activity;
	private NotifactionLayout _notifactionLayout;

	private View _dialog;
	private TextView _text;
	private View _later;
	private View _uninstall;
	private String _uninstallPackage;

	private NotifactionDialog(MiracleCityActivity activity) {
		_activity = activity;
		_notifactionLayout = NotifactionLayout.getLayout();
		_notifactionLayout.fillUpInParent(_activity, _activity.getRootView(), _activity.getGameLayout());
		_dialog = _activity.findViewById(R.id.id_notify);
		// swallow clicks so they don't reach the views below the dialog
		_dialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		_text = (TextView) _dialog.findViewById(R.id.id_notify_text);
		_dialog.findViewById(R.id.id_notify_update).setOnClickListener(_listener);
		_later = _dialog.findViewById(R.id.id_notify_later);
		_later.setOnClickListener(_listener);
		_uninstall = _dialog.findViewById(R.id.id_notify_uninstall);
		_uninstall.setOnClickListener(_listener);
	}

	private View.OnClickListener _listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.id_notify_update) {
				MiracleCityActivity.playSound(Sounds.Normal);
				RateUtil.Rate(_activity, MiracleCityApplication.PACKAGE);
				hide();
			} else if (v.getId() == R.id.id_notify_later) {
				MiracleCityActivity.playSound(Sounds.Close);
				hide();
			} else if (v.getId() == R.id.id_notify_uninstall) {
				MiracleCityActivity.playSound(Sounds.Normal);
				Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + _uninstallPackage));
				_activity.startActivity(intent);
				hide();
			}
		}
	};

	/**
	 * msg.obj is the tip; the Bundle's "uninstall" (the running copy) or code -100 (the old client)
	 * swaps "later" for "uninstall".
	 */
	public static void show(MiracleCityActivity activity, Message msg) {
		if (_this == null) {
			_this = new NotifactionDialog(activity);
		}
		_this.show(msg);
	}

	private void show(Message msg) {
		_text.setText((String) msg.obj);
		boolean oldClient = msg.getData().getInt(ErrorHandler.ERROR_CODE) == ErrorHandler.ERROR_OLD_CLIENT_EXISTS;
		_uninstallPackage = oldClient ? "com.melverio.game.miraclecity" : _activity.getPackageName();
		if (oldClient || msg.getData().getBoolean(ErrorHandler.UNINSTALL)) {
			_later.setVisibility(View.GONE);
			_uninstall.setVisibility(View.VISIBLE);
		} else {
			_later.setVisibility(View.VISIBLE);
			_uninstall.setVisibility(View.GONE);
		}
	}

	/**
	 * Removes the view and recycles the layout bitmaps, so the next show builds a new dialog.
	 */
	public static void hide() {
		if (_this != null) {
			_this._activity.getRootView().removeView(_this._dialog);
			_this._notifactionLayout.getBitmapRes().recycleAll();
			_this = null;
		}
	}

	public static boolean isVisible() {
		return _this != null && _this._dialog.getVisibility() == View.VISIBLE;
	}
}
