package com.melverio.game.mcity.model;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melverio.game.GameHarness;
import com.melverio.game.mcity.ui.MiracleCityActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Records the messages the models post, then hands each to the activity's own handler.
 */
class PostedMessages extends Handler {

	final List<Message> list = new ArrayList<>();
	MiracleCityActivity activity;

	private PostedMessages() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		list.add(Message.obtain(msg));
		activity.getHandler().dispatchMessage(msg);
	}

	/** Starts the program and logs in, recording from before the login's first request goes out. */
	static PostedMessages launchLoggedIn() {
		PostedMessages posted = new PostedMessages();
		synchronized (RequestController.getInstance()) {
			posted.activity = GameHarness.launch();
			MessageSender.getInstance().setHandler(posted);
		}
		GameHarness.waitFor(() -> UserModel.getInstance().getStatus() == UserModel.STATUS_LOGIN_SUCEEDED);
		return posted;
	}

	List<Message> of(int what) {
		return list.stream().filter(m -> m.what == what).collect(Collectors.toList());
	}

	List<Object> tips() {
		return of(12).stream().filter(m -> m.arg2 == 1001).map(m -> m.obj).collect(Collectors.toList());
	}

	String tip(int id) {
		return activity.getString(id);
	}
}
