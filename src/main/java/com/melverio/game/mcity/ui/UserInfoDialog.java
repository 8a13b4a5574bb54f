/*
 * Shows the player's profile panel, with one instance at a time. show builds the panel on first
 * use, pauses game rendering and fills it from the current user. hide tears it down, frees its
 * bitmaps and drops the instance, so the next show rebuilds it. Clicks either edit the name
 * locally or post numbered messages to the activity or MessageSender. Results come back through
 * updateDatas, which refreshes the name, photo or email and rechecks the tutorial step for mission
 * 31007.
 */
package com.melverio.game.mcity.ui;

import android.content.Context;
import android.os.Message;
import android.text.Selection;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melverio.game.global.GlobalSession;
import com.melverio.game.global.Sounds;
import com.melverio.game.layout.RotateImageView;
import com.melverio.game.layout.UserInfoLayout;
import com.melverio.game.mcity.R;
import com.melverio.game.mcity.model.ConfigsModel;
import com.melverio.game.mcity.model.ErrorHandler;
import com.melverio.game.mcity.model.HappinessConfig;
import com.melverio.game.mcity.model.LeadDatasModel;
import com.melverio.game.mcity.model.MessageSender;
import com.melverio.game.mcity.model.Mission;
import com.melverio.game.mcity.model.MissionTarget;
import com.melverio.game.mcity.model.MissionsModel;
import com.melverio.game.mcity.model.User;
import com.melverio.game.mcity.model.UserLevelConfig;
import com.melverio.game.mcity.model.UserModel;

public class UserInfoDialog {

	/**
	 * The single live instance. show sets it and hide clears it, and the click listener and
	 * updateDatas use it to reach the current panel.
	 */
	private static UserInfoDialog _this;
	private MiracleCityActivity _activity;
	private View _dialog;

	/**
	 * Slot 0 is the photo change button. Slot 1 is the name icon, whose image swaps between change
	 * and ok while its clicks arrive through _changeBtnWrap. Slot 2 is the info view.
	 */
	private ImageView[] _buttons = new ImageView[3];
	private ImageView _closeBtn;
	private ImageView _bindEmailBtn;

	private ImageView _info;
	private ImageView _changeBtnWrap;
	private ImageView _photo;
	private ImageView _totalhappinessface;
	
	/**
	 * Static, but reassigned by every constructor call; hide empties its bitmap cache.
	 */
	private static UserInfoLayout _userInfoLayout;
	private static RotateImageView _totalhappiness;
	
	private EditText nametext;
	private TextView _level;
	private TextView _email;
	private TextView _expValue;
	private TextView _production;
	private TextView _productiontext;
	
	/**
	 * True while the name field is editable; both the rename button and updateData messages 60 and
	 * 61 flip it.
	 */
	private boolean isEdit = false;

	/**
	 * Attaches the profile layout to the activity's root and game layouts, then looks up the
	 * views. Every clickable view shares _btnsListener, which dispatches on view id.
	 */
	private UserInfoDialog(MiracleCityActivity activity) {
		_activity = activity;
		_userInfoLayout = UserInfoLayout.getLayout();
		_userInfoLayout.fillUpInParent(_activity, _activity.getRootView(), _activity.getGameLayout());
		_dialog = activity.findViewById(R.id.id_myinfo);

		// swallow clicks so they don't reach the views below the dialog
		_dialog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		
		_totalhappiness = (RotateImageView) _dialog.findViewById(R.id.id_happiness_num);
		_totalhappinessface = (ImageView) _dialog.findViewById(R.id.id_userinfo_totalhappiness);

		_buttons[0] = (ImageView) _dialog.findViewById(R.id.id_change_1_click);
		_buttons[0].setOnClickListener(_btnsListener);
		_buttons[1] = (ImageView) _dialog.findViewById(R.id.id_change_2_click);
		_changeBtnWrap = (ImageView) _dialog.findViewById(R.id.id_change_2_clickwrap);
		_changeBtnWrap.setOnClickListener(_btnsListener);
		_buttons[2] = (ImageView) _dialog.findViewById(R.id.id_userinfo_info);
		_buttons[2].setOnClickListener(_btnsListener);
		
		_closeBtn = (ImageView) _dialog.findViewById(R.id.id_close_click);
		_closeBtn.setOnClickListener(_btnsListener);

		_bindEmailBtn = (ImageView) _dialog.findViewById(R.id.id_userinfo_bind_btn);
		_bindEmailBtn.setOnClickListener(_btnsListener);

		_photo = (ImageView) _dialog.findViewById(R.id.id_touxiang);
		// Uses the same view id as _buttons[2], so both fields hold the info view.
		_info = (ImageView) _dialog.findViewById(R.id.id_userinfo_info);
		_info.setOnClickListener(_btnsListener);
		
		nametext =  (EditText) _dialog.findViewById(R.id.id_name_text);
		_level = (TextView) _dialog.findViewById(R.id.id_level_text);
		
		_production = (TextView)_dialog.findViewById(R.id.id_userinfo_production);
		_productiontext = (TextView)_dialog.findViewById(R.id.id_userinfo_productiontext);
		
		_expValue = (TextView) _dialog.findViewById(R.id.id_exp_text);
		
		_email = (TextView) _dialog.findViewById(R.id.id_email_text);
		
		
	}
	
