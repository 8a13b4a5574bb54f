package com.melverio.game.mcity.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melverio.game.GameHarness;
import com.melverio.game.mcity.R;
import com.melverio.game.mcity.ui.ConfirmDialog;
import com.melverio.game.mcity.ui.MiracleCityActivity;
import com.melverio.game.mcity.ui.ProgressDialog;
import com.melverio.game.mcity.ui.UserInfoDialog;
import com.melverio.game.standin.GameServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The user info window of a new player: opened by a tap on the HUD user sprite, renamed, pointing
 * at the profile steps of mission 31007, and the photo change behind it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UserInfoTest {

	private static GameServer server;
	private static Context firstContext;
	private MiracleCityActivity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		server = GameHarness.startServer();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void launch() {
		activity = GameHarness.launchLoggedIn();
		// UserModel keeps the preferences of the context it was first started with
		if (firstContext == null) {
			firstContext = activity;
		}
		// Each test starts with one frame drawn, so the game has rendered before it is tapped.
		GameHarness.drawFrame(activity.getGame());
	}

	@After
	public void close() {
		// Both dialogs are hidden through static calls, so a window left open by one test does not
		// carry into the next.
		ConfirmDialog.hide();
		UserInfoDialog.hide();
	}

	@Test
	public void a_tapOnUserSpriteOpensDialogAndPausesRendering() {
		// Child 0 of the root view is the game's GLSurfaceView. While the dialog is open it
		// renders only when dirty, and closing the dialog restores continuous rendering.
		GLSurfaceView gl = (GLSurfaceView) activity.getRootView().getChildAt(0);
		tap(40, 40);
		assertTrue(UserInfoDialog.isVisible());
		assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, gl.getRenderMode());
		activity.findViewById(R.id.id_close_click).performClick();
		assertFalse(UserInfoDialog.isVisible());
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, gl.getRenderMode());
		// A tap away from the user sprite must not open the window.
		tap(400, 300);
		assertFalse(UserInfoDialog.isVisible());
	}

	@Test
	public void b_dialogShowsEveryField() throws Exception {
		User user = UserModel.getInstance().getUser();
		tap(40, 40);
		assertEquals(user.getUserName(), text(R.id.id_name_text));
		assertEquals(String.valueOf(user.getLevel()), text(R.id.id_level_text));
		// The expected text is "exp / exp needed for the next level", read from the level config
		// for level + 1.
		assertEquals(user.getExp() + " / " + ConfigsModel.getInstance().getUserLevelConfig(user.getLevel() + 1).getExp(),
				text(R.id.id_exp_text));
		assertEquals("+0%", text(R.id.id_userinfo_production));
		assertFace("f_3.png");
		assertTrue(sameImage(R.id.id_touxiang, "photo_" + user.getPhotoId() + ".png"));
		assertEquals(View.GONE, activity.findViewById(R.id.id_email_text).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.id_userinfo_bind_btn).getVisibility());
		GameHarness.screenshot(activity.getRootView(), "user_info");
	}

	@Test
	public void c_pointerAtNameWhileTarget8IsOpen() {
		tap(40, 40);
		// While mission 31007 is a lead, the pointer marks the rename button, both on the first
		// opening and after the window is reopened.
		assertTrue(pointsAt(R.id.id_change_2_click));
		UserInfoDialog.hide();
		assertTrue(LeadDatasModel.getInstance().checkLeadDataMid(31007));
		tap(40, 40);
		assertTrue(pointsAt(R.id.id_change_2_click));
	}

	@Test
	public void d_renameChangesNameEverywhere() {
		UserModel model = UserModel.getInstance();
		// the saved account list exists once the account chooser has read it
		model.getUsers();
		String name = "Mayor Wellington";
		// With the starting name the sprite does not reach (240, 430); after the rename and a
		// redraw it must reach it.
		assertFalse(activity.getGame().getUserSprite().contains(240, 430));
		tap(40, 40);
		rename(name);
		assertFalse(editing());
		assertEquals(name, text(R.id.id_name_text));
		assertEquals(name, model.getUser().getUserName());
		assertEquals(name, server.getCity(model.getUser().getPassport()).getName());
		// The preferences are read through the first context, as the note in launch() explains,
		// and must hold the new name both alone and in the saved account list.
		android.content.SharedPreferences prefs = firstContext.getSharedPreferences("user", Context.MODE_PRIVATE);
		assertEquals(name, prefs.getString("name", null));
		assertTrue(prefs.getString("list", "").contains(name));
		GameHarness.drawFrame(activity.getGame());
		assertTrue(activity.getGame().getUserSprite().contains(240, 430));
		// Once the name is done, the pointer moves on to the photo button.
		assertTrue(pointsAt(R.id.id_change_1_click));
	}

	@Test
	public void e_renameMistakesAndRefusals() {
		// Adds an account named "Taken", so the duplicate-name refusal can be triggered.
		server.addAccount("taken@example.com", "x", "Taken", 1);
		String name = UserModel.getInstance().getUser().getUserName();
		tap(40, 40);

		// Renaming to the current name leaves edit mode without sending a request or showing a
		// confirm dialog.
		rename(name);
		assertFalse(editing());
		assertFalse(ConfirmDialog.isVisible());

		// A blank name is refused on the client: editing continues, no progress dialog appears,
		// and the empty-name message is shown.
		rename("   ");
		assertTrue(editing());
		assertFalse(ProgressDialog.isVisible());
		assertEquals(activity.getString(R.string.error_name_empty), text(R.id.id_confirm_text));

		// Each pair holds a name the server refuses and the name of the string resource whose text
		// must appear; getIdentifier resolves that resource name to its id.
		String[][] refusals = { { "A", "error_server_user_name_short" },
				{ "A name far too long", "error_server_user_name_long" }, { "Taken", "error_username_exists" } };
		for (String[] refusal : refusals) {
			// The previous refusal's dialog is hidden first, so the text read next comes from this
			// refusal.
			ConfirmDialog.hide();
			rename(refusal[0]);
			assertFalse(editing());
			assertEquals(activity.getString(activity.getResources().getIdentifier(refusal[1], "string", activity.getPackageName())),
					text(R.id.id_confirm_text));
			assertEquals(name, UserModel.getInstance().getUser().getUserName());
		}
		assertEquals(name, server.getCity(UserModel.getInstance().getUser().getPassport()).getName());
	}

	@Test
	public void f_photoPickedInTheChooserShowsAtOnceAndEndsTheTutorial() throws Exception {
		User user = UserModel.getInstance().getUser();
		tap(40, 40);
		activity.findViewById(R.id.id_change_1_click).performClick();
		// Runs pending work so the photo chooser can open before it is read.
		GameHarness.idle();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// The chooser lists five photos. Item index 2 is the third, so with ids starting at 1 the
		// chosen photo id is 2 + 1 = 3.
		assertEquals(5, chooser.getListView().getCount());
		shadowOf(chooser).clickOnItem(2);
		GameHarness.waitFor(() -> user.getPhotoId() == 3);
		assertEquals(3, server.getCity(user.getPassport()).getPhoto());
		assertTrue(sameImage(R.id.id_touxiang, "photo_3.png"));
		// The photo step finishes the tutorial: no animated pointer remains, and mission 31007 is
		// no longer a lead.
		assertNull(pointer());
		assertFalse(LeadDatasModel.getInstance().checkLeadDataMid(31007));
		UserInfoDialog.hide();
		GameHarness.drawFrame(activity.getGame());
		java.io.File screen = GameHarness.screenshot(activity.getRootView(), "photo_changed");
		// The screenshot's HUD pixel at (40, 40) must match the asset's pixel at (64, 64) within a
		// summed channel difference below 16. For example, differences of 5, 4 and 6 give 15 and
		// pass.
		int hud = BitmapFactory.decodeStream(new java.io.FileInputStream(screen)).getPixel(40, 40);
		int photo = BitmapFactory.decodeStream(activity.getAssets().open("photo_3.png")).getPixel(64, 64);
		assertTrue(Math.abs(Color.red(photo) - Color.red(hud)) + Math.abs(Color.green(photo) - Color.green(hud))
				+ Math.abs(Color.blue(photo) - Color.blue(hud)) < 16);

		// The server refuses this id, so a confirm dialog appears and the photo stays 3.
		UserModel.getInstance().changeUserPhoto(9);
		GameHarness.waitFor(() -> ConfirmDialog.isVisible());
		assertEquals(3, user.getPhotoId());
	}

	@Test
	public void g_fieldRules() throws Exception {
		User user = UserModel.getInstance().getUser();
		// At this level and exp, the exp text is expected to read MAX instead of a fraction.
		user.setLevelAndExp(6, 3200);
		user.setHappiness(-20, -20, 0, 0, 0);
		tap(40, 40);
		assertEquals("MAX", text(R.id.id_exp_text));
		assertEquals("-10%", text(R.id.id_userinfo_production));
		assertFace("f_5.png");

		user.setHappiness(300, 300, 0, 0, 0);
		user.bindEmail("mayor@example.com", "pw");
		// The window is shown again after each change to the user, and the new production, face
		// and email fields must appear.
		UserInfoDialog.show(activity);
		assertEquals("+20%", text(R.id.id_userinfo_production));
		assertFace("f_1.png");
		assertEquals("mayor@example.com", text(R.id.id_email_text));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.id_email_text).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.id_userinfo_bind_btn).getVisibility());
		GameHarness.screenshot(activity.getRootView(), "user_info_email");

		// A very large happiness hides the production text entirely, and the face goes back to
		// f_3.
		user.setHappiness(200000, 200000, 0, 0, 0);
		UserInfoDialog.show(activity);
		assertEquals(View.GONE, activity.findViewById(R.id.id_userinfo_production).getVisibility());
		assertFace("f_3.png");
	}

	private void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Only an ACTION_UP is sent, with equal down and event times, and the game's touch handler
		// must treat it as a tap. recycle() returns the event to the pool, and idle() runs
		// whatever the tap posted.
		MotionEvent up = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0);
		activity.getGame().onTouch(activity.getRootView().getChildAt(0), up);
		up.recycle();
		GameHarness.idle();
	}

	/**
	 * The first click puts the name field into edit mode, unless it is already there, and the
	 * second click submits. A locally refused name shows no progress dialog, so the wait ends at
	 * once.
	 */
	private void rename(String name) {
		View button = activity.findViewById(R.id.id_change_2_clickwrap);
		if (!editing()) {
			button.performClick();
		}
		((TextView) activity.findViewById(R.id.id_name_text)).setText(name);
		button.performClick();
		GameHarness.waitFor(() -> !ProgressDialog.isVisible());
	}

	private boolean editing() {
		// The name field is focusable only in edit mode.
		return activity.findViewById(R.id.id_name_text).isFocusable();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void assertFace(String asset) {
		assertTrue(asset, sameImage(R.id.id_userinfo_totalhappiness, asset));
	}

	/**
	 * Bitmap.sameAs compares size, config and every pixel exactly. An IOException is rethrown as
	 * an AssertionError, so callers need no throws clause.
	 */
	private boolean sameImage(int id, String asset) {
		try {
			BitmapDrawable shown = (BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable();
			return shown.getBitmap().sameAs(BitmapFactory.decodeStream(activity.getAssets().open(asset)));
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The pointer is taken to be the first sibling of the photo view with an animation set; null
	 * means none is running.
	 */
	private View pointer() {
		ViewGroup content = (ViewGroup) activity.findViewById(R.id.id_touxiang).getParent();
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i).getAnimation() != null) {
				return content.getChildAt(i);
			}
		}
		return null;
	}

	private boolean pointsAt(int buttonId) {
		View pointer = pointer();
		assertNotNull(pointer);
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) pointer.getLayoutParams();
		RelativeLayout.LayoutParams b = (RelativeLayout.LayoutParams) activity.findViewById(buttonId).getLayoutParams();
		// This checks only horizontal overlap, with 20 px of slack on each side. For example, a
		// button at left 100 with width 50 and a pointer at left 165 with width 30 give 165 ≤ 170
		// and 100 ≤ 215, which is true.
		return p.leftMargin <= b.leftMargin + b.width + 20 && b.leftMargin <= p.leftMargin + p.width + 20;
	}
}
