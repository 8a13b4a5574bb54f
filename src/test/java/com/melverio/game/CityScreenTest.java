/*
 * Checks the city as drawn. Each frame goes through the recording GL10 and is read back by
 * FrameReader as a list of textured draws, which the tests find by texture id and by positions
 * computed from grid coordinates. at() anchors world pixels to where the ground image is drawn,
 * face() predicts where a facility image must appear, and tap and drag send touches with y flipped
 * to the 480-pixel screen. Tests run in name order on one server, and each start() relaunches the
 * logged-in activity, so b's harvest still shows as a second zzz bubble in later tests.
 */
package com.melverio.game;

import static com.melverio.game.FrameReader.count;
import static com.melverio.game.FrameReader.digits;
import static com.melverio.game.FrameReader.frame;
import static com.melverio.game.FrameReader.indexOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.melverio.game.FrameReader.Draw;
import com.melverio.game.mcity.R;
import com.melverio.game.mcity.model.CurrencyModel;
import com.melverio.game.mcity.model.Decor;
import com.melverio.game.mcity.model.Facility;
import com.melverio.game.mcity.model.Farmland;
import com.melverio.game.mcity.model.FriendModel;
import com.melverio.game.mcity.model.MapsModel;
import com.melverio.game.mcity.model.UserModel;
import com.melverio.game.mcity.ui.BitmapManager;
import com.melverio.game.mcity.ui.Game;
import com.melverio.game.mcity.ui.GridPixelCoordinateTransform;
import com.melverio.game.mcity.ui.MiracleCityActivity;
import com.melverio.game.opengl.scale.ScaleType;
import com.melverio.game.sprite.HelpSprite;
import com.melverio.game.sprite.Label;
import com.melverio.game.sprite.MapSprite;
import com.melverio.game.standin.City;
import com.melverio.game.standin.GameServer;
import com.melverio.game.standin.RecordingGL10;

