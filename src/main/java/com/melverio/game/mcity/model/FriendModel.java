/*
 * Caches the friend-water count still left, fetching it lazily the first time it is read while
 * unknown. The lock guards only the in-flight flag, so concurrent readers cause a single request.
 * The reply or a failure stores a value and clears the flag, and clearCache sets the count back to
 * unknown so the next read fetches again.
 */
package com.melverio.game.mcity.model;

import com.melverio.game.util.Utils;

/**
 * Day-bound counts of what the user may still do in friends' cities. A count not yet known today
 * is fetched from the server the first time it is asked for; until it arrives, or when the fetch
 * fails, it reads 0.
 */
public class FriendModel extends BaseModel {

	/**
	 * -1 marks a count not yet fetched since the last clearCache.
	 */
	private static final int UNKNOWN = -1;

	private volatile int _leftWaterCount = UNKNOWN;

	private boolean _loadingLeftWaterCount = false;

	private RequestController _requestController = RequestController.getInstance();

	private FriendModel() {
	}

	public static FriendModel getInstance() {
		return FriendModelHolder.INSTANCE;
	}

	public int getLeftWaterCount() {
		// Reading the volatile field once keeps the check and the returned value the same.
		int count = _leftWaterCount;
		if (count == UNKNOWN) {
			loadLeftWaterCount();
			return 0;
		}
		return count;
	}

	private void loadLeftWaterCount() {
		lock();
		try {
			if (_loadingLeftWaterCount) {
				return;
			}
			_loadingLeftWaterCount = true;
		} finally {
			unlock();
		}
		// The request is sent outside the lock; the flag already stops a second caller from
		// sending again.
		_requestController.sendCommendAsync(this, "Friend.php", "getLeftWaterCount", null);
	}

	protected void clearCache() {
		_leftWaterCount = UNKNOWN;
	}

	@Override
	public void requestControllerDidFail(RequestTask task, Exception e) {
		String function = (String) task.arguments[5];
		if (function.equals("getLeftWaterCount")) {
			// Storing 0 rather than UNKNOWN keeps later reads from fetching again after a failure.
			_leftWaterCount = 0;
			onLoadFinished();
		}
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
		if (function.equals("getLeftWaterCount")) {
			if (objs != null) {
				int errorCode = (Integer) objs[0];
				if (errorCode == 0) {
					_leftWaterCount = Utils.parseInt(objs[1]);
				} else {
					ErrorHandler.getInstance().onError(function, errorCode);
					_leftWaterCount = 0;
				}
			} else {
				_leftWaterCount = 0;
			}
			onLoadFinished();
		}
	}

	private void onLoadFinished() {
		lock();
		try {
			_loadingLeftWaterCount = false;
		} finally {
			unlock();
		}
	}

	private static class FriendModelHolder {
		public static final FriendModel INSTANCE = new FriendModel();
	}
}
