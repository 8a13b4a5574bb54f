// Stands in for the game server's config tables (items, levels, maps, missions, offers) served by GameServer.
package com.melverio.game.standin;

import java.util.ArrayList;
import java.util.List;

final class Configs {

	record Cond(int level, int coin, long durationMs, int exp, int[][] materials) {}

	record Produce(int level, int coin, long durationMs, int exp) {}

	record BuildingDef(int bid, String name, int size, int type, int priceType, int happiness, Cond[] conds, Produce[] produces) {
		Cond cond(int level) {
			for (Cond c : conds) {
				if (c.level() == level) {
					return c;
				}
			}
			return null;
		}

		Produce produce(int level) {
			for (Produce p : produces) {
				if (p.level() == level) {
					return p;
				}
			}
			return null;
		}
	}

	record DecorDef(int did, String name, int size, int buildCoin, int priceType, int happiness) {}

	record FarmDef(int lid, String name, int size, int buildCoin, int type) {}

	record PlantDef(int fid, long durationMs, int coin, int exp, int mojo) {}

	/** needLevel: the user level the first extension needs; each further one needs a level more. */
	record MapDef(int type, int coin, int size, int maxExtends, int needLevel) {}

	record CastleStep(int level, int mid, int needLevel) {}

	record Target(int tid, String action, int count) {}

	record MissionDef(int mid, String name, int chapter, boolean daily, Target[] targets) {}

	record Offer(int cid, String packageName, String desc, int action, int crystal, String link) {}

	static final int TYPE_NORMAL = 1;
	static final int TYPE_MANUFACTURER = 2;
	static final int TYPE_CASTLE = 3;
	static final int TYPE_ONE_KEY = 8;

	static final int PRICE_COIN = 1;
	static final int PRICE_CRYSTAL = 2;

	static final int WOOD = 1;
	static final int STONE = 2;
	static final int METAL = 3;

	private static final int[][] NO_MATERIALS = new int[0][];

	static final BuildingDef CASTLE = new BuildingDef(1, "Castle", 4, TYPE_CASTLE, PRICE_COIN, 50, new Cond[] {
			new Cond(1, 0, 0, 0, NO_MATERIALS),
			new Cond(2, 3000, 5000, 50, new int[][] { { WOOD, 20 }, { STONE, 15 }, { METAL, 10 } }),
			new Cond(3, 12000, 5000, 150, new int[][] { { WOOD, 60 }, { STONE, 50 }, { METAL, 40 } }) },
			new Produce[] { new Produce(1, 200, 3600000, 20), new Produce(2, 300, 3600000, 30),
					new Produce(3, 400, 3600000, 40) });

	static final BuildingDef COTTAGE = new BuildingDef(2, "Cottage", 2, TYPE_NORMAL, PRICE_COIN, 10, new Cond[] {
			new Cond(1, 500, 60000, 10, NO_MATERIALS),
			new Cond(2, 800, 120000, 20, new int[][] { { WOOD, 5 } }) },
			new Produce[] { new Produce(1, 60, 300000, 5), new Produce(2, 100, 300000, 8) });

	static final BuildingDef SAWMILL = new BuildingDef(3, "Sawmill", 3, TYPE_MANUFACTURER, PRICE_COIN, 5, new Cond[] {
			new Cond(1, 1000, 120000, 20, NO_MATERIALS) },
			new Produce[] { new Produce(1, 0, 600000, 5) });

	static final BuildingDef HARVEST_BELL = new BuildingDef(4, "Harvest Bell", 1, TYPE_ONE_KEY, PRICE_CRYSTAL, 0, new Cond[] {
			new Cond(1, 5, 0, 0, NO_MATERIALS) },
			new Produce[0]);

	static final List<BuildingDef> BUILDINGS = List.of(CASTLE, COTTAGE, SAWMILL, HARVEST_BELL);

	static final DecorDef FOUNTAIN = new DecorDef(1, "Fountain", 2, 300, PRICE_COIN, 20);

	static final List<DecorDef> DECORS = List.of(FOUNTAIN);

	static final FarmDef FIELD = new FarmDef(1, "Field", 2, 50, 1);

	static final List<FarmDef> FARMS = List.of(FIELD);

