/*
 * Launches the activity logged in against a freshly started game server, then compares the client
 * models with what the server recorded for the player's city. The compared values are user id,
 * name, coins and material 1, plus a miracle on map 1, a castle and a non-empty warehouse. It also
 * checks that the passport was saved under "pp" in the "user" preferences, then draws one game
 * frame and saves a screenshot.
 */
package com.melverio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.melverio.game.mcity.model.BuildingsModel;
import com.melverio.game.mcity.model.CurrencyModel;
import com.melverio.game.mcity.model.MapsModel;
import com.melverio.game.mcity.model.MaterialsModel;
import com.melverio.game.mcity.model.User;
import com.melverio.game.mcity.model.UserModel;
import com.melverio.game.mcity.model.WarehouseModel;
import com.melverio.game.mcity.ui.MiracleCityActivity;
import com.melverio.game.standin.City;
import com.melverio.game.standin.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start: a new player registers with the game server stand-in and the city loads.
 * The README runs this class to start the program.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartTest {

	@Test
	public void newPlayerRegistersAndTheCityLoads() throws Exception {
		GameServer server = GameHarness.startServer();
		try {
			MiracleCityActivity activity = GameHarness.launchLoggedIn();

			User user = UserModel.getInstance().getUser();
			// The server's city record, looked up by the passport the client received, is the
			// reference that every model value below is compared with.
			City city = server.getCity(user.getPassport());
			assertTrue(UserModel.getInstance().getIsRegister());
			assertEquals(city.getUserId(), user.getUserId());
			assertEquals(city.getName(), user.getUserName());
			assertNotNull(MapsModel.getInstance().getMap(1).getMiracle());
			assertNotNull(BuildingsModel.getInstance().getCastle());
			assertEquals(city.getCoin(), CurrencyModel.getInstance().getCurrency().getCoin());
			assertEquals(city.getMaterial(1), MaterialsModel.getInstance().getMaterial(1).getCount());
			assertTrue(WarehouseModel.getInstance().getWarehouse().getBuildings().size() > 0);
			SharedPreferences saved = activity.getSharedPreferences("user", Context.MODE_PRIVATE);
			assertEquals(user.getPassport(), saved.getString("pp", null));

			// A frame is drawn before the screenshot so the picture includes the rendered game.
			GameHarness.drawFrame(activity.getGame());
			GameHarness.screenshot(activity.getRootView(), "start");
			System.out.println("user " + user.getUserId() + " " + user.getUserName() + ", level " + user.getLevel()
					+ ", coins " + CurrencyModel.getInstance().getCurrency().getCoin() + "; screen saved to target/start.png");
		} finally {
			// Stopped in finally so a failed assertion does not leave the server running for later
			// tests.
			server.stop();
		}
	}
}
