/*
 * Keeps the user's placed buildings as one list, rebuilt whole from server rows by loadBuildings
 * and searched by sbid or by type. A search by sbid falls back to the warehouse. The one-key
 * harvest is sent as an async request with this model as observer. Its response updates the status
 * of each harvested building and posts message 101 carrying the gains at the one-key building's
 * position. The single instance is created lazily.
 */
package com.melverio.game.mcity.model;

import android.os.Bundle;
import android.os.Message;

import com.melverio.game.util.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The buildings placed on the user's maps.
 */
public class BuildingsModel extends BaseModel {

	/**
	 * Replaced, not edited, by loadBuildings; the copy-on-write list lets readers iterate while
	 * removeBuilding changes it.
	 */
	private CopyOnWriteArrayList<Building> _buildings = new CopyOnWriteArrayList<Building>();

	private RequestController _requestController = RequestController.getInstance();

	private BuildingsModel() {
	}

	public static BuildingsModel getInstance() {
		return BuildingsModelHolder.INSTANCE;
	}

	/**
	 * objs is [errorCode, rows], each row [sbid, bid, wid, level, direction, buildingStatus,
	 * remainSeconds, produceSeconds]. Rows whose bid has no config are dropped.
	 */
	protected boolean loadBuildings(Object[] objs) {
		if (objs == null) {
			return false;
		}
		int errorCode = (Integer) objs[0];
		if (errorCode != 0) {
			ErrorHandler.getInstance().onError("loadBuildingList", errorCode);
			return false;
		}
		// Rows go into a fresh list that is assigned only at the end, so a row that throws leaves
		// the previous buildings in place.
		CopyOnWriteArrayList<Building> buildings = new CopyOnWriteArrayList<Building>();
		Object[] rows = (Object[]) objs[1];
		for (int i = 0; i < rows.length; i++) {
			Object[] row = (Object[]) rows[i];
			long sbid = Utils.parseLong(row[0]);
			int bid = (Integer) row[1];
			int wid = Utils.parseInt(row[2]);
			int level = (Integer) row[3];
			int direction = (Integer) row[4];
			int buildingStatus = (Integer) row[5];
			// Server seconds become milliseconds; the 1000L makes the product long, so 90 becomes
			// 90000 and large values do not overflow an int.
			long remainDuration = Utils.parseInt(row[6]) * 1000L;
			long produceDuration = Utils.parseInt(row[7]) * 1000L;

			BuildingConfig config = ConfigsModel.getInstance().getBuildingConfig(bid);
			if (config != null) {
				Building building;
				// A manufacturer config gets the Manufacturer subclass; every other config gets a
				// plain Building.
				if (config instanceof ManufacturerConfig) {
					building = new Manufacturer(sbid, bid, wid, level, direction, config, buildingStatus, remainDuration);
				} else {
					building = new Building(sbid, bid, wid, level, direction, config, buildingStatus, remainDuration);
				}
				building.setServerWid(wid);
				building.setProduceDuration(produceDuration);
				buildings.add(building);
			}
		}
		_buildings = buildings;
		return true;
	}

	/**
	 * Returns the first building whose config has the castle type, or null; the warehouse is not
	 * searched.
	 */
	public Building getCastle() {
		for (int i = 0; i < _buildings.size(); i++) {
			Building building = _buildings.get(i);
			if (building.getConfig().getType() == BuildingConfig.TYPE_CASTLE) {
				return building;
			}
		}
		return null;
	}

	public Building getBuilding(long sbid) {
		for (int i = 0; i < _buildings.size(); i++) {
			Building building = _buildings.get(i);
			if (building.getSid() == sbid) {
				return building;
			}
		}
		// Not on a map: the warehouse's buildings are searched next, and null comes back when
		// there is no warehouse or no match there.
		Warehouse warehouse = WarehouseModel.getInstance().getWarehouse();
		return warehouse == null ? null : warehouse.getBuilding(sbid);
	}

	protected List<Building> getBuildingList() {
		// The live list of this moment; a later loadBuildings swaps in a new list that a reference
		// taken now will not see.
		return _buildings;
	}

	protected void removeBuilding(Building building) {
		_buildings.remove(building);
	}

	/**
	 * Harvests, at the crystal cost of the one-key building, every building of its map whose
	 * production is done.
	 */
	public void oneKeyHavest(Building oneKeyBuilding) {
		_requestController.sendCommendAsync(this, "Building.php", "oneKeyHarvest", new Object[] { oneKeyBuilding.getSid() });
	}

	@Override
	public void requestControllerDidFail(RequestTask task, Exception e) {
	}

	@Override
	public void requestControllerDidReceiveResponse(RequestTask task, Object[] result, boolean batchFlag) {
		String function = (String) task.arguments[5];
		// A batched result arrives already unwrapped; a single one is first passed through
		// ResultUnwrapper under the function name.
		if (batchFlag) {
			unwrapResult(task, result);
		} else {
			Object[] objs = ResultUnwrapper.getDataFromResult(function, result);
			unwrapResult(task, objs);
		}
	}

	private void unwrapResult(RequestTask task, Object[] objs) {
		String function = (String) task.arguments[5];
		if (function.equals("oneKeyHarvest")) {
			if (objs == null) {
				return;
			}
			// objs is [errorCode, coin, exp, crystal, rows], each row [sbid, status, seconds].
			int errorCode = (Integer) objs[0];
			if (errorCode == 0) {
				int coin = Utils.parseInt(objs[1]);
				int exp = Utils.parseInt(objs[2]);
				int crystal = Utils.parseInt(objs[3]);
				Object[] rows = (Object[]) objs[4];
				for (int i = 0; i < rows.length; i++) {
					Object[] row = (Object[]) rows[i];
					Building building = getBuilding(Utils.parseLong(row[0]));
					if (building != null) {
						int buildingStatus = (Integer) row[1];
						long duration = Utils.parseInt(row[2]) * 1000L;
						building.setBuildingStatus(buildingStatus, duration);
						// The production time is reset only for a building that is producing
						// again.
						if (buildingStatus == Building.STATUS_IS_PRODUCING) {
							building.setProduceDuration(duration);
						}
						// Clears the building's stored bitmap path after its status changes.
						building.setBitmapLocalPath(null);
					}
				}

				// arguments[6] holds the sid sent with the request; the message is posted only if
				// that building is still found.
				Building oneKeyBuilding = getBuilding(Utils.parseLong(task.arguments[6]));
				if (oneKeyBuilding != null) {
					Message msg = Message.obtain();
					msg.what = 101;
					Bundle data = new Bundle();
					data.putInt("x", oneKeyBuilding.getLogicX());
					data.putInt("y", oneKeyBuilding.getLogicY());
					data.putInt("size", oneKeyBuilding.getSize());
					data.putInt("coin", coin);
					data.putInt("xp", exp);
					// The crystal cost is sent negated: a cost of 5 is posted as mojo -5.
					data.putInt("mojo", -crystal);
					data.putBoolean("selfcity", true);
					data.putInt("maptype", oneKeyBuilding.getMapType());
					msg.setData(data);
					MessageSender.getInstance().sendMessage(msg);
				}
			} else {
				ErrorHandler.getInstance().onError(function, errorCode);
			}
		}
	}

	/**
	 * The JVM builds INSTANCE once, during class initialization on the first getInstance call.
	 */
	private static class BuildingsModelHolder {
		public static final BuildingsModel INSTANCE = new BuildingsModel();
	}
}