	/**
	 * Refreshes every field from UserModel's current user on each show. The name field is forced
	 * non-focusable so the panel opens read-only.
	 */
	private void setUserInfo(){
		nametext =  (EditText) _dialog.findViewById(R.id.id_name_text);
		nametext.setFocusable(false);
		User user = UserModel.getInstance().getUser();
		String name = user.getUserName();
		String emailAddr = user.getPassport();
		int level = user.getLevel();
		int totalhappiness = user.getHappiness().totalHappiness;
		int currentExp = user.getExp();
		// Stays MAX when no config exists for the next level. Otherwise, level 4 with 120 exp and
		// a level 5 requirement of 300 shows "120 / 300".
		String expValue = "MAX";
		UserLevelConfig userLevelConfig = ConfigsModel.getInstance().getUserLevelConfig(level + 1);
		if (userLevelConfig != null) {
			int totalExp =  userLevelConfig.getExp();
			StringBuilder sb = new StringBuilder();
			sb.append(currentExp).append(" / ").append(totalExp);	
			expValue = sb.toString();
		}

		_totalhappiness.setNumber(totalhappiness);
		HappinessConfig config = ConfigsModel.getInstance().getHappinessConfig(totalhappiness);
		// Falls back to face 3 when no happiness config matches the total.
		int face = 3;
		if(config!=null){
			face = config.getFace();
		}
		setFace(_totalhappinessface,face);
		nametext.setText(name);
		_expValue.setText(expValue);
		
		_photo.setImageBitmap(_userInfoLayout.getBitmapRes().load(_activity,UserModel.getInstance().getUser().getPhotoId(),false));
		_production.setText(setProduction(totalhappiness));
		_level.setText(String.valueOf(level));
		
		// Only a passport matching this email pattern is shown as an address. Any other value
		// hides the email line and shows the bind button instead.
		if(emailAddr.matches("^[0-9a-zA-Z_-]+(\\.[0-9a-zA-Z_-]+)*@[a-zA-Z0-9_-]+(\\.{1}[a-zA-Z0-9_-]+)*\\.{1}[a-zA-Z]{1,6}$")){
			_email.setText(emailAddr);
			_email.setVisibility(View.VISIBLE);
			_bindEmailBtn.setVisibility(View.GONE);
		}else{
			_email.setVisibility(View.GONE);
			_bindEmailBtn.setVisibility(View.VISIBLE);
		}
		
		updateLeadData();
	}
	
	/**
	 * Clears the tutorial pointer. While lead data marks mission 31007, it points at the first
	 * unfinished target: target 8 uses pointer 0 and takes priority over target 7, which uses
	 * pointer 1. When both are finished it sets lead data 14 and completes the tutorial. A missing
	 * mission, or one with fewer than two targets, completes it straight away.
	 */
	private void updateLeadData(){
		_userInfoLayout.hidePointer();
		if(LeadDatasModel.getInstance().checkLeadDataMid(31007)){
			Mission m = MissionsModel.getInstance().getMission(31007);
			if (m != null) {
				MissionTarget[] mts = m.getTargets();
				if (mts != null && mts.length >= 2) {
					boolean nameTargetOpen = false;
					boolean photoTargetOpen = false;
					for (int i = 0; i < mts.length; i++) {
						MissionTarget mt = mts[i];
						if(mt.getTid() == 8){
							if(!mt.getIsCompleted()){
								nameTargetOpen = true;
								continue;
							}				
						}else if(mt.getTid() == 7){
							if(!mt.getIsCompleted()){
								photoTargetOpen = true;
								continue;
							}					
						}
					}
					// Returning here leaves the tutorial open, so it completes only once no target
					// is pending.
					if (nameTargetOpen) {
						_userInfoLayout.showPointer(0);
						return;
					} else if (photoTargetOpen){
						_userInfoLayout.showPointer(1);
						return;
					} else {
						LeadDatasModel.getInstance().setLeadData(14);
					}
				}
			}
			LeadDatasModel.getInstance().completeTutorial(31007);
		}
	}

