/*
 * Shows an account switcher through one shared instance. show builds the layout once; setData then
 * copies the stored users minus the current passport into _users and fills the header with the
 * current user's level and name before the adapter redraws the list. Each row's delete and switch
 * buttons carry their User as a view tag and feed the same onClick. That method switches users
 * directly, or posts messages through MessageSender to open the add-account dialog or a delete
 * confirmation. hide removes the view, recycles bitmaps and clears the instance.
 */
package com.melverio.game.mcity.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melverio.game.global.GlobalSession;
import com.melverio.game.layout.ChooseIDLayout;
import com.melverio.game.mcity.R;
import com.melverio.game.mcity.model.MessageSender;
import com.melverio.game.mcity.model.User;
import com.melverio.game.mcity.model.UserModel;

import java.util.ArrayList;
import java.util.List;

public class ChooseIdDialog implements View.OnClickListener{
	/**
	 * The live dialog, or null while hidden; notifyChange uses it without a null check, so it
	 * expects show to have run first.
	 */
	private static ChooseIdDialog _this;
	private MiracleCityActivity _activity;
	
	
	private ChooseIDLayout _chooseidlayout;
	private View _dialog;
	private ImageView _add, _close;
	private IdAdapter _adapater;
	private TextView _now, _currentLevel, _currentName;
	
	private ListView _id_list;
	/**
	 * The adapter's backing list; setData refills this same object in place so the adapter keeps
	 * reading it.
	 */
	private List<User> _users;
	
	private ChooseIdDialog(MiracleCityActivity activity) {
		_activity = activity;
		_chooseidlayout  = ChooseIDLayout.getLayout();
		_chooseidlayout.fillUpInParent(_activity, _activity.getRootView(),_activity.getGameLayout());
		
		_dialog = _activity.findViewById(R.id.id_choose_id);
		
		// The empty listener makes the panel clickable, so taps inside it do not fall through to
		// the views behind.
		_dialog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
			}
		});
		_add = (ImageView)_dialog.findViewById(R.id.id_choose_id_add_button);
	    _close = (ImageView)_dialog.findViewById(R.id.id_choose_id_close_button);
	    _now = (TextView)_dialog.findViewById(R.id.id_choose_id_now);
	    _currentLevel = (TextView)_dialog.findViewById(R.id.id_choose_id_current_level);
	    _currentName = (TextView)_dialog.findViewById(R.id.id_choose_id_current_name);
	    _add.setOnClickListener(this);
	    _close.setOnClickListener(this);
	    
	    _id_list = (ListView)_dialog.findViewById(R.id.id_choose_id_list);
	    _adapater = new IdAdapter();
	    _id_list.setAdapter(_adapater);
	    
	    // The adapter is attached before this list exists, and getCount returns 0 while it is
	    // null.
	    _users = new ArrayList<User>();
	}

	public static void show(MiracleCityActivity activity) {
		if(_this == null){
			_this = new ChooseIdDialog(activity);
		}
		_this.setData();
		_this._adapater.notifyDataSetChanged();
	}
	
	/**
	 * Matches users to the current user by passport string, then refreshes the header from
	 * UserModel's current user.
	 */
	private void setData(){
		_users.clear();
		_users.addAll(UserModel.getInstance().getUsers());
		//remove current user
		for(int i =0;i<_users.size();i++){
			if(_users.get(i).getPassport().equals(UserModel.getInstance().getUser().getPassport())){
				_users.remove(i);
			}
		}
		_now.setText(_activity.getString(R.string.now));
		_currentLevel.setText(_activity.getString(R.string.level, String.valueOf(UserModel.getInstance().getUser().getLevel())));
		_currentName.setText(UserModel.getInstance().getUser().getUserName());
	}
	
	/**
	 * Rebuilds the list and header after an outside change to the user set, such as an added or
	 * deleted account.
	 */
	public static void notifyChange() {
		_this.setData();
		_this._adapater.notifyDataSetChanged();
	}

	class IdAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return _users == null ? 0 : _users.size();
		}

		@Override
		public Object getItem(int position) {
			return _users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled rows through the IdAccountTag holder. Listeners and tags are reassigned
		 * on every call because a reused row may now show a different user.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			User user = _users.get(position);
			IdAccountTag tag = null;
			if(view ==  null){
				view = _chooseidlayout.getListItemView();
				tag = new IdAccountTag();
				tag.level = (TextView)view.findViewById(R.id.id_choose_id_level);
				tag.name = (TextView)view.findViewById(R.id.id_choose_id_name);
				tag.delete = (ImageView)view.findViewById(R.id.id_choose_id_delete_button);
				tag.switchto = (ImageView)view.findViewById(R.id.id_choose_id_switch_button);
				view.setTag(tag);
			} else {
				tag = (IdAccountTag)view.getTag();
			}
			tag.delete.setOnClickListener(ChooseIdDialog.this);
			tag.switchto.setOnClickListener(ChooseIdDialog.this);
			tag.level.setText(_activity.getString(R.string.level, String.valueOf(user.getLevel())));
			tag.name.setText(user.getUserName());
			tag.delete.setTag(user);
			tag.switchto.setTag(user);
			return view;
		}
		
	}
	
	/**
	 * View holder that caches a row's four child views so recycled rows skip their findViewById
	 * lookups.
	 */
	class IdAccountTag {
		TextView level, name;
		ImageView delete, switchto;
	}
	
	public static void hide() {
		if (_this != null) {
			_this._activity.getRootView().removeView(_this._dialog);
			_this._chooseidlayout.getBitmapRes().recycleAll();
			_this = null;
		}
	}

	
	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.id_choose_id_close_button){
			hide();
		} else if(view.getId() == R.id.id_choose_id_add_button){
			// Add request: a message with what 128 whose arg1 carries
			// AddAccountDialog.SHOW_TYPE_ADD, sent through MessageSender.
			Message msg = Message.obtain();
			msg.what = 128;
			msg.arg1 = AddAccountDialog.SHOW_TYPE_ADD;
			MessageSender.getInstance().sendMessage(msg);
		} else if(view.getId() == R.id.id_choose_id_delete_button){
			// Delete request: the row's User travels as msg.obj, with arg1 and arg2 selecting an
			// OK/cancel confirmation for deleting an account, plus an empty Bundle as data.
			User user = (User)view.getTag();
			Message msg = Message.obtain();
			msg.what = 12;
			msg.arg1 = ConfirmDialog.DIALOG_TYPE_OK_CANCEL;
			msg.arg2 = ConfirmDialog.OK_CANCEL_TYPE_DELETE_ACCOUNT;
			msg.obj = user;
			Bundle data=new Bundle();
			msg.setData(data);
			MessageSender.getInstance().sendMessage(msg);
		} else if(view.getId() == R.id.id_choose_id_switch_button) {
			// Switches UserModel to the tagged user, raises the game's switch flag, and then
			// closes the dialog.
			User user = (User) view.getTag();
			UserModel.getInstance().switchUser(user);
			GlobalSession.getGame().signSwitchFlag();
			hide();
		}
	}

	public static boolean isVisible(){
		return _this != null && _this._dialog.getVisibility() == View.VISIBLE;
	}
	
}
