/*
 * Fetches all config tables in one blocking request and parses each array of rows into config
 * objects. The results are kept in per-type lists that are searched by id, level, map type or
 * happiness range. Facility fields absent from the rows are filled from the constants at the top.
 * Until loadConfigs succeeds every table is null, so each lookup and each list getter returns
 * null. The new-content id lists are parsed from data the caller has already unwrapped.
 */
package com.melverio.game.mcity.model;

import android.content.Context;

import com.melverio.game.util.Utils;

import flex.messaging.io.amf.client.exceptions.ClientStatusException;
import flex.messaging.io.amf.client.exceptions.ServerStatusException;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's config tables, loaded from the server at login. Facility fields the server does not
 * send take neutral values.
 */
public class ConfigsModel {

	private static final int EXTRA_TYPE = 0;
	private static final int ANIM_FLAG = 0;
	private static final boolean PERMIT_WALK = false;
	private static final int DISAPPEAR_LEVEL = 0;
	private static final int NO_DISCOUNT = 1000;
	private static final boolean VALIDATE = true;

	/**
	 * Built eagerly when the class loads, so getInstance never returns null.
	 */
	private static ConfigsModel _instance = new ConfigsModel();

	private RequestController _requestController;

	/**
	 * Each table stays null until loadConfigs succeeds, and each successful load assigns a newly
	 * built list.
	 */
	private ArrayList<BuildingConfig> _buildingConfigs;
	private ArrayList<DecorConfig> _decorConfigs;
	private ArrayList<FarmlandConfig> _farmlandConfigs;
	private ArrayList<PlantConfig> _plantConfigs;
	private ArrayList<MaterialConfig> _materialConfigs;
	private ArrayList<AvatarConfig> _avatarConfigs;
	private ArrayList<UserLevelConfig> _userLevelConfigs;
	private ArrayList<HappinessConfig> _happinessConfigs;
	private ArrayList<MapConfig> _mapConfigs;
	private ArrayList<CastleUpgradeConfig> _castleUpgradeConfigs;

	/**
	 * Null until their load succeeds; a failed load keeps the previous ids.
	 */
	private ArrayList<Integer> _newTabIds;
	private ArrayList<Integer> _newAllIds;

	public static ConfigsModel getInstance() {
		return _instance;
	}

	private ConfigsModel() {
		_requestController = RequestController.getInstance();
	}

	/**
	 * The tables come from the server at login (loadConfigs), so nothing is read from the context.
	 */
	public void init(Context context) {
	}

	/**
	 * Blocking load of every config table. data is [0, buildings[], decors[], farmlands[],
	 * plants[], materials[], avatars[], userLevels[], happiness[], maps[], castleUpgrades[]].
	 */
	public boolean loadConfigs() {
		try {
			// Blocks the calling thread until the server answers.
			Object[] result = (Object[]) _requestController.sendCommend("Config.php", "loadConfigs", null);
			Object[] data = ResultUnwrapper.getDataFromResult("loadConfigs", result);
			if (data == null) {
				return false;
			}
			int errorCode = (Integer) data[0];
			if (errorCode != 0) {
				ErrorHandler.getInstance().onError("loadConfigs", errorCode);
				return false;
			}
			// Tables are assigned one by one, so an exception while parsing a later table leaves
			// the earlier ones already replaced and the rest as before.
			_buildingConfigs = parseBuildingConfigs((Object[]) data[1]);
			_decorConfigs = parseDecorConfigs((Object[]) data[2]);
			_farmlandConfigs = parseFarmlandConfigs((Object[]) data[3]);
			_plantConfigs = parsePlantConfigs((Object[]) data[4]);
			_materialConfigs = parseMaterialConfigs((Object[]) data[5]);
			_avatarConfigs = parseAvatarConfigs((Object[]) data[6]);
			_userLevelConfigs = parseUserLevelConfigs((Object[]) data[7]);
			_happinessConfigs = parseHappinessConfigs((Object[]) data[8]);
			_mapConfigs = parseMapConfigs((Object[]) data[9]);
			_castleUpgradeConfigs = parseCastleUpgradeConfigs((Object[]) data[10]);
			return true;
		} catch (ClientStatusException e) {
			e.printStackTrace();
			ErrorHandler.getInstance().onError("loadConfigs", -2);
		} catch (ServerStatusException e) {
			e.printStackTrace();
			ErrorHandler.getInstance().onError("loadConfigs", -2);
		} catch (Exception e) {
			e.printStackTrace();
			ErrorHandler.getInstance().reportClientError("loadConfigs", -3, e);
		}
		return false;
	}

