/*
 * Turns numeric error codes into user-facing dialogs and reports client-side failures to the
 * server. Negative constants are raised by the client and positive ones are server results.
 * reportClientError may post a log request through the shared RequestController, then hands off to
 * onError(String, int). That method maps the code to a string resource and passes it to
 * onError(int, String), which builds a dialog message for MessageSender. Version and old-client
 * problems take a separate path through onNotifaction, which builds a different message that also
 * carries an uninstall flag.
 */
package com.melverio.game.mcity.model;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.melverio.game.global.GlobalSession;
import com.melverio.game.mcity.R;
import com.melverio.game.mcity.ui.ConfirmDialog;
import com.melverio.game.mcity.ui.MiracleCityApplication;
import com.melverio.game.util.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Implements RequestControllerObserver so it can pass itself as the observer of the clientToLog
 * requests it sends; both callbacks below have empty bodies.
 */
public class ErrorHandler implements RequestControllerObserver {
	// client error
	public static final int ERROR_WRONG_RESULT_SIZE = -1;
	/**
	 * Batch counterpart of ERROR_WRONG_RESULT_SIZE; onError shows both with the generic
	 * system-error text.
	 */
	public static final int ERROR_WRONG_BATCH_RESULT_SIZE = -5;
	/**
	 * reportClientError does not log network failures to the server. onError shows
	 * error_network_failed for them, the same string it uses for two server account codes.
	 */
	public static final int ERROR_NETWORK_FAIL = -2;
	public static final int ERROR_CLIENT_EXCEPTION = -3;
	public static final int ERROR_DATA_NOT_CONSIST = -4;
    /**
     * Excluded from server logging and absent from onError's switch, so reportClientError with
     * this code shows nothing. onNotifaction maps it to the low-version text whatever tip is
     * passed.
     */
    public static final int ERROR_NOT_LATEST_VERSION = -6;
    /**
     * Also excluded from server logging and absent from onError's switch, so it produces no dialog
     * through these methods.
     */
    public static final int ERROR_NAME_EMPTY = -7;
    /**
     * Bundle key for the boolean carried by onNotifaction's message; it is true only when the
     * version-low path finds the other package installed.
     */
    public static final String UNINSTALL = "uninstall";
    /**
     * Handled only by onNotifaction, which falls back to tip_old_client_uninstall when the
     * caller's tip is null.
     */
    public static final int ERROR_OLD_CLIENT_EXISTS = -100;
    /**
     * Bundle key under which both the dialog message and the notification message store the error
     * code.
     */
    public static final String ERROR_CODE = "errorCode";

	/**
	 * Has no case in onError, so reporting it logs to the server but shows no dialog.
	 */
	public static final int ERROR_IMAGE_NO_SDCARD = -11;

	/**
	 * Same as ERROR_IMAGE_NO_SDCARD: it is logged to the server but has no dialog text.
	 */
	public static final int ERROR_IMAGE_MKDIR_FAILED = -12;

