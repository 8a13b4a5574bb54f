/*
 * Builds the in-game panels on a launched activity at an 800 by 480 landscape screen and checks
 * their margins, sizes, text sizes and pressed-state images, then fills in sample text and saves a
 * screenshot of each. Every test first calls start, which starts the game server once and launches
 * a new activity. Each test then asks a layout singleton or factory method to fill its panel into
 * the activity's root view. The helpers share no state: assertBox reads layout params, text checks
 * and sets a text view, and color with assertPressedDiffers samples the current drawable's bitmap.
 * The last test reruns the building panels at hdpi to check where they are placed against the
 * given point.
 */
package com.melverio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melverio.game.layout.BuildingHelpInfoLayout;
import com.melverio.game.layout.BuildingInfoLayout;
import com.melverio.game.layout.LevelImageView;
import com.melverio.game.layout.MiracleLayout;
import com.melverio.game.layout.MojoMarketLayout;
import com.melverio.game.mcity.R;
import com.melverio.game.mcity.ui.MiracleCityActivity;
import com.melverio.game.standin.GameServer;

import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The panels whose windows are not in the files, each built through its own entry point on the
 * running program and pictured.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PanelsTest {

	/**
	 * Kept in a static field across tests, so start launches the server only when it finds none
	 * running.
	 */
	private static GameServer _server;

	/**
	 * Ensures the game server is running, then launches a fresh activity through the harness for
	 * the calling test.
	 */
	private static MiracleCityActivity start() throws Exception {
		if (_server == null) {
			_server = GameHarness.startServer();
		}
		return GameHarness.launch();
	}

	/**
	 * Samples the pixel at the horizontal middle of the second row from the bottom of the bitmap
	 * the image view currently shows. getCurrent picks the state-dependent drawable, so pressing
	 * the view can change the result. The view must be an ImageView whose current drawable is a
	 * BitmapDrawable, or the casts throw.
	 */
	private static int color(View v) {
		Drawable d = ((ImageView) v).getDrawable().getCurrent();
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() - 2);
	}

	/**
	 * Compares the sampled color before and during the pressed state, then releases the view so a
	 * later screenshot shows it unpressed.
	 */
	private static void assertPressedDiffers(View v) {
		int normal = color(v);
		v.setPressed(true);
		assertNotEquals(normal, color(v));
		v.setPressed(false);
	}

	/**
	 * Checks the margins and size set in the RelativeLayout params, not the laid-out position;
	 * joining all four values into one string makes a failure show them together.
	 */
	private static void assertBox(View v, int left, int top, int width, int height) {
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
		assertEquals(left + "," + top + "," + width + "," + height,
				p.leftMargin + "," + p.topMargin + "," + p.width + "," + p.height);
	}

	/**
	 * getTextSize is in pixels, so at mdpi a 19f size means 19 pixels; after the size check the
	 * sample text is set for the screenshot.
	 */
	private static TextView text(View root, int id, String s, float size) {
		TextView t = (TextView) root.findViewById(id);
		assertEquals(size, t.getTextSize(), 0.01f);
		t.setText(s);
		return t;
	}

	@Test
	public void crystalShopBuildsWithSixCells() throws Exception {
		MiracleCityActivity activity = start();
		// The full-screen shop must land in the root view and cover all 800 by 480 pixels.
		RelativeLayout shop = MojoMarketLayout.getLayout().fillUpInParent(activity, activity.getRootView(),
				activity.getGameLayout());
		assertTrue(shop == activity.getRootView().findViewById(R.id.id_mojo_market));
		assertBox(shop, 0, 0, 800, 480);
		int[][] ids = {
				{ R.id.id_mojo_bg_1, R.id.id_mojo_icon_1, R.id.id_mojo_num_1, R.id.id_mojo_price_1, R.id.id_mojo_buy_1 },
				{ R.id.id_mojo_bg_2, R.id.id_mojo_icon_2, R.id.id_mojo_num_2, R.id.id_mojo_price_2, R.id.id_mojo_buy_2 },
				{ R.id.id_mojo_bg_3, R.id.id_mojo_icon_3, R.id.id_mojo_num_3, R.id.id_mojo_price_3, R.id.id_mojo_buy_3 },
				{ R.id.id_mojo_bg_4, R.id.id_mojo_icon_4, R.id.id_mojo_num_4, R.id.id_mojo_price_4, R.id.id_mojo_buy_4 },
				{ R.id.id_mojo_bg_5, R.id.id_mojo_icon_5, R.id.id_mojo_num_5, R.id.id_mojo_price_5, R.id.id_mojo_buy_5 },
				{ R.id.id_mojo_bg_6, R.id.id_mojo_icon_6, R.id.id_mojo_num_6, R.id.id_mojo_price_6, R.id.id_mojo_buy_6 } };
		// Cells alternate between two columns and step down 107 pixels per row; for i = 3 the cell
		// sits at left 436 and top 84 + 107 × 1 = 191, sized 351 by 94.
		int[] lefts = { 55, 436 };
		for (int i = 0; i < 6; i++) {
			// The cell is taken as the parent of its background view, and all five views of the
			// row must be its direct children.
			View cell = (View) shop.findViewById(ids[i][0]).getParent();
			assertBox(cell, lefts[i % 2], 84 + 107 * (i / 2), 351, 94);
			for (int id : ids[i]) {
				assertTrue(cell.findViewById(id).getParent() == cell);
			}
			text(cell, ids[i][2], String.valueOf(50 * (i + 1)), 25f);
			text(cell, ids[i][3], "$" + (i + 1) + ".99", 19f);
		}
		assertPressedDiffers(shop.findViewById(R.id.id_mojo_buy_1));
		assertPressedDiffers(shop.findViewById(R.id.id_mojo_bg_1));
		assertPressedDiffers(shop.findViewById(R.id.id_close_click));
		assertPressedDiffers(shop.findViewById(R.id.id_mojo_free));
		// The disabled free button must draw in a different color from the enabled one.
		int grey = color(shop.findViewById(R.id.id_mojo_free_dis));
		assertNotEquals(color(shop.findViewById(R.id.id_mojo_free)), grey);
		TextView email = text(shop, R.id.id_mojo_email, "help@example.com", 22.5f);
		// Measuring the same string with bold Arial from the assets and with the default bold
		// typeface shows the email view uses the asset font: the widths match the first and differ
		// from the second.
		Paint arial = new Paint(email.getPaint());
		arial.setTypeface(Typeface.create(Typeface.createFromAsset(activity.getAssets(), "arial.ttf"), Typeface.BOLD));
		assertEquals(arial.measureText("help@example.com"), email.getPaint().measureText("help@example.com"), 0.01f);
		arial.setTypeface(Typeface.DEFAULT_BOLD);
		assertNotEquals(arial.measureText("help@example.com"), email.getPaint().measureText("help@example.com"), 0.01f);
		// Left pressed so the screenshot shows the pressed buy image.
		shop.findViewById(R.id.id_mojo_buy_2).setPressed(true);
		GameHarness.screenshot(activity.getRootView(), "panel_crystal_shop");
	}

	@Test
	public void miraclePanelBuilds() throws Exception {
		MiracleCityActivity activity = start();
		RelativeLayout panel = MiracleLayout.getLayout().fillUpInParent(activity, activity.getRootView(),
				activity.getGameLayout());
		assertTrue(panel == activity.getRootView().findViewById(R.id.id_miracle));
		// At mdpi the miracle panel is a 197 by 198 box at 157, 141; the name size 35 / 2.1f below
		// comes to about 16.67 pixels.
		assertBox(panel, 157, 141, 197, 198);
		assertNotNull(panel.getBackground());
		text(panel, R.id.id_miracle_name, "Miracle", 35 / 2.1f);
		text(panel, R.id.id_miracle_level, "Level 1", 15f);
		text(panel, R.id.id_miracle_progress_text, "20%", 19f);
		text(panel, R.id.id_miracle_remain, "1h 20m left", 38 / 2.5f);
		text(panel, R.id.id_miracle_profit, "+100 coins", 38 / 2.6f);
		assertEquals(20, ((ProgressBar) panel.findViewById(R.id.id_miracle_progress_bar)).getProgress());
		assertPressedDiffers(panel.findViewById(R.id.id_miracle_upgrade));
		// Hidden so the screenshot shows the upgrade button rather than the fully-upgraded view.
		panel.findViewById(R.id.id_miracle_fully_upgrade).setVisibility(View.GONE);
		GameHarness.screenshot(activity.getRootView(), "panel_miracle");
	}

	@Test
	public void buildingInfoShowsThePointer() throws Exception {
		MiracleCityActivity activity = start();
		// The point 300, 40 places the panel at left 340, top 98.
		BuildingInfoLayout layout = BuildingInfoLayout.getLayout(300, 40);
		RelativeLayout panel = layout.fillUpInParent(activity, activity.getRootView(), activity.getGameLayout());
		assertTrue(panel == activity.getRootView().findViewById(R.id.id_building_info));
		assertBox(panel, 340, 98, 182, 285);
		int before = panel.getChildCount();
		// Showing the pointer twice adds only one child, so a repeated call does not stack arrows;
		// the arrow is the child appended after the existing ones.
		layout.showPointer(1);
		layout.showPointer(1);
		assertEquals(before + 1, panel.getChildCount());
		View arrow = panel.getChildAt(before);
		assertBox(arrow, 105, 218, 61, 61);
		assertNotNull(arrow.getAnimation());
		text(panel, R.id.id_building_name, "Bakery", 37 / 2.2f);
		text(panel, R.id.id_progress_text, "20%", 19f);
		text(panel, R.id.id_remain, "Producing", 38 / 2.5f);
		text(panel, R.id.id_producttime_now, "10 min", 19f);
		text(panel, R.id.id_profit_now, "+50 coins", 19f);
		text(panel, R.id.id_speedup_point, "3", 19f);
		assertEquals(20, ((ProgressBar) panel.findViewById(R.id.id_progress_bar)).getProgress());
		assertPressedDiffers(panel.findViewById(R.id.id_speedup));
		assertPressedDiffers(panel.findViewById(R.id.id_upgrade));
		panel.findViewById(R.id.id_fully_upgraded).setVisibility(View.GONE);
		// screenshot returns the saved file, which is decoded so exact pixels of the rendered
		// screen on row y = 161 can be checked: one color at x = 403 and another at 431 and 459.
		Bitmap shot = BitmapFactory.decodeStream(new FileInputStream(GameHarness.screenshot(activity.getRootView(),
				"panel_building_info")));
		assertEquals(0xFFFFC21C, shot.getPixel(403, 161));
		assertEquals(0xFFD9CBB0, shot.getPixel(431, 161));
		assertEquals(0xFFD9CBB0, shot.getPixel(459, 161));
	}

	@Test
	public void buildingHelpInfoBuilds() throws Exception {
		MiracleCityActivity activity = start();
		RelativeLayout panel = BuildingHelpInfoLayout.getLayout(300, 40).fillUpInParent(activity,
				activity.getRootView(), activity.getGameLayout());
		assertTrue(panel == activity.getRootView().findViewById(R.id.id_building_help_info));
		assertBox(panel, 340, 78, 182, 326);
		assertEquals(activity.getString(R.string.helpby),
				((TextView) panel.findViewById(R.id.id_building_help)).getText().toString());
		// A long helper name shows how the name field renders long text in the screenshot.
		text(panel, R.id.id_building_userid, "a_very_long_helper_name", 15f);
		text(panel, R.id.id_building_name, "Bakery", 37 / 2.2f);
		text(panel, R.id.id_progress_text, "20%", 19f);
		text(panel, R.id.id_remain, "Producing", 38 / 2.5f);
		text(panel, R.id.id_producttime_now, "10 min", 19f);
		text(panel, R.id.id_profit_now, "+50 coins", 19f);
		text(panel, R.id.id_speedup_point, "3", 19f);
		assertNotNull(((ImageView) panel.findViewById(R.id.id_building_statu)).getDrawable());
		LevelImageView stars = (LevelImageView) panel.findViewById(R.id.id_level_now);
		assertNotNull(stars);
		// Both are hidden before the screenshot is taken.
		panel.findViewById(R.id.id_upgrade).setVisibility(View.GONE);
		panel.findViewById(R.id.id_building_producing).setVisibility(View.GONE);
		GameHarness.screenshot(activity.getRootView(), "panel_building_help_info");
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-hdpi")
	public void buildingPanelsFollowThePointFlipAndClamp() throws Exception {
		MiracleCityActivity activity = start();
		RelativeLayout root = activity.getRootView();
		RelativeLayout shop = MojoMarketLayout.getLayout().fillUpInParent(activity, root, activity.getGameLayout());
		// At hdpi sizes scale by 1.5: the price text is 19 × 1.5 = 28.5 pixels, and the first cell
		// background is 527 by 141 inside its cell.
		assertBox(shop.findViewById(R.id.id_mojo_bg_1), 0, 0, 527, 141);
		assertEquals(28.5f, ((TextView) shop.findViewById(R.id.id_mojo_price_1)).getTextSize(), 0.01f);

		// Each case is point x, point y and the expected left margin. At x = 300 and 608 the panel
		// sits 50 pixels right of the point. At 610 it moves to the left of the point, ending at
		// 383, and for x = 125 the left is 0. The top stays 123 for every y tried, including 500
		// and -150.
		float[][] cases = { { 300, 40, 350 }, { 608, 40, 658 }, { 610, 40, 383 }, { 125, 500, 0 }, { 125, -150, 0 } };
		for (float[] c : cases) {
			BuildingInfoLayout info = BuildingInfoLayout.getLayout(c[0], c[1]);
			RelativeLayout panel = info.fillUpInParent(activity, root, activity.getGameLayout());
			assertBox(panel, (int) c[2], 123, 228, 356);
			if (c[2] == 0) {
				int before = panel.getChildCount();
				// In the clamped case the arrow is checked at 131, 93, size 76. Its animation is
				// then run by hand: initialized with the arrow and panel sizes, started at time 0
				// and sampled at 1000 ms, where the x translation must be -63.
				info.showPointer(0);
				View arrow = panel.getChildAt(before);
				assertBox(arrow, 131, 93, 76, 76);
				Transformation t = new Transformation();
				Animation anim = arrow.getAnimation();
				anim.initialize(76, 76, 228, 356);
				anim.getTransformation(0, t);
				anim.getTransformation(1000, t);
				float[] m = new float[9];
				t.getMatrix().getValues(m);
				assertEquals(-63, m[Matrix.MTRANS_X], 0.5f);
			}
			// Each panel is removed so the next case builds into a root without it.
			root.removeView(panel);
			RelativeLayout help = BuildingHelpInfoLayout.getLayout(c[0], c[1]).fillUpInParent(activity, root,
					activity.getGameLayout());
			// The help panel takes the same left margin as the info panel in each case but is 408
			// tall at top 98; its name text is 46 / 2.2 ≈ 20.91 pixels.
			assertBox(help, (int) c[2], 98, 228, 408);
			assertEquals(46 / 2.2f, ((TextView) help.findViewById(R.id.id_building_name)).getTextSize(), 0.01f);
			root.removeView(help);
		}
	}
}
