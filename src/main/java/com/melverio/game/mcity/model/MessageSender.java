/*
 * Passes model messages to the Handler the activity registered, and drops them while none is set.
 */
package com.melverio.game.mcity.model;

import android.os.Handler;
import android.os.Message;

public class MessageSender {

	private static MessageSender _instance = new MessageSender();

	private volatile Handler _handler;

	public static MessageSender getInstance() {
		return _instance;
	}

	private MessageSender() {
	}

	public void setHandler(Handler handler) {
		_handler = handler;
	}

	public void sendMessage(Message msg) {
		// The field is read once, so a concurrent setHandler(null) cannot null it between the
		// check and the send.
		Handler handler = _handler;
		if (handler != null) {
			handler.sendMessage(msg);
		}
	}

	public void sendEmptyMessage(int what) {
		Handler handler = _handler;
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}
}