	/**
	 * loadNewGlobalData: [0, tabIds[]], the shop tabs with new content.
	 */
	public boolean loadNewTabContent(Object[] data) {
		// data is already unwrapped by the caller; a failure leaves _newTabIds unchanged.
		ArrayList<Integer> ids = parseIds("loadNewGlobalData", data);
		if (ids == null) {
			return false;
		}
		_newTabIds = ids;
		return true;
	}

	/**
	 * loadNewAllGlobalData: [0, ids[]], the config ids of all items marked new.
	 */
	public boolean loadNewAllContent(Object[] data) {
		ArrayList<Integer> ids = parseIds("loadNewAllGlobalData", data);
		if (ids == null) {
			return false;
		}
		_newAllIds = ids;
		return true;
	}

	/**
	 * Null data returns null without any report; a non-zero code is reported under the given
	 * function name. Every id goes through Utils.parseInt.
	 */
	private ArrayList<Integer> parseIds(String function, Object[] data) {
		if (data == null) {
			return null;
		}
		int errorCode = (Integer) data[0];
		if (errorCode != 0) {
			ErrorHandler.getInstance().onError(function, errorCode);
			return null;
		}
		Object[] objs = (Object[]) data[1];
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < objs.length; i++) {
			ids.add(Utils.parseInt(objs[i]));
		}
		return ids;
	}

	public BuildingConfig getBuildingConfig(int bid) {
		// The field is read once into a local, so a reload that swaps the list mid-scan cannot mix
		// two tables. The scan is linear, and with duplicate ids the first row wins.
		List<BuildingConfig> list = _buildingConfigs;
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getId() == bid) {
					return list.get(i);
				}
			}
		}
		return null;
	}

	public DecorConfig getDecorConfig(int did) {
		List<DecorConfig> list = _decorConfigs;
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getId() == did) {
					return list.get(i);
				}
			}
		}
		return null;
	}

	public FarmlandConfig getFarmlandConfig(int lid) {
		List<FarmlandConfig> list = _farmlandConfigs;
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getId() == lid) {
					return list.get(i);
				}
			}
		}
		return null;
	}

	public PlantConfig getPlantConfig(int fid) {
		// Plants are matched on fid through getFid.
		List<PlantConfig> list = _plantConfigs;
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getFid() == fid) {
					return list.get(i);
				}
			}
		}
		return null;
	}

	public AvatarConfig getAvatarConfig(int aid) {
		List<AvatarConfig> list = _avatarConfigs;
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getAid() == aid) {
					return list.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * Null when level is beyond the top level.
	 */
	public UserLevelConfig getUserLevelConfig(int level) {
		// Matches the level exactly; a level with no row gives null.
		List<UserLevelConfig> list = _userLevelConfigs;
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getLevel() == level) {
					return list.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * The config whose range holds totalHappiness, or null.
	 */
	public HappinessConfig getHappinessConfig(int totalHappiness) {
		List<HappinessConfig> list = _happinessConfigs;
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				HappinessConfig config = list.get(i);
				// Both bounds are inclusive and the first matching range wins: with ranges 0-99
				// and 100-199, 100 lands in the second and 200 in neither, giving null.
				if (config.getMin() <= totalHappiness && totalHappiness <= config.getMax()) {
					return config;
				}
			}
		}
		return null;
	}

	public MapConfig getMapConfig(int mapType) {
		List<MapConfig> list = _mapConfigs;
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getType() == mapType) {
					return list.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * The mission and user level needed to bring the castle to level.
	 */
	public CastleUpgradeConfig getCastleMissionConfig(int level) {
		List<CastleUpgradeConfig> list = _castleUpgradeConfigs;
		// Matches the target castle level exactly; a level with no row gives null.
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getLevel() == level) {
					return list.get(i);
				}
			}
		}
		return null;
	}

	public List<MaterialConfig> getMaterialConfigList() {
		// Returns the table itself, not a copy, and null before the first successful load.
		return _materialConfigs;
	}

	public List<AvatarConfig> getAvatarConfigList() {
		return _avatarConfigs;
	}

	/**
	 * Row: [bid, name, size, imageId, type, priceType, conditions[], levels[]]; condition
	 * [level, coin, duration, exp, materials[[mid, count]]], level [level, coin, duration, exp].
	 */
	private ArrayList<BuildingConfig> parseBuildingConfigs(Object[] objs) {
		// Numbers go through Utils.parseInt or parseLong, while names are cast straight to String,
		// so a non-string name throws and loadConfigs reports -3.
		ArrayList<BuildingConfig> configs = new ArrayList<BuildingConfig>();
		for (int i = 0; i < objs.length; i++) {
			Object[] obj = (Object[]) objs[i];
			int bid = Utils.parseInt(obj[0]);
			String name = (String) obj[1];
			int size = Utils.parseInt(obj[2]);
			int imageId = Utils.parseInt(obj[3]);
			int type = Utils.parseInt(obj[4]);
			int priceType = Utils.parseInt(obj[5]);

			Object[] conditionsData = (Object[]) obj[6];
			ArrayList<BuildingConditionInfo> conditionInfos = new ArrayList<BuildingConditionInfo>();
			for (int j = 0; j < conditionsData.length; j++) {
				Object[] c = (Object[]) conditionsData[j];
				Object[] materialsData = (Object[]) c[4];
				Material[] materials = new Material[materialsData.length];
				for (int k = 0; k < materialsData.length; k++) {
					Object[] m = (Object[]) materialsData[k];
					// Each [mid, count] pair becomes one Material, kept in row order.
					materials[k] = new Material(Utils.parseInt(m[0]), Utils.parseInt(m[1]));
				}
				// The condition duration is parsed as long and the other condition fields as int.
				conditionInfos.add(new BuildingConditionInfo(Utils.parseInt(c[0]), Utils.parseInt(c[1]),
						Utils.parseLong(c[2]), Utils.parseInt(c[3]), materials));
			}

			Object[] levelsData = (Object[]) obj[7];
			ArrayList<BuildingLevelInfo> levelInfos = new ArrayList<BuildingLevelInfo>();
			for (int j = 0; j < levelsData.length; j++) {
				Object[] l = (Object[]) levelsData[j];
				levelInfos.add(new BuildingLevelInfo(Utils.parseInt(l[0]), Utils.parseInt(l[1]),
						Utils.parseLong(l[2]), Utils.parseInt(l[3])));
			}

			BuildingConfig config;
			// The manufacturer type gets ManufacturerConfig, which BuildingsModel turns into
			// Manufacturer buildings; every other type gets a plain BuildingConfig built from the
			// same arguments.
			if (type == BuildingConfig.TYPE_MANUFACTURER) {
				config = new ManufacturerConfig(bid, name, size, 0, EXTRA_TYPE, imageId, ANIM_FLAG, PERMIT_WALK,
						FacilityConfig.LABOL_FLAG_NO_LABOR, DISAPPEAR_LEVEL, NO_DISCOUNT, VALIDATE,
						type, 0, priceType, conditionInfos, levelInfos);
			} else {
				config = new BuildingConfig(bid, name, size, 0, EXTRA_TYPE, imageId, ANIM_FLAG, PERMIT_WALK,
						FacilityConfig.LABOL_FLAG_NO_LABOR, DISAPPEAR_LEVEL, NO_DISCOUNT, VALIDATE,
						type, 0, priceType, conditionInfos, levelInfos);
			}
			configs.add(config);
		}
		return configs;
	}

	/**
	 * Row: [did, name, size, imageId, buildCoin, priceType].
	 */
	private ArrayList<DecorConfig> parseDecorConfigs(Object[] objs) {
		ArrayList<DecorConfig> configs = new ArrayList<DecorConfig>();
		for (int i = 0; i < objs.length; i++) {
			Object[] obj = (Object[]) objs[i];
			// Row fields map in order: id, name and size, then imageId among the fixed facility
			// values, then buildCoin and priceType at the end.
			configs.add(new DecorConfig(Utils.parseInt(obj[0]), (String) obj[1], Utils.parseInt(obj[2]), EXTRA_TYPE,
					Utils.parseInt(obj[3]), ANIM_FLAG, PERMIT_WALK, FacilityConfig.LABOL_FLAG_NO_LABOR,
					DISAPPEAR_LEVEL, NO_DISCOUNT, VALIDATE, Utils.parseInt(obj[4]), Utils.parseInt(obj[5])));
		}
		return configs;
	}

	/**
	 * Row: [lid, name, size, imageId, buildCoin, type].
	 */
	private ArrayList<FarmlandConfig> parseFarmlandConfigs(Object[] objs) {
		ArrayList<FarmlandConfig> configs = new ArrayList<FarmlandConfig>();
		for (int i = 0; i < objs.length; i++) {
			Object[] obj = (Object[]) objs[i];
			// Like decor rows, with buildCoin and type at the end.
			configs.add(new FarmlandConfig(Utils.parseInt(obj[0]), (String) obj[1], Utils.parseInt(obj[2]), EXTRA_TYPE,
					Utils.parseInt(obj[3]), ANIM_FLAG, PERMIT_WALK, FacilityConfig.LABOL_FLAG_NO_LABOR,
					DISAPPEAR_LEVEL, NO_DISCOUNT, VALIDATE, Utils.parseInt(obj[4]), 0, Utils.parseInt(obj[5])));
		}
		return configs;
	}

	/**
	 * Row: [fid, duration, mojo].
	 */
	private ArrayList<PlantConfig> parsePlantConfigs(Object[] objs) {
		ArrayList<PlantConfig> configs = new ArrayList<PlantConfig>();
		for (int i = 0; i < objs.length; i++) {
			Object[] obj = (Object[]) objs[i];
			// The duration is parsed as long and the mojo as int.
			configs.add(new PlantConfig(Utils.parseInt(obj[0]), Utils.parseLong(obj[1]), Utils.parseInt(obj[2])));
		}
		return configs;
	}

	/**
	 * Row: [mid].
	 */
	private ArrayList<MaterialConfig> parseMaterialConfigs(Object[] objs) {
		ArrayList<MaterialConfig> configs = new ArrayList<MaterialConfig>();
		for (int i = 0; i < objs.length; i++) {
			Object[] obj = (Object[]) objs[i];
			configs.add(new MaterialConfig(Utils.parseInt(obj[0])));
		}
		return configs;
	}

	/**
	 * Row: [aid, name, imageId].
	 */
	private ArrayList<AvatarConfig> parseAvatarConfigs(Object[] objs) {
		ArrayList<AvatarConfig> configs = new ArrayList<AvatarConfig>();
		for (int i = 0; i < objs.length; i++) {
			Object[] obj = (Object[]) objs[i];
			configs.add(new AvatarConfig(Utils.parseInt(obj[0]), (String) obj[1], Utils.parseInt(obj[2])));
		}
		return configs;
	}

	/**
	 * Row: [level, exp].
	 */
	private ArrayList<UserLevelConfig> parseUserLevelConfigs(Object[] objs) {
		ArrayList<UserLevelConfig> configs = new ArrayList<UserLevelConfig>();
		for (int i = 0; i < objs.length; i++) {
			Object[] obj = (Object[]) objs[i];
			// Only level and exp come from the row; the remaining fields are passed as 0.
			configs.add(new UserLevelConfig(Utils.parseInt(obj[0]), Utils.parseInt(obj[1]), 0, 0, 0));
		}
		return configs;
	}

	/**
	 * Row: [min, max, face, rate].
	 */
	private ArrayList<HappinessConfig> parseHappinessConfigs(Object[] objs) {
		ArrayList<HappinessConfig> configs = new ArrayList<HappinessConfig>();
		for (int i = 0; i < objs.length; i++) {
			Object[] obj = (Object[]) objs[i];
			// The four fields map in order: min, max, face, rate; getHappinessConfig matches on
			// min and max.
			configs.add(new HappinessConfig(Utils.parseInt(obj[0]), Utils.parseInt(obj[1]), Utils.parseInt(obj[2]),
					Utils.parseInt(obj[3])));
		}
		return configs;
	}

	/**
	 * Row: [mapType, coin].
	 */
	private ArrayList<MapConfig> parseMapConfigs(Object[] objs) {
		ArrayList<MapConfig> configs = new ArrayList<MapConfig>();
		for (int i = 0; i < objs.length; i++) {
			Object[] obj = (Object[]) objs[i];
			configs.add(new MapConfig(Utils.parseInt(obj[0]), Utils.parseInt(obj[1])));
		}
		return configs;
	}

	/**
	 * Row: [level, mid, needLevel].
	 */
	private ArrayList<CastleUpgradeConfig> parseCastleUpgradeConfigs(Object[] objs) {
		ArrayList<CastleUpgradeConfig> configs = new ArrayList<CastleUpgradeConfig>();
		for (int i = 0; i < objs.length; i++) {
			Object[] obj = (Object[]) objs[i];
			// The three fields map in order: level, mid, needLevel; getCastleMissionConfig matches
			// on level.
			configs.add(new CastleUpgradeConfig(Utils.parseInt(obj[0]), Utils.parseInt(obj[1]), Utils.parseInt(obj[2])));
		}
		return configs;
	}
}
