package com.melverio.game.mcity.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.melverio.game.GameHarness;
import com.melverio.game.mcity.R;
import com.melverio.game.standin.City;
import com.melverio.game.standin.GameServer;

import java.util.Arrays;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/**
 * A new user registers once; the tests queue requests together, move the server's day and break the server.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RequestControllerTest {

	private static GameServer server;
	private static City city;
	private static PostedMessages posted;
	private static Farmland ripe, idle;

	@Before
	public void register() throws Exception {
		// The static fields keep their values between tests, so registration runs only once and
		// every later @Before returns here.
		if (server != null) {
			return;
		}
		server = GameHarness.startServer();
		posted = PostedMessages.launchLoggedIn();
		city = server.getCity(UserModel.getInstance().getUser().getPassport());
		// The loop keeps the last harvestable farm as ripe and the last other farm as idle; the
		// tests below need both to exist.
		for (Farmland farm : FarmlandsModel.getInstance().getFarmlandList()) {
			if (farm.canHarvest()) {
				ripe = farm;
			} else {
				idle = farm;
			}
		}
		// Waits until the day's water count has loaded as 10, the value b_ expects the daily
		// refresh to bring back.
		GameHarness.waitFor(() -> FriendModel.getInstance().getLeftWaterCount() == 10);
	}

	@Test
	public void a_harvestsQueuedTogetherGoAsOneBatchEachWithItsOwnResult() {
		// idle is planted only on the client, so its harvest is expected to be refused with one
		// farm-harvested tip, while the 30 coins come from ripe alone.
		idle.plant(ripe.getPlant());
		long coins = city.getCoin();
		harvestTogether(ripe, idle);
		GameHarness.waitFor(() -> idle.getStatus() == Facility.STATUS_CONSIST_WITH_SERVER);
		// Both harvests must appear in a single logged batch entry, yet each one gets its own
		// result.
		assertEquals("batch:harvestFarm,harvestFarm", server.getCalls().get(server.getCalls().size() - 1));
		assertEquals(coins + 30, city.getCoin());
		assertNull(ripe.getPlant());
		assertEquals(1, posted.of(100).size());
		assertEquals(Arrays.asList(posted.tip(R.string.error_farm_havested)), posted.tips());
	}

	@Test
	public void b2_aBlockingLoginTakesItsNewSession() throws Exception {
		User user = UserModel.getInstance().getUser();
		RequestController controller = RequestController.getInstance();
		controller.login(2, user.getPassport(), user.getPassword(), UserModel.getInstance().getVersionCode());
		assertEquals(0, ((Object[]) controller.sendCommend("Gift.php", "getLuckyWheelLeftCount", null))[0]);
	}

	@Test
	public void b_serverDayChangeRunsTheDailyRefresh() throws Exception {
		RequestController controller = RequestController.getInstance();
		long difference = controller.getTimeDifference();
		long now = System.currentTimeMillis();
		// The offset is 500 ms more than minus the time left until the next multiple of 86400000:
		// with now at 3.25 days it is -0.75 days + 500 ms. The 800 ms sleep lets those 500 ms run
		// out with 300 ms to spare, so the next request crosses the server's day.
		controller.setTimeDifference(now - (now / 86400000L + 1) * 86400000L + 500);
		Thread.sleep(800);
		int calls = server.getCalls().size();
		GiftsModel.getInstance().loadLuckyWheelLeftCount();
		// Only five new calls are awaited here; the sixth, getLeftWaterCount, is covered by the
		// wait for the count to return to 10 before all six are compared.
		GameHarness.waitFor(() -> server.getCalls().size() >= calls + 5);
		// Restores the real offset, so later tests stay within one server day.
		controller.setTimeDifference(difference);
		assertEquals(0, FriendModel.getInstance().getLeftWaterCount());
		GameHarness.waitFor(() -> FriendModel.getInstance().getLeftWaterCount() == 10);
		assertEquals(Arrays.asList("getLuckyWheelLeftCount", "showOpenGiftChance", "getLuckyWheelLeftCount",
				"updateDailyMissions", "loadFreeCrystalListNew", "getLeftWaterCount"), server.getCalls().subList(calls, calls + 6));
		assertFalse(FreeCrystalsModel.getInstance().getFreeCrystalsDatas().isEmpty());
		assertEquals(0, posted.of(502).size());
	}

	@Test
	public void c_aShortBatchOrANetworkFailureFailsEveryTaskInFlight() {
		// After a_, neither farm should hold a plant on the server, so this plant is again made on
		// the client only.
		ripe.plant(idle.getPlant());
		// Clears the recorder, so tips() returns only what this test causes.
		posted.list.clear();
		int logs = server.getClientLogs().size();
		// The server now drops the last result of a batch, which makes the batch short.
		server.setDropLastBatchResult(true);
		harvestTogether(ripe, idle);
		GameHarness.waitFor(() -> idle.getStatus() == Facility.STATUS_CONSIST_WITH_SERVER);
		server.setDropLastBatchResult(false);
		// Both farms must be consistent with the server again, even though their tasks failed.
		assertEquals(Facility.STATUS_CONSIST_WITH_SERVER, ripe.getStatus());
		String system = posted.tip(R.string.error_system_error);
		assertEquals(Arrays.asList(system), posted.tips());
		GameHarness.waitFor(() -> server.getClientLogs().size() > logs);
		// The failed batch is reported back through the client log, with code -5.
		assertEquals(-5, server.getClientLogs().get(logs).errorCode());

		posted.list.clear();
		// With the server stopped, each request fails as a network error.
		server.stop();
		harvestTogether(ripe, idle);
		GameHarness.waitFor(() -> idle.getStatus() == Facility.STATUS_CONSIST_WITH_SERVER);
		assertEquals(Facility.STATUS_CONSIST_WITH_SERVER, ripe.getStatus());
		ErrorHandler.getInstance().reportClientError("loadMapInfo", -3, null);
		FarmlandsModel.getInstance().harvestFarm(ripe);
		GameHarness.waitFor(() -> ripe.getStatus() == Facility.STATUS_CONSIST_WITH_SERVER);
		String network = posted.tip(R.string.error_network_failed);
		// Tips are recorded in posting order, so this list checks their order as well as their
		// count.
		assertEquals(Arrays.asList(network, network, system, network), posted.tips());
	}

	/**
	 * Holds the request thread on a first request while the harvests are queued behind it.
	 */
	private static void harvestTogether(Farmland... farms) {
		// Holding this monitor keeps the request thread from taking the lucky-wheel request until
		// both harvests are queued behind it.
		synchronized (RequestController.getInstance()) {
			GiftsModel.getInstance().loadLuckyWheelLeftCount();
			for (Farmland farm : farms) {
				FarmlandsModel.getInstance().harvestFarm(farm);
			}
		}
	}
}
