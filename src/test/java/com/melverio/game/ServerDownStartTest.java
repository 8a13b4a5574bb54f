/*
 * Checks that launching with no game server reachable leaves the player logged out and shows the
 * network-failure confirm dialog, and that pressing OK finishes the activity.
 */
package com.melverio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.melverio.game.mcity.R;
import com.melverio.game.mcity.model.UserModel;
import com.melverio.game.mcity.ui.ConfirmDialog;
import com.melverio.game.mcity.ui.MiracleCityActivity;
import com.melverio.game.standin.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerDownStartTest {

	@Test
	public void startWithoutServerShowsNetworkErrorAndOkCloses() throws Exception {
		// The server is started and stopped at once, so the harness is set up while no server
		// answers.
		GameServer server = GameHarness.startServer();
		server.stop();

		MiracleCityActivity activity = GameHarness.launch();
		// Waits for the confirm dialog to become visible before the login status and dialog text
		// are inspected.
		GameHarness.waitFor(ConfirmDialog::isVisible);

		assertNotEquals(UserModel.STATUS_LOGIN_SUCEEDED, UserModel.getInstance().getStatus());
		TextView text = (TextView) activity.findViewById(R.id.id_confirm_text);
		assertEquals(activity.getString(R.string.error_network_failed), text.getText().toString());
		activity.findViewById(R.id.id_confirm_ok).performClick();
		assertTrue(activity.isFinishing());
	}
}
