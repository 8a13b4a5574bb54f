package com.melverio.game.mcity.ui;

/**
 * The friend center window. It pages through the friend list; the page is kept between openings
 * until the user changes.
 */
public class FriendCenterDialog {

	private static final int FIRST_PAGE = 0;

	private static int _page = FIRST_PAGE;

	public static void resetPage() {
		_page = FIRST_PAGE;
	}
}
