/*
 * Drives the account dialogs against one GameServer holding Ann and Bob, and checks each outcome
 * in the shown views, the "user" preferences and the Base64 account files. Tests run in name order
 * and UserModel keeps its state, so each relies on the ones before it. a1 saves Ann, b2 binds an
 * email to the logged-in player, and c1 switches to Ann so the former player becomes the saved
 * entry. d1 deletes that entry, and e1 adds and removes Bob. Dialogs are hidden after every test
 * so the next launch starts without leftovers.
 */
package com.melverio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melverio.game.mcity.R;
import com.melverio.game.mcity.model.MapsModel;
import com.melverio.game.mcity.model.User;
import com.melverio.game.mcity.model.UserModel;
import com.melverio.game.mcity.ui.AddAccountDialog;
import com.melverio.game.mcity.ui.ChooseIdDialog;
import com.melverio.game.mcity.ui.ConfirmDialog;
import com.melverio.game.mcity.ui.MiracleCityActivity;
import com.melverio.game.mcity.ui.ProgressDialog;
import com.melverio.game.mcity.ui.UserInfoDialog;
import com.melverio.game.standin.GameServer;
import com.melverio.game.util.Utils;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A new player adds an existing account, binds an email, switches and deletes saved accounts.
 * The methods run in name order on one program (UserModel keeps its state and its preferences).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AccountsTest {

	/**
	 * Started once for the class; Ann and Bob exist on it so that adding them can reach a real
	 * account.
	 */
	private static GameServer _server;
	/**
	 * Assigned in a1 and read by later tests, so those tests need a1 to have run.
	 */
	private static SharedPreferences _prefs;
	private MiracleCityActivity _activity;

	@BeforeClass
	public static void startServer() throws Exception {
		_server = GameHarness.startServer();
		_server.addAccount("ann@example.com", Utils.md5("annpass"), "Ann", 5);
		_server.addAccount("bob@example.com", Utils.md5("bobpass"), "Bob", 7);
	}

	@AfterClass
	public static void stopServer() {
		_server.stop();
	}

	/**
	 * Hides every dialog the tests open, so none left by a finished or failing test covers views
	 * in the next.
	 */
	@After
	public void closeDialogs() {
		ConfirmDialog.hide();
		AddAccountDialog.hide();
		ChooseIdDialog.hide();
		UserInfoDialog.hide();
		ProgressDialog.hide();
	}

	@Test
	public void a1_addExistingAccount() throws Exception {
		_activity = GameHarness.launchLoggedIn();
		_prefs = _activity.getSharedPreferences("user", Context.MODE_PRIVATE);
		chooser();
		// Nothing is saved yet, so the chooser starts empty.
		assertEquals(0, rows(_activity).size());
		enter(true, "ann@example.com", "annpass");
		GameHarness.waitFor(() -> !AddAccountDialog.isVisible());

		assertFalse(ProgressDialog.isVisible());
		assertEquals(List.of("Ann Level 5"), rows(_activity));
		String list = _prefs.getString("list", "");
		// The saved entry stores the MD5 of the password, not the typed text.
		assertTrue(list.contains("\"pp\":\"ann@example.com\"") && list.contains(Utils.md5("annpass")));
		// fileText decodes ulist, so equality shows the file mirrors the preference exactly.
		assertEquals(list, fileText("ulist"));
		GameHarness.screenshot(_activity.getRootView(), "accounts_added");
	}

	@Test
	public void a2_addMistakes() {
		_activity = GameHarness.launchLoggedIn();
		chooser();
		// A blank account shows the same empty warning in the form and in the confirm dialog.
		enter(true, "  ", "x");
		assertEquals(text(R.string.empty_warning), shown(R.id.id_register_error));
		assertEquals(text(R.string.empty_warning), shown(R.id.id_confirm_text));
		// Creating an input connection fills EditorInfo with the field's input type; masking keeps
		// class and variation only, to check it is a text password field.
		EditorInfo keyboard = new EditorInfo();
		_activity.findViewById(R.id.id_register_password).onCreateInputConnection(keyboard);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
				keyboard.inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION));
		// Ann has been saved since a1, so adding her again gives the already-logged-in warning.
		enter(true, "ann@example.com", "annpass");
		assertEquals(text(R.string.account_logined_warning), shown(R.id.id_register_error));
		enter(true, "bob@example.com", "");
		assertEquals(text(R.string.input_warning), shown(R.id.id_register_error));

		// A wrong password is only reported once OK is enabled again, so the wait marks the end of
		// the attempt; Cancel must be usable too.
		enter(true, "bob@example.com", "wrong");
		GameHarness.waitFor(() -> enabled(R.id.id_register_ok));
		assertEquals(text(R.string.error_account_wrong), shown(R.id.id_register_error));
		assertTrue(enabled(R.id.id_register_cancel));
		assertFalse(ProgressDialog.isVisible());
		// None of the refused attempts changes the number of users in the model.
		assertEquals(2, UserModel.getInstance().getUsers().size());
	}

	@Test
	public void b1_bindMistakes() {
		_activity = GameHarness.launchLoggedIn();
		UserInfoDialog.show(_activity);
		_activity.findViewById(R.id.id_userinfo_bind_btn).performClick();
		GameHarness.idle();
		enter(false, "dana@example", "danapass");
		assertEquals(text(R.string.invalid_warning), shown(R.id.id_register_error));

		// Ann's email is already taken, so binding it must fail and leave the player's passport as
		// it was.
		String passport = UserModel.getInstance().getUser().getPassport();
		enter(false, "ann@example.com", "danapass");
		GameHarness.waitFor(() -> enabled(R.id.id_register_ok));
		assertEquals(text(R.string.error_email_exists), shown(R.id.id_confirm_text));
		assertTrue(enabled(R.id.id_register_cancel));
		assertEquals(passport, UserModel.getInstance().getUser().getPassport());
	}

	@Test
	public void b2_bindEmail() throws Exception {
		_activity = GameHarness.launchLoggedIn();
		String oldPassport = UserModel.getInstance().getUser().getPassport();
		UserInfoDialog.show(_activity);
		_activity.findViewById(R.id.id_userinfo_bind_btn).performClick();
		GameHarness.idle();
		enter(false, "dana@example.com", "danapass");
		GameHarness.waitFor(() -> !AddAccountDialog.isVisible());

		assertEquals("dana@example.com", shown(R.id.id_email_text));
		assertEquals(View.GONE, _activity.findViewById(R.id.id_userinfo_bind_btn).getVisibility());
		assertFalse(ProgressDialog.isVisible());
		assertEquals("dana@example.com", UserModel.getInstance().getUser().getPassport());
		assertEquals("dana@example.com", _prefs.getString("pp", null));
		assertEquals(Utils.md5("danapass"), _prefs.getString("pw", null));
		// fileText ends each usys line with a newline, so this checks that the passport and the
		// password hash are the file's first two lines.
		assertTrue(fileText("usys").startsWith("dana@example.com\n" + Utils.md5("danapass") + "\n"));
		String list = _prefs.getString("list", "");
		assertTrue(list.contains("dana@example.com") && !list.contains(oldPassport));
		assertEquals(list, fileText("ulist"));
		// After binding, a click on the name wrap must make the name field focusable.
		_activity.findViewById(R.id.id_change_2_clickwrap).performClick();
		assertTrue(_activity.findViewById(R.id.id_name_text).isFocusable());
	}

	@Test
	public void c1_chooseAndSwitch() throws Exception {
		_activity = GameHarness.launchLoggedIn();
		GameHarness.drawFrame(_activity.getGame());
		String name = UserModel.getInstance().getUser().getUserName();
		chooser();
		assertEquals(name, shown(R.id.id_choose_id_current_name));
		assertEquals(List.of("Ann Level 5"), rows(_activity));

		// Switching closes the chooser at once, and the login finishes later; the wait ends when
		// the model reports a succeeded login.
		list(_activity).getChildAt(0).findViewById(R.id.id_choose_id_switch_button).performClick();
		assertFalse(ChooseIdDialog.isVisible());
		GameHarness.waitFor(() -> UserModel.getInstance().getStatus() == UserModel.STATUS_LOGIN_SUCEEDED);
		GameHarness.drawFrame(_activity.getGame());

		// After the switch the game holds Ann's server user id and shows map 1's data.
		assertEquals(_server.getCity("ann@example.com").getUserId(), UserModel.getInstance().getUser().getUserId());
		assertEquals(MapsModel.getInstance().getMap(1), _activity.getGame().getCurrentMap().getData());
		assertEquals("ann@example.com", _prefs.getString("pp", null));
		chooser();
		assertEquals("Ann", shown(R.id.id_choose_id_current_name));
		// The former player is now the only other entry, listed with the level the server holds
		// for the bound email.
		assertEquals(List.of(name + " Level " + _server.getCity("dana@example.com").getLevel()), rows(_activity));
	}

	@Test
	public void d1_deleteSavedAccount() throws Exception {
		_activity = GameHarness.launchLoggedIn();
		chooser();
		// Delete asks for confirmation first; the entry leaves the view, the preferences and ulist
		// only after Sure is clicked.
		list(_activity).getChildAt(0).findViewById(R.id.id_choose_id_delete_button).performClick();
		GameHarness.idle();
		assertEquals(text(R.string.tip_confirm_delete_id), shown(R.id.id_confirm_text));
		_activity.findViewById(R.id.id_confirm_sure).performClick();

		assertFalse(ConfirmDialog.isVisible());
		assertEquals(0, rows(_activity).size());
		String list = _prefs.getString("list", "");
		// Ann, now current, stays in the list while the bound email's entry is gone.
		assertTrue(list.contains("ann@example.com") && !list.contains("dana@example.com"));
		assertEquals(list, fileText("ulist"));
	}

	@Test
	public void e1_aSecondShowListsTheAccountsSavedNow() {
		_activity = GameHarness.launchLoggedIn();
		chooser();
		enter(true, "bob@example.com", "bobpass");
		GameHarness.waitFor(() -> !AddAccountDialog.isVisible());
		assertEquals(List.of("Bob Level 7"), rows(_activity));
		// Bob is removed through the model after the list was drawn, so the next show must rebuild
		// from the accounts saved now.
		UserModel.getInstance().removeUser((User) list(_activity).getAdapter().getItem(0));
		chooser();
		assertEquals(0, rows(_activity).size());
	}

	/** Opens the account chooser through the "i" button of the user info. */
	private void chooser() {
		UserInfoDialog.show(_activity);
		_activity.findViewById(R.id.id_userinfo_info).performClick();
		GameHarness.idle();
	}

	/**
	 * With add set, opens the add form from the chooser first; without it, the form must already
	 * be open, as when binding. The fields are set directly and OK is clicked.
	 */
	private void enter(boolean add, String account, String password) {
		if (add) {
			_activity.findViewById(R.id.id_choose_id_add_button).performClick();
			GameHarness.idle();
		}
		((EditText) _activity.findViewById(R.id.id_register_account)).setText(account);
		((EditText) _activity.findViewById(R.id.id_register_password)).setText(password);
		_activity.findViewById(R.id.id_register_ok).performClick();
		GameHarness.idle();
	}

	/**
	 * Measures and lays out the root at exactly 800x480, because a ListView creates its row views
	 * only during layout; without this, getChildCount would be 0.
	 */
	static ListView list(MiracleCityActivity activity) {
		View root = activity.getRootView();
		root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 800, 480);
		return (ListView) activity.findViewById(R.id.id_choose_id_list);
	}

	/**
	 * Reads only the rows laid out, each as the name text, a space, then the level text, such as
	 * "Ann Level 5".
	 */
	static List<String> rows(MiracleCityActivity activity) {
		ListView list = list(activity);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.id_choose_id_name)).getText() + " "
					+ ((TextView) row.findViewById(R.id.id_choose_id_level)).getText());
		}
		return rows;
	}

	private String shown(int id) {
		return ((TextView) _activity.findViewById(id)).getText().toString();
	}

	private boolean enabled(int id) {
		return _activity.findViewById(id).isEnabled();
	}

	private String text(int id) {
		return _activity.getString(id);
	}

	/**
	 * Every file line is Base64. Decoded usys lines get a newline after each, while ulist lines
	 * are joined as they are, so ulist's single line yields the list text as stored.
	 */
	private static String fileText(String name) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String line : Files.readAllLines(AccountsRestartTest.store(name).toPath())) {
			sb.append(new String(Base64.getDecoder().decode(line), "UTF-8"));
			if (name.equals("usys")) {
				sb.append('\n');
			}
		}
		return sb.toString();
	}
}
