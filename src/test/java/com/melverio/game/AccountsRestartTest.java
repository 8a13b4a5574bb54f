/*
 * Seeds saved accounts before launch, starts the game logged in and checks that the current
 * account and the saved list are restored from storage. seed() is the hook that decides where the
 * earlier run's data comes from. The test body registers both accounts on the GameServer before
 * seeding, so the restored login and the listed levels have server records to match.
 */
package com.melverio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.melverio.game.mcity.model.UserModel;
import com.melverio.game.mcity.ui.ChooseIdDialog;
import com.melverio.game.mcity.ui.MiracleCityActivity;
import com.melverio.game.standin.GameServer;
import com.melverio.game.util.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The saved accounts come back when the program starts again: here from the preferences an
 * earlier run left; AccountsFileRestartTest starts from the external-storage files alone.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsRestartTest {

	/**
	 * Saved passwords are the MD5 hex, the same form the server accounts are created with.
	 */
	static final String ANN_PW = Utils.md5("annpass");
	/**
	 * JSON array of both saved accounts with pp, pw, name and level keys; the restart must write
	 * this exact text back to ulist.
	 */
	static final String LIST = "[{\"pp\":\"ann@example.com\",\"pw\":\"" + ANN_PW + "\",\"name\":\"Ann\",\"level\":5},"
			+ "{\"pp\":\"bob@example.com\",\"pw\":\"" + Utils.md5("bobpass") + "\",\"name\":\"Bob\",\"level\":7}]";

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	/**
	 * Where the game keeps its account files under external storage; the tests read usys and ulist
	 * here.
	 */
	static File store(String name) {
		return new File(Environment.getExternalStorageDirectory(), "melverio/.miraclecity/" + name);
	}

	/**
	 * Leaves the preferences as an earlier session would: Ann as the current account, plus the
	 * saved list.
	 */
	void seed() throws Exception {
		prefs().edit().putString("pp", "ann@example.com").putString("pw", ANN_PW).putString("name", "Ann")
				.putString("list", LIST).commit();
	}

	@Test
	public void savedAccountsComeBack() throws Exception {
		GameServer server = GameHarness.startServer();
		try {
			int annId = server.addAccount("ann@example.com", ANN_PW, "Ann", 5);
			server.addAccount("bob@example.com", Utils.md5("bobpass"), "Bob", 7);
			seed();
			MiracleCityActivity activity = GameHarness.launchLoggedIn();

			assertFalse(UserModel.getInstance().getIsRegister());
			assertEquals(annId, UserModel.getInstance().getUser().getUserId());
			assertEquals(5, UserModel.getInstance().getUser().getLevel());
			// LIST holds both accounts, but the chooser is expected to leave out the current one,
			// so only Bob is listed.
			ChooseIdDialog.show(activity);
			assertEquals(List.of("Bob Level 7"), AccountsTest.rows(activity));
			// ulist holds one Base64 line, and its decoded UTF-8 text must equal LIST unchanged.
			assertEquals(LIST, new String(Base64.getDecoder().decode(Files.readAllLines(store("ulist").toPath()).get(0)), "UTF-8"));
			assertEquals("ann@example.com", prefs().getString("pp", null));
		} finally {
			// The finally block stops this test's own server even when an assertion fails.
			server.stop();
		}
	}
}