	// server error define
	public static final int ERROR_SERVER_CRITICAL_ERROR = 1;
	public static final int ERROR_SERVER_FATAL_ERROR = 2;
	/**
	 * Shown with its own error_session_invalid text.
	 */
	public static final int ERROR_SERVER_SESSION_INVALID = 3;
	/**
	 * Handled by onNotifaction rather than onError, and there it may become an uninstall prompt.
	 */
	public static final int ERROR_SERVER_CLIENT_VERSION_LOW = 5;
	public static final int ERROR_SERVER_ELEMENT_ID_NOT_EXIST = 1001;
	public static final int ERROR_SERVER_PAGENO_OUTOF_COUNT = 1002;
	public static final int ERROR_SERVER_PARAM_VALUE_NULL = 1003;
	public static final int ERROR_SERVER_COUNT_NOT_ENOUGH = 1004;
	public static final int ERROR_SERVER_LEVEL_NOT_PERMIT = 1005;
	public static final int ERROR_SERVER_STATE_NOT_VALID = 1006;
	public static final int ERROR_SERVER_CLIENT_MEM_DATA_INVALID = 1007;
	public static final int ERROR_SERVER_CLIENT_CFG_DATA_INVALID = 1008;
	public static final int ERROR_SERVER_ELEMENT_ISNOT_YOURS = 1009;
	public static final int ERROR_SERVER_VERIFY_FREECRYSTAL_INVALID = 1010;
	public static final int ERROR_SERVER_CASTLE_CAN_NOT_REMOVE = 2001;
	public static final int ERROR_SERVER_MIRACLE_CANNOT_IN_MAINCITY = 2002;
	public static final int ERROR_SERVER_CASTLE_MISSION_NOT_FINISHED = 2003;
	public static final int ERROR_SERVER_MIRACLE_EXIST = 2004;
	public static final int ERROR_SERVER_UPGRADE_STATE_INWAREHOUSE = 2005;
	public static final int ERROR_SERVER_UPGRADE_STATE_UPGRADING = 2006;
	public static final int ERROR_SERVER_UPGRADE_INVALID_LEVELORBID = 2007;
	public static final int ERROR_SERVER_INVALID_BUILDING_ID = 2008;
	public static final int ERROR_SERVER_BUILDING_CANT_ACC = 2009;
	public static final int ERROR_SERVER_BUILDING_ISNOT_CASTLE = 2010;
	public static final int ERROR_SERVER_CASTLE_UPGRADE_CONDITION_NOT_PERMIT = 2011;
	public static final int ERROR_SERVER_BUILDING_STATE_CREATING = 2012;
	public static final int ERROR_SERVER_THERE_ISNOT_BUILDING_TO_HARVST = 2015;
	public static final int ERROR_SERVER_BUILDING_CANT_HARVST = 2016;
	public static final int ERROR_SERVER_NOT_ONE_BUILDING = 2017;
	public static final int ERROR_SERVER_NOT_ONE_DECORATE = 4001;
	public static final int ERROR_SERVER_FARM_IS_HARVEST = 5001;
	public static final int ERROR_SERVER_FARM_IS_ENOUGH = 5002;
	public static final int ERROR_SERVER_FARM_ISNOT_RIPE = 5003;
	public static final int ERROR_SERVER_FARM_IS_USING = 5004;
	public static final int ERROR_SERVER_FARMLAND_IS_RECYCLED = 5005;
	public static final int ERROR_SERVER_FARM_NOT_MATCH_LAND = 5006;
	public static final int ERROR_SERVER_FARM_IS_RIPE = 5007;
	public static final int ERROR_NOT_ONE_FARMLAND = 5008;
	public static final int ERROR_SERVER_FRIEND_SEARCH_NONE = 6001;
	public static final int ERROR_SERVER_FRIENDSHIP_ALREADY_EXISTS = 6002;
	public static final int ERROR_SERVER_FRIEND_CANNOT_BE_MYSELF = 6003;
	public static final int ERROR_SERVER_USER_NOT_HAVE_GIFT = 7001;
	public static final int ERROR_SERVER_GIFT_HAVE_BEEN_SEND = 7002;
	public static final int ERROR_SERVER_GIFT_TYPE_ISNOT_SAME = 7003;
	public static final int ERROR_SERVER_GIFT_ISNOT_SAME = 7004;
	public static final int ERROR_SERVER_OPEN_GIFT_CHANCE_ENOUGH = 7005;
	public static final int ERROR_SERVER_CHRISTMAS_GIFT_IS_SENDED = 7006;
	public static final int ERROR_SERVER_ISNOT_SYS_UID = 7007;
	
	public static final int ERROR_SERVER_CASTLE_CAN_NOT_RECYCLE = 80001;
	public static final int ERROR_SERVER_MIRACLE_CAN_NOT_RECYCLE = 80002;
	public static final int ERROR_SERVER_BUILDING_HASBEENIN_WAREHOUSE = 80003;
	public static final int ERROR_SERVER_DECORATE_HASBEENIN_WAREHOUSE = 80004;
	public static final int ERROR_SERVER_BUILDING_NOTIN_WAREHOUSE = 80005;
	public static final int ERROR_SERVER_DECORATE_NOTIN_WAREHOUSE = 80006;
	public static final int ERROR_SERVER_FARMLAND_NOTIN_WAREHOUSE = 80007;

