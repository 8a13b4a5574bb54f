package com.melverio.game.mcity.ui;

import com.melverio.game.mcity.model.GiftsModel;

/**
 * The friends' gifts window. Opening the gifts is asked of the gifts model.
 */
public class GiftDialog {

	public static void openGifts() {
		GiftsModel.getInstance().openGifts();
	}
}
