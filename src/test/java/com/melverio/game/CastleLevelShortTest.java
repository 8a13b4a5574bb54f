/*
 * Checks that a user level below the castle's need is enough on its own to switch the upgrade
 * button off. A level 1 account with a level 1 castle sees the Level 2 need in red, while the cost
 * and material counts keep their normal colour.
 */
package com.melverio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melverio.game.mcity.R;
import com.melverio.game.standin.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class CastleLevelShortTest {

	@Test
	public void userLevelBelowTheNeedAloneDisablesTheButton() throws Exception {
		GameServer server = GameHarness.startServer();
		try {
			// CastleUpgradeTest's helpers all read its static activity, so it must be set before
			// tapCastle.
			CastleUpgradeTest.activity = CastleTopLevelTest.launchAs(server, 1, 1);
			CastleUpgradeTest.tapCastle();
			assertEquals("Level 2", CastleUpgradeTest.str(R.id.id_castle_minlevel2));
			assertTrue(CastleUpgradeTest.red(R.id.id_castle_minlevel2));
			for (int id : new int[] { R.id.id_castle_cost, R.id.id_upgrade_wood_nums, R.id.id_upgrade_stone_nums,
					R.id.id_upgrade_metal_nums }) {
				assertFalse(CastleUpgradeTest.red(id));
			}
			CastleUpgradeTest.assertButton(false);
		} finally {
			server.stop();
		}
	}
}