	public static final int ERROR_SERVER_WATER_COUNT_NO_PERMIT = 9001;
	public static final int ERROR_SERVER_BUILDING_IS_HELPED = 9002;
	public static final int ERROR_SERVER_BUILDING_CANT_BE_HELP = 9003;
	public static final int ERROR_SERVER_FARM_IS_WATERED = 9004;
	public static final int ERROR_SERVER_FARM_CT_WATER = 9005;
	public static final int ERROR_SERVER_HELP_COUNT_NO_PERMIT = 9006;

	public static final int ERROR_SERVER_COIN_NOT_ENOUGH = 3001;
	public static final int ERROR_SERVER_MOJO_NOT_ENOUGH = 3002;
	public static final int ERROR_SERVER_VERIFY_NONCE_INVALID = 3003;
	public static final int ERROR_SERVER_VERIFY_SIGNDATA_INVALID = 3004;
	public static final int ERROR_SERVER_PURCHASE_ORDERS_NULL = 3005;

	public static final int ERROR_SERVER_MATERIAL_NOT_ENOUGH = 30001;
	public static final int ERROR_SERVER_MATERIAL_ISNOT_FINISHED = 30002;

	public static final int ERROR_SERVER_MOJO_ISNOT_RIPE = 50001;

	public static final int ERROR_SERVER_MISSION_NO_MOJO = 60001;
	public static final int ERROR_SERVER_MISSION_INVALID = 60002;
	public static final int ERROR_SERVER_MISSION_TARGET_FINISHED = 60003;
	public static final int ERROR_SERVER_MISSION_TARGET_INVALID = 60004;

	public static final int ERROR_SERVER_USER_ACCOUNT_NOT_MATCH = 70001;
	public static final int ERROR_SERVER_EMAIL_FORMAT_INVALID = 70002;
	public static final int ERROR_SERVER_EMAIL_IS_BIDINGED = 70003;
	public static final int ERROR_SERVER_EMAIL_BIDING_FAILED = 70004;

	public static final int ERROR_SERVER_USER_PASSPORT_NULL = 10002;
	public static final int ERROR_SERVER_USER_PASSPORT_EXISTS = 10003;
	public static final int ERROR_SERVER_USER_NAME_EXISTS = 10004;
	public static final int ERROR_SERVER_USER_NOT_EXIST = 10005;
	public static final int ERROR_SERVER_USER_PASSPORT_SHORT = 10006;
	public static final int ERROR_SERVER_USER_PASSPORT_LONG = 10007;
	public static final int ERROR_SERVER_USER_NAME_SHORT = 10008;
	public static final int ERROR_SERVER_USER_NAME_LONG = 10009;
	/**
	 * Numerically first in its group but declared last; it has no case in onError, so it yields no
	 * dialog.
	 */
	public static final int ERROR_SERVER_PASSWORD_NOT_MATCH = 10001;

	public static final int ERROR_SERVER_POSITION_NOT_PERMIT = 20001;
	public static final int ERROR_SERVER_MAPID_NOT_SAME = 20002;
	public static final int ERROR_SERVER_EXPAND_CONDITION_NOT_PERMIT = 20003;
	public static final int ERROR_SERVER_EXPAND_LEVEL_NOT_PERMIT = 20004;
	public static final int ERROR_SERVER_EXPAND_CONDITION_NOT_EXIST = 20005;
	public static final int ERROR_SERVER_POSITION_OUTOFMAP = 20006;

	public static final int ERROR_SERVER_FREECRYSTAL_HAS_FINISHED = 90001;

	/**
	 * Has no case in onError. ERROR_SERVER_STATE_NOT_VALID (1006), by contrast, shows the
	 * system-error text.
	 */
	public static final int ERROR_SERVER_STATE_INVALID = 4;

	
	/**
	 * Created eagerly during class initialization, so RequestController.getInstance() runs the
	 * first time ErrorHandler is touched.
	 */
	private static ErrorHandler _instance = new ErrorHandler();
	public static ErrorHandler getInstance() {
		return _instance;
	}
	
