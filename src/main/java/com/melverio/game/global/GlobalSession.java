package com.melverio.game.global;

import android.content.Context;

import com.melverio.game.mcity.ui.Game;

/**
 * Process-wide handles for code that is given no Context: the application context and the running
 * game.
 */
public class GlobalSession {

	private static volatile Context _applicationContext;

	private static volatile Game _game;

	public static Context getApplicationContext() {
		return _applicationContext;
	}

	public static void setApplicationContext(Context context) {
		_applicationContext = context;
	}

	public static Game getGame() {
		return _game;
	}

	public static void setGame(Game game) {
		_game = game;
	}
}
