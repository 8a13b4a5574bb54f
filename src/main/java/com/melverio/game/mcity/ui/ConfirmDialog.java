/*
 * Shows one shared confirmation overlay, configured by an Android Message: arg1 picks the dialog
 * kind, arg2 a subtype or id, and obj or the data Bundle carries the payload. The static show
 * builds the instance on first use, then the private show sets texts and visibilities and records
 * the message fields, flags, map type, error code and sold facility. The click listener reads
 * those recorded fields to decide what each button does: finish the activity, extend the map,
 * harvest, open gifts, delete an account or sell. The static hide removes the view, recycles the
 * layout's bitmaps and drops the instance, so the next show starts from fresh fields.
 */
package com.melverio.game.mcity.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.melverio.game.global.Sounds;
import com.melverio.game.layout.ConfirmLayout;
import com.melverio.game.mcity.R;
import com.melverio.game.mcity.model.Building;
import com.melverio.game.mcity.model.BuildingsModel;
import com.melverio.game.mcity.model.ConfigsModel;
import com.melverio.game.mcity.model.CurrencyModel;
import com.melverio.game.mcity.model.Decor;
import com.melverio.game.mcity.model.DecorsModel;
import com.melverio.game.mcity.model.ErrorHandler;
import com.melverio.game.mcity.model.Facility;
import com.melverio.game.mcity.model.FacilityConfig;
import com.melverio.game.mcity.model.Farmland;
import com.melverio.game.mcity.model.FarmlandsModel;
import com.melverio.game.mcity.model.Map;
import com.melverio.game.mcity.model.MapConfig;
import com.melverio.game.mcity.model.MissionsModel;
import com.melverio.game.mcity.model.User;
import com.melverio.game.mcity.model.UserModel;
import com.melverio.game.mcity.model.WarehouseModel;
import com.moreexchange.util.RateUtil;

public class ConfirmDialog {

	/**
	 * Values of Message.arg1 that select which layout branch show uses.
	 */
	public static final int DIALOG_TYPE_OK = 0;
	public static final int DIALOG_TYPE_OK_SELL = 1;
	public static final int DIALOG_TYPE_OK_CANCEL = 2;
	public static final int DIALOG_TYPE_ADDFRIEND_OK = 3;
	public static final int DIALOG_TYPE_TASK_OK = 5;
	public static final int DIALOG_TYPE_ONE_KEY_HARVEST = 6;
	public static final int DIALOG_TYPE_OPENGIFT_LOCK = 7;
	public static final int DIALOG_TYPE_OK_SELL_BUNDLE = 8;
	public static final int DIALOG_TYPE_CRYSTAL_OK = 9;
	/**
	 * Values of Message.arg2 for DIALOG_TYPE_OK_CANCEL; OK_TYPE_LOCK_MAP at the end of the class
	 * is the third subtype handled there.
	 */
	public static final int OK_CANCEL_TYPE_EXTEND_MAP = 100;
	
	public static final int OK_CANCEL_TYPE_DELETE_ACCOUNT = 2001;

	/**
	 * The single live instance; null whenever no dialog is attached.
	 */
	private static ConfirmDialog _this;

	/**
	 * Static, so it keeps the last error code shown by an error-handler dialog even after hide; it
	 * stays Integer.MIN_VALUE until one is shown.
	 */
	public static int _errorCode = Integer.MIN_VALUE;

	private MiracleCityActivity _activity;
	private ConfirmLayout _confirmLayout;

	private View _dialog;
	private ImageView _close;
	private ImageView _image;
	private ImageView _ok;
	private ImageView _sure;
	private ImageView _cancel;
	private ImageView _sell;
	private TextView _title;
	private TextView _text;
	private ImageView _spendmojo;
	private TextView _spendtext;
	private TextView _spend;
	private ImageView _extendcoin;
	private ImageView _extendrealm;
	private ImageView _lock;
	private ImageView _notsure;
	private TextView _extendspendtext;
	private TextView _extendcost;
	private TextView _unlock;

	private int _ok_type;
	private int _ok_cancel_type;
	private int _mapType;

	private int _msgExtraData;
	private Game _game;

