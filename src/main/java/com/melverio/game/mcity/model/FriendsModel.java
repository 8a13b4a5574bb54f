package com.melverio.game.mcity.model;

/**
 * The user's friends. Their day-bound data is dropped when the server day changes or another
 * user logs in.
 */
public class FriendsModel {

	private FriendsModel() {
	}

	public static FriendsModel getInstance() {
		return FriendsModelHolder.INSTANCE;
	}

	public void clearCache() {
		FriendModel.getInstance().clearCache();
	}

	private static class FriendsModelHolder {
		public static final FriendsModel INSTANCE = new FriendsModel();
	}
}
