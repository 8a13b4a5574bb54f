package com.melverio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.melverio.game.mcity.model.UserModel;
import com.melverio.game.standin.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SavedAccountStartTest {

	@Test
	public void startWithSavedAccountLogsInInsteadOfRegistering() throws Exception {
		GameServer server = GameHarness.startServer();
		try {
			int userId = server.addAccount("saved@example.com", "5f4dcc3b5aa765d61d8327deb882cf99", "Saved", 4);
			RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
					.putString("pp", "saved@example.com").putString("pw", "5f4dcc3b5aa765d61d8327deb882cf99")
					.putString("name", "Saved").commit();

			GameHarness.launchLoggedIn();

			assertFalse(UserModel.getInstance().getIsRegister());
			assertEquals(userId, UserModel.getInstance().getUser().getUserId());
			assertEquals(4, UserModel.getInstance().getUser().getLevel());
		} finally {
			server.stop();
		}
	}
}
