/*
 * Exercises the parts of the model layer that depend on a logged-in session, all sharing one
 * login. logIn runs before each test, but only its first call starts the game server, creates a
 * saved account, seeds its preferences and launches the activity. The server, the account's city
 * and the recorder of posted messages stay in static fields for every test. Name-ascending order
 * with letter prefixes fixes the sequence, so later tests see whatever state earlier ones left.
 * The server is stopped once after the class.
 */
package com.melverio.game.mcity.model;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.appsflyer.AppsFlyerLib;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.melverio.framework.billing.PurchaseManager;
import com.melverio.game.GameHarness;
import com.melverio.game.mcity.R;
import com.melverio.game.standin.City;
import com.melverio.game.standin.GameServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An existing account logs in once, with the preferences a previous run saved.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginDrivenPartsTest {

	/**
	 * Referrer seeded in the preferences before launch. g_ expects it at the server after login,
	 * and its utm_source and utm_medium give the "a/b" in the analytics label checked in c_.
	 */
	private static final String REF = "utm_source=a&utm_medium=b&x=1";
	private static GameServer server;
	private static City city;
	private static PostedMessages posted;
	/**
	 * Read by the server's isPaid override and written by the test thread, hence volatile; it
	 * decides whether a purchase verifies.
	 */
	private static volatile boolean paid;

	@Before
	public void logIn() throws Exception {
		// Later calls find the server already started and reuse the same session.
		if (server == null) {
			server = GameHarness.start(new GameServer(0) {
				@Override
				protected boolean isPaid(String signature, String signedData) {
					return paid;
				}
			});
			server.addAccount("saved@example.com", "5f4dcc3b5aa765d61d8327deb882cf99", "Saved", 4);
			// The saved passport and password match the account just created, so the launch logs
			// in as that account.
			RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit().putString("pp", "saved@example.com")
					.putString("pw", "5f4dcc3b5aa765d61d8327deb882cf99").commit();
			// The free-crystals tip stamp is set 25 × 3,600,000 ms, or 25 hours, in the past; g_
			// checks it has been rewritten to within the last hour.
			RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit().putBoolean("anim", false)
					.putBoolean("has_friend", true).putLong("last_stamp", 1234L).putString("ref", REF)
					.putLong("free_crystals_tip_stamp", System.currentTimeMillis() - 25 * 3600000L).commit();
			posted = PostedMessages.launchLoggedIn();
			city = server.getCity("saved@example.com");
		}
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void a_freeCrystalOfferRememberedThenInstalledIsClaimedOnce() {
		FreeCrystalsModel model = FreeCrystalsModel.getInstance();
		// Message 502 arrives once the offer list has loaded, here with two offers.
		GameHarness.waitFor(() -> posted.of(502).size() == 1);
		assertEquals(2, model.getFreeCrystalsDatas().size());
		model.onDownloadClicked(model.getFreeCrystalsDatas().get(0));
		SharedPreferences fr = posted.activity.getSharedPreferences("fr", 0);
		// Clicking download remembers the offer as its cid and package name joined by #.
		assertEquals("1#com.melverio.game.partner", fr.getString("download", null));

		PackageInfo info = new PackageInfo();
		info.packageName = "com.melverio.game.partner";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		// After the remembered package is installed through Robolectric's package manager shadow
		// and the list is reloaded, the offer is claimed. Message 124 carries 10, and the list
		// drops to the one offer with cid 2. The remembered download is cleared, the city's gold
		// is 30 and no second 502 is posted.
		shadowOf(posted.activity.getPackageManager()).installPackage(info);
		model.loadFreeCrystalsList();
		GameHarness.waitFor(() -> posted.of(124).size() == 1);
		assertEquals(asList(10, 1, 2, null, 30L, 1), asList(posted.of(124).get(0).arg1, model.getFreeCrystalsDatas().size(),
				model.getFreeCrystalsDatas().get(0).cid,
				fr.getString("download", null), city.getGold(), posted.of(502).size()));

		// A second claim is refused by the server with the already-got tip, and the gold stays at
		// 30.
		model.getFreeCrystals(1);
		GameHarness.waitFor(() -> posted.tips().contains(posted.tip(R.string.error_server_free_crystal_has_got)));
		assertEquals(30L, city.getGold());
	}

	@Test
	public void b_avatarsComeWithTheLoginWithoutUnknownIds() {
		AvatarsModel model = AvatarsModel.getInstance();
		Avatar builder = model.getAvatar(2);
		// The login delivered two avatars and none with id 3.
		assertEquals(asList(2, 2, "Builder", 2, 1, null), asList(model.getAvatarList().size(), model.getAvatar(1).getCount(),
				builder.getName(), builder.getImageId(), builder.getCount(), model.getAvatar(3)));
		// Each pair is id then count. After loading, id 9 is left out, id 3 has count 4 and the
		// list holds only that one avatar.
		model.loadAvatars(new Object[] { 0, new Object[] { new Object[] { 9, 1 }, new Object[] { 3, 4 } } });
		assertEquals(asList(1, null, 4), asList(model.getAvatarList().size(), model.getAvatar(9), model.getAvatar(3).getCount()));
	}

	@Test
	public void c_purchaseIsConfirmedOnlyWhenTheServerVerifiesIt() {
		BillingBridge bridge = BillingBridge.getInstance(posted.activity);
		List<String[]> confirmed = PurchaseManager.instance().confirmations;
		long nonce = nonce(bridge);
		// While paid is false the server is asked to verify, but no confirmation results. The same
		// nonce then succeeds once paid is true, so a failed verification leaves the nonce usable.
		bridge.verifyPurchase("sig", signedData(nonce, "order-1"));
		GameHarness.waitFor(() -> server.getCalls().contains("verifyPurchaseNew"));
		paid = true;
		bridge.verifyPurchase("sig", signedData(nonce, "order-1"));
		GameHarness.waitFor(() -> confirmed.size() > 0);
		assertArrayEquals(new String[] { "newcrystal1", "order-1" }, confirmed.get(0));
		// A confirmed purchase also records a Google Analytics event for the crystal shop,
		// labelled with the referrer's source and medium. It also records an AppsFlyer purchase
		// with revenue 2.99 for the same product.
		GoogleAnalyticsTracker.Event event = GoogleAnalyticsTracker.events.get(GoogleAnalyticsTracker.events.size() - 1);
		AppsFlyerLib.Event purchase = AppsFlyerLib.events.get(0);
		assertEquals(asList("crystal shop", "a/b, Crystal: 30", "af_purchase", "2.99", "newcrystal1"), asList(event.category,
				event.label, purchase.name, purchase.values.get("af_revenue"), purchase.values.get("af_content_id")));

		nonce = nonce(bridge);
		// A nonce removed before use must not confirm the order.
		bridge.removeNonce(nonce);
		bridge.verifyPurchase("sig", signedData(nonce, "order-2"));
		// Requesting and awaiting one more nonce gives the rejected request a full round trip
		// before the count is checked; paid is reset for the tests that follow.
		nonce(bridge);
		paid = false;
		assertEquals(1, confirmed.size());
	}

	@Test
	public void d_clientErrorsAreUploadedExceptNetworkVersionAndName() {
		// Uploads are counted from the current total because the server's log list also holds
		// entries from earlier tests; clearing posted keeps only this test's tips.
		int logs = server.getClientLogs().size();
		posted.list.clear();
		ErrorHandler.getInstance().reportClientError("loadMapInfo", -3, new IllegalStateException("boom"));
		// Of these five reports only two reach the server: the -3 with its exception trace and the
		// -5 without one. The -2, -6 and -7 reports are not uploaded, and three tips are shown in
		// all.
		for (int code : new int[] { -2, -6, -7, -5 }) {
			ErrorHandler.getInstance().reportClientError("f" + code, code, null);
		}
		GameHarness.waitFor(() -> server.getClientLogs().size() >= logs + 2);
		GameServer.ClientLog first = server.getClientLogs().get(logs), second = server.getClientLogs().get(logs + 1);
		// Each upload carries the device model and SDK level of the test environment.
		assertEquals(asList("loadMapInfo", -3, Build.MODEL, 35, "f-5", null), asList(first.function(), first.errorCode(),
				first.model(), first.sdk(), second.function(), second.trace()));
		assertTrue(first.trace().contains("IllegalStateException: boom"));
		String system = posted.tip(R.string.error_system_error);
		assertEquals(asList(system, posted.tip(R.string.error_network_failed), system), posted.tips());
	}

	@Test
	public void e_warehouseLoadsGroupedAndADeliveredBuildingJoinsIt() {
		Warehouse warehouse = WarehouseModel.getInstance().getWarehouse();
		// Keys read as id, level and count per group; at login the warehouse holds two id-2
		// level-1 buildings.
		assertEquals("2.1x2 | 1 | 1 1", keys(warehouse));
		UserModel.getInstance().changeUserPhoto(3);
		UserModel.getInstance().changeName("Mayor Ann");
		// After the photo and name changes, message 45 arrives with arg2 2 and the warehouse holds
		// a third id-2 level-1 building.
		GameHarness.waitFor(() -> posted.of(45).size() == 1);
		assertEquals(2, posted.of(45).get(0).arg2);
		assertEquals("2.1x3 | 1 | 1 1", keys(warehouse));
	}

	@Test
	public void f_warehouseGroupsSortsFindsAndCountsNormalFarmland() {
		FarmlandConfig normal = ConfigsModel.getInstance().getFarmlandConfig(1);
		// A second farmland config under id 2; farmlands built from it are not counted as normal.
		FarmlandConfig magic = new FarmlandConfig(2, "Magic", 2, 0, 5, 0, false, 0, 0, 1000, true, 100, 0, 2);
		Decor d5 = decor(21, 5);
		Building b22 = building(12, 2, 2);
		Farmland f1 = new Farmland(31, 1, 0, normal, 3);
		Warehouse w = new Warehouse(list(building(13, 3, 1), b22, building(11, 2, 1), building(10, 2, 1)),
				list(d5, decor(22, 1), decor(23, 5)), list(new Farmland(32, 2, 0, magic, 3), f1, new Farmland(33, 1, 0, normal, 3)));
		// Buildings are grouped and sorted by id and level, decors and farmlands by id alone,
		// whatever the input order; two of the three farmlands count as normal.
		assertEquals("2.1x2 2.2 3.1 | 1 5x2 | 1x2 2 2", keys(w));
		// getBuilding looks up a sid among buildings only, so decor sid 21 gives null.
		// getNextBuilding and getNextDecor return the first item with the same id, and for
		// buildings the same level, or null when there is none.
		assertEquals(asList(b22, null, b22, null, null, d5, null), asList(w.getBuilding(12), w.getBuilding(21),
				w.getNextBuilding(building(9, 2, 2)), w.getNextBuilding(building(9, 2, 3)), w.getNextBuilding(building(9, 1, 1)),
				w.getNextDecor(decor(9, 5)), w.getNextDecor(decor(9, 3))));

		w.addBuilding(building(14, 2, 3));
		w.addBuilding(building(15, 1, 1));
		w.addBuilding(building(16, 2, 1));
		w.addDecor(decor(24, 3));
		w.addFarmland(new Farmland(34, 2, 0, magic, 3));
		w.addFarmland(new Farmland(35, 1, 0, normal, 3));
		// Added items join their existing group or open a new group in sorted position.
		assertEquals("1.1 2.1x3 2.2 2.3 3.1 | 1 3 5x2 | 1x3 2x2 3", keys(w));
		// removeBuilding drops a single building, while removeBuildings(2, 1) drops the whole id-2
		// level-1 group, sid 10 included. Removing f1 twice lowers the id-1 farmlands and the
		// normal count by one only.
		w.removeBuilding(b22);
		w.removeBuildings(2, 1);
		w.removeFarmland(f1);
		w.removeFarmland(f1);
		assertEquals("1.1 2.3 3.1 | 1 3 5x2 | 1x2 2x2 2 null", keys(w) + " " + w.getBuilding(10));
		// removeFarmlands(1) drops every id-1 farmland, leaving the two id-2 farmlands and a
		// normal count of 0.
		w.removeFarmlands(1);
		assertEquals("2x2 0", keys(w.getFarmlands()) + " " + w.getNormalFarmlandCount());
	}

	@Test
	public void g_savedPreferencesAreReadBackAndTheReferrerGoesWithEveryLogin() {
		SharedPreferences data = posted.activity.getSharedPreferences("data", 0);
		long stamp = PreferencesStore.getFreeCrystalsTipStamp();
		// The getters return the values seeded before launch, with last_stamp read as the
		// new-version tip stamp; the seeded referrer reached the server with the first login.
		assertEquals(asList(false, true, 1234L, REF, stamp), asList(PreferencesStore.getAnim(), PreferencesStore.getHasFriend(),
				PreferencesStore.getNewVersionTipStamp(), city.getReferrer(), data.getLong("free_crystals_tip_stamp", 0)));
		// The seeded 25-hour-old tip stamp has been replaced by one from within the last hour.
		assertTrue(stamp > System.currentTimeMillis() - 3600000L);

		String ref = "utm_source=c&utm_medium=d&y=2";
		PreferencesStore.saveAnim(true);
		PreferencesStore.saveHasFriend(false);
		PreferencesStore.saveNewVersionTipStamp(5678L);
		PreferencesStore.saveReferrerString(posted.activity, ref);
		// Each save writes the same key the seed used, in the "data" preferences.
		assertEquals(asList(true, false, 5678L, ref), asList(data.getBoolean("anim", false), data.getBoolean("has_friend", true),
				data.getLong("last_stamp", 0), data.getString("ref", null)));
		// A second login sends the newly saved referrer to the server.
		UserModel.getInstance().login();
		GameHarness.waitFor(() -> UserModel.getInstance().getStatus() == UserModel.STATUS_LOGIN_SUCEEDED);
		assertEquals(ref, city.getReferrer());
	}

	private static long nonce(BillingBridge bridge) {
		// A one-element array lets the callback lambda write the value. Because the wait is for a
		// non-zero value, a nonce of 0 would look like no answer.
		long[] nonce = new long[1];
		bridge.getVerifyNonce(n -> nonce[0] = n);
		GameHarness.waitFor(() -> nonce[0] != 0);
		return nonce[0];
	}

	private static String signedData(long nonce, String orderId) {
		// Purchase data as JSON: the nonce and one order for product newcrystal1.
		return "{\"nonce\":" + nonce + ",\"orders\":[{\"orderId\":\"" + orderId + "\",\"productId\":\"newcrystal1\"}]}";
	}

	@SafeVarargs
	private static <T> ArrayList<T> list(T... items) {
		// Copied into an ArrayList, which, unlike the fixed-size asList view, can grow and shrink.
		return new ArrayList<>(asList(items));
	}

	private static Decor decor(long sid, int did) {
		// Every decor uses decor config 1, whatever its did.
		return new Decor(sid, did, 0, ConfigsModel.getInstance().getDecorConfig(1), 3);
	}

	private static Building building(long sid, int bid, int level) {
		// Each building uses the config matching its bid.
		return new Building(sid, bid, 0, level, 0, ConfigsModel.getInstance().getBuildingConfig(bid), 3, 0L);
	}

	/** Groups as id(.level)(xcount); buildings | decors | farmlands and the normal-farmland count. */
	private static String keys(Warehouse w) {
		return keys(w.getBuildings()) + " | " + keys(w.getDecors()) + " | " + keys(w.getFarmlands()) + " "
				+ w.getNormalFarmlandCount();
	}

	private static String keys(List<? extends List<? extends Facility>> groups) {
		// Each group is written as its first item's id, with .level added for buildings and xN
		// when it holds more than one item; an empty group would throw on get(0).
		StringBuilder sb = new StringBuilder();
		for (List<? extends Facility> group : groups) {
			Facility first = group.get(0);
			sb.append(sb.length() > 0 ? " " : "").append(first.getId());
			sb.append(first instanceof Building ? "." + ((Building) first).getLevel() : "");
			sb.append(group.size() > 1 ? "x" + group.size() : "");
		}
		return sb.toString();
	}
}
