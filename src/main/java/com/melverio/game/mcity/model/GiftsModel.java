/*
 * Tracks the ids of gifts friends sent, the free gift openings left and the lucky-wheel spins
 * left, each loaded by its own async request. Replies are routed by the function name in
 * task.arguments[5], and null replies and failures change nothing. openGifts sends a snapshot of
 * all held ids; a successful reply updates the free openings, credits each reward to
 * MaterialsModel or AvatarsModel and removes exactly the ids that were sent, under the model lock.
 */
package com.melverio.game.mcity.model;

import com.melverio.game.util.Utils;

import java.util.ArrayList;

/**
 * Gifts friends sent to the user, the free openings left today and the lucky-wheel spins left
 * today. Opening beyond the free openings costs crystals on the server.
 */
public class GiftsModel extends BaseModel {

	public static final int GIFT_TYPE_MATERIAL = 1;
	public static final int GIFT_TYPE_AVATAR = 2;

	/**
	 * Replaced whole by loadGifts and shrunk by the openGifts reply; both, and the snapshot in
	 * openGifts, happen under the lock.
	 */
	private ArrayList<Long> _gids = new ArrayList<Long>();

	private int _openGiftChance;

	private int _luckyWheelLeftCount;

	private RequestController _requestController = RequestController.getInstance();

	private GiftsModel() {
	}

	public static GiftsModel getInstance() {
		return GiftsModelHolder.INSTANCE;
	}

	protected void loadGiftsAsync() {
		_requestController.sendCommendAsync(this, "Gift.php", "listFriendGifts", null);
	}

	protected void loadOpenGiftChanceAsync() {
		_requestController.sendCommendAsync(this, "Gift.php", "showOpenGiftChance", null);
	}

	protected void loadLuckyWheelLeftCount() {
		_requestController.sendCommendAsync(this, "Gift.php", "getLuckyWheelLeftCount", null);
	}

	/**
	 * objs is [errorCode, chance].
	 */
	protected boolean loadOpenGiftChance(Object[] objs) {
		if (objs == null) {
			return false;
		}
		int errorCode = (Integer) objs[0];
		if (errorCode != 0) {
			ErrorHandler.getInstance().onError("showOpenGiftChance", errorCode);
			return false;
		}
		_openGiftChance = Utils.parseInt(objs[1]);
		return true;
	}

	/**
	 * objs is [errorCode, rows], each row [gid, type, itemId, count].
	 */
	protected boolean loadGifts(Object[] objs) {
		if (objs == null) {
			return false;
		}
		int errorCode = (Integer) objs[0];
		if (errorCode != 0) {
			ErrorHandler.getInstance().onError("listFriendGifts", errorCode);
			return false;
		}
		// Only each row's gid is kept; what a gift contains is read from the openGifts reply
		// instead.
		ArrayList<Long> gids = new ArrayList<Long>();
		Object[] rows = (Object[]) objs[1];
		for (int i = 0; i < rows.length; i++) {
			Object[] row = (Object[]) rows[i];
			gids.add(Utils.parseLong(row[0]));
		}
		lock();
		try {
			_gids = gids;
		} finally {
			unlock();
		}
		return true;
	}

	/**
	 * Opens every gift held. The contents that come back are added to the user's materials and
	 * avatars.
	 */
	public void openGifts() {
		Object[] gids;
		lock();
		try {
			// Copies the ids under the lock so the request carries a fixed set even if loadGifts
			// swaps the list meanwhile.
			gids = _gids.toArray();
		} finally {
			unlock();
		}
		_requestController.sendCommendAsync(this, "Gift.php", "openGifts", new Object[] { gids });
	}

	@Override
	public void requestControllerDidFail(RequestTask task, Exception e) {
	}

	@Override
	public void requestControllerDidReceiveResponse(RequestTask task, Object[] result, boolean batchFlag) {
		String function = (String) task.arguments[5];
		if (batchFlag) {
			unwrapResult(task, result);
		} else {
			Object[] objs = ResultUnwrapper.getDataFromResult(function, result);
			unwrapResult(task, objs);
		}
	}

	private void unwrapResult(RequestTask task, Object[] objs) {
		String function = (String) task.arguments[5];
		if (objs == null) {
			return;
		}
		if (function.equals("listFriendGifts")) {
			loadGifts(objs);
		} else if (function.equals("showOpenGiftChance")) {
			loadOpenGiftChance(objs);
		} else if (function.equals("getLuckyWheelLeftCount")) {
			int errorCode = (Integer) objs[0];
			if (errorCode == 0) {
				_luckyWheelLeftCount = Utils.parseInt(objs[1]);
			} else {
				ErrorHandler.getInstance().onError(function, errorCode);
			}
		} else if (function.equals("openGifts")) {
			int errorCode = (Integer) objs[0];
			if (errorCode == 0) {
				// The reply's second element is the updated count of free openings.
				_openGiftChance = Utils.parseInt(objs[1]);
				Object[] rewards = (Object[]) objs[2];
				for (int i = 0; i < rewards.length; i++) {
					Object[] reward = (Object[]) rewards[i];
					int type = (Integer) reward[0];
					int itemId = (Integer) reward[1];
					int count = Utils.parseInt(reward[2]);
					// Rewards of any other type are skipped, and so is a material that
					// MaterialsModel does not know.
					if (type == GIFT_TYPE_MATERIAL) {
						Material material = MaterialsModel.getInstance().getMaterial(itemId);
						if (material != null) {
							material.addCount(count);
						}
					} else if (type == GIFT_TYPE_AVATAR) {
						Avatar avatar = AvatarsModel.getInstance().getAvatar(itemId);
						if (avatar != null) {
							avatar.addCount(count);
						} else {
							AvatarConfig config = ConfigsModel.getInstance().getAvatarConfig(itemId);
							if (config != null) {
								AvatarsModel.getInstance().addAvatar(new Avatar(itemId, count, config));
							}
						}
					}
				}
				// task.arguments[6] is the id array sent by openGifts; removing only those ids
				// keeps gifts loaded after the request went out. Example: sent [3, 7] with held
				// [3, 7, 9] leaves [9].
				Object[] gids = (Object[]) task.arguments[6];
				lock();
				try {
					for (int i = 0; i < gids.length; i++) {
						// Boxing as Long makes remove compare by value against the stored Long
						// ids.
						_gids.remove(Long.valueOf(Utils.parseLong(gids[i])));
					}
				} finally {
					unlock();
				}
			} else {
				ErrorHandler.getInstance().onError(function, errorCode);
			}
		}
	}

	private static class GiftsModelHolder {
		public static final GiftsModel INSTANCE = new GiftsModel();
	}
}