	/**
	 * Fills the confirm layout into the activity's root view, then looks up every child view; it
	 * needs the layout's views to exist under R.id.id_confirm.
	 */
	private ConfirmDialog(MiracleCityActivity activity) {
		_activity = activity;
		_game = _activity.getGame();
		_confirmLayout = ConfirmLayout.getLayout();
		_confirmLayout.fillUpInParent(_activity, _activity.getRootView(),
				_activity.getGameLayout());

		_dialog = _activity.findViewById(R.id.id_confirm);
		// An empty listener still makes the dialog body clickable, so taps on it are consumed
		// instead of reaching the game views behind the overlay.
		_dialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		_close = (ImageView) _dialog.findViewById(R.id.id_confirm_close);
		// _listener is already set here because the instance initializer below runs before the
		// constructor body, even though it appears later in the file.
		_close.setOnClickListener(_listener);
		_image = (ImageView) _dialog.findViewById(R.id.id_confirm_image);
		_ok = (ImageView) _dialog.findViewById(R.id.id_confirm_ok);
		_ok.setOnClickListener(_listener);
		_sure = (ImageView) _dialog.findViewById(R.id.id_confirm_sure);
		_sure.setOnClickListener(_listener);
		_cancel = (ImageView) _dialog.findViewById(R.id.id_confirm_cancel);
		_cancel.setOnClickListener(_listener);
		_sell = (ImageView) _dialog.findViewById(R.id.id_confirm_sell);
		_sell.setOnClickListener(_listener);
		_title = (TextView) _dialog.findViewById(R.id.id_confirm_title);
		_text = (TextView) _dialog.findViewById(R.id.id_confirm_text);

		_spendmojo = (ImageView) _dialog
				.findViewById(R.id.id_confirm_spend_mojo);
		_spendtext = (TextView) _dialog
				.findViewById(R.id.id_confirm_spend_text);
		_spend = (TextView) _dialog.findViewById(R.id.id_confirm_spend);

		_extendcoin = (ImageView) _dialog
				.findViewById(R.id.id_confirm_extend_coin);
		_extendrealm = (ImageView) _dialog
				.findViewById(R.id.id_confirm_extend_realm);
		_lock = (ImageView) _dialog.findViewById(R.id.id_confirm_extend_lock);
		_notsure = (ImageView) _dialog.findViewById(R.id.id_confirm_not_sure);
		_extendspendtext = (TextView) _dialog
				.findViewById(R.id.id_confirm_extend_spend_text);
		_extendcost = (TextView) _dialog
				.findViewById(R.id.id_confirm_extend_cost);
		_unlock = (TextView) _dialog.findViewById(R.id.id_confirm_extend_unlock);
	}

	private Building _building;
	private boolean _isOneKeyHarvest = false;
	private boolean _isOpenGift = false;
	private boolean _sellBundle = false;
	private Facility _soldFacility = null;

	private int _msgArg1;
	private int _msgArg2;
	private User _msgUser;

