// Stands in for one account on the game's AMF server: the account, its seeded city and the server functions working on them.
package com.melverio.game.standin;

import static com.melverio.game.standin.Configs.*;

import com.melverio.game.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class City {

	/** A failed check: the function answers data = [code, extras...]. */
	static final class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;

		final Object[] data;

		Refusal(int code, Object... extras) {
			super("refused " + code, null, false, false);
			data = new Object[extras.length + 1];
			data[0] = code;
			System.arraycopy(extras, 0, data, 1, extras.length);
		}
	}

	static final int BUILDING = 1;
	static final int FARMLAND = 2;
	static final int DECOR = 3;

	static final int BUILDING_UPGRADING = 1;
	static final int BUILDING_PRODUCING = 2;
	static final int BUILDING_IDLE = 4;

	static final int FARM_IDLE = 1;
	static final int FARM_PLANTED = 2;

	/** A building, farmland or decor, placed on a map (mapType > 0) or kept in the warehouse (mapType 0). */
	static final class Facility {
		final long sid;
		final int kind;
		final int id;
		int mapType, x, y;
		int level = 1, status = BUILDING_IDLE;
		long since, durationMs;
		PlantDef plant;
		long plantedAt;

		Facility(long sid, int kind, int id) {
			this.sid = sid;
			this.kind = kind;
			this.id = id;
		}

		int wid() {
			return mapType * 1000000 + x * 1000 + y;
		}

		long remainMs(long now) {
			return Math.max(0, since + durationMs - now);
		}

		BuildingDef building() {
			return Configs.building(id);
		}
	}

	static final class GameMap {
		final int type;
		int size;
		int extensions;

		GameMap(int type, int size) {
			this.type = type;
			this.size = size;
		}
	}

	static final class MissionState {
		final MissionDef def;
		final int[] progress;

		MissionState(MissionDef def) {
			this.def = def;
			progress = new int[def.targets().length];
		}

		boolean completed() {
			for (int i = 0; i < progress.length; i++) {
				if (progress[i] < def.targets()[i].count()) {
					return false;
				}
			}
			return true;
		}
	}

	record Gift(long gid, int type, int itemId, int count) {}

	record Note(long msgId, String fromName, String content, long timeMs) {}

	private static final int GIFT_MATERIAL = 1;
	private static final int GIFT_AVATAR = 2;
	private static final int EMAIL_REWARD_COINS = 500;
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	private static final Pattern NONCE = Pattern.compile("\"nonce\"\\s*:\\s*(-?\\d+)");
	private static final Pattern ORDER_ID = Pattern.compile("\"orderId\"\\s*:\\s*\"([^\"]*)\"");
	private static final Pattern PRODUCT_ID = Pattern.compile("\"productId\"\\s*:\\s*\"([^\"]*)\"");

	private final GameServer _server;

	final int userId;
	String passport;
	String password;
	String name;
	int level;
	int exp;
	int photo = 1;
	long coin = 5000;
	long gold = 20;
	int sessionId;
	String referrer;

	private final TreeMap<Integer, Integer> _materials = new TreeMap<>();
	private final TreeMap<Integer, Integer> _avatars = new TreeMap<>();
	private final List<GameMap> _maps = new ArrayList<>();
	private final List<Facility> _facilities = new ArrayList<>();
	private final List<MissionState> _missions = new ArrayList<>();
	private final List<Gift> _gifts = new ArrayList<>();
	private final List<Note> _notes = new ArrayList<>();
	private final Set<Integer> _claimedOffers = new HashSet<>();
	private final Set<Long> _nonces = new HashSet<>();
	private long _nextSid;
	private long _day = -1;
	private int _openGiftChance;
	private boolean _newGifts;
	private boolean _newNotes;
	private int _extraRewardCoins;
	private String _extraRewardText;

	private int _exp0, _level0;
	private long _coin0, _gold0;
	private final List<Object> _newMissions = new ArrayList<>();
	private final List<Object> _missionsProgress = new ArrayList<>();
	private final List<Object> _deliveredBuildings = new ArrayList<>();

	City(GameServer server, int userId, String passport, String password, String name, int level, long now) {
		_server = server;
		this.userId = userId;
		this.passport = passport;
		this.password = password;
		this.name = name;
		this.level = level;
		exp = Math.max(0, levelExp(level));
		_nextSid = userId * 1000L;
		seed(now);
	}

	private void seed(long now) {
		_materials.put(WOOD, 30);
		_materials.put(STONE, 20);
		_materials.put(METAL, 12);
		_avatars.put(1, 2);
		_avatars.put(2, 1);
		_maps.add(new GameMap(1, Configs.map(1).size()));

		startProducing(place(BUILDING, CASTLE.bid(), 14, 14), now);
		Facility cottage = place(BUILDING, COTTAGE.bid(), 8, 8);
		startProducing(cottage, now - COTTAGE.produce(1).durationMs());
		startProducing(place(BUILDING, SAWMILL.bid(), 20, 8), now);
		place(BUILDING, HARVEST_BELL.bid(), 8, 20);
		place(DECOR, FOUNTAIN.did(), 12, 20);
		Facility ripe = place(FARMLAND, FIELD.lid(), 20, 20);
		ripe.plant = WHEAT;
		ripe.plantedAt = now - WHEAT.durationMs();
		place(FARMLAND, FIELD.lid(), 23, 20);

		_facilities.add(new Facility(++_nextSid, BUILDING, COTTAGE.bid()));
		_facilities.add(new Facility(++_nextSid, BUILDING, COTTAGE.bid()));
		_facilities.add(new Facility(++_nextSid, DECOR, FOUNTAIN.did()));
		_facilities.add(new Facility(++_nextSid, FARMLAND, FIELD.lid()));

		for (MissionDef def : MISSIONS) {
			_missions.add(new MissionState(def));
		}
		_gifts.add(new Gift(++_nextSid, GIFT_MATERIAL, WOOD, 5));
		_newGifts = true;
		_notes.add(new Note(++_nextSid, "City Hall", "Welcome to your city, " + name + "!", now));
		_newNotes = true;
		renewDaily(now);
	}

	private Facility place(int kind, int id, int x, int y) {
		Facility f = new Facility(++_nextSid, kind, id);
		f.mapType = 1;
		f.x = x;
		f.y = y;
		_facilities.add(f);
		return f;
	}

	private void startProducing(Facility b, long since) {
		b.status = BUILDING_PRODUCING;
		b.since = since;
		b.durationMs = b.building().produce(b.level).durationMs();
	}

	public int getUserId() {
		return userId;
	}

	public String getName() {
		synchronized (_server) {
			return name;
		}
	}

	public int getLevel() {
		synchronized (_server) {
			return level;
		}
	}

	public int getExp() {
		synchronized (_server) {
			return exp;
		}
	}

	public int getPhoto() {
		synchronized (_server) {
			return photo;
		}
	}

	public long getCoin() {
		synchronized (_server) {
			return coin;
		}
	}

	public long getGold() {
		synchronized (_server) {
			return gold;
		}
	}

	/** The referrer the last login carried. */
	public String getReferrer() {
		synchronized (_server) {
			return referrer;
		}
	}

	public int getMaterial(int mid) {
		synchronized (_server) {
			return _materials.getOrDefault(mid, 0);
		}
	}

	/** Sets the gift openings left today without paying crystals. */
	public void setOpenGiftChance(int chance) {
		synchronized (_server) {
			_openGiftChance = chance;
		}
	}

	public int getCastleLevel() {
		synchronized (_server) {
			Facility castle = castle();
			return castle == null ? 0 : castle.level;
		}
	}

	/** Sets the placed castle's level, as in a city grown before the test starts. */
	public void setCastleLevel(int castleLevel) {
		synchronized (_server) {
			castle().level = castleLevel;
		}
	}

	/** Starts a request: renews the day's counts and notes the balances the reply's user flags compare against. */
	void beginRequest(long now) {
		_exp0 = exp;
		_level0 = level;
		_coin0 = coin;
		_gold0 = gold;
		_newMissions.clear();
		_missionsProgress.clear();
		_deliveredBuildings.clear();
		renewDaily(now);
	}

	/** [exp, coin, gold, level, newMissions[], missionsProgress[], deliverBuildings[]], -1 where unchanged. */
	Object[] userFlag() {
		return new Object[] { exp != _exp0 ? exp : -1, coin != _coin0 ? (int) coin : -1, gold != _gold0 ? (int) gold : -1,
				level != _level0 ? level : -1, _newMissions.toArray(), _missionsProgress.toArray(),
				_deliveredBuildings.toArray() };
	}

	/** Bits: 2 new gifts, 4 new messages (1, help rewards waiting, never: nobody helps in the stand-in). */
	int newFlag() {
		return (_newGifts ? 2 : 0) | (_newNotes ? 4 : 0);
	}

	/** Runs one server function; returns its data, or null when there is no such function. Throws Refusal. */
	Object[] call(String function, Object[] a, long now) {
		switch (function) {
		case "getUserInfo": return getUserInfo();
		case "modifyUserName": return modifyUserName((String) a[0]);
		case "modifyUseIcon": return modifyUseIcon(Utils.parseInt(a[0]));
		case "checkUserAccount": return checkUserAccount((String) a[0], (String) a[1]);
		case "bindingAccountEmail": return bindingAccountEmail((String) a[0], (String) a[1]);
		case "checkExtraReward": return checkExtraReward();
		case "clientToLog": return clientToLog(a);
		case "loadNewGlobalData": return new Object[] { 0, ints(NEW_TAB_IDS) };
		case "loadNewAllGlobalData": return new Object[] { 0, ints(NEW_ITEM_IDS) };
		case "showHelpReward": return new Object[] { 0, new Object[0] };
		case "getAnnounceUrl": return new Object[] { 0, _server.getAnnounceUrl() };
		case "loadConfigs": return Configs.loadConfigs();
		case "loadMissions": return loadMissions();
		case "updateDailyMissions": return loadMissions();
		case "loadCurrencyInfo": return new Object[] { 0, (int) coin, (int) gold };
		case "loadMapInfo": return loadMapInfo();
		case "extendMap": return extendMap(Utils.parseInt(a[0]));
		case "loadBuildingList": return loadBuildingList(now);
		case "upgradeBuilding": return upgradeBuilding(Utils.parseLong(a[0]), now);
		case "checkBuildingState": return checkBuildingState(Utils.parseLong(a[0]), now);
		case "checkCastleMissionCondition": return checkCastleMissionCondition();
		case "oneKeyHarvest": return oneKeyHarvest(Utils.parseLong(a[0]), now);
		case "sellBuilding": return sellPlaced(BUILDING, Utils.parseLong(a[0]), 2017);
		case "sellBuildingInWarehouse": return sellStored(BUILDING, Utils.parseInt(a[0]), Utils.parseInt(a[1]), (Object[]) a[2], 80005);
		case "loadDecorList": return loadDecorList();
		case "sellDecor": return sellPlaced(DECOR, Utils.parseLong(a[0]), 4001);
		case "sellDecorInWarehouse": return sellStored(DECOR, Utils.parseInt(a[0]), 1, (Object[]) a[1], 80006);
		case "loadFarmlandList": return loadFarmlandList(now);
		case "harvestFarm": return harvestFarm(Utils.parseLong(a[0]), now);
		case "sellFarmland": return sellPlaced(FARMLAND, Utils.parseLong(a[0]), 5008);
		case "sellFarmlandInWarehouse": return sellStored(FARMLAND, Utils.parseInt(a[0]), 1, (Object[]) a[1], 80007);
		case "loadWarehouseBuildingList": return storedRows(BUILDING);
		case "loadWarehouseDecorList": return storedRows(DECOR);
		case "loadWarehouseFarmlandList": return storedRows(FARMLAND);
		case "loadWarehouseAvatarList": return new Object[] { 0, pairs(_avatars) };
		case "loadMaterialList": return new Object[] { 0, pairs(_materials) };
		case "loadMsgList": return loadMsgList();
		case "showOpenGiftChance": return new Object[] { 0, _openGiftChance };
		case "listFriendGifts": return listFriendGifts();
		case "openGifts": return openGifts((Object[]) a[0]);
		case "getLuckyWheelLeftCount": return new Object[] { 0, LUCKY_WHEEL_PER_DAY };
		case "getLeftWaterCount": return new Object[] { 0, WATERINGS_PER_DAY };
		case "loadFreeCrystalListNew": return loadFreeCrystalList();
		case "getFreeCrystal": return getFreeCrystal(Utils.parseInt(a[0]), (String) a[1]);
		case "getVerifyNonce": return getVerifyNonce();
		case "removeNonce": return removeNonce(Utils.parseLong(a[0]));
		case "verifyPurchaseNew": return verifyPurchase((String) a[0], (String) a[1]);
		default: return null;
		}
	}

	// ---- user

	private Object[] getUserInfo() {
		int miracles = 0, decors = 0, buildings = 0;
		Set<Integer> decorKinds = new HashSet<>();
		for (Facility f : placed()) {
			if (f.kind == BUILDING) {
				BuildingDef def = f.building();
				if (def.type() == TYPE_CASTLE) {
					miracles += def.happiness() * f.level;
				} else {
					buildings += def.happiness();
				}
			} else if (f.kind == DECOR) {
				decors += Configs.decor(f.id).happiness();
				decorKinds.add(f.id);
			}
		}
		int variety = 5 * decorKinds.size();
		return new Object[] { 0, level, exp, new Object[] { miracles, variety, decors, buildings }, photo, name };
	}

	private Object[] modifyUserName(String newName) {
		String trimmed = newName == null ? "" : newName.trim();
		if (trimmed.length() < NAME_MIN) {
			throw new Refusal(10008);
		}
		if (trimmed.length() > NAME_MAX) {
			throw new Refusal(10009);
		}
		if (_server.nameTaken(trimmed, this)) {
			throw new Refusal(10004);
		}
		name = trimmed;
		progress("modifyUserName");
		return new Object[] { 0 };
	}

	private Object[] modifyUseIcon(int photoId) {
		if (photoId < 1 || photoId > PHOTO_COUNT) {
			throw new Refusal(1001);
		}
		photo = photoId;
		progress("modifyUseIcon");
		return new Object[] { 0 };
	}

	private Object[] checkUserAccount(String otherPassport, String md5Password) {
		City other = _server.getCity(otherPassport);
		if (other == null || !other.password.equals(md5Password)) {
			throw new Refusal(70001);
		}
		return new Object[] { 0, other.name, other.level };
	}

	private Object[] bindingAccountEmail(String email, String md5Password) {
		if (email == null || !EMAIL.matcher(email).matches()) {
			throw new Refusal(70002);
		}
		if (_server.getCity(email) != null) {
			throw new Refusal(70003);
		}
		String old = passport;
		_server.rebind(this, email);
		password = md5Password;
		if (_extraRewardText == null) {
			_extraRewardCoins = EMAIL_REWARD_COINS;
			_extraRewardText = "Thank you for binding your email: " + EMAIL_REWARD_COINS + " coins";
		}
		return new Object[] { 0, old };
	}

	/** Hands out the one extra reward waiting, if any: [0, 0] when none, else [0, 1 (coins), text]. */
	private Object[] checkExtraReward() {
		if (_extraRewardCoins == 0) {
			return new Object[] { 0, 0 };
		}
		coin += _extraRewardCoins;
		_extraRewardCoins = 0;
		return new Object[] { 0, 1, _extraRewardText };
	}

	private Object[] clientToLog(Object[] a) {
		_server.log(new GameServer.ClientLog((String) a[0], Utils.parseInt(a[1]), (String) a[2], Utils.parseInt(a[3]),
				a.length > 4 ? (String) a[4] : null));
		return new Object[] { 0 };
	}

	// ---- missions and daily counts

	private void renewDaily(long now) {
		long day = now / 86400000L;
		if (day == _day) {
			return;
		}
		boolean renewal = _day >= 0;
		_day = day;
		_openGiftChance = OPEN_GIFTS_PER_DAY;
		for (MissionState m : _missions) {
			if (m.def.daily()) {
				Arrays.fill(m.progress, 0);
				if (renewal) {
					_newMissions.add(missionRow(m));
				}
			}
		}
	}

	private void progress(String action) {
		for (MissionState m : _missions) {
			Target[] targets = m.def.targets();
			for (int i = 0; i < targets.length; i++) {
				if (targets[i].action().equals(action) && m.progress[i] < targets[i].count()) {
					m.progress[i]++;
					if (m.progress[i] == targets[i].count()) {
						_missionsProgress.add(new Object[] { m.def.mid(), targets[i].tid() });
						if (m.completed()) {
							deliverReward(m.def.mid());
						}
					}
				}
			}
		}
	}

	/** A mission's reward building goes to the warehouse and is announced in the reply's user flags. */
	private void deliverReward(int mid) {
		for (int[] reward : MISSION_REWARD_BUILDINGS) {
			if (reward[0] == mid) {
				Facility b = new Facility(++_nextSid, BUILDING, reward[1]);
				_facilities.add(b);
				_deliveredBuildings.add(new Object[] { (int) b.sid, b.id, b.level });
			}
		}
	}

	private boolean missionCompleted(int mid) {
		for (MissionState m : _missions) {
			if (m.def.mid() == mid) {
				return m.completed();
			}
		}
		return false;
	}

	private static Object[] missionRow(MissionState m) {
		Target[] targets = m.def.targets();
		Object[] rows = new Object[targets.length];
		for (int i = 0; i < targets.length; i++) {
			rows[i] = new Object[] { targets[i].tid(), m.progress[i] >= targets[i].count() ? 1 : 0 };
		}
		return new Object[] { m.def.mid(), m.def.name(), m.def.chapter(), rows };
	}

	private Object[] loadMissions() {
		List<Object> rows = new ArrayList<>();
		for (MissionState m : _missions) {
			rows.add(missionRow(m));
		}
		return new Object[] { 0, rows.toArray() };
	}

	private void addExp(int delta) {
		exp += delta;
		int next = levelExp(level + 1);
		while (next >= 0 && exp >= next) {
			level++;
			next = levelExp(level + 1);
		}
	}

	// ---- maps

	private GameMap gameMap(int type) {
		for (GameMap map : _maps) {
			if (map.type == type) {
				return map;
			}
		}
		return null;
	}

	private Object[] loadMapInfo() {
		List<Object> rows = new ArrayList<>();
		for (GameMap map : _maps) {
			rows.add(new Object[] { map.type, map.size });
		}
		return new Object[] { 0, rows.toArray() };
	}

	private Object[] extendMap(int mapType) {
		GameMap map = gameMap(mapType);
		MapDef def = Configs.map(mapType);
		if (map == null || def == null) {
			throw new Refusal(20005);
		}
		if (map.extensions >= def.maxExtends()) {
			throw new Refusal(20003);
		}
		if (level < def.needLevel() + map.extensions) {
			throw new Refusal(20004);
		}
		if (coin < def.coin()) {
			throw new Refusal(3001);
		}
		coin -= def.coin();
		map.extensions++;
		map.size += 2 * MAP_EXTEND_OFFSET;
		for (Facility f : placed()) {
			if (f.mapType == mapType) {
				f.x += MAP_EXTEND_OFFSET;
				f.y += MAP_EXTEND_OFFSET;
			}
		}
		progress("extendMap");
		return new Object[] { 0, map.size, MAP_EXTEND_OFFSET };
	}

	// ---- facilities

	private List<Facility> placed() {
		List<Facility> list = new ArrayList<>();
		for (Facility f : _facilities) {
			if (f.mapType > 0) {
				list.add(f);
			}
		}
		return list;
	}

	private Facility find(int kind, long sid, boolean onMap) {
		for (Facility f : _facilities) {
			if (f.kind == kind && f.sid == sid && (f.mapType > 0) == onMap) {
				return f;
			}
		}
		return null;
	}

	private Facility castle() {
		for (Facility f : placed()) {
			if (f.kind == BUILDING && f.building().type() == TYPE_CASTLE) {
				return f;
			}
		}
		return null;
	}

	private Object[] loadBuildingList(long now) {
		List<Object> rows = new ArrayList<>();
		for (Facility f : placed()) {
			if (f.kind == BUILDING) {
				int produceSeconds = f.status == BUILDING_PRODUCING ? (int) (f.durationMs / 1000) : 0;
				rows.add(new Object[] { (int) f.sid, f.id, f.wid(), f.level, 0, f.status, seconds(f.remainMs(now)),
						produceSeconds });
			}
		}
		return new Object[] { 0, rows.toArray() };
	}

	private Object[] loadDecorList() {
		List<Object> rows = new ArrayList<>();
		for (Facility f : placed()) {
			if (f.kind == DECOR) {
				rows.add(new Object[] { (int) f.sid, f.id, f.wid() });
			}
		}
		return new Object[] { 0, rows.toArray() };
	}

	/** Rows [slid, lid, wid, status, waterings (none: nobody waters in the stand-in), fid, seconds left]. */
	private Object[] loadFarmlandList(long now) {
		List<Object> rows = new ArrayList<>();
		for (Facility f : placed()) {
			if (f.kind == FARMLAND) {
				int fid = f.plant == null ? 0 : f.plant.fid();
				int remain = f.plant == null ? 0 : seconds(Math.max(0, f.plantedAt + f.plant.durationMs() - now));
				rows.add(new Object[] { (int) f.sid, f.id, f.wid(), f.plant == null ? FARM_IDLE : FARM_PLANTED, 0, fid, remain });
			}
		}
		return new Object[] { 0, rows.toArray() };
	}

	/** upgradeBuilding: [0, level reached, status, seconds, -coin, exp (, map 1 size for the castle, whose level rises at once)]. */
	private Object[] upgradeBuilding(long sbid, long now) {
		Facility b = find(BUILDING, sbid, true);
		if (b == null) {
			throw new Refusal(2008);
		}
		if (b.status == BUILDING_UPGRADING) {
			throw new Refusal(2006, b.status, seconds(b.remainMs(now)));
		}
		BuildingDef def = b.building();
		Cond cond = def.cond(b.level + 1);
		if (cond == null) {
			throw new Refusal(2007);
		}
		if (coin < cond.coin()) {
			throw new Refusal(3001);
		}
		for (int[] m : cond.materials()) {
			if (getMaterial(m[0]) < m[1]) {
				throw new Refusal(30001);
			}
		}
		boolean isCastle = def.type() == TYPE_CASTLE;
		if (isCastle) {
			CastleStep step = castleStep(b.level + 1);
			if (step != null && step.mid() != 0 && !missionCompleted(step.mid())) {
				throw new Refusal(2003);
			}
			if (step != null && level < step.needLevel()) {
				throw new Refusal(1005);
			}
		}
		coin -= cond.coin();
		for (int[] m : cond.materials()) {
			_materials.put(m[0], getMaterial(m[0]) - m[1]);
		}
		addExp(cond.exp());
		b.status = BUILDING_UPGRADING;
		b.since = now;
		b.durationMs = cond.durationMs();
		if (isCastle) {
			b.level++;
			GameMap map = gameMap(1);
			map.size += CASTLE_MAP_GROWTH;
			return new Object[] { 0, b.level, b.status, seconds(b.durationMs), -cond.coin(), cond.exp(), map.size };
		}
		return new Object[] { 0, b.level + 1, b.status, seconds(b.durationMs), -cond.coin(), cond.exp() };
	}

	/** checkBuildingState: settles a finished build or upgrade; [0, status, level, seconds left]. */
	private Object[] checkBuildingState(long sbid, long now) {
		Facility b = find(BUILDING, sbid, true);
		if (b == null) {
			throw new Refusal(2008);
		}
		if (b.status == BUILDING_UPGRADING && b.remainMs(now) == 0) {
			if (b.building().type() != TYPE_CASTLE) {
				b.level++;
			}
			startProducing(b, now);
		}
		return new Object[] { 0, b.status, b.level, seconds(b.remainMs(now)) };
	}

	private Object[] checkCastleMissionCondition() {
		Facility castle = castle();
		if (castle == null) {
			throw new Refusal(2010);
		}
		CastleStep step = castleStep(castle.level + 1);
		if (step == null) {
			throw new Refusal(2011);
		}
		if (step.mid() != 0 && !missionCompleted(step.mid())) {
			throw new Refusal(2003);
		}
		return new Object[] { 0 };
	}

	/** oneKeyHarvest: [0, coin, exp, crystals spent, [[sbid, status, seconds]...]]. */
	private Object[] oneKeyHarvest(long sbid, long now) {
		Facility bell = find(BUILDING, sbid, true);
		if (bell == null || bell.building().type() != TYPE_ONE_KEY) {
			throw new Refusal(2017);
		}
		List<Facility> ready = new ArrayList<>();
		for (Facility f : placed()) {
			if (f.kind == BUILDING && f.mapType == bell.mapType && f.building().type() != TYPE_MANUFACTURER
					&& f.status == BUILDING_PRODUCING && f.remainMs(now) == 0) {
				ready.add(f);
			}
		}
		if (ready.isEmpty()) {
			throw new Refusal(2015);
		}
		int cost = bell.building().cond(1).coin();
		if (gold < cost) {
			throw new Refusal(3002);
		}
		gold -= cost;
		int coins = 0, exps = 0;
		List<Object> rows = new ArrayList<>();
		for (Facility f : ready) {
			Produce produce = f.building().produce(f.level);
			coins += produce.coin();
			exps += produce.exp();
			startProducing(f, now);
			rows.add(new Object[] { (int) f.sid, f.status, seconds(f.remainMs(now)) });
		}
		coin += coins;
		addExp(exps);
		return new Object[] { 0, coins, exps, cost, rows.toArray() };
	}

	private Object[] harvestFarm(long slid, long now) {
		Facility farm = find(FARMLAND, slid, true);
		if (farm == null) {
			throw new Refusal(5008);
		}
		if (farm.plant == null) {
			throw new Refusal(5001);
		}
		if (now < farm.plantedAt + farm.plant.durationMs()) {
			throw new Refusal(5003);
		}
		PlantDef plant = farm.plant;
		farm.plant = null;
		coin += plant.coin();
		addExp(plant.exp());
		progress("harvestFarm");
		return new Object[] { 0, plant.coin(), plant.exp() };
	}

	private int buildCoin(Facility f) {
		switch (f.kind) {
		case BUILDING: return f.building().cond(1).coin();
		case DECOR: return Configs.decor(f.id).buildCoin();
		default: return Configs.farm(f.id).buildCoin();
		}
	}

	private int priceType(Facility f) {
		switch (f.kind) {
		case BUILDING: return f.building().priceType();
		case DECOR: return Configs.decor(f.id).priceType();
		default: return Configs.farm(f.id).type();
		}
	}

	/** sellBuilding / sellDecor / sellFarmland of a placed facility: [0, coins gained]. */
	private Object[] sellPlaced(int kind, long sid, int missingCode) {
		Facility f = find(kind, sid, true);
		if (f == null) {
			throw new Refusal(missingCode);
		}
		if (kind == BUILDING) {
			if (f.building().type() == TYPE_CASTLE) {
				throw new Refusal(2001);
			}
			if (f.status == BUILDING_UPGRADING) {
				throw new Refusal(2012);
			}
		}
		int price = sellPrice(buildCoin(f), priceType(f), 1);
		_facilities.remove(f);
		coin += price;
		return new Object[] { 0, price };
	}

	/** sell*InWarehouse: every listed sid must be a stored item of that id (and level); [0, coins gained]. */
	private Object[] sellStored(int kind, int id, int level, Object[] sids, int missingCode) {
		List<Facility> sold = new ArrayList<>();
		for (Object o : sids) {
			Facility f = find(kind, Utils.parseLong(o), false);
			if (f == null || f.id != id || f.level != level || sold.contains(f)) {
				throw new Refusal(missingCode);
			}
			sold.add(f);
		}
		if (sold.isEmpty()) {
			throw new Refusal(missingCode);
		}
		int price = sellPrice(buildCoin(sold.get(0)), priceType(sold.get(0)), sold.size());
		_facilities.removeAll(sold);
		coin += price;
		return new Object[] { 0, price };
	}

	/** Warehouse lists are bare rows: building [sbid, bid, level], decor [sdid, did], farmland [slid, lid]. */
	private Object[] storedRows(int kind) {
		List<Object> rows = new ArrayList<>();
		for (Facility f : _facilities) {
			if (f.kind == kind && f.mapType == 0) {
				rows.add(kind == BUILDING ? new Object[] { (int) f.sid, f.id, f.level } : new Object[] { (int) f.sid, f.id });
			}
		}
		return rows.toArray();
	}

	// ---- messages and gifts

	private Object[] loadMsgList() {
		List<Object> rows = new ArrayList<>();
		for (Note n : _notes) {
			rows.add(new Object[] { (int) n.msgId(), n.fromName(), n.content(), (int) (n.timeMs() / 1000) });
		}
		_newNotes = false;
		return new Object[] { 0, rows.toArray() };
	}

	private Object[] listFriendGifts() {
		List<Object> rows = new ArrayList<>();
		for (Gift g : _gifts) {
			rows.add(new Object[] { (int) g.gid(), g.type(), g.itemId(), g.count() });
		}
		_newGifts = false;
		return new Object[] { 0, rows.toArray() };
	}

	/** openGifts: [0, chances left today, [[type, itemId, count]...]]. */
	private Object[] openGifts(Object[] gids) {
		List<Gift> opened = new ArrayList<>();
		for (Object o : gids) {
			Gift gift = null;
			for (Gift g : _gifts) {
				if (g.gid() == Utils.parseLong(o)) {
					gift = g;
				}
			}
			if (gift == null || opened.contains(gift)) {
				throw new Refusal(7001);
			}
			opened.add(gift);
		}
		if (opened.isEmpty()) {
			throw new Refusal(7001);
		}
		if (_openGiftChance <= 0 && gold < OPEN_GIFT_CRYSTALS) {
			throw new Refusal(3002);
		}
		if (_openGiftChance > 0) {
			_openGiftChance--;
		} else {
			gold -= OPEN_GIFT_CRYSTALS;
		}
		List<Object> rewards = new ArrayList<>();
		for (Gift g : opened) {
			TreeMap<Integer, Integer> store = g.type() == GIFT_AVATAR ? _avatars : _materials;
			store.put(g.itemId(), store.getOrDefault(g.itemId(), 0) + g.count());
			rewards.add(new Object[] { g.type(), g.itemId(), g.count() });
		}
		_gifts.removeAll(opened);
		return new Object[] { 0, _openGiftChance, rewards.toArray() };
	}

	// ---- crystals

	/** Bare rows [cid, iconUrl, packageName, desc, action, crystal, link] of the offers not yet claimed. */
	private Object[] loadFreeCrystalList() {
		List<Object> rows = new ArrayList<>();
		for (Offer offer : OFFERS) {
			if (!_claimedOffers.contains(offer.cid())) {
				rows.add(new Object[] { offer.cid(), _server.getIconUrl(offer.cid()), offer.packageName(), offer.desc(),
						offer.action(), offer.crystal(), offer.link() });
			}
		}
		return rows.toArray();
	}

	private Object[] getFreeCrystal(int cid, String verify) {
		Offer offer = null;
		for (Offer o : OFFERS) {
			if (o.cid() == cid) {
				offer = o;
			}
		}
		if (offer == null) {
			throw new Refusal(1001);
		}
		if (verify == null || !verify.equalsIgnoreCase(Utils.md5(cid + FREE_CRYSTAL_SALT))) {
			throw new Refusal(1010);
		}
		if (_claimedOffers.contains(cid)) {
			throw new Refusal(90001);
		}
		_claimedOffers.add(cid);
		gold += offer.crystal();
		return new Object[] { 0, offer.crystal() };
	}

	/** getVerifyNonce: [0, first, second]; the nonce is their product. */
	private Object[] getVerifyNonce() {
		int first = 1 + _server.random(1 << 20);
		int second = 1 + _server.random(1 << 20);
		_nonces.add((long) first * second);
		return new Object[] { 0, first, second };
	}

	private Object[] removeNonce(long nonce) {
		_nonces.remove(nonce);
		return new Object[] { 0 };
	}

	/** verifyPurchaseNew: [0, productId, orderId, crystals held, crystals bought]; unpaid unless the server finds it paid. */
	private Object[] verifyPurchase(String signature, String signedData) {
		if (signature == null || signedData == null || !_server.isPaid(signature, signedData)) {
			throw new Refusal(3004);
		}
		Matcher nonce = NONCE.matcher(signedData);
		if (!nonce.find() || !_nonces.contains(Long.parseLong(nonce.group(1)))) {
			throw new Refusal(3003);
		}
		Matcher order = ORDER_ID.matcher(signedData);
		Matcher product = PRODUCT_ID.matcher(signedData);
		if (!order.find() || !product.find()) {
			throw new Refusal(3005);
		}
		int index = Arrays.asList(PRODUCTS).indexOf(product.group(1));
		if (index < 0) {
			throw new Refusal(1001);
		}
		_nonces.remove(Long.parseLong(nonce.group(1)));
		int crystals = PRODUCT_CRYSTALS[index];
		gold += crystals;
		return new Object[] { 0, product.group(1), order.group(1), (int) gold, crystals };
	}

	// ---- helpers

	private static int seconds(long ms) {
		return (int) ((ms + 999) / 1000);
	}

	private static Object[] ints(int[] values) {
		Object[] result = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i];
		}
		return result;
	}

	private static Object[] pairs(TreeMap<Integer, Integer> counts) {
		List<Object> rows = new ArrayList<>();
		for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
			if (e.getValue() > 0) {
				rows.add(new Object[] { e.getKey(), e.getValue() });
			}
		}
		return rows.toArray();
	}
}