	/**
	 * Shared request controller, used here only to send the clientToLog reports.
	 */
	private RequestController _requestController;
	
	private ErrorHandler(){
		_requestController = RequestController.getInstance();
	}
	
	
	/**
	 * Has an empty body, so any response delivered for the log requests sent with this observer
	 * leads to no further action.
	 */
	@Override
	public void requestControllerDidReceiveResponse(RequestTask task,
			Object[] result, boolean batchFlag) {
		
	}

	/**
	 * Also has an empty body, so a failed log request causes no further reporting or dialog from
	 * this class.
	 */
	@Override
	public void requestControllerDidFail(RequestTask task, Exception ex) {
		
	}

	/**************************
	 * client error handler
	 *************************/
	
	public void reportClientError(String function, int errorCode, Exception ex){
		
	     // Network-failure, outdated-version and empty-name codes skip the server report. Every
	     // other code is logged, and all codes then reach onError.
	     if(errorCode != ERROR_NETWORK_FAIL 
	    		 && errorCode != ERROR_NOT_LATEST_VERSION
	    		 && errorCode != ERROR_NAME_EMPTY){
	    	 // With an exception, the full stack trace is rendered to a string and sent as a fifth
	    	 // argument after function, code, device model and SDK level. Without one, only the
	    	 // first four are sent.
	    	 if (ex != null) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				ex.printStackTrace(pw);
				// The trace text is captured by sw.toString() before the writer is closed, so
				// closing it afterward does not change the payload.
				_requestController.sendCommendAsync(this, "User.php", "clientToLog", new Object[] {
						function, errorCode, Build.MODEL, Build.VERSION.SDK_INT, sw.toString() });
				pw.close();
	    	 }else {
	    		 _requestController.sendCommendAsync(this, "User.php", "clientToLog", new Object[] {
							function, errorCode, Build.MODEL, Build.VERSION.SDK_INT });
	    	 }
	     }
	     // Runs for every code, whether logged or not, so the dialog decision stays in onError.
	     onError(function, errorCode);

	}

	/**
	 * Maps a code to a string resource and passes it on; a code with no case leaves tip null, and
	 * onError(int, String) then sends nothing. For example, ERROR_SERVER_USER_NOT_EXIST (10005)
	 * shows error_network_failed, while ERROR_SERVER_PASSWORD_NOT_MATCH (10001) has no case and
	 * produces no dialog.
	 */
	public void onError(String function, int errorCode) {

		Context context = GlobalSession.getApplicationContext();
		String tip = null;
		// Without an application context no string can be resolved, so the method returns before
		// logging anything.
		if (context == null) {
			return;
		}

		// Errors tagged with clientToLog, the function name used for the server log requests,
		// never produce a dialog.
		if (function != null && function.equals("clientToLog")) {
			return;
		}

		switch (errorCode) {
		// These three codes share the network-failed text, so an unknown account and a lost
		// connection look the same to the user.
		case ERROR_NETWORK_FAIL:
		case ERROR_SERVER_USER_PASSPORT_NULL:
		case ERROR_SERVER_USER_NOT_EXIST:
			tip = context.getString(R.string.error_network_failed);
			break;
		case ERROR_SERVER_SESSION_INVALID:
			tip = context.getString(R.string.error_session_invalid);
			break;
		case ERROR_SERVER_MIRACLE_CANNOT_IN_MAINCITY:
			tip = context.getString(R.string.error_miracle_position_wrong);
			break;
		case ERROR_SERVER_LEVEL_NOT_PERMIT:
		case ERROR_SERVER_EXPAND_LEVEL_NOT_PERMIT:
			tip = context.getString(R.string.error_level_not_match);
			break;
		case ERROR_SERVER_CASTLE_MISSION_NOT_FINISHED:
			tip = context.getString(R.string.error_castle_mission_not_complete);
			break;
		case ERROR_SERVER_MIRACLE_EXIST:
			tip = context.getString(R.string.error_miracle_exists);
			break;
		case ERROR_SERVER_UPGRADE_STATE_UPGRADING:
			tip = context.getString(R.string.error_building_updating);
			break;
		case ERROR_SERVER_INVALID_BUILDING_ID:
			tip = context.getString(R.string.error_building_not_exist);
			break;
		case ERROR_SERVER_BUILDING_CANT_ACC:
			tip = context.getString(R.string.error_building_cant_acc);
			break;
		case ERROR_SERVER_CASTLE_UPGRADE_CONDITION_NOT_PERMIT:
			tip = context.getString(R.string.error_castle_cant_upgrade);
			break;
		case ERROR_SERVER_BUILDING_STATE_CREATING:
			tip = context.getString(R.string.error_server_building_state_creating);
			break;
		case ERROR_SERVER_THERE_ISNOT_BUILDING_TO_HARVST:
			tip = context.getString(R.string.error_no_building_can_havest);
			break;
		case ERROR_SERVER_FARM_IS_HARVEST:
			tip = context.getString(R.string.error_farm_havested);
			break;
		case ERROR_SERVER_FARM_IS_ENOUGH:
			tip = context.getString(R.string.error_farm_exceeds_limit);
			break;
		// Unripe-farm, unfinished-material and unripe-mojo results are all shown as a
		// data-inconsistency message.
		case ERROR_SERVER_FARM_ISNOT_RIPE:
		case ERROR_SERVER_MATERIAL_ISNOT_FINISHED:
		case ERROR_SERVER_MOJO_ISNOT_RIPE:
			tip = context.getString(R.string.error_data_not_consist);
			break;
		case ERROR_SERVER_FARM_IS_USING:
			tip = context.getString(R.string.error_farm_planted);
			break;
		case ERROR_SERVER_FARM_IS_RIPE:
			tip = context.getString(R.string.error_farm_matured);
			break;
		case ERROR_SERVER_FRIEND_SEARCH_NONE:
			tip = context.getString(R.string.error_user_not_found);
			break;
		case ERROR_SERVER_FRIENDSHIP_ALREADY_EXISTS:
			tip = context.getString(R.string.error_friend_has_added);
			break;
		case ERROR_SERVER_FRIEND_CANNOT_BE_MYSELF:
			tip = context.getString(R.string.error_friend_add_self);
			break;
		case ERROR_SERVER_GIFT_HAVE_BEEN_SEND:
			tip = context.getString(R.string.error_send_gift_more_than_once);
			break;
		case ERROR_SERVER_CHRISTMAS_GIFT_IS_SENDED:
			tip = context.getString(R.string.error_christmas_gift_received);
			break;
		case ERROR_SERVER_ISNOT_SYS_UID:
			tip = context.getString(R.string.error_isnot_sys_uid);
			break;
		case ERROR_SERVER_COIN_NOT_ENOUGH:
			tip = context.getString(R.string.error_coin_not_enough);
			break;
		// A mojo shortfall is shown with the error_gold_not_enough text.
		case ERROR_SERVER_MOJO_NOT_ENOUGH:
			tip = context.getString(R.string.error_gold_not_enough);
			break;
		case ERROR_SERVER_MIRACLE_CAN_NOT_RECYCLE:
			tip = context.getString(R.string.error_cant_put_miracle_into_warehouse);
			break;
		case ERROR_SERVER_CASTLE_CAN_NOT_RECYCLE:
			tip = context.getString(R.string.error_cant_put_castle_into_warehouse);
			break;
		case ERROR_SERVER_BUILDING_HASBEENIN_WAREHOUSE:
			tip = context.getString(R.string.error_building_in_warehouse);
			break;
		case ERROR_SERVER_DECORATE_HASBEENIN_WAREHOUSE:
			tip = context.getString(R.string.error_decor_in_warehouse);
			break;
		case ERROR_SERVER_BUILDING_NOTIN_WAREHOUSE:
			tip = context.getString(R.string.error_building_not_in_warehouse);
			break;
		case ERROR_SERVER_FARMLAND_NOTIN_WAREHOUSE:
			tip = context.getString(R.string.error_farm_not_in_warehouse);
			break;
		case ERROR_SERVER_DECORATE_NOTIN_WAREHOUSE:
			tip = context.getString(R.string.error_decor_not_in_warehouse);
			break;

		case ERROR_SERVER_WATER_COUNT_NO_PERMIT:
			tip = context.getString(R.string.error_cant_water_more);
			break;
		case ERROR_SERVER_BUILDING_IS_HELPED:
			tip = context.getString(R.string.error_building_helped);
			break;
		case ERROR_SERVER_FARM_IS_WATERED:
			tip = context.getString(R.string.error_farm_watered);
			break;
		case ERROR_SERVER_HELP_COUNT_NO_PERMIT:
			tip = context.getString(R.string.error_cant_help_more);
			break;
		case ERROR_SERVER_MATERIAL_NOT_ENOUGH:
			tip = context.getString(R.string.error_material_not_enough);
			break;
		case ERROR_SERVER_MISSION_NO_MOJO:
			tip = context.getString(R.string.error_cant_complete_using_mojo);
			break;
		case ERROR_SERVER_EXPAND_CONDITION_NOT_PERMIT:
			tip = context.getString(R.string.error_cant_expand);
			break;
		case ERROR_SERVER_USER_NAME_EXISTS:
			tip = context.getString(R.string.error_username_exists);
			break;
		case ERROR_SERVER_USER_ACCOUNT_NOT_MATCH:
			tip = context.getString(R.string.error_account_wrong);
			break;
		case ERROR_SERVER_FREECRYSTAL_HAS_FINISHED:
			tip = context.getString(R.string.error_server_free_crystal_has_got);
			break;
		case ERROR_SERVER_USER_NAME_SHORT:
			tip = context.getString(R.string.error_server_user_name_short);
			break;
		case ERROR_SERVER_USER_NAME_LONG:
			tip = context.getString(R.string.error_server_user_name_long);
			break;
		case ERROR_SERVER_EMAIL_FORMAT_INVALID:
			tip = context.getString(R.string.invalid_account_warning);
			break;
		case ERROR_SERVER_EMAIL_IS_BIDINGED:
			tip = context.getString(R.string.error_email_exists);
			break;
		// Every code from here to the end of the switch falls through to the generic system-error
		// text.
		case ERROR_SERVER_NOT_ONE_BUILDING:
		case ERROR_SERVER_NOT_ONE_DECORATE:
		case ERROR_NOT_ONE_FARMLAND:
		case ERROR_SERVER_FARMLAND_IS_RECYCLED:
		case ERROR_SERVER_FARM_NOT_MATCH_LAND:
		case ERROR_CLIENT_EXCEPTION:
		case ERROR_WRONG_RESULT_SIZE:
		case ERROR_WRONG_BATCH_RESULT_SIZE:
		case ERROR_SERVER_CRITICAL_ERROR:
		case ERROR_SERVER_FATAL_ERROR:
		case ERROR_SERVER_POSITION_NOT_PERMIT:
		case ERROR_SERVER_POSITION_OUTOFMAP:
		case ERROR_SERVER_MAPID_NOT_SAME:
		case ERROR_SERVER_EXPAND_CONDITION_NOT_EXIST:
		case ERROR_SERVER_ELEMENT_ID_NOT_EXIST:
		case ERROR_SERVER_PAGENO_OUTOF_COUNT:
		case ERROR_SERVER_PARAM_VALUE_NULL:
		case ERROR_SERVER_COUNT_NOT_ENOUGH:
		case ERROR_SERVER_STATE_NOT_VALID:
		case ERROR_SERVER_CLIENT_MEM_DATA_INVALID:
		case ERROR_SERVER_CLIENT_CFG_DATA_INVALID:
		case ERROR_SERVER_ELEMENT_ISNOT_YOURS:
		case ERROR_SERVER_VERIFY_FREECRYSTAL_INVALID:
		case ERROR_SERVER_CASTLE_CAN_NOT_REMOVE:
		case ERROR_SERVER_UPGRADE_STATE_INWAREHOUSE:
		case ERROR_SERVER_UPGRADE_INVALID_LEVELORBID:
		case ERROR_SERVER_BUILDING_ISNOT_CASTLE:
		case ERROR_SERVER_USER_NOT_HAVE_GIFT:
		case ERROR_SERVER_GIFT_TYPE_ISNOT_SAME:
		case ERROR_SERVER_GIFT_ISNOT_SAME:
		case ERROR_SERVER_OPEN_GIFT_CHANCE_ENOUGH:
		case ERROR_SERVER_BUILDING_CANT_BE_HELP:
		case ERROR_SERVER_EMAIL_BIDING_FAILED:
			tip = context.getString(R.string.error_system_error);
			break;
		}
		// Called even when tip is null. The overload returns early in that case, but the debug log
		// line below still runs.
		onError(errorCode, tip);
		Log.d("test","function: "+function+", errorCode: "+errorCode);
	}

	
	/**
	 * on error by code.
	 * @param errorCode the client error code
	 * @param tip the errorCode related tip to show
	 */
	public void onError(int errorCode, String tip) {

		// A null tip means the code had no mapped text, so no dialog message is built.
		if (tip == null) {
			return;
		}

		// Uses message code 12 with an OK-type dialog and the error-handler OK subtype. The tip
		// text travels in obj and the code travels in the data bundle under ERROR_CODE.
		Message msg = Message.obtain();
		msg.what = 12;
		msg.arg1 = ConfirmDialog.DIALOG_TYPE_OK;
		msg.arg2 = ConfirmDialog.OK_TYPE_ERROR_HANDLER;
		msg.obj = tip;
		
		Bundle data = new Bundle();
		data.putInt(ERROR_CODE, errorCode);
		msg.setData(data);
		
		MessageSender.getInstance().sendMessage(msg);
	}

	/**
	 * on notify the user with warning
	 */
	public void onNotifaction(int errorCode, String tip) {
		// With no application context nothing is sent. Otherwise the code chooses notTip, and
		// codes without a case leave it null, so the private overload drops them.
		Context context = GlobalSession.getApplicationContext();
		if (context != null) {
			
			String notTip = null;
			boolean isUninstall = false;
			
			switch (errorCode) {
			// A caller-supplied tip wins; only a null tip falls back to the stock uninstall text.
			case ERROR_OLD_CLIENT_EXISTS:
				notTip = tip;
				if (notTip == null) {
					notTip = context.getString(R.string.tip_old_client_uninstall);
				}
				break;
			// Version-low has two outcomes. If this app runs under a package other than
			// MiracleCityApplication.PACKAGE and that package is installed, the caller's tip is
			// ignored and an uninstall prompt with isUninstall true is used. Otherwise the
			// caller's tip is used, or the low-version text if it is null.
			case ERROR_SERVER_CLIENT_VERSION_LOW:
				if (!MiracleCityApplication.PACKAGE.equals(context.getPackageName())) {
					if (Utils.isInstalledPackage(context, MiracleCityApplication.PACKAGE)) {
						notTip = context.getString(R.string.tip_client_uninstall);
						isUninstall = true;
						break;
					} else {
						notTip = tip;
						if (notTip == null) {
							notTip = context.getString(R.string.error_client_version_low);
						}
						break;
					}
				}
				// Reached when the running package equals MiracleCityApplication.PACKAGE; it uses
				// the same fallback as the inner else branch.
				notTip = tip;
				if (notTip == null) {
					notTip = context.getString(R.string.error_client_version_low);
				}
				break;
			// Always uses the stock low-version text; the tip argument is ignored.
			case ERROR_NOT_LATEST_VERSION:
				notTip = context.getString(R.string.error_client_version_low);
				break;
			}
			
			onNotifaction(notTip, errorCode, isUninstall);
		
		}
	}
	
	/**
	 * Builds message code 501 with the tip in obj and both the error code and the uninstall flag
	 * in its bundle; a null tip sends nothing.
	 */
	private void onNotifaction(String tip, int errorCode, boolean isUninstall) {
		if (tip == null) {
			return;
		}
		Message msg = Message.obtain();
		msg.what = 501;
		msg.obj = tip;
		
		Bundle bundle = new Bundle();
		bundle.putInt(ERROR_CODE, errorCode);
		bundle.putBoolean(UNINSTALL, isUninstall);	    	
		msg.setData(bundle);
    	MessageSender.getInstance().sendMessage(msg);
	}
}
