/*
 * Exercises the game's confirm dialogs (messages with what 12) and its update notices end to end,
 * against a GameServer started once and kept in a static field. Each test posts a message or
 * raises an error through ErrorHandler, waits for the dialog, checks its text and buttons, and
 * saves a picture. It then clicks a button and checks the result in both the client models and the
 * server's City. The city state carries over between tests. Later tests rely on earlier ones in
 * name order: the second map extension costs 5000 and the fountain is already sold.
 */
package com.melverio.game;

import static com.melverio.game.GameHarness.drawFrame;
import static com.melverio.game.GameHarness.idle;
import static com.melverio.game.GameHarness.waitFor;
import static com.melverio.game.mcity.ui.ConfirmDialog.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.melverio.game.mcity.R;
import com.melverio.game.mcity.model.*;
import com.melverio.game.mcity.ui.GridPixelCoordinateTransform;
import com.melverio.game.mcity.ui.MiracleCityActivity;
import com.melverio.game.mcity.ui.MiracleCityApplication;
import com.melverio.game.mcity.ui.MiracleConfigs;
import com.melverio.game.mcity.ui.NotifactionDialog;
import com.melverio.game.sprite.MapSprite;
import com.melverio.game.standin.City;
import com.melverio.game.standin.GameServer;
import com.melverio.game.standin.RecordingGL10;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Messages 12 and 501 on the running program: each dialog, its picture and its buttons' work on the stand-in. The
 * city persists between methods, run in name order; the last one stops the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConfirmDialogTest {

	/**
	 * Static so one server and its city outlive the per-test activity instances; started lazily by
	 * the first launch().
	 */
	private static GameServer server;
	private MiracleCityActivity activity;
	private City city;
	/**
	 * What codes of every message the wrapped handler saw since this test's launch, so tests can
	 * wait for the reply a button click triggers.
	 */
	private final List<Integer> posted = new ArrayList<>();

	/**
	 * Runs before each test: closes any dialog a previous test left open, launches a freshly
	 * logged-in activity, draws one frame so the map is laid out, then fetches the server-side
	 * City for the logged-in passport.
	 */
	@Before
	public void launch() throws Exception {
		if (server == null) {
			server = GameHarness.startServer();
		}
		hide();
		activity = GameHarness.launchLoggedIn();
		drawFrame(activity.getGame());
		city = server.getCity(UserModel.getInstance().getUser().getPassport());
		Handler handler = activity.getHandler();
		// Wraps the activity's handler so each message is first recorded in posted and then
		// handled exactly as before.
		MessageSender.getInstance().setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				posted.add(msg.what);
				handler.handleMessage(msg);
			}
		});
	}

	/** Posts message 12; extras are Bundle keys and their int values. */
	private void post(int arg1, int arg2, Object obj, Object... extras) {
		Message msg = Message.obtain();
		msg.what = 12;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		// Extras are read in key/value pairs, so an odd count or a non-String key or non-Integer
		// value fails with an exception; no extras leaves the Bundle empty.
		for (int i = 0; i < extras.length; i += 2) {
			msg.getData().putInt((String) extras[i], (Integer) extras[i + 1]);
		}
		MessageSender.getInstance().sendMessage(msg);
		// Returns only once the dialog is showing, so the caller's assertions read the new
		// dialog's views.
		waitFor(() -> isVisible());
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private void picture(String name) throws Exception {
		drawFrame(activity.getGame());
		GameHarness.screenshot(activity.getRootView(), name);
	}

	private long coin() {
		return CurrencyModel.getInstance().getCurrency().getCoin();
	}

	/** The first placed facility of that kind; of buildings, the one-key building. */
	private <T> T placed(Class<T> kind) {
		for (Facility f : MapsModel.getInstance().getMap(1).getFacilities()) {
			// Non-building kinds match on type alone; buildings also need config type 8.
			if (kind.isInstance(f) && (!(f instanceof Building) || ((Building) f).getConfig().getType() == 8)) {
				return kind.cast(f);
			}
		}
		// Null when map 1 has no such facility, which makes a later getSid() or tap() throw.
		return null;
	}

	/** Taps the facility where a frame draws it. */
	private void tap(Facility f) {
		drawFrame(activity.getGame());
		List<Object> move = null, scale = null;
		// The first glTranslatef and glScalef of the frame are taken as the map's offset and zoom,
		// so the facility's grid position can be turned into screen units.
		for (RecordingGL10.Call call : RecordingGL10.calls) {
			if (move == null && call.method.equals("glTranslatef")) {
				move = call.args;
			} else if (scale == null && call.method.equals("glScalef")) {
				scale = call.args;
			}
		}
		// Aims at the facility's lower row: for a size-2 facility at logic (5, 3), x = 5 and y = 3
		// + 2 - 1 = 4.
		int n = f.getSize(), x = f.getLogicX(), y = f.getLogicY() + n - 1;
		float s = (Float) scale.get(0);
		// Horizontal centre of the footprint: the pixel x of (x, y) plus half of n grid widths,
		// scaled and offset like the frame. Vertical: the pixel y of the far column x + n - 1,
		// raised by 4.
		float px = (Float) move.get(0) + s * (GridPixelCoordinateTransform.gridToPixelX(x, y) + MiracleConfigs.GRID_WIDTH * n / 2F);
		float py = (Float) move.get(1) + s * (GridPixelCoordinateTransform.gridToPixelY(x + n - 1, y) + 4);
		// GL y grows upward while touch y grows downward, so py is flipped against the 480-pixel
		// surface height that drawFrame sets. Only an ACTION_UP is sent, and only to the root's
		// first child.
		activity.getRootView().getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, px, 480 - py, 0));
	}

	@Test
	public void errorTipAndInfo() throws Exception {
		// Error 3001 from the extendMap call is expected to show the error title with the
		// not-enough-coins text.
		ErrorHandler.getInstance().onError("extendMap", 3001);
		waitFor(() -> isVisible());
		assertEquals(activity.getString(R.string.title_error), text(R.id.id_confirm_title));
		assertEquals(activity.getString(R.string.error_coin_not_enough), text(R.id.id_confirm_text));
		picture("confirm_error");
		click(R.id.id_confirm_ok);
		// The OK button of a non-fatal error only closes the dialog and leaves the activity
		// running.
		assertFalse(isVisible() || activity.isFinishing());

		post(0, OK_TYPE_INFO_HANDLER, "The shop has new goods.");
		assertEquals(activity.getString(R.string.title_info), text(R.id.id_confirm_title));
		assertEquals("The shop has new goods.", text(R.id.id_confirm_text));
		picture("confirm_info");
		click(R.id.id_confirm_ok);
		assertFalse(isVisible());
	}

	@Test
	public void extendMap() throws Exception {
		Map map = MapsModel.getInstance().getMap(1);
		int size = map.getSize();
		Facility castle = map.getMiracle();
		int x = castle.getLogicX();
		long coin = coin();
		// Object 1 selects the extension whose cost the dialog shows as 1000.
		post(2, OK_CANCEL_TYPE_EXTEND_MAP, 1);
		assertEquals("1000", text(R.id.id_confirm_extend_cost));
		picture("confirm_extend_map");
		click(R.id.id_confirm_sure);
		waitFor(() -> map.getSize() > size);
		// One extension grows the map by 4 and moves the miracle 2 columns. The 1000 coins leave
		// both the client currency and the server city.
		assertEquals(size + 4, map.getSize());
		assertEquals(x + 2, castle.getLogicX());
		assertEquals(coin - 1000, coin());
		assertEquals(coin - 1000, city.getCoin());

		// The same extension a second time is refused with the level-mismatch error, and neither
		// the map nor the server coins change.
		post(2, OK_CANCEL_TYPE_EXTEND_MAP, 1);
		click(R.id.id_confirm_sure);
		waitFor(() -> isVisible());
		assertEquals(activity.getString(R.string.error_level_not_match), text(R.id.id_confirm_text));
		click(R.id.id_confirm_ok);
		assertEquals(size + 4, map.getSize());
		assertEquals(coin - 1000, city.getCoin());
	}

	@Test
	public void fatalCodesCloseTheActivity() throws Exception {
		// Only 10001 leaves the activity running. For 3, 4 and 5 OK finishes the activity, and the
		// dialog still reports visible, so hide() and resetIsFinishing() clear both before the
		// next code.
		for (int code : new int[] { 10001, 3, 4, 5 }) {
			ErrorHandler.getInstance().onError(code, "tip " + code);
			waitFor(() -> isVisible());
			assertEquals(activity.getString(code == 5 ? R.string.title_info : R.string.title_error), text(R.id.id_confirm_title));
			click(R.id.id_confirm_ok);
			assertEquals("code " + code, code != 10001, activity.isFinishing());
			assertEquals(code != 10001, isVisible());
			if (code == 5) {
				picture("confirm_fatal_5");
				// Code 5 alone uses the info title, and its OK opens the market page for the
				// game's package.
				assertEquals("market://details?id=" + MiracleCityApplication.PACKAGE,
						shadowOf(activity).getNextStartedActivity().getDataString());
			}
			hide();
			shadowOf(activity).resetIsFinishing();
		}
	}

	@Test
	public void notices() throws Exception {
		// arg1 picks the notice kind. For the friend notice obj is the name; for the task notice
		// arg2 carries the task id and obj is null.
		post(DIALOG_TYPE_ADDFRIEND_OK, 0, "Alice");
		assertEquals("Alice is now your friend!", text(R.id.id_confirm_text));
		picture("confirm_add_friend");
		click(R.id.id_confirm_ok);
		post(DIALOG_TYPE_TASK_OK, 31007, null);
		assertEquals("You completed the task \"Introduce yourself\"!", text(R.id.id_confirm_text));
		picture("confirm_task_done");
		click(R.id.id_confirm_ok);
	}

	@Test
	public void oneKeyHarvest() throws Exception {
		Building bell = placed(Building.class);
		long coin = coin(), gold = city.getGold();
		post(DIALOG_TYPE_ONE_KEY_HARVEST, 0, bell);
		assertEquals(activity.getString(R.string.one_key_harvest_des), text(R.id.id_confirm_text));
		// The one-key harvest costs 5 gold. Confirming spends that gold on the server and adds 60
		// coins on both sides once message 101 arrives.
		assertEquals("5", text(R.id.id_confirm_spend));
		picture("confirm_one_key_harvest");
		click(R.id.id_confirm_sure);
		waitFor(() -> posted.contains(101));
		assertEquals(gold - 5, city.getGold());
		assertEquals(coin + 60, coin());
		assertEquals(coin + 60, city.getCoin());
		picture("one_key_harvest_readout");

		// With everything just harvested, the same dialog shows the nothing-to-harvest text and
		// hides the sure button, so only cancel closes it.
		post(DIALOG_TYPE_ONE_KEY_HARVEST, 0, bell);
		assertEquals(activity.getString(R.string.no_building_harvest), text(R.id.id_confirm_text));
		assertFalse(shown(R.id.id_confirm_sure));
		picture("confirm_one_key_harvest_none");
		click(R.id.id_confirm_cancel);
	}

	@Test
	public void openGifts() throws Exception {
		// Sets the server city's open-gift chance to 0 before confirming. The test then expects
		// exactly 5 of material 1 and a 5-gold charge.
		city.setOpenGiftChance(0);
		Material wood = MaterialsModel.getInstance().getMaterial(1);
		int count = wood.getCount();
		long gold = city.getGold();
		post(DIALOG_TYPE_OPENGIFT_LOCK, 0, null);
		assertEquals(activity.getString(R.string.gift_limit_confirm), text(R.id.id_confirm_text));
		picture("confirm_open_gift");
		click(R.id.id_confirm_sure);
		waitFor(() -> wood.getCount() > count);
		assertEquals(count + 5, wood.getCount());
		assertEquals(count + 5, city.getMaterial(1));
		assertEquals(gold - 5, city.getGold());
	}

	@Test
	public void sellOne() throws Exception {
		Decor fountain = placed(Decor.class);
		// Tapping the placed fountain puts the map sprite into edit state before the sell dialog
		// is posted.
		tap(fountain);
		assertEquals(MapSprite.STATE_EDIT, MapSprite.getState());
		long coin = coin();
		// Selling one fountain for 30 coins removes it from the decor model and map 1 once message
		// 104 arrives.
		post(DIALOG_TYPE_OK_SELL, 3, fountain.getSid(), "sell_count", 1);
		assertEquals("Sell 1 Fountain for 30 coins?", text(R.id.id_confirm_text));
		picture("confirm_sell");
		click(R.id.id_confirm_sell);
		waitFor(() -> posted.contains(104));
		assertNull(DecorsModel.getInstance().getDecor(fountain.getSid()));
		assertFalse(MapsModel.getInstance().getMap(1).getFacilities().contains(fountain));
		assertEquals(coin + 30, coin());
		assertEquals(coin + 30, city.getCoin());
		picture("sell_readout");
	}

	@Test
	public void sellPriceIsATenthOfTheBuildCoinsOrTenTimesForCrystalPrices() throws Exception {
		// Each case pairs an arg2 of 1, 2 or 3 with a building, farmland or decor and a count of
		// 3. The fountain comes from the warehouse because sellOne already sold the placed one. At
		// 30 each, 3 fountains give 90, matching sellOne's price for one.
		Object[][] cases = { { 1, placed(Building.class), 3, "Sell 3 Harvest Bell for 150 coins?" },
				{ 2, placed(Farmland.class), 3, "Sell 3 Field for 15 coins?" },
				{ 3, WarehouseModel.getInstance().getWarehouse().getDecors().get(0).get(0), 3, "Sell 3 Fountain for 90 coins?" } };
		for (Object[] c : cases) {
			post(1, (Integer) c[0], ((Facility) c[1]).getSid(), "sell_count", c[2]);
			assertEquals(c[3], text(R.id.id_confirm_text));
			// Cancel must close the dialog without selling, or the next case would act on changed
			// counts.
			click(R.id.id_confirm_cancel);
			assertFalse(isVisible());
		}
	}

	@Test
	public void sellWarehouseGroup() throws Exception {
		Warehouse warehouse = WarehouseModel.getInstance().getWarehouse();
		List<Building> group = warehouse.getBuildings().get(0);
		Building cottage = group.get(0);
		long coin = coin();
		// The whole first warehouse group is sold at once: 2 cottages for 100 coins, removed from
		// the warehouse once message 300 arrives.
		post(DIALOG_TYPE_OK_SELL_BUNDLE, 1, cottage.getSid(), "sell_count", group.size());
		assertEquals("Sell 2 Cottage for 100 coins?", text(R.id.id_confirm_text));
		picture("confirm_sell_group");
		click(R.id.id_confirm_sell);
		waitFor(() -> posted.contains(300));
		assertNull(warehouse.getBuilding(cottage.getSid()));
		assertEquals(coin + 100, city.getCoin());
		assertEquals(coin + 100, coin());
	}

	@Test
	public void shortCoinsTurnTheCostRedWithoutSure() throws Exception {
		// Object 2 is the next extension, which costs 5000. With fewer coins, the cost is drawn in
		// rgb(255, 1, 1) and the sure button hidden.
		post(2, OK_CANCEL_TYPE_EXTEND_MAP, 2);
		TextView cost = (TextView) activity.findViewById(R.id.id_confirm_extend_cost);
		assertEquals("5000", text(R.id.id_confirm_extend_cost));
		assertEquals(Color.rgb(255, 1, 1), cost.getCurrentTextColor());
		assertFalse(shown(R.id.id_confirm_sure));
		picture("confirm_extend_map_short");
		// The not-sure button keeps the dialog open; only cancel closes it.
		click(R.id.id_confirm_not_sure);
		assertTrue(isVisible());
		click(R.id.id_confirm_cancel);

		// A locked map extension takes its level and cost from the Bundle. It draws the cost in
		// rgb(70, 38, 1) and offers only close.
		post(2, OK_TYPE_LOCK_MAP, true, "level", 8, "coin", 100);
		assertTrue(shown(R.id.id_confirm_extend_lock));
		assertEquals("Unlocks at level 8", text(R.id.id_confirm_extend_unlock));
		assertEquals("100", text(R.id.id_confirm_extend_cost));
		assertEquals(Color.rgb(70, 38, 1), ((TextView) activity.findViewById(R.id.id_confirm_extend_cost)).getCurrentTextColor());
		assertFalse(shown(R.id.id_confirm_sure));
		picture("confirm_lock_map");
		click(R.id.id_confirm_close);
		assertFalse(isVisible());
	}

	@Test
	public void newLaunchAfterAFatalCodeShowsTheNextTipInItsOwnWindow() {
		// A second activity is built and taken down by fatal code 3. Then a new launch must show
		// the next error in its own views, which text() reads from the field this test reassigns.
		ActivityController<MiracleCityActivity> closed = Robolectric.buildActivity(MiracleCityActivity.class).setup();
		waitFor(() -> UserModel.getInstance().getStatus() == UserModel.STATUS_LOGIN_SUCEEDED);
		ErrorHandler.getInstance().onError(3, "tip 3");
		waitFor(() -> isVisible());
		closed.get().findViewById(R.id.id_confirm_ok).performClick();
		assertTrue(closed.get().isFinishing());
		closed.pause().stop().destroy();
		activity = GameHarness.launchLoggedIn();
		ErrorHandler.getInstance().onError(10001, "next tip");
		waitFor(() -> isVisible());
		assertEquals("next tip", text(R.id.id_confirm_text));
	}

	private void notice(boolean loggedIn, int text, String picture) throws Exception {
		activity = loggedIn ? GameHarness.launchLoggedIn() : GameHarness.launch();
		waitFor(NotifactionDialog::isVisible);
		// A text id of 0 means the fixed too-old-client message, for which no resource is
		// compared.
		assertEquals(text == 0 ? "This version is no longer supported. Please install the new version." : activity.getString(text),
				((TextView) activity.findViewById(R.id.id_notify_text)).getText().toString());
		picture(picture);
	}

	private Intent clickNotice(int id) {
		click(id);
		assertFalse(NotifactionDialog.isVisible());
		// Every notice button must close the notice; the intent it started, if any, is returned
		// for checking.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static ShadowPackageManager packages() {
		return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
	}

	private static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		packages().installPackage(info);
	}

	@Test
	public void updateNotices() throws Exception {
		String own = activity.getPackageName(), other = "com.melverio.game.mcity.hd";
		// A minimum version bound to this package makes login fail and offers only update, which
		// opens the market page for this package.
		server.setMinVersion(2, own);
		notice(false, 0, "notice_client_too_old");
		assertEquals(UserModel.STATUS_LOGIN_FAILED, UserModel.getInstance().getStatus());
		assertFalse(shown(R.id.id_notify_uninstall));
		assertEquals("market://details?id=" + own, clickNotice(R.id.id_notify_update).getDataString());

		// When the minimum version names another installed package, the notice asks to uninstall
		// this package instead and hides later.
		install(other);
		server.setMinVersion(2, other);
		notice(false, R.string.tip_client_uninstall, "notice_uninstall");
		assertFalse(shown(R.id.id_notify_later));
		Intent uninstall = clickNotice(R.id.id_notify_uninstall);
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:" + own, uninstall.getDataString());

		// With no minimum version but the older package installed, a logged-in launch offers to
		// uninstall that package, with update and uninstall buttons of equal width. The package is
		// removed afterwards so later launches skip this notice.
		server.setMinVersion(0, null);
		install("com.melverio.game.miraclecity");
		notice(true, R.string.tip_old_client_uninstall, "notice_old_client");
		assertFalse(shown(R.id.id_notify_later));
		assertEquals(activity.findViewById(R.id.id_notify_update).getWidth(), activity.findViewById(R.id.id_notify_uninstall).getWidth());
		assertEquals("package:com.melverio.game.miraclecity", clickNotice(R.id.id_notify_uninstall).getDataString());
		packages().deletePackage("com.melverio.game.miraclecity");

		// A better version only suggests updating. After later is clicked, a new launch shows no
		// notice after half a second and an idle pass.
		server.setBestVersion(2);
		notice(true, R.string.error_client_version_low, "notice_new_version");
		assertFalse(shown(R.id.id_notify_uninstall));
		clickNotice(R.id.id_notify_later);
		GameHarness.launchLoggedIn();
		Thread.sleep(500);
		idle();
		assertFalse(NotifactionDialog.isVisible());
	}

	@Test
	public void warehouseSellFailsWithoutChangeWhenTheServerIsGone() throws Exception {
		Decor decor = WarehouseModel.getInstance().getWarehouse().getDecors().get(0).get(0);
		// No sell_count extra is given here. The server is stopped before the click, so the sale
		// fails with message 301.
		post(DIALOG_TYPE_OK_SELL_BUNDLE, 3, decor.getSid());
		server.stop();
		click(R.id.id_confirm_sell);
		waitFor(() -> posted.contains(301));
		// A failed sale leaves the decor in the warehouse and shows the network-failed error,
		// whose OK keeps the activity open.
		assertNotNull(WarehouseModel.getInstance().getWarehouse().getDecor(decor.getSid()));
		waitFor(() -> isVisible());
		assertEquals(activity.getString(R.string.error_network_failed), text(R.id.id_confirm_text));
		click(R.id.id_confirm_ok);
		assertFalse(activity.isFinishing());
	}
}