	static final PlantDef WHEAT = new PlantDef(1, 600000, 30, 10, 2);

	static final List<PlantDef> PLANTS = List.of(WHEAT);

	static final int[] MATERIALS = { WOOD, STONE, METAL };

	static final String[] AVATARS = { "Gardener", "Builder", "Merchant" };

	static final int PHOTO_COUNT = 5;

	/** { level, exp needed to reach it } */
	static final int[][] USER_LEVELS = { { 1, 0 }, { 2, 100 }, { 3, 300 }, { 4, 700 }, { 5, 1500 }, { 6, 3000 } };

	/** { min, max, face, rate } */
	static final int[][] HAPPINESS = { { -100000, -1, 1, 900 }, { 0, 49, 2, 950 }, { 50, 99, 3, 1000 },
			{ 100, 199, 4, 1100 }, { 200, 100000, 5, 1200 } };

	static final MapDef[] MAPS = { new MapDef(1, 1000, 30, 3, 2), new MapDef(2, 5000, 24, 3, 5) };

	static final int MAP_EXTEND_OFFSET = 2;

	static final int CASTLE_MAP_GROWTH = 4;

	static final MissionDef CASTLE_MISSION = new MissionDef(10001, "Grow the city", 2, false, new Target[] {
			new Target(1, "harvestFarm", 3), new Target(2, "extendMap", 1) });

	static final MissionDef PROFILE_MISSION = new MissionDef(31007, "Introduce yourself", 1, false, new Target[] {
			new Target(7, "modifyUseIcon", 1), new Target(8, "modifyUserName", 1) });

	static final MissionDef DAILY_MISSION = new MissionDef(20001, "Daily harvest", 0, true, new Target[] {
			new Target(1, "harvestFarm", 1) });

	static final List<MissionDef> MISSIONS = List.of(CASTLE_MISSION, PROFILE_MISSION, DAILY_MISSION);

	/** { mid, bid }: the building delivered to the warehouse when that mission completes. */
	static final int[][] MISSION_REWARD_BUILDINGS = { { PROFILE_MISSION.mid(), COTTAGE.bid() } };

	/** Castle level reached -> mission to be done first (0: none) and user level needed. */
	static final CastleStep[] CASTLE_STEPS = { new CastleStep(2, 0, 2), new CastleStep(3, CASTLE_MISSION.mid(), 5) };

	static final int[] NEW_TAB_IDS = { 2 };

	static final int[] NEW_ITEM_IDS = { HARVEST_BELL.bid() };

	static final List<Offer> OFFERS = List.of(
			new Offer(1, "com.melverio.game.partner", "Install our partner game", 1, 10,
					"market://details?id=com.melverio.game.partner"),
			new Offer(2, "com.melverio.game.mcity", "Rate this game", 2, 5,
					"market://details?id=com.melverio.game.mcity"));

	static final String FREE_CRYSTAL_SALT = "skajfao";

	static final String[] PRODUCTS = { "newcrystal1", "newcrystal2", "newcrystal3", "newcrystal4", "newcrystal5", "newcrystal6" };

	static final int[] PRODUCT_CRYSTALS = { 30, 55, 120, 190, 260, 400 };

	static final int OPEN_GIFTS_PER_DAY = 3;
	static final int OPEN_GIFT_CRYSTALS = 5;
	static final int LUCKY_WHEEL_PER_DAY = 1;
	static final int WATERINGS_PER_DAY = 10;

	static final int NAME_MIN = 2;
	static final int NAME_MAX = 16;
	static final int PASSPORT_MIN = 6;
	static final int PASSPORT_MAX = 64;

	private Configs() {
	}

	static BuildingDef building(int bid) {
		for (BuildingDef def : BUILDINGS) {
			if (def.bid() == bid) {
				return def;
			}
		}
		return null;
	}

	static DecorDef decor(int did) {
		for (DecorDef def : DECORS) {
			if (def.did() == did) {
				return def;
			}
		}
		return null;
	}

	static FarmDef farm(int lid) {
		for (FarmDef def : FARMS) {
			if (def.lid() == lid) {
				return def;
			}
		}
		return null;
	}

