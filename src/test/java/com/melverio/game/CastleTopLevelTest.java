/*
 * Opens the castle dialog for an account whose castle is at level 3, which the dialog treats as
 * the top. It checks that the max level text replaces the upgrade details and that the inactive
 * button shows. launchAs is shared with CastleLevelShortTest.
 */
package com.melverio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melverio.game.mcity.R;
import com.melverio.game.mcity.ui.MiracleCityActivity;
import com.melverio.game.standin.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class CastleTopLevelTest {

	/** Logs in to a saved account of the given user level whose castle stands at castleLevel. */
	static MiracleCityActivity launchAs(GameServer server, int level, int castleLevel) {
		// The same password string goes to the server account and to the pw preference, so the
		// saved login matches the account.
		String passport = "lord@example.com", password = "pw";
		server.addAccount(passport, password, "Lord", level);
		// The castle level is set on the server's city before launch, so the game loads it at
		// login.
		server.getCity(passport).setCastleLevel(castleLevel);
		// As in AccountsRestartTest, writing pp, pw and name to the user preferences before launch
		// makes the launch log in as this account.
		RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
				.putString("pp", passport).putString("pw", password).putString("name", "Lord").commit();
		return GameHarness.launchLoggedIn();
	}

	@Test
	public void castleAtTheTopLevelShowsTheMaxLevelTextAndTheDisabledButton() throws Exception {
		GameServer server = GameHarness.startServer();
		try {
			// User level 6 with castle level 3.
			CastleUpgradeTest.activity = launchAs(server, 6, 3);
			CastleUpgradeTest.tapCastle();
			assertTrue(CastleUpgradeTest.shown(R.id.id_castle_maxlevel_des));
			assertFalse(CastleUpgradeTest.shown(R.id.id_castle_upavail));
			assertFalse(CastleUpgradeTest.shown(R.id.id_castle_under_divider));
			CastleUpgradeTest.assertButton(false);
			GameHarness.screenshot(CastleUpgradeTest.activity.getRootView(), "castle_top_level");
		} finally {
			server.stop();
		}
	}
}
