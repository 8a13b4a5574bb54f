/*
 * A single-instance overlay dialog that either adds an existing account or binds an email to the
 * current one. show builds it on first use and sets the mode. An OK click validates the input with
 * checkAccount, disables both buttons, shows progress and calls UserModel. The outcome comes back
 * through the static showRegisterError, which re-enables the buttons. hide removes the view,
 * recycles the layout's bitmaps and clears _this, so the next show rebuilds everything.
 */
package com.melverio.game.mcity.ui;

import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melverio.game.global.Sounds;
import com.melverio.game.layout.AddAccountLayout;
import com.melverio.game.mcity.R;
import com.melverio.game.mcity.model.ErrorHandler;
import com.melverio.game.mcity.model.MessageSender;
import com.melverio.game.mcity.model.UserModel;

public class AddAccountDialog {
	public static final int SHOW_TYPE_ADD = 0;
	public static final int SHOW_TYPE_BIND = 1;
	private static AddAccountDialog _this;

	private View _dialog;
	private MiracleCityActivity _activity;
	private EditText _account;
	private EditText _password;
	private TextView _error;
	private TextView _getPwd;
	private ImageView _okBtn;
	private ImageView _cancelBtn;
	private ProgressBar _pb;
	private int _showType;
	private AddAccountLayout _addaccountlayout;
	/**
	 * Inflates the layout into the activity's root view and wires the views. The inline progress
	 * bar stays hidden; progress is shown through ProgressDialog instead.
	 */
	private AddAccountDialog(MiracleCityActivity activity) {
		_activity = activity;
		_addaccountlayout = AddAccountLayout.getLayout();
		_addaccountlayout.fillUpInParent(_activity, _activity.getRootView(), _activity.getGameLayout()); 
		_dialog = _activity.findViewById(R.id.id_register);
		// swallow clicks so they don't reach the views below the dialog
		_dialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		String registerText = _activity.getString(R.string.register_getpwd);
		SpannableString ss = new SpannableString(registerText);
		// The span covers the whole string, so tapping anywhere on the text follows the link;
		// LinkMovementMethod makes it clickable.
		ss.setSpan(new URLSpan("http://support.example/password/AccountEmail.php"), 0, registerText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		_getPwd = (TextView) _dialog.findViewById(R.id.id_register_getpwd);
		_getPwd.setText(ss);
		_getPwd.setMovementMethod(LinkMovementMethod.getInstance());
		
		_account = (EditText) _dialog.findViewById(R.id.id_register_account);
		_account.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// This goes through the static _this, which is assigned once the constructor
					// returns and before any focus event can arrive.
					_this._account.setHint(null);
				}
			}
		});
		_password = (EditText) _dialog.findViewById(R.id.id_register_password);
		_error = (TextView) _dialog.findViewById(R.id.id_register_error);

		_okBtn = (ImageView) _dialog.findViewById(R.id.id_register_ok);
		_okBtn.setOnClickListener(_listener);

		_cancelBtn = (ImageView) _dialog.findViewById(R.id.id_register_cancel);
		_cancelBtn.setOnClickListener(_listener);
		_pb = (ProgressBar) _dialog.findViewById(R.id.id_register_progressbar);
		_pb.setVisibility(View.INVISIBLE);
		// Hides any ProgressDialog left visible.
		showProgress(false);
	}

	private void showProgress(boolean show) {
		if(show){
			ProgressDialog.show(_activity);
		}else{
			ProgressDialog.hide();
		}
	}

	/**
	 * Field initializers run before the constructor body, so _listener is already set when the
	 * constructor passes it to both buttons.
	 */
	private View.OnClickListener _listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.id_register_ok) { // ok button
				if (_showType == SHOW_TYPE_ADD) {
					if (checkAccount()) {
						// Only add mode clears the game's register state before sending.
						_activity.getGame().clearRegister();
						MiracleCityActivity.playSound(Sounds.Normal);
						// The buttons stay disabled until showRegisterError re-enables them, so a
						// second request cannot be sent while one is pending.
						_okBtn.setEnabled(false);
						_cancelBtn.setEnabled(false);
						showProgress(true);
						UserModel.getInstance().addExistAccount(_enteredAccount, _enteredPassword);
					}
				} else if (_showType == SHOW_TYPE_BIND) {
					// check if valid account
					if (checkAccount()) {
						MiracleCityActivity.playSound(Sounds.Normal);
						_okBtn.setEnabled(false);
						_cancelBtn.setEnabled(false);
						showProgress(true);
						UserModel.getInstance().bindEmail(_enteredAccount, _enteredPassword);
					}
				}
			} else if (v.getId() == R.id.id_register_cancel) {// cancel button
				hide();
			}
		}
	};

	/**
	 * An existing instance is reused, and the activity passed in is then ignored. Bind mode sets
	 * the email hint and hides the password link; add mode leaves those views as they were built.
	 */
	public static void show(MiracleCityActivity activity, int type) {
		if (_this == null) {
			_this = new AddAccountDialog(activity);
		}

		_this._showType = type;
		_this._account.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		if (type == SHOW_TYPE_BIND) {
			_this._account.setHint(com.melverio.game.mcity.R.string.valid_email_eg);
			_this._account.setHintTextColor(0x7F7F7F7F);
			_this._getPwd.setVisibility(View.GONE);
		}
	}

	public static void hide() {
		if (_this != null) {
			// After this, isVisible returns false and showRegisterError(String) does nothing until
			// the next show. The bitmaps are recycled, so the removed views must not be drawn
			// again.
			_this._activity.getRootView().removeView(_this._dialog);
			_this._addaccountlayout.getBitmapRes().recycleAll();
			_this = null;
		}
	}

	public static boolean isVisible() {
		if (_this != null && _this._dialog.getVisibility() == View.VISIBLE) {
			return true;
		}
		return false;
	}

	/**
	 * Only the account-mismatch code maps to a message. Any other code passes null, which clears
	 * the error text without a popup. The mismatch branch reads _this before any visibility check,
	 * so it needs a live dialog.
	 */
	public static void showRegisterError(int errorCode) {
		String errorInfo = null;
		switch (errorCode) {
		case ErrorHandler.ERROR_SERVER_USER_ACCOUNT_NOT_MATCH:
			errorInfo = _this._activity.getString(R.string.error_account_wrong);
			break;
		default:
			break;

		}
		showRegisterError(errorInfo);
	}

	public static void showRegisterError(String error) {
		// Does nothing when the dialog is hidden or already torn down.
		if (isVisible()) {
			_this._okBtn.setEnabled(true);
			_this._cancelBtn.setEnabled(true);
			_this.showProgress(false);
			if (error != null) {
				_this._error.setText(error);
				// A non-null error is shown inline and also posted as a popup.
				_this.sendErrorMessage(error);
			} else {
				_this._error.setText("");
			}
		}
	}

	private void sendErrorMessage(String errorTip) {
		Message msg = Message.obtain();
		// Message 12 carries an OK-type confirm dialog with the error-handler OK type, with the
		// text in obj and an empty Bundle.
		msg.what = 12;
		msg.arg1 = ConfirmDialog.DIALOG_TYPE_OK;
		msg.arg2 = ConfirmDialog.OK_TYPE_ERROR_HANDLER;
		msg.obj = errorTip;
		Bundle data = new Bundle();
		msg.setData(data);

		MessageSender.getInstance().sendMessage(msg);
	}

	/**
	 * Set by checkAccount and read by the click handler; they are meaningful only after
	 * checkAccount returns true.
	 */
	private String _enteredAccount;
	private String _enteredPassword;

	/**
	 * Stores the trimmed account in _enteredAccount and the untrimmed password in
	 * _enteredPassword for the click handler.
	 * Returns false after showing an error when the account is empty, already added (add type),
	 * fails the email pattern (bind type), or the password is empty. A password of only spaces
	 * passes.
	 */
	public boolean checkAccount() {
		boolean result = false;
		_enteredAccount = _account.getEditableText().toString().trim();
		if (_enteredAccount != null && !_enteredAccount.equals("")) {
			if (_showType == SHOW_TYPE_ADD) {
				if (checkAddedAccount(_enteredAccount)) {// check if account added
					_error.setText(R.string.account_logined_warning);
					sendErrorMessage(_activity.getString(R.string.account_logined_warning));
					return result;
				}
			} else if (_showType == SHOW_TYPE_BIND) {
				// check email format
				if (!_enteredAccount.matches("^[0-9a-zA-Z_-]+(\\.[0-9a-zA-Z_-]+)*@[a-zA-Z0-9_-]+(\\.{1}[a-zA-Z0-9_-]+)*\\.{1}[a-zA-Z]{1,6}$")) {
					_error.setText(R.string.invalid_warning);
					sendErrorMessage(_activity.getString(R.string.invalid_account_warning));
					return result;
				}
			}
			// The password is read only after the account checks pass, so an early return keeps
			// the previous _enteredPassword.
			_enteredPassword = _password.getEditableText().toString();
			if (_enteredPassword != null && !_enteredPassword.equals("")) {
				result = true;
			} else {
				_error.setText(R.string.input_warning);
				sendErrorMessage(_activity.getString(R.string.input_warning));
			}

		} else {
			_error.setText(R.string.empty_warning);
			sendErrorMessage(_activity.getString(R.string.empty_warning));
		}
		return result;
	}

	/**
	 * Exact, case-sensitive comparison against each stored user's passport; the list is fetched
	 * again on every iteration.
	 */
	private boolean checkAddedAccount(String passport) {
		// get added account
		for (int i = 0; i < UserModel.getInstance().getUsers().size(); i++) {
			if (passport.equals(UserModel.getInstance().getUsers().get(i).getPassport())) {
				return true;
			}
		}
		return false;
	}

}