	/**
	 * Ignores every click while ProgressDialog is showing, so a pending rename can't be sent
	 * twice.
	 */
	private View.OnClickListener _btnsListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (!ProgressDialog.isVisible()) {
				switch (v.getId()) {
				case R.id.id_close_click:
					MiracleCityActivity.playSound(Sounds.Close);
					hide();
					break;
				case R.id.id_change_1_click:
					MiracleCityActivity.playSound(Sounds.Normal);
					changePhoto();
					break;
				case R.id.id_change_2_clickwrap:
					MiracleCityActivity.playSound(Sounds.Normal);
					// The first press enters edit mode. It focuses the field with the cursor after
					// the last character, swaps the icon to the ok image and toggles the soft
					// keyboard.
					if(!isEdit) {
						_this.isEdit =!_this.isEdit;
						_this.nametext.setFocusable(isEdit);
						Selection.setSelection(_this.nametext.getEditableText(), _this.nametext.getEditableText().length());						
						_this.nametext.setFocusableInTouchMode(isEdit);                                                
						_this._buttons[1].setImageBitmap(_userInfoLayout.getBitmapRes().load(_activity.getResources(), R.drawable.userinfo_name_ok));
	                    _this.nametext.requestFocusFromTouch();                                                
	                    InputMethodManager imm = (InputMethodManager)_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	                    imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
						break;
                    }
					// The second press commits. A blank name after trimming raises
					// ERROR_NAME_EMPTY and stays in edit mode. An unchanged name just leaves edit
					// mode. A new name shows the progress dialog and calls changeName, leaving
					// edit mode on until message 60 or 61 arrives.
					String name = nametext.getText().toString().trim();
					if (name.length() == 0) {
						ErrorHandler.getInstance().onError(ErrorHandler.ERROR_NAME_EMPTY, GlobalSession.getApplicationContext().getString(R.string.error_name_empty));
						break;
					}else{
						UserModel userModel = UserModel.getInstance();
						if(!name.equals(userModel.getUser().getUserName())){
							ProgressDialog.show(_activity);
							userModel.changeName(name);
						}else{
							_this._buttons[1].setImageBitmap(_userInfoLayout.getBitmapRes().load(_this._activity.getResources(), R.drawable.userinfo_name_change));
							_this.isEdit = !_this.isEdit;
							_this.nametext.setFocusable(isEdit);
							_this.nametext.setFocusableInTouchMode(isEdit);                        
						}						
						break;
					}
				case R.id.id_userinfo_info:
					MiracleCityActivity.playSound(Sounds.Normal);
					_this._activity.getHandler().sendEmptyMessage(34);	
					break;
				case R.id.id_userinfo_bind_btn :
					MiracleCityActivity.playSound(Sounds.Normal);
					// Asks for the account dialog in its bind mode through MessageSender, using
					// message 128.
					Message msg = Message.obtain();
					msg.what = 128;
					msg.arg1 = AddAccountDialog.SHOW_TYPE_BIND;//mail
					MessageSender.getInstance().sendMessage(msg);
					break;
				}
			}
		}
	};


	/**
	 * Sets lead data 13 before building or reusing the instance. Rendering paused here resumes
	 * only in hide.
	 */
	public static void show(MiracleCityActivity activity) {
		LeadDatasModel.getInstance().setLeadData(13);

		if (_this == null) {
			_this = new UserInfoDialog(activity);
		}
		
		_this._activity.pauseRender();
		_this.setUserInfo();	
	}

	/**
	 * Does nothing when no instance exists. Otherwise it resets mission 31007 lead data, resumes
	 * rendering and detaches the view. It then recycles every bitmap loaded through the layout's
	 * cache, so those bitmaps must not be used afterwards. Nulling _this makes the next show
	 * rebuild all views.
	 */
	public static void hide() {
		if (_this != null) {
			LeadDatasModel.getInstance().resetLeadData(31007);
			_this._activity.resumeRender();
			_this._activity.getRootView().removeView(_this._dialog);
			
			_userInfoLayout.getBitmapRes().recycleAll();
			_this = null;
		}
	}

	/**
	 * False both when no instance exists and when the panel view is not VISIBLE.
	 */
	public static boolean isVisible() {
		return _this != null && _this._dialog.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Maps face values 1 to 5 onto images in reverse order, so 1 shows f_5 and 5 shows f_1. Any
	 * other value leaves the current image as it is.
	 */
	private void setFace(ImageView image, int face) {
		switch (face) {
			case 1 :
				image.setImageBitmap(_userInfoLayout.getBitmapRes().load(_activity, "f_5.png"));
				break;
			case 2 :
				image.setImageBitmap(_userInfoLayout.getBitmapRes().load(_activity, "f_4.png"));
				break;
			case 3 :
				image.setImageBitmap(_userInfoLayout.getBitmapRes().load(_activity, "f_3.png"));
				break;
			case 4 :
				image.setImageBitmap(_userInfoLayout.getBitmapRes().load(_activity, "f_2.png"));
				break;
			case 5 :
				image.setImageBitmap(_userInfoLayout.getBitmapRes().load(_activity, "f_1.png"));
				break;
		}
	}
	
	/**
	 * Turns the config rate into a percentage offset from 1000 in tenths. Rate 1150 gives 15,
	 * written as add_sign, 15, percentage_sign. Rate 950 gives -5 with no add_sign. Integer
	 * division truncates toward zero, so rate 995 yields 0 and still gets add_sign. Without a
	 * config, both production views are hidden and an empty string is returned.
	 */
	private String  setProduction(int totalhappiness){
		String s = "";
		HappinessConfig config = ConfigsModel.getInstance().getHappinessConfig(totalhappiness);
		if(config == null){
			_productiontext.setVisibility(View.GONE);
			_production.setVisibility(View.GONE);
		}else{
			int rate = config.getRate();
			int percent = ( rate - 1000 )/10;
			StringBuilder sb = new StringBuilder();
			if (percent >= 0) {
				sb.append(_activity.getString(R.string.add_sign));
			}			
			sb.append(percent);
			sb.append(_activity.getString(R.string.percentage_sign));
			
			s = sb.toString();
		}
		return s;
	}
	
	/**
	 * Static entry point for incoming results; messages are dropped while the panel isn't shown.
	 */
	public static void updateDatas(Message msg) {
		if (isVisible()) {
			_this.updateData(msg);
		}
	}

	public void updateData(Message msg) {
		int what = msg.what;
		// For 60 and 61 isEdit is flipped before the switch, so their "!isEdit" branch runs only
		// when a rename left the dialog in edit mode.
		if (what == 60 || what == 61) {
			isEdit = !isEdit;
		}
		// Any result closes the progress dialog that a rename request opened.
		if (ProgressDialog.isVisible()) {
			ProgressDialog.hide();
		}
		switch (what) {
		
		// Message 60 restores the change icon and read-only state, sets the user sprite's
		// name-change flag and rechecks the tutorial. Message 61 only restores the icon and
		// read-only state.
		case 60:
			if (!isEdit) {
				_this._buttons[1].setImageBitmap(_userInfoLayout.getBitmapRes().load(_this._activity.getResources(), R.drawable.userinfo_name_change));
				_this._activity.getGame().getUserSprite().signChangeNameFlag();
				_this.nametext.setFocusable(isEdit);
				_this.nametext.setFocusableInTouchMode(isEdit);     
				updateLeadData();
			}
			break;
		case 61:
			if (!isEdit) {
				_this._buttons[1].setImageBitmap(_userInfoLayout.getBitmapRes().load(_this._activity.getResources(), R.drawable.userinfo_name_change));
				_this.nametext.setFocusable(isEdit);
				_this.nametext.setFocusableInTouchMode(isEdit);     
			}
			break;
			
		case 69: 
			_activity.getGame().getUserSprite().signChangePhotoFlag();
			// msg.obj must be an Integer photo id; any other type throws ClassCastException.
			int photoId = ((Integer)msg.obj).intValue();
			_photo.setImageBitmap(_userInfoLayout.getBitmapRes().load(_activity,photoId,false));
			updateLeadData();
			break;
		case 131:
			// Shows the user's current passport in the email line and hides the bind button,
			// without the pattern test that setUserInfo applies.
			User user = UserModel.getInstance().getUser();
			String emailAddr = user.getPassport();
			
			_email.setText(emailAddr);
			_email.setVisibility(View.VISIBLE);
			_bindEmailBtn.setVisibility(View.GONE);
			
			break;
		}
	}

	/**
	 * Posts message 67 to the activity's handler, passing the user id as both arg1 and arg2.
	 */
	private void changePhoto() {
		int uid = UserModel.getInstance().getUser().getUserId();
		_activity.getHandler().sendMessage(_activity.getHandler().obtainMessage(67, uid, uid));
	}
}