	static MapDef map(int type) {
		for (MapDef def : MAPS) {
			if (def.type() == type) {
				return def;
			}
		}
		return null;
	}

	static CastleStep castleStep(int level) {
		for (CastleStep step : CASTLE_STEPS) {
			if (step.level() == level) {
				return step;
			}
		}
		return null;
	}

	/** Exp needed to reach level, or -1 beyond the top level. */
	static int levelExp(int level) {
		for (int[] row : USER_LEVELS) {
			if (row[0] == level) {
				return row[1];
			}
		}
		return -1;
	}

	/** The price a sale of count items brings, as the client's confirm dialog shows it. */
	static int sellPrice(int buildCoin, int priceType, int count) {
		if (priceType == PRICE_CRYSTAL) {
			return buildCoin * count * 10;
		}
		return (int) (buildCoin * count * 0.1f);
	}

	/** Image ids of the placeholder art: 1 castle, 2 manufacturer, 3 building, 4 decor, 5 farmland, 6 one-key building. */
	private static int imageOf(BuildingDef def) {
		switch (def.type()) {
		case TYPE_CASTLE:
			return 1;
		case TYPE_MANUFACTURER:
			return 2;
		case TYPE_ONE_KEY:
			return 6;
		default:
			return 3;
		}
	}

	/** Config.php loadConfigs: [0, buildings, decors, farmlands, plants, materials, avatars, levels, happiness, maps, castle]. */
	static Object[] loadConfigs() {
		List<Object> buildings = new ArrayList<>();
		for (BuildingDef def : BUILDINGS) {
			List<Object> conds = new ArrayList<>();
			for (Cond c : def.conds()) {
				List<Object> materials = new ArrayList<>();
				for (int[] m : c.materials()) {
					materials.add(new Object[] { m[0], m[1] });
				}
				conds.add(new Object[] { c.level(), c.coin(), (int) c.durationMs(), c.exp(), materials.toArray() });
			}
			List<Object> produces = new ArrayList<>();
			for (Produce p : def.produces()) {
				produces.add(new Object[] { p.level(), p.coin(), (int) p.durationMs(), p.exp() });
			}
			buildings.add(new Object[] { def.bid(), def.name(), def.size(), imageOf(def), def.type(), def.priceType(),
					conds.toArray(), produces.toArray() });
		}
		List<Object> decors = new ArrayList<>();
		for (DecorDef def : DECORS) {
			decors.add(new Object[] { def.did(), def.name(), def.size(), 4, def.buildCoin(), def.priceType() });
		}
		List<Object> farms = new ArrayList<>();
		for (FarmDef def : FARMS) {
			farms.add(new Object[] { def.lid(), def.name(), def.size(), 5, def.buildCoin(), def.type() });
		}
		List<Object> plants = new ArrayList<>();
		for (PlantDef def : PLANTS) {
			plants.add(new Object[] { def.fid(), (int) def.durationMs(), def.mojo() });
		}
		List<Object> materials = new ArrayList<>();
		for (int mid : MATERIALS) {
			materials.add(new Object[] { mid });
		}
		List<Object> avatars = new ArrayList<>();
		for (int i = 0; i < AVATARS.length; i++) {
			avatars.add(new Object[] { i + 1, AVATARS[i], i + 1 });
		}
		List<Object> levels = new ArrayList<>();
		for (int[] row : USER_LEVELS) {
			levels.add(new Object[] { row[0], row[1] });
		}
		List<Object> happiness = new ArrayList<>();
		for (int[] row : HAPPINESS) {
			happiness.add(new Object[] { row[0], row[1], row[2], row[3] });
		}
		List<Object> maps = new ArrayList<>();
		for (MapDef def : MAPS) {
			maps.add(new Object[] { def.type(), def.coin() });
		}
		List<Object> castle = new ArrayList<>();
		for (CastleStep step : CASTLE_STEPS) {
			castle.add(new Object[] { step.level(), step.mid(), step.needLevel() });
		}
		return new Object[] { 0, buildings.toArray(), decors.toArray(), farms.toArray(), plants.toArray(),
				materials.toArray(), avatars.toArray(), levels.toArray(), happiness.toArray(), maps.toArray(),
				castle.toArray() };
	}
}
