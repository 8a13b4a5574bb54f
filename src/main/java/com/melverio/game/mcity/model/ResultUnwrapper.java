/*
 * Unpacks server replies that arrive as Object arrays whose element 0 is an error code. A nonzero
 * code is routed to ErrorHandler; a zero code returns the data array and applies the attached user
 * state to the user, currency, missions and warehouse models, then acts on the event bits. The
 * single and batch readers read the same fields, from index 3 onward in a single reply and from
 * index 1 onward in a batch reply. Both return null for an error or a short reply.
 */
package com.melverio.game.mcity.model;

import android.content.Context;

import com.melverio.game.global.GlobalSession;
import com.melverio.game.mcity.R;
import com.melverio.game.mcity.ui.MiracleCityApplication;
import com.melverio.game.util.Utils;

public class ResultUnwrapper {

	// flag list
	private static final int NEW_FLAG_NO_EVENT = 0;
	private static final int NEW_FLAG_EVENT_HELPREWARD = 1;
	private static final int NEW_FLAG_EVENT_GIFT = 2;
	private static final int NEW_FLAG_EVENT_MESSAGE = 4;
	
	//server state
	public static final int SERVER_IN_MAINTAIN = 1001;
	public static final int SERVER_IS_BUSY = 1002;
	
	/**
	 * Single layout: [0] is the error code. On success [3] is data, [4] user flags and [5] event
	 * bits, so 6 entries are needed. On error [3] is optional info and [4..] are extras, so a
	 * 7-entry error reply passes info=result[3] and extras=result[4..6].
	 */
	protected static Object[] getDataFromResult(String function, Object[] result){
		Object[] data = null;
		if (result.length < 3) {
            ErrorHandler.getInstance().reportClientError(function, ErrorHandler.ERROR_WRONG_RESULT_SIZE, null);
		}else{
			int errorCode = (Integer) result[0];
			if (errorCode != 0) {
				if (result.length > 3) {
					// With exactly 4 entries len is 0 and extraInfos stays null.
					int len = result.length - 4;
					Object[] extraInfos = null;
					if (len > 0) {
						extraInfos = new Object[len];
						for (int i = 0; i < len; i++) {
							extraInfos[i] =	result[i + 4];
						}
					}
					extractErrorCode(function, errorCode, result[3], extraInfos);
				} else {
					extractErrorCode(function, errorCode, null, null);
				}
			}else {
				// A zero code with 3 to 5 entries cannot hold the success fields, so it is
				// reported as a size error.
				if (result.length < 6) {
		            ErrorHandler.getInstance().reportClientError(function, ErrorHandler.ERROR_WRONG_RESULT_SIZE, null);
				}else {
					data = (Object[]) result[3];
					Object[] userFlag = (Object[]) result[4];
					int newFlag = Utils.parseInt(result[5]);
					extractUserFlag(userFlag);
					extractNewFlag(newFlag);
				}
			}
		}
		return data;
	}
	
	
	/**
	 * Batch layout is the single one shifted by two: [0] error code, [1] data or info, [2] user
	 * flags, [3] event bits, and extras from [2]. Success needs 4 entries.
	 */
	protected static Object[] getBatchDataFromResult(String function, Object[] result){
		Object[] data = null;
		if (result.length < 1) {
            ErrorHandler.getInstance().reportClientError(function, ErrorHandler.ERROR_WRONG_RESULT_SIZE, null);
		}else{
			int errorCode = (Integer) result[0];
			if (errorCode != 0) {
				if (result.length > 1) {
					int len = result.length - 2;
					Object[] extraInfos = null;
					if (len > 0) {
						extraInfos = new Object[len];
						for (int i = 0; i < len; i++) {
							extraInfos[i] =	result[i + 2];
						}
					}
					extractErrorCode(function, errorCode, result[1], extraInfos);
				} else {
					extractErrorCode(function, errorCode, null, null);
				}
			}else {
				if (result.length < 4) {
		            ErrorHandler.getInstance().reportClientError(function, ErrorHandler.ERROR_WRONG_RESULT_SIZE, null);
				}else {
					data = (Object[]) result[1];
					Object[] userFlag = (Object[]) result[2];
					int newFlag = Utils.parseInt(result[3]);
					extractUserFlag(userFlag);
					extractNewFlag(newFlag);
				}
			}
		}
		return data;
	}
	
