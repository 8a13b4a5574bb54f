/*
 * Fetches the messages left for the user and keeps them as one list. loadNewMessages sends the
 * request without waiting. The reply comes back through requestControllerDidReceiveResponse, which
 * hands loadMsgList data to loadMessages. That method builds a fresh list and swaps it in under
 * the model's lock.
 */
package com.melverio.game.mcity.model;

import com.melverio.game.util.Utils;

import java.util.ArrayList;

/**
 * Messages other users left for the user. The server's list replaces the kept one on every load.
 */
public class MessagesModel extends BaseModel {

	private ArrayList<GameMessage> _messages = new ArrayList<GameMessage>();

	private RequestController _requestController = RequestController.getInstance();

	private MessagesModel() {
	}

	public static MessagesModel getInstance() {
		return MessagesModelHolder.INSTANCE;
	}

	protected void loadNewMessages() {
		_requestController.sendCommendAsync(this, "Message.php", "loadMsgList", null);
	}

	/**
	 * objs is [errorCode, rows], each row [msgId, fromName, content, timeSeconds].
	 */
	protected boolean loadMessages(Object[] objs) {
		if (objs == null) {
			return false;
		}
		int errorCode = (Integer) objs[0];
		if (errorCode != 0) {
			ErrorHandler.getInstance().onError("loadMsgList", errorCode);
			return false;
		}
		ArrayList<GameMessage> messages = new ArrayList<GameMessage>();
		Object[] rows = (Object[]) objs[1];
		for (int i = 0; i < rows.length; i++) {
			Object[] row = (Object[]) rows[i];
			long msgId = Utils.parseLong(row[0]);
			String fromName = (String) row[1];
			String content = (String) row[2];
			// The server sends seconds and the list stores milliseconds; for example, 90 becomes
			// 90000.
			long time = Utils.parseLong(row[3]) * 1000L;
			messages.add(new GameMessage(msgId, fromName, content, time));
		}
		// The list is built without the lock, so the lock covers only the swap.
		lock();
		try {
			_messages = messages;
		} finally {
			unlock();
		}
		return true;
	}

	/**
	 * A failed request leaves the held list unchanged.
	 */
	@Override
	public void requestControllerDidFail(RequestTask task, Exception e) {
	}

	@Override
	public void requestControllerDidReceiveResponse(RequestTask task, Object[] result, boolean batchFlag) {
		// The called function's name sits at index 5 of the task's arguments. A batched reply
		// already holds the data, while a single reply is unwrapped first.
		String function = (String) task.arguments[5];
		Object[] objs;
		if (batchFlag) {
			objs = result;
		} else {
			objs = ResultUnwrapper.getDataFromResult(function, result);
		}
		if (function.equals("loadMsgList")) {
			loadMessages(objs);
		}
	}

	private static class GameMessage {
		long msgId;
		String fromName;
		String content;
		long time;

		GameMessage(long msgId, String fromName, String content, long time) {
			this.msgId = msgId;
			this.fromName = fromName;
			this.content = content;
			this.time = time;
		}
	}

	private static class MessagesModelHolder {
		public static final MessagesModel INSTANCE = new MessagesModel();
	}
}