import java.lang.reflect.Field;
import java.util.HashSet;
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
 * The city drawn through the recording GL10 after login: facilities, farm bubbles, a tap on the
 * harvest bubble and the reward readout it brings, a drag of the map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityScreenTest {

	/**
	 * Created on the first start() and kept for the class, while activity and game are replaced by
	 * every start().
	 */
	private static GameServer server;
	private MiracleCityActivity activity;
	private Game game;

	private void start() throws Exception {
		if (server == null) {
			server = GameHarness.startServer();
		}
		activity = GameHarness.launchLoggedIn();
		game = activity.getGame();
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/**
	 * Texture id of the bitmap BitmapManager gives for this path and scale; the one-argument form
	 * uses 0.4, the scale the tests expect for bubble and readout images.
	 */
	private static int tex(String path, float scale) {
		return FrameReader.tex(BitmapManager.getInstance().getBitmapByPath(path, ScaleType.KeepRatio, scale));
	}

	private static int tex(String path) {
		return tex(path, 0.4F);
	}

	/**
	 * First farmland on map 1 in the given status, or null. In these frames status 2 carries the
	 * plant logo bubble and status 1 the zzz bubble.
	 */
	private static Farmland farm(int status) {
		for (Facility f : MapsModel.getInstance().getMap(1).getFacilities()) {
			if (f instanceof Farmland && ((Farmland) f).getFarmlandStatus() == status) {
				return (Farmland) f;
			}
		}
		return null;
	}

	/**
	 * The ground image is drawn with its corner at world point (gridToPixelX(0, n-1),
	 * gridToPixelY(n-1, n-1)). A world point's screen position is therefore the ground draw's x
	 * and y plus scale times its offset from that corner.
	 */
	private float[] at(List<Draw> draws, float wx, float wy) {
		int n = MapsModel.getInstance().getMap(1).getSize();
		float scale = game.getCurrentMap().getScale();
		Draw ground = draws.get(indexOf(draws, FrameReader.tex(BitmapManager.getInstance().getGroundBySize(n)), 0));
		return new float[] { ground.x + scale * (wx - GridPixelCoordinateTransform.gridToPixelX(0, n - 1)),
				ground.y + scale * (wy - GridPixelCoordinateTransform.gridToPixelY(n - 1, n - 1)) };
	}

	/**
	 * Predicts the image of a facility standing at grid (x, y): the image of width w is centred
	 * over a footprint 64*s px wide. A draw of that texture within 0.01 px is returned, or null.
	 * For s = 2 and w = 150, the image starts 11 px left of gridToPixelX(x, y+1).
	 */
	private Draw face(List<Draw> draws, Facility f, int x, int y) {
		int s = f.getSize();
		String path = "facility_" + f.getImageId() + ".png";
		float w = BitmapManager.getInstance().getBitmapByPath(path, ScaleType.KeepRatio, 1F).getWidth();
		float[] p = at(draws, GridPixelCoordinateTransform.gridToPixelX(x, y + s - 1) - (w - 64 * s) / 2,
				GridPixelCoordinateTransform.gridToPixelY(x + s - 1, y + s - 1));
		for (Draw d : draws) {
			if (d.tex == tex(path, 1F) && Math.abs(d.x - p[0]) < 0.01 && Math.abs(d.y - p[1]) < 0.01) {
				return d;
			}
		}
		return null;
	}

	private Draw face(List<Draw> draws, Facility f) {
		return face(draws, f, f.getLogicX(), f.getLogicY());
	}

	/**
	 * Down, then up 40 ms later at the same point, so nothing has moved between the two events.
	 */
	private void tap(float x, float y) {
		game.onTouch(activity.getRootView(), MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 480 - y, 0));
		game.onTouch(activity.getRootView(), MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, x, 480 - y, 0));
	}

	/**
	 * A bubble counts as over a facility when its centre x lies inside the image's width and its y
	 * is above the image's bottom edge.
	 */
	private static boolean over(Draw bubble, Draw face) {
		return bubble.cx() > face.x && bubble.cx() < face.x + face.w && bubble.y > face.y;
	}

	/**
	 * Sends the activity's handler a message with the given what code and the bundle fields the
	 * game reads. key picks the optional field that value sets: "maptype" or "mojo". Only a
	 * Boolean.FALSE value clears selfcity, whatever the key.
	 */
	private void post(int what, Farmland f, int coin, int xp, String key, Object value) {
		Bundle data = new Bundle();
		data.putInt("x", f.getLogicX());
		data.putInt("y", f.getLogicY());
		data.putInt("size", f.getSize());
		data.putInt("coin", coin);
		data.putInt("xp", xp);
		data.putBoolean("selfcity", !Boolean.FALSE.equals(value));
		data.putInt("maptype", key.equals("maptype") ? (Integer) value : 1);
		data.putInt("mojo", key.equals("mojo") ? (Integer) value : 0);
		Message msg = activity.getHandler().obtainMessage(what);
		msg.setData(data);
		msg.sendToTarget();
		GameHarness.idle();
	}

	/**
	 * Reads the activity's static _soundPool by reflection and asks its Robolectric shadow whether
	 * the resource was played.
	 */
	private static boolean played(int sound) throws Exception {
		Field f = MiracleCityActivity.class.getDeclaredField("_soundPool");
		f.setAccessible(true);
		return shadowOf((SoundPool) f.get(null)).wasResourcePlayed(sound);
	}

	@Test
	public void a_frameShowsFacilitiesAndFarmBubbles() throws Exception {
		start();
		List<Draw> draws = frame(game);
		GameHarness.screenshot(activity.getRootView(), "city");
		for (Facility f : MapsModel.getInstance().getMap(1).getFacilities()) {
			assertTrue(f.getName(), face(draws, f) != null);
		}
		// Two harvest_box bubbles are drawn. The one just before the plant logo sits over the
		// status 2 farm, and the one just before zzz sits over the status 1 farm.
		int box = tex("harvest_box.png");
		assertEquals(2, count(draws, box));
		int i = indexOf(draws, tex("logo_" + farm(2).getPlant().getConfig().getFid() + ".png"), 0);
		assertEquals(box, draws.get(i - 1).tex);
		assertTrue(over(draws.get(i - 1), face(draws, farm(2))));
		i = indexOf(draws, tex("zzz.png"), 0);
		assertEquals(box, draws.get(i - 1).tex);
		assertTrue(over(draws.get(i - 1), face(draws, farm(1))));
	}

	@Test
	public void b_tapOnTheHarvestBubbleHarvestsAndShowsTheReadout() throws Exception {
		start();
		Farmland ripe = farm(2);
		City city = server.getCity(UserModel.getInstance().getUser().getPassport());
		long coin = city.getCoin();
		List<Draw> draws = frame(game);
		Draw bubble = draws.get(indexOf(draws, tex("logo_" + ripe.getPlant().getConfig().getFid() + ".png"), 0) - 1);
		// A tap at the bubble centre harvests; the wait draws frames until the coins readout
		// appears.
		tap(bubble.cx(), bubble.cy());
		int coins = tex("coins.png");
		GameHarness.waitFor(() -> indexOf(frame(game), coins, 0) >= 0);
		List<Draw> first = FrameReader.read();
		// The frame span times are summed below as the readout's age.
		long total = game.getLastSpanTime();

		assertEquals(Facility.STATUS_CONSIST_WITH_SERVER, ripe.getStatus());
		assertEquals(Farmland.STATUS_IS_IDLE, ripe.getFarmlandStatus());
		// The ripe farm gives 30 coins, which must show on the server, in the client model and as
		// the +30 readout; exp must match on both sides.
		assertEquals(coin + 30, city.getCoin());
		assertEquals(city.getCoin(), CurrencyModel.getInstance().getCurrency().getCoin());
		assertEquals(city.getExp(), UserModel.getInstance().getUser().getExp());
		assertTrue(played(R.raw.harvest_farm));
		int i = indexOf(first, coins, 0);
		// The coins icon starts at the screen x of grid corner (x, y+1) at world y 0.
		assertEquals(at(first, GridPixelCoordinateTransform.gridToPixelX(ripe.getLogicX(), ripe.getLogicY() + 1), 0)[0],
				first.get(i).x, 0.01);
		assertEquals("+30", digits(first, i + 1));
		assertEquals("+10", digits(first, indexOf(first, tex("xp.png"), 0) + 1));
		// The harvested farm now shows zzz too, so two zzz bubbles are drawn.
		assertEquals(2, count(first, tex("zzz.png")));
		GameHarness.screenshot(new View(activity), "city_harvested");

		long time = game.getLastSpanTime(), shown = -1, before = -1;
		float y = -1e9F;
		draws = first;
		// Follows the readout every 200 ms. It must rise in each frame, stay through the first
		// frame whose summed time reaches 3000 ms, and be gone in the next.
		for (int c = i; c >= 0; c = indexOf(draws, coins, 0)) {
			assertTrue(draws.get(c).y > y);
			y = draws.get(c).y;
			before = shown;
			shown = time;
			Thread.sleep(200);
			draws = frame(game);
			time += game.getLastSpanTime();
		}
		assertTrue(before < 3000 && shown >= 3000);

		// A second readout for the same farm must reuse the digit textures: the frame uploads no
		// texture, and the texture after the coins icon is the same.
		post(100, ripe, 30, 10, "", null);
		draws = frame(game);
		assertEquals(0, RecordingGL10.count("glTexImage2D"));
		assertEquals(first.get(i + 1).tex, draws.get(indexOf(draws, coins, 0) + 1).tex);
	}

	@Test
	public void c_helpSpriteAndLabelDrawTheirImages() throws Exception {
		start();
		HelpSprite help = new HelpSprite(game, "water_farm.png", "reward_num.png", 22, 26);
		help.update(0);
		// The help sprite is updated again after the friend model has water left, so it draws that
		// count.
		GameHarness.waitFor(() -> FriendModel.getInstance().getLeftWaterCount() > 0);
		help.update(0);
		// Clears the recorded calls so read() returns only the two draws that follow.
		RecordingGL10.calls.clear();
		help.draw(RecordingGL10.create());
		new Label("logo_1.png", ScaleType.KeepRatio, 1F).draw(RecordingGL10.create());
		List<Draw> draws = FrameReader.read();
		assertEquals(tex("water_farm.png", 1F), draws.get(0).tex);
		assertEquals(String.valueOf(FriendModel.getInstance().getLeftWaterCount()), digits(draws, 1));
		// The count's digits start at 0.55 of the help image's width.
		assertEquals(draws.get(0).w * 0.55F, draws.get(1).x, 0.01);
		assertEquals(tex("logo_1.png", 1F), draws.get(draws.size() - 1).tex);
	}

	@Test
	public void d_bubbleRules() throws Exception {
		start();
		int zzz = tex("zzz.png");
		List<Draw> draws = frame(game);
		assertEquals(2, count(draws, zzz));
		HashSet<Float> heights = new HashSet<>();
		// The zzz bubble bobs: over six frames 30 ms apart, its y takes more than one value.
		for (int k = 0; k < 6; k++) {
			Thread.sleep(30);
			List<Draw> f = frame(game);
			heights.add(f.get(indexOf(f, zzz, 0) - 1).y);
		}
		assertTrue(heights.size() > 1);

		Facility decor = null;
		for (Facility f : MapsModel.getInstance().getMap(1).getFacilities()) {
			decor = f instanceof Decor ? f : decor;
		}
		Draw face = face(draws, decor);
		// A tap on the decor sets the MapSprite state to 20 and hides every harvest bubble. A tap
		// at (790, 10) brings the state back to 0 and the bubbles back.
		tap(face.cx(), face.cy());
		assertEquals(20, MapSprite.getState());
		draws = frame(game);
		assertEquals(0, count(draws, tex("harvest_box.png")));
		tap(790, 10);
		assertEquals(0, MapSprite.getState());
		assertEquals(2, count(frame(game), zzz));

		Farmland farm = farm(1);
		// For one frame the farm's position is marked invalid, with its last valid x three tiles
		// left; both are restored before the checks. That frame shows an image at the last valid
		// place with its first colour component 0.5 and full alpha. It also shows a
		// half-transparent size overlay just before the farm's own image, and the farm has lost
		// its zzz bubble.
		Field valid = Facility.class.getDeclaredField("_positionValid");
		valid.setAccessible(true);
		valid.set(farm, false);
		farm.setLastValidLogicX(farm.getLogicX() - 3);
		draws = frame(game);
		valid.set(farm, true);
		farm.setLastValidLogicX(farm.getLogicX());
		Draw ghost = face(draws, farm, farm.getLogicX() - 3, farm.getLogicY());
		assertTrue(ghost.color[0] == 0.5F && ghost.color[3] == 1F);
		int red = indexOf(draws, FrameReader.tex(BitmapManager.getInstance().getBitmapBySize(farm.getSize())), 0);
		assertEquals(0.5F, draws.get(red).color[3], 0);
		assertEquals(face(draws, farm), draws.get(red + 1));
		assertEquals(1, count(draws, zzz));
	}

	@Test
	public void e_readoutRules() throws Exception {
		start();
		int coins = tex("coins.png");
		frame(game);
		// No readout is drawn when maptype is 2 or when selfcity is false.
		post(100, farm(1), 5, 1, "maptype", 2);
		post(100, farm(1), 5, 1, "", false);
		assertEquals(-1, indexOf(frame(game), coins, 0));

		// With xp 0 no xp icon appears; the two coin readouts both show, and the negative mojo
		// reads -5.
		post(100, farm(1), 5, 0, "", null);
		frame(game);
		post(101, farm(1), 7, 0, "mojo", -5);
		List<Draw> draws = frame(game);
		int i = indexOf(draws, coins, 0);
		assertEquals("+5", digits(draws, i + 1));
		assertEquals("+7", digits(draws, indexOf(draws, coins, i + 1) + 1));
		assertEquals("-5", digits(draws, indexOf(draws, tex("mojo.png"), 0) + 1));
		assertEquals(-1, indexOf(draws, tex("xp.png"), 0));
		assertTrue(played(R.raw.harvest_coin));
	}

	@Test
	public void f_aDragBringsTheFarCornerIntoViewAndIsNoTap() throws Exception {
		start();
		// Keeps the non-farmland facility with the largest x - y, which stands furthest right on
		// screen; among equals, the first found stays.
		Facility corner = null;
		for (Facility f : MapsModel.getInstance().getMap(1).getFacilities()) {
			int x = f.getLogicX() - f.getLogicY();
			corner = f instanceof Farmland || corner != null && x <= corner.getLogicX() - corner.getLogicY() ? corner : f;
		}
		Draw far = face(frame(game), corner);
		assertTrue(far.x + far.w > 800);
		// A 200 px drag to the left brings the facility fully into view without selecting it; a
		// tap on it then selects it.
		drag(far.cx(), far.cy(), -200);
		assertEquals(0, MapSprite.getState());
		far = face(frame(game), corner);
		assertTrue(far.x + far.w < 800);
		tap(far.cx(), far.cy());
		assertEquals(20, MapSprite.getState());
		// An 800 px drag stops at the map's limit, which puts world x 32n at screen x 800.
		drag(400, 240, -800);
		assertEquals(800, at(frame(game), 32 * MapsModel.getInstance().getMap(1).getSize(), 0)[0], 0.01);
	}

	/**
	 * Down, one move by dx, then up, 20 ms apart; the move is what sets this apart from tap.
	 */
	private void drag(float x, float y, float dx) {
		game.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 480 - y, 0));
		game.onTouch(null, MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x + dx, 480 - y, 0));
		game.onTouch(null, MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, x + dx, 480 - y, 0));
	}
}