	/**
	 * A server-state error with info becomes a localized tip for onError. A low-client-version
	 * error may replace the application package name and goes to onNotifaction. Every other code
	 * goes to onError with the function name.
	 */
	protected static void extractErrorCode(String function, int errorCode, Object info, Object[] extraInfo) {
		// 4: server error message, 5: server notification
		if (errorCode == ErrorHandler.ERROR_SERVER_STATE_INVALID) {
			if (info != null) {
				int serverState = (Integer)info;
				String errorTip = null;
				Context c = GlobalSession.getApplicationContext();
				// Without an application context errorTip stays null, and onError still runs.
				if (c != null) {
					switch (serverState) {
					case SERVER_IN_MAINTAIN:
						errorTip = GlobalSession.getApplicationContext().getString(R.string.error_server_in_maintain);
						break;
					case SERVER_IS_BUSY:
						errorTip = GlobalSession.getApplicationContext().getString(R.string.error_server_is_busy);
						break;
					default:
						errorTip = GlobalSession.getApplicationContext().getString(R.string.error_server_is_busy);
						break;
					}
				}
	            ErrorHandler.getInstance().onError(errorCode, errorTip);
			}else {
	            ErrorHandler.getInstance().onError(function, errorCode);
			}
		}else if (errorCode == ErrorHandler.ERROR_SERVER_CLIENT_VERSION_LOW){
			String errorTip = null; 
			if (extraInfo != null) {
				// extraInfo[0] is not read; [1] is a package name and [2] the tip text.
				if (extraInfo.length > 2) {
					String packageName = (String)extraInfo[1];
					errorTip = (String)extraInfo[2];
					if (packageName != null) {
						MiracleCityApplication.PACKAGE = packageName;
					}
				}else if (extraInfo.length > 1) {
					String packageName = (String)extraInfo[1];
					if (packageName != null) {
						MiracleCityApplication.PACKAGE = packageName;
					}
				}
			}
	        ErrorHandler.getInstance().onNotifaction(errorCode, errorTip);
		}else {
            ErrorHandler.getInstance().onError(function, errorCode);
		}
	}
	
	/**
	 * Reads [0] exp, [1] coin, [2] gold and [3] level, then arrays of new missions, mission
	 * progress and delivered buildings. A negative number means no change, so [-1, 500, -1, -1,
	 * ...] sets only coin. The three arrays are always processed, missions before buildings.
	 */
	private static void extractUserFlag(Object[] userFlag) {
		int userExp = Utils.parseInt(userFlag[0]);
		long userCoin = Utils.parseLong(userFlag[1]);
		long userGold = Utils.parseLong(userFlag[2]);
		int userLevel = (Integer) userFlag[3];
		if (userExp >= 0) {
			User user = UserModel.getInstance().getUser();
			if (user != null) {
				user.setExp(userExp);
			}
		}
		if (userCoin >= 0) {
			Currency currency = CurrencyModel.getInstance().getCurrency();
			if (currency != null) {
				currency.setCoin(userCoin);
			}
		}
		if (userGold >= 0) {
			Currency currency = CurrencyModel.getInstance().getCurrency();
			if (currency != null) {
				currency.setGold(userGold);
			}
		}
		if (userLevel >= 0) {
			UserModel.getInstance()
			.updateUserLevel(userLevel);
		}
		Object[] newMissions = (Object[]) userFlag[4];
		Object[] missionsProgress = (Object[]) userFlag[5];
		Object[] deliverBuildings = (Object[]) userFlag[6];
		MissionsModel.getInstance().loadMissions(newMissions);
		MissionsModel.getInstance().progressMissions(missionsProgress);
		
		parseDeliverBuildings(deliverBuildings);
	}
	
	
	/**
	 * Each entry is [server id, building id, level]. An id with no config is skipped, with no
	 * warehouse change and no message. Otherwise a Manufacturer (for a ManufacturerConfig) or a
	 * plain Building in warehouse status is added, and a message with the building id in arg2 is
	 * sent.
	 */
	private static void parseDeliverBuildings(Object[] deliverBuildings ) {
		 for (int i = 0; i < deliverBuildings.length; i++) {
	         Object[] obj = (Object[]) deliverBuildings[i];
	         int sbid = Utils.parseInt(obj[0]);
	         int bid = (Integer) obj[1];
	         int buildingLevel = (Integer) obj[2];
	         
	         BuildingConfig buildingConfig = ConfigsModel.getInstance().getBuildingConfig(bid);
	         if (buildingConfig != null) {
	        	 Building building = null;
	     		 if (buildingConfig instanceof ManufacturerConfig) {
	     			building = new Manufacturer(sbid, bid, 0, buildingLevel, 0, buildingConfig, Building.STATUS_IS_IN_WAREHOUSE, 0L);
	     		 }else {
	     			building = new Building(sbid, bid, 0,  buildingLevel, 0, buildingConfig, Building.STATUS_IS_IN_WAREHOUSE, 0L);
	     		 }
	     		 WarehouseModel.getInstance().getWarehouse().addBuilding(building);
	     		 
	     		 // notify the UI about the building delivered to the warehouse
	     		 android.os.Message msg = android.os.Message.obtain();
	     		 msg.what = 45;
	     		 msg.arg1 = 6;
	     		 msg.arg2 = bid;
	     		 MessageSender.getInstance().sendMessage(msg);
	         }
		 }
	}
	
	/**
	 * Each bit is tested on its own; e.g. 5 (1|4) fetches help rewards and new messages but no
	 * gifts.
	 */
	private static void extractNewFlag(int newFlag) {
		if ( newFlag == NEW_FLAG_NO_EVENT ) {
			return;
		}
		if ( (newFlag & NEW_FLAG_EVENT_HELPREWARD) == NEW_FLAG_EVENT_HELPREWARD ) {
			UserModel.getInstance().getHelpRewards();
		}
		if ( (newFlag & NEW_FLAG_EVENT_GIFT) == NEW_FLAG_EVENT_GIFT ) {
			GiftsModel.getInstance().loadGiftsAsync();
		}
		if ( (newFlag & NEW_FLAG_EVENT_MESSAGE) == NEW_FLAG_EVENT_MESSAGE ) {
			MessagesModel.getInstance().loadNewMessages();
		}
	}
}