	View.OnClickListener _listener;
	{
		_listener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.id_confirm_close:
				case R.id.id_confirm_cancel:
				case R.id.id_confirm_ok:
					MiracleCityActivity.playSound(Sounds.Cancel);
					// Only error-handler OK dialogs can end the activity; every other close,
					// cancel or OK just hides.
					if (_msgArg1 == DIALOG_TYPE_OK && _msgArg2 == OK_TYPE_ERROR_HANDLER) {
						// some error codes close the activity instead of only the dialog
						if (_msgExtraData == ErrorHandler.ERROR_NETWORK_FAIL
								|| _msgExtraData == ErrorHandler.ERROR_SERVER_USER_NOT_EXIST
								|| _msgExtraData == ErrorHandler.ERROR_SERVER_PASSWORD_NOT_MATCH
								|| _msgExtraData == ErrorHandler.ERROR_SERVER_USER_PASSPORT_NULL) {
							// For these four codes the activity finishes only when login has not
							// succeeded; after a good login the dialog is hidden as usual.
							if (UserModel.getInstance().getStatus() != UserModel.STATUS_LOGIN_SUCEEDED) {
								_activity.finish();
								// Each break here leaves the switch, so hide() is skipped because
								// the activity is finishing.
								break;
							}
						} else if (_msgExtraData == ErrorHandler.ERROR_SERVER_SESSION_INVALID) {
							_activity.finish();
							break;
						} else if (_msgExtraData == ErrorHandler.ERROR_SERVER_STATE_INVALID) {
							_activity.finish();
							break;
						} else if (_msgExtraData == ErrorHandler.ERROR_SERVER_CLIENT_VERSION_LOW) {
							// Calls RateUtil.Rate with the application package before finishing.
							RateUtil.Rate(_activity,
									MiracleCityApplication.PACKAGE);
							_activity.finish();
							break;
						}
					}
					hide();
					break;

				case R.id.id_confirm_sure:
					
					// The delete-account path plays no sound; the listing dialog is notified only
					// when removeUser returns true.
					if (_msgArg1 == DIALOG_TYPE_OK_CANCEL && _msgArg2 == OK_CANCEL_TYPE_DELETE_ACCOUNT) {
						if (_msgUser != null) {
							ProgressDialog.show(_activity);
							boolean result = UserModel.getInstance().removeUser(_msgUser);
							if(result) {
								ChooseIdDialog.notifyChange();
							}
							ProgressDialog.hide();
						}
					} else {
						MiracleCityActivity.playSound(Sounds.Normal);
						// _mapType was stored by show from msg.obj for the extend-map subtype.
						if (_ok_cancel_type == OK_CANCEL_TYPE_EXTEND_MAP) {
							_activity.getGame().getCurrentMap()
									.extendMap(_mapType);
						}
						// Both flags start false on each new instance; show sets them, and hide
						// discards the instance, so they do not carry over to a later dialog.
						if (_isOneKeyHarvest) {
							BuildingsModel.getInstance().oneKeyHavest(_building);
						}
						if (_isOpenGift) {
							GiftDialog.openGifts();
						}
					}
					
					hide();
					break;
				case R.id.id_confirm_sell:
					MiracleCityActivity.playSound(Sounds.Normal);
					// A bundle sell goes through the warehouse by facility id, and buildings also
					// pass their level; a null _soldFacility sells nothing but still hides.
					if (_sellBundle) {
						if (_soldFacility != null) {
							if (_soldFacility instanceof Building) {
								Building building = (Building) _soldFacility;
								WarehouseModel
										.getInstance()
										.sellBuildings(_soldFacility.getId(),
												building.getLevel());
							} else if (_soldFacility instanceof Decor) {
								WarehouseModel.getInstance().sellDecors(
										_soldFacility.getId());
							} else if (_soldFacility instanceof Farmland) {
								WarehouseModel.getInstance().sellFarmlands(
										_soldFacility.getId());
							}
						}

						hide();

						// Message 83 is posted to the activity handler only after the dialog has
						// been removed.
						_activity.getHandler().sendEmptyMessage(83);

					} else {
						// A single sell is delegated to the current map and does not use
						// _soldFacility.
						_activity.getGame().getCurrentMap().sellFacility();
						hide();
					}
					break;
				}
			}
		};
	}

	/**
	 * The instance is built only when none exists; a second call while one is showing reconfigures
	 * the same views.
	 */
	public static void show(MiracleCityActivity activity, Message msg) {
		if (_this == null) {
			_this = new ConfirmDialog(activity);
		}
		_this.show(msg);
	}

	private void show(Message msg) {
		// Resetting to -1 keeps a subtype from an earlier message from triggering an extend-map
		// action on "sure".
		_ok_cancel_type = -1;
		_ok_type = -1;
		_msgArg1 = msg.arg1;
		_msgArg2 = msg.arg2;
		switch (msg.arg1) {
		case DIALOG_TYPE_OK_SELL_BUNDLE:
		case DIALOG_TYPE_OK_SELL: {
			
		
			_ok.setVisibility(View.INVISIBLE);
			_sure.setVisibility(View.INVISIBLE);
			_cancel.setVisibility(View.VISIBLE);
			_sell.setVisibility(View.VISIBLE);
			
			
			_title.setText(R.string.title_sell);

			if (msg.arg1 == DIALOG_TYPE_OK_SELL_BUNDLE) {
				sellBundle(msg);
			} else {
				sellOne(msg);
			}

			_text.setGravity(Gravity.LEFT);
			_image.setVisibility(View.VISIBLE);
			_image.setImageBitmap(_confirmLayout.getBitmapRes().load(
					_activity.getResources(), R.drawable.doller));
			break;
		}

		case DIALOG_TYPE_OK_CANCEL: {
			// For this kind arg2 is the subtype: delete account, lock map or extend map.
			_ok_cancel_type = msg.arg2;
			_image.setVisibility(View.GONE);
			_ok.setVisibility(View.INVISIBLE);
			_cancel.setVisibility(View.VISIBLE);
			_sell.setVisibility(View.INVISIBLE);
			if(_ok_cancel_type == OK_CANCEL_TYPE_DELETE_ACCOUNT){
				_title.setText(R.string.title_info);
				_text.setText(R.string.tip_confirm_delete_id);
				_text.setGravity(Gravity.LEFT);
				_text.setVisibility(View.VISIBLE);
				_sure.setVisibility(View.VISIBLE);
				_msgUser = (User)msg.obj;
				
			} else {
				_title.setText(R.string.title_extendmap);

				_text.setVisibility(View.GONE);
				_extendcoin.setVisibility(View.VISIBLE);
				_extendcost.setVisibility(View.VISIBLE);
				_extendspendtext.setVisibility(View.VISIBLE);
				_extendrealm.setVisibility(View.VISIBLE);
				// For lock map, obj must be a Boolean; the required level and coin cost come from
				// the Bundle keys "level" and "coin". _notsure, which has no click listener, takes
				// the place of _sure, so the dialog can only be dismissed.
				if (_ok_cancel_type == ConfirmDialog.OK_TYPE_LOCK_MAP) {
					boolean isInSelfCity = (Boolean) msg.obj;
					if (isInSelfCity) {
						_lock.setVisibility(View.VISIBLE);
						_sure.setVisibility(View.GONE);
						_notsure.setVisibility(View.VISIBLE);
						_unlock.setVisibility(View.VISIBLE);

						Bundle data = msg.getData();

						_unlock.setText(_activity.getString(
								R.string.lock_map_format, data.getInt("level")));

						_extendcost.setText(String.valueOf(data
								.getInt("coin")));
						// The cost turns red when it exceeds the player's coins, e.g. a cost of
						// 2000 with 1500 coins.
						if (data.getInt("coin") > CurrencyModel.getInstance()
								.getCurrency().getCoin()) {
							_extendcost.setTextColor(Color.rgb(255, 1, 1));
						} else {
							_extendcost.setTextColor(Color.rgb(70, 38, 1));
						}
					}
				} else if (_ok_cancel_type == ConfirmDialog.OK_CANCEL_TYPE_EXTEND_MAP) {
					_lock.setVisibility(View.GONE);
					_unlock.setVisibility(View.GONE);
					// obj must be an Integer map type; with no config for it the dialog is hidden
					// and this break leaves the switch.
					_mapType = ((Integer) msg.obj).intValue();
					MapConfig mc = ConfigsModel.getInstance().getMapConfig(
							_mapType);
					if (mc == null) {
						hide();
						break;
					}

					_extendcost.setText(String.valueOf(mc.getCoin()));

					// Example: cost 2000 and 1500 coins shows red with _notsure; cost 1000 shows
					// the normal colour and an active _sure.
					if (mc.getCoin() > CurrencyModel.getInstance()
							.getCurrency().getCoin()) {
						_extendcost.setTextColor(Color.rgb(255, 1, 1));
						_sure.setVisibility(View.GONE);
						_notsure.setVisibility(View.VISIBLE);
					} else {
						_extendcost.setTextColor(Color.rgb(70, 38, 1));
						_sure.setVisibility(View.VISIBLE);
						_notsure.setVisibility(View.GONE);
					}
				}
			}
			break;
		}

		case DIALOG_TYPE_OK: {
			_ok_type = msg.arg2;
			// The error code is read from the Bundle under ErrorHandler.ERROR_CODE and kept in
			// _msgExtraData for the close handling; a client-version-low error gets the info title
			// instead of the error title.
			if (_ok_type == OK_TYPE_ERROR_HANDLER) {
				_text.setText((String) msg.obj);
				_msgExtraData = msg.getData().getInt(ErrorHandler.ERROR_CODE);
				if (_msgExtraData == ErrorHandler.ERROR_SERVER_CLIENT_VERSION_LOW) {
					_title.setText(R.string.title_info);
				} else {
					_title.setText(R.string.title_error);
				}
				_errorCode = _msgExtraData;
			} else if (_ok_type == OK_TYPE_INFO_HANDLER) {
				_title.setText(R.string.title_info);
				_text.setText((String) msg.obj);
			}
			_text.setGravity(Gravity.LEFT);
			_image.setVisibility(View.GONE);
			_ok.setVisibility(View.VISIBLE);
			_sure.setVisibility(View.INVISIBLE);
			_cancel.setVisibility(View.INVISIBLE);
			_sell.setVisibility(View.INVISIBLE);
			break;
		}

		case DIALOG_TYPE_ONE_KEY_HARVEST: {
			_title.setText(_activity.getString(R.string.one_key_harvest));

			// The sure button is shown only when the current map has buildings to harvest;
			// otherwise only cancel or close works.
			if (_game.getCurrentMap().getData().canHavest(Map.HAVEST_BUILDING)) {
				_text.setText(_activity.getString(R.string.one_key_harvest_des));
				_sure.setVisibility(View.VISIBLE);
				_notsure.setVisibility(View.GONE);

			} else {
				_text.setText(_activity.getString(R.string.no_building_harvest));
				_sure.setVisibility(View.GONE);
				_notsure.setVisibility(View.VISIBLE);
			}

			_spend.setText(_activity.getString(R.string.one_key_harvest_cost));

			_text.getLayoutParams().width = LayoutParams.FILL_PARENT;
			_text.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
			_text.setGravity(Gravity.CENTER);
			_text.setLineSpacing(10, 1);
			_spendmojo.setVisibility(View.VISIBLE);
			_spend.setVisibility(View.VISIBLE);
			_spendtext.setVisibility(View.VISIBLE);
			_image.setVisibility(View.GONE);
			_ok.setVisibility(View.GONE);
			_cancel.setVisibility(View.VISIBLE);
			_sell.setVisibility(View.INVISIBLE);
			_isOneKeyHarvest = true;

			// obj must be the Building passed on to oneKeyHavest when sure is pressed.
			_building = (Building) msg.obj;
			break;
		}
		case DIALOG_TYPE_OPENGIFT_LOCK: {
			_title.setText(_activity.getString(R.string.open_gift));
			_text.setText(_activity.getString(R.string.gift_limit_confirm));
			_sure.setVisibility(View.VISIBLE);
			_notsure.setVisibility(View.GONE);

			_spend.setText(_activity.getString(R.string.open_gift_cost));

			_text.getLayoutParams().width = LayoutParams.FILL_PARENT;
			_text.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
			_text.setGravity(Gravity.CENTER);
			_text.setLineSpacing(10, 1);
			_spendmojo.setVisibility(View.VISIBLE);
			_spend.setVisibility(View.VISIBLE);
			_spendtext.setVisibility(View.VISIBLE);
			_image.setVisibility(View.GONE);
			_ok.setVisibility(View.GONE);
			_cancel.setVisibility(View.VISIBLE);
			_sell.setVisibility(View.INVISIBLE);
			_isOpenGift = true;

			break;
		}
		case DIALOG_TYPE_ADDFRIEND_OK: {
			_title.setText(R.string.title_horry);
			// obj is the friend's name placed in the success text.
			String name = (String) msg.obj;

			_text.setText(_activity.getString(R.string.friend_add_succ, name));
			_text.getLayoutParams().width = LayoutParams.FILL_PARENT;
			_text.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
			_text.setGravity(Gravity.CENTER);
			_text.setLineSpacing(10, 1);
			_image.setVisibility(View.GONE);
			_ok.setVisibility(View.VISIBLE);
			_sure.setVisibility(View.INVISIBLE);
			_cancel.setVisibility(View.INVISIBLE);
			_sell.setVisibility(View.INVISIBLE);

			break;
		}

		case DIALOG_TYPE_TASK_OK: {
			_title.setText(R.string.title_horry);

			// Here arg2 is a mission id, not a subtype; getMission must find that mission for the
			// text to be built.
			_text.setText(_activity.getString(
					R.string.complete_task,
					MissionsModel.getInstance().getMission(msg.arg2).getName()));
			_text.getLayoutParams().width = LayoutParams.FILL_PARENT;
			_text.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
			_text.setGravity(Gravity.CENTER);
			_text.setLineSpacing(10, 1);
			_image.setVisibility(View.GONE);
			_ok.setVisibility(View.VISIBLE);
			_sure.setVisibility(View.INVISIBLE);
			_cancel.setVisibility(View.INVISIBLE);
			_sell.setVisibility(View.INVISIBLE);

			break;
		}

		}
	}

	/**
	 * Marks the sale as a bundle so the sell button routes through the warehouse, then shares the
	 * price text code with sellOne.
	 */
	private void sellBundle(Message msg) {
		_sellBundle = true;
		sell(msg);
	}

	/**
	 * Resolves the facility from the model that matches arg2, using obj as a Long id; if it is not
	 * found, config stays null and the text is left unchanged.
	 */
	private void sell(Message msg) {
		FacilityConfig config = null;
		int count = 1;
		Bundle data = msg.getData();
		if (data != null) {
			// A missing "sell_count" key means a count of 1.
			count = data.getInt("sell_count", 1);
		}
		// arg2: 1 = building, 3 = decor, 2 = farmland
		if(msg.arg2 == Facility.TYPE_BUILDING) {
			_soldFacility = BuildingsModel.getInstance().getBuilding(
					(Long) msg.obj);
			if (_soldFacility != null) {
				Building building = (Building) _soldFacility;
				config = building.getConfig();
			}
		} else if(msg.arg2 == Facility.TYPE_DECOR) {
			_soldFacility = DecorsModel.getInstance().getDecor(
					(Long) msg.obj);
			if (_soldFacility != null) {
				Decor decor = (Decor) _soldFacility;
				config = decor.getConfig();
			}
		} else if(msg.arg2 == Facility.TYPE_FARM) {
			_soldFacility = FarmlandsModel.getInstance().getFarmland(
					(Long) msg.obj);
			if (_soldFacility != null) {
				Farmland farmland = (Farmland) _soldFacility;
				config = farmland.getConfig();
			}
		}
		if (config != null) {
			// Coins are a tenth of the build cost, truncated: 500 build coins times 3 gives 150,
			// and 25 times 1 gives 2.5, which becomes 2. Price type 2 instead multiplies by 10, so
			// 500 times 3 gives 15000.
			int coins = (int) (config.getBuildCoin() * count * 0.1f);
			if(config.getPriceType() == 2) {
				coins = (config.getBuildCoin() * count * 10);
			} 
			_text.setText(_activity.getString(R.string.sell_format,
					String.valueOf(count), config.getName(),
					String.valueOf(coins)));
		}
	}
	

	/**
	 * Clears the bundle flag so the sell button goes to the current map's sellFacility.
	 */
	private void sellOne(Message msg) {
		_sellBundle = false;
		sell(msg);
	}

	/**
	 * Does nothing when no dialog exists; otherwise it detaches the view, recycles every bitmap
	 * loaded through the layout (such as the coin image in the sell case) and clears the instance.
	 */
	public static void hide() {
		if (_this != null) {
			_this._activity.getRootView().removeView(_this._dialog);
			_this._confirmLayout.getBitmapRes().recycleAll();
			_this = null;
		}
	}

	/**
	 * True only while an instance exists and its root view is marked VISIBLE.
	 */
	public static boolean isVisible() {
		return _this != null
				&& _this._dialog.getVisibility() == View.VISIBLE;
	}

	/**
	 * OK_TYPE_LOCK_MAP is compared with arg2 for OK_CANCEL dialogs; the other two are arg2 values
	 * for DIALOG_TYPE_OK and choose the error or info text.
	 */
	public static final int OK_TYPE_LOCK_MAP = 1000;
	public static final int OK_TYPE_ERROR_HANDLER = 1001;
	public static final int OK_TYPE_INFO_HANDLER = 1002;

}
