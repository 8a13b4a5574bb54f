/*
 * Takes one logged-in new player through a castle upgrade in name order; start() sets the shared
 * server, activity and server-side city on first use. c breaks each requirement and then restores
 * it, so d spends from full amounts. e waits out the upgrade timer until the castle produces, f
 * and g meet the next level's larger needs, and h checks a production timer that has already
 * finished. The static helpers also serve the other castle tests, which set activity themselves.
 */
package com.melverio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.melverio.game.mcity.R;
import com.melverio.game.mcity.model.Building;
import com.melverio.game.mcity.model.BuildingsModel;
import com.melverio.game.mcity.model.CurrencyModel;
import com.melverio.game.mcity.model.Facility;
import com.melverio.game.mcity.model.MapsModel;
import com.melverio.game.mcity.model.MaterialsModel;
import com.melverio.game.mcity.model.UserModel;
import com.melverio.game.mcity.ui.CastleDialog;
import com.melverio.game.mcity.ui.ConfirmDialog;
import com.melverio.game.mcity.ui.MiracleCityActivity;
import com.melverio.game.sprite.Animation;
import com.melverio.game.sprite.HarvestAnimationMgr;
import com.melverio.game.sprite.MapSprite;
import com.melverio.game.standin.City;
import com.melverio.game.standin.GameServer;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A new player upgrades the castle once from the city; the next level then shows its shortages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CastleUpgradeTest {

	/**
	 * ARGB colour of an unmet requirement; red() compares a view's text colour with it exactly.
	 */
	static final int RED = 0xffad0202;
	static GameServer server;
	static MiracleCityActivity activity;
	static City city;

	/**
	 * Runs its body only once, so every later test works on the same login and the same city that
	 * d upgrades. city is the server's record for the logged-in passport, read directly to compare
	 * with the client models.
	 */
	static void start() throws Exception {
		if (server == null) {
			server = GameHarness.startServer();
			activity = GameHarness.launchLoggedIn();
			city = server.getCity(UserModel.getInstance().getUser().getPassport());
		}
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/** Taps the middle of the castle's footprint on the drawn map. */
	static void tapCastle() throws Exception {
		GameHarness.drawFrame(activity.getGame());
		MapSprite map = activity.getGame().getCurrentMap();
		Building castle = BuildingsModel.getInstance().getCastle();
		// Isometric steps of 32 px across and 16 px down per grid unit, scaled and shifted by the
		// map's private offsets. For example, a size 2 castle at (5,3) at scale 1 gives sx =
		// _offsetX + 64 and sy = _offsetY - 160.
		int x = castle.getLogicX(), y = castle.getLogicY(), s = castle.getSize();
		float sx = field(map, "_offsetX") + (x - y) * 32 * map.getScale();
		float sy = field(map, "_offsetY") - (x + y + s) * 16 * map.getScale();
		// sy counts from the bottom, so it is flipped against the 480-pixel height; only an
		// ACTION_UP is sent, with a null view.
		activity.getGame().onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, sx, 480 - sy, 0));
		GameHarness.idle();
	}

	/**
	 * getDeclaredField looks only at the object's own class, so an inherited field would not be
	 * found.
	 */
	static float field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.getFloat(o);
	}

	static TextView text(int id) {
		return (TextView) activity.findViewById(id);
	}

	static String str(int id) {
		return text(id).getText().toString();
	}

	static boolean red(int id) {
		return text(id).getCurrentTextColor() == RED;
	}

	static boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * The dialog swaps two views instead of disabling one: exactly one of the active and inactive
	 * buttons is visible.
	 */
	static void assertButton(boolean active) {
		assertEquals(active, shown(R.id.id_castle_button));
		assertEquals(!active, shown(R.id.id_castle_button_not));
	}

	@Test
	public void a_tapOnTheCastleOpensItsDialog() throws Exception {
		start();
		GameHarness.drawFrame(activity.getGame());
		GameHarness.screenshot(activity.getRootView(), "castle_city");
		tapCastle();
		assertTrue(CastleDialog.isVisible());
	}

	@Test
	public void b_dialogShowsTheNextLevelsRequirements() throws Exception {
		start();
		// Hides whatever dialog the previous test left, so the tap opens the dialog afresh with
		// current values.
		CastleDialog.hide();
		tapCastle();
		assertEquals("Castle II", str(R.id.id_castle_name));
		// Level II needs 3000 coins plus 20, 15 and 10 of materials 1 to 3.
		assertEquals("3000", str(R.id.id_castle_cost));
		assertEquals("20", str(R.id.id_upgrade_wood_nums));
		assertEquals("15", str(R.id.id_upgrade_stone_nums));
		assertEquals("10", str(R.id.id_upgrade_metal_nums));
		// Level II has no chapter line, so only the user level requirement shows.
		assertFalse(shown(R.id.id_castle_minlevel));
		assertEquals("Level 2", str(R.id.id_castle_minlevel2));
		assertFalse(red(R.id.id_castle_cost) || red(R.id.id_upgrade_wood_nums) || red(R.id.id_castle_minlevel2));
		assertButton(true);
		GameHarness.screenshot(activity.getRootView(), "castle_next_level");
	}

	@Test
	public void c_buttonNeedsEnoughCoinsAndEveryMaterial() throws Exception {
		start();
		CastleDialog.hide();
		// Each case breaks one requirement and restores it before the next: first coins one short
		// of 3000.
		long coin = CurrencyModel.getInstance().getCurrency().getCoin();
		CurrencyModel.getInstance().getCurrency().setCoin(2999);
		tapCastle();
		assertButton(false);
		assertTrue(red(R.id.id_castle_cost));
		CastleDialog.hide();
		CurrencyModel.getInstance().getCurrency().setCoin(coin);
		// Material 2 holds 20 here, since d finds 5 left after spending 15. Removing 6 leaves 14
		// of the 15 needed, so only the stone count turns red.
		MaterialsModel.getInstance().getMaterial(2).addCount(-6);
		tapCastle();
		assertButton(false);
		assertTrue(red(R.id.id_upgrade_stone_nums));
		assertFalse(red(R.id.id_upgrade_wood_nums));
		CastleDialog.hide();
		MaterialsModel.getInstance().getMaterial(2).addCount(6);
	}

	@Test
	public void d_firstUpgradeGoesThrough() throws Exception {
		start();
		CastleDialog.hide();
		tapCastle();
		Building castle = BuildingsModel.getInstance().getCastle();
		assertTrue(UserModel.getInstance().getUser().getCastleMissionCompleted());
		activity.findViewById(R.id.id_castle_button).performClick();
		assertFalse(CastleDialog.isVisible());
		// HarvestAnimationMgr keeps its readouts in the private _list; the test waits for one to
		// appear before checking the server city and the client models.
		Field field = HarvestAnimationMgr.class.getDeclaredField("_list");
		field.setAccessible(true);
		List<Animation> readouts = (List<Animation>) field.get(activity.getGame().getHarvestAnimationMgr());
		GameHarness.waitFor(() -> !readouts.isEmpty());
		assertEquals(2, castle.getLevel());
		assertEquals(2, city.getCastleLevel());
		// 2000 coins are left after the 3000 cost, so the player began with 5000. Likewise the 10,
		// 5 and 2 left mean the player held 30, 20 and 12 before spending 20, 15 and 10.
		assertEquals(2000, city.getCoin());
		assertEquals(2000, CurrencyModel.getInstance().getCurrency().getCoin());
		int[] left = { 10, 5, 2 };
		for (int mid = 1; mid <= 3; mid++) {
			assertEquals(left[mid - 1], city.getMaterial(mid));
			assertEquals(left[mid - 1], MaterialsModel.getInstance().getMaterial(mid).getCount());
		}
		assertEquals(34, MapsModel.getInstance().getMap(1).getSize());
		assertFalse(UserModel.getInstance().getUser().getCastleMissionCompleted());
		assertEquals(Building.STATUS_IS_UPGRADING, castle.getBuildingStatus());
		// The upgrade timer has just started; e checks it is at most 5000 ms.
		assertTrue(castle.getRemainDuration() > 4000);
		assertEquals(150, UserModel.getInstance().getUser().getExp());
		assertTrue(readouts.get(0).started());
		GameHarness.drawFrame(activity.getGame());
		GameHarness.screenshot(activity.getRootView(), "castle_upgraded");
	}

	@Test
	public void e_timerFollowsTheClockAndTheStateCheckMakesTheCastleProduce() throws Exception {
		start();
		Building castle = BuildingsModel.getInstance().getCastle();
		long remain = castle.getRemainDuration();
		int percent = castle.getDurationPercent();
		assertTrue(remain > 0 && remain <= 5000);
		assertEquals(1, castle.getNeedMojo());
		assertEquals(1, castle.getHelpRewardCoin());
		Thread.sleep(600);
		// After 600 ms the remaining time must fall by at least that much. With a duration near
		// 5000 ms, 600 ms is 12 percent, above the 10 asserted.
		assertTrue(castle.getRemainDuration() <= remain - 600);
		assertTrue(castle.getDurationPercent() >= percent + 10);
		GameHarness.waitFor(() -> castle.getRemainDuration() == 0);
		assertEquals(100, castle.getDurationPercent());
		assertEquals(0, castle.getNeedMojo());
		// Each poll draws a frame, so the game's state check runs and can move the finished
		// upgrade into production.
		GameHarness.waitFor(() -> {
			GameHarness.drawFrame(activity.getGame());
			return castle.getBuildingStatus() == Building.STATUS_IS_PRODUCING;
		});
		assertEquals(2, castle.getLevel());
		// Production lasts 3600000 ms, one hour; more than 3590000 left means it began within the
		// last ten seconds.
		assertEquals(3600000, castle.getProduceDuration());
		assertTrue(castle.getRemainDuration() > 3590000);
		assertEquals(300, castle.getHelpRewardCoin());
		assertFalse(castle.canHarvest());
	}

	@Test
	public void f_dialogThenShowsTheFollowingLevelsShortages() throws Exception {
		start();
		// No hide is needed here, because d's upgrade closed the dialog and e opened none.
		tapCastle();
		assertEquals("Castle III", str(R.id.id_castle_name));
		assertEquals("12000", str(R.id.id_castle_cost));
		assertEquals("60", str(R.id.id_upgrade_wood_nums));
		assertEquals("Chapter 2", str(R.id.id_castle_minlevel));
		assertEquals("Level 5", str(R.id.id_castle_minlevel2));
		// Every level III requirement is out of reach after d: 12000 coins against 2000, 60 of
		// material 1 against 10, and a chapter and user level not yet reached.
		for (int id : new int[] { R.id.id_castle_cost, R.id.id_upgrade_wood_nums, R.id.id_upgrade_stone_nums,
				R.id.id_upgrade_metal_nums, R.id.id_castle_minlevel, R.id.id_castle_minlevel2 }) {
			assertTrue(red(id));
		}
		assertButton(false);
		GameHarness.screenshot(activity.getRootView(), "castle_following_level");
		CastleDialog.hide();
	}

	@Test
	public void g_refusedUpgradeShowsTheTipDeductsNothingAndMayBeRetried() throws Exception {
		start();
		Building castle = BuildingsModel.getInstance().getCastle();
		// upgrade() is called directly, since f showed the button off. Each refusal must show the
		// tip and bring the status back to 0, and the second pass shows a refusal leaves nothing
		// that blocks a retry.
		for (int attempt = 0; attempt < 2; attempt++) {
			ConfirmDialog.hide();
			castle.upgrade();
			GameHarness.waitFor(() -> ConfirmDialog.isVisible() && castle.getStatus() == 0);
			assertEquals(3001, ConfirmDialog._errorCode);
			assertEquals("You do not have enough coins.", str(R.id.id_confirm_text));
		}
		ConfirmDialog.hide();
		// Neither side deducts anything: coins and material 1 still match d's results.
		assertEquals(2000, city.getCoin());
		assertEquals(2000, CurrencyModel.getInstance().getCurrency().getCoin());
		assertEquals(10, city.getMaterial(1));
		assertEquals(10, MaterialsModel.getInstance().getMaterial(1).getCount());
		assertEquals(2, castle.getLevel());
		assertEquals(Building.STATUS_IS_PRODUCING, castle.getBuildingStatus());
	}

	@Test
	public void h_finishedProductionTimer() throws Exception {
		start();
		// Takes the last building with id 2 on map 1, or null if there is none; its production has
		// already finished, so the timer reads 0 and 100 percent.
		Building cottage = null;
		for (Facility f : MapsModel.getInstance().getMap(1).getFacilities()) {
			if (f instanceof Building && f.getId() == 2) {
				cottage = (Building) f;
			}
		}
		assertEquals(0, cottage.getRemainDuration());
		assertEquals(100, cottage.getDurationPercent());
		assertEquals(0, cottage.getNeedMojo());
		assertEquals(1, cottage.getHelpRewardCoin());
		assertTrue(cottage.canHarvest());
	}
}
