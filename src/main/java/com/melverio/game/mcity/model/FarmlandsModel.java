/*
 * Holds the farmlands on the user's maps and drives harvesting. loadFarmlands rebuilds the whole
 * list from a server reply and attaches a Plant to planted rows. harvestFarm marks a ripe farmland
 * as submitting and sends an async request; the RequestController then calls
 * requestControllerDidFail or requestControllerDidReceiveResponse, which route by the function
 * name in task.arguments[5] and find the farmland again by the sid in task.arguments[6]. Success
 * resets the land and posts a what-100 message with coin and xp, while any failure only restores
 * the consistent status.
 */
package com.melverio.game.mcity.model;

import android.os.Bundle;
import android.os.Message;

import com.melverio.game.util.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The farmlands placed on the user's maps and the harvest of their plants.
 */
public class FarmlandsModel extends BaseModel {

	private CopyOnWriteArrayList<Farmland> _farmlands = new CopyOnWriteArrayList<Farmland>();

	private RequestController _requestController = RequestController.getInstance();

	private FarmlandsModel() {
	}

	public static FarmlandsModel getInstance() {
		return FarmlandsModelHolder.INSTANCE;
	}

	/**
	 * objs is [errorCode, rows], each row [slid, lid, wid, farmlandStatus, water, fid,
	 * remainSeconds]. A planted row whose fid has no plant config loads without a plant.
	 */
	protected boolean loadFarmlands(Object[] objs) {
		if (objs == null) {
			return false;
		}
		int errorCode = (Integer) objs[0];
		if (errorCode != 0) {
			ErrorHandler.getInstance().onError("loadFarmlandList", errorCode);
			return false;
		}
		// Filling a fresh list and swapping it in keeps concurrent readers on a complete list.
		CopyOnWriteArrayList<Farmland> farmlands = new CopyOnWriteArrayList<Farmland>();
		Object[] rows = (Object[]) objs[1];
		for (int i = 0; i < rows.length; i++) {
			Object[] row = (Object[]) rows[i];
			long slid = Utils.parseLong(row[0]);
			int lid = (Integer) row[1];
			int wid = Utils.parseInt(row[2]);
			int farmlandStatus = (Integer) row[3];
			int water = (Integer) row[4];
			int fid = (Integer) row[5];
			// Multiplying by 1000L makes the product long, so large second counts cannot overflow
			// int; 90 seconds becomes 90000 milliseconds.
			long remainDuration = Utils.parseInt(row[6]) * 1000L;

			FarmlandConfig config = ConfigsModel.getInstance().getFarmlandConfig(lid);
			if (config != null) {
				Farmland farmland = new Farmland(slid, lid, wid, config, farmlandStatus);
				farmland.setServerWid(wid);
				farmland.setWater(water);
				// Rows that are not planted ignore fid and remainSeconds.
				if (farmlandStatus == Farmland.STATUS_IS_PLANTED) {
					PlantConfig plantConfig = ConfigsModel.getInstance().getPlantConfig(fid);
					if (plantConfig != null) {
						farmland.plant(new Plant(plantConfig, remainDuration));
					}
				}
				farmlands.add(farmland);
			}
		}
		_farmlands = farmlands;
		return true;
	}

	/**
	 * Falls back to the warehouse, so a farmland not on any map is still found; returns null when
	 * it is absent from both or no warehouse exists.
	 */
	public Farmland getFarmland(long slid) {
		for (int i = 0; i < _farmlands.size(); i++) {
			Farmland farmland = _farmlands.get(i);
			if (farmland.getSid() == slid) {
				return farmland;
			}
		}
		Warehouse warehouse = WarehouseModel.getInstance().getWarehouse();
		return warehouse == null ? null : warehouse.getFarmland(slid);
	}

	protected List<Farmland> getFarmlandList() {
		return _farmlands;
	}

	protected void removeFarmland(Farmland farmland) {
		_farmlands.remove(farmland);
	}

	/**
	 * Only a ripe farm is sent. It counts as submitting until the reply, so it cannot be
	 * harvested twice.
	 */
	public void harvestFarm(Farmland farmland) {
		if (farmland.canHarvest()) {
			farmland.setStatus(Facility.STATUS_SUBMITTING_TO_SERVER);
			_requestController.sendCommendAsync(this, "Farmland.php", "harvestFarm", new Object[] { farmland.getSid() });
		}
	}

	@Override
	public void requestControllerDidFail(RequestTask task, Exception e) {
		String function = (String) task.arguments[5];
		if (function.equals("harvestFarm")) {
			onHarvestFailed(task);
		}
	}

	@Override
	public void requestControllerDidReceiveResponse(RequestTask task, Object[] result, boolean batchFlag) {
		String function = (String) task.arguments[5];
		// With batchFlag the result is used as is; otherwise ResultUnwrapper extracts this
		// function's data before it is unwrapped.
		if (batchFlag) {
			unwrapResult(task, result);
		} else {
			Object[] objs = ResultUnwrapper.getDataFromResult(function, result);
			unwrapResult(task, objs);
		}
	}

	private void unwrapResult(RequestTask task, Object[] objs) {
		String function = (String) task.arguments[5];
		if (function.equals("harvestFarm")) {
			// A null reply counts as a failure, so the farmland does not stay in the submitting
			// status.
			if (objs == null) {
				onHarvestFailed(task);
				return;
			}
			int errorCode = (Integer) objs[0];
			if (errorCode == 0) {
				int coin = Utils.parseInt(objs[1]);
				int exp = Utils.parseInt(objs[2]);
				// task.arguments[6] holds the sid passed as the first command argument in
				// harvestFarm.
				Farmland farmland = getFarmland(Utils.parseLong(task.arguments[6]));
				if (farmland != null) {
					farmland.havest();
					farmland.setWater(Farmland.FARM_NEED_WATER);
					farmland.setStatus(Facility.STATUS_CONSIST_WITH_SERVER);

					// Message 100 carries the land's logical position, size and map type and the
					// coin and xp gained, marked as the user's own city.
					Message msg = Message.obtain();
					msg.what = 100;
					Bundle data = new Bundle();
					data.putInt("x", farmland.getLogicX());
					data.putInt("y", farmland.getLogicY());
					data.putInt("size", farmland.getSize());
					data.putInt("coin", coin);
					data.putInt("xp", exp);
					data.putBoolean("selfcity", true);
					data.putInt("maptype", farmland.getMapType());
					msg.setData(data);
					MessageSender.getInstance().sendMessage(msg);
				}
			} else {
				ErrorHandler.getInstance().onError(function, errorCode);
				onHarvestFailed(task);
			}
		}
	}

	/**
	 * Restores the consistent status so the farmland no longer counts as submitting; a farmland
	 * that can no longer be found is ignored.
	 */
	private void onHarvestFailed(RequestTask task) {
		Farmland farmland = getFarmland(Utils.parseLong(task.arguments[6]));
		if (farmland != null) {
			farmland.setStatus(Facility.STATUS_CONSIST_WITH_SERVER);
		}
	}

	private static class FarmlandsModelHolder {
		public static final FarmlandsModel INSTANCE = new FarmlandsModel();
	}
}
