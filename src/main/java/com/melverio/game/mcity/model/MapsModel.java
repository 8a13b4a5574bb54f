/*
 * Holds the user's maps and handles extending them and selling the facilities on them. loadMaps
 * replaces the whole list from a server reply. extendMap and sellFacility only send async
 * requests; the reply handler checks the error code first, then either grows the map by the
 * returned size and offset, or removes the sold facility from its owning model and its map, flags
 * it removed and posts a what-104 message with the coins received. Failed requests change nothing.
 */
package com.melverio.game.mcity.model;

import android.os.Bundle;
import android.os.Message;

import com.melverio.game.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's maps. Extending a map and selling a placed facility go through the server and change
 * the maps under this model's lock.
 */
public class MapsModel extends BaseModel {

	private ArrayList<Map> _maps = new ArrayList<Map>();

	private RequestController _requestController = RequestController.getInstance();

	private MapsModel() {
	}

	public static MapsModel getInstance() {
		return MapsModelHolder.INSTANCE;
	}

	/**
	 * objs is [errorCode, rows], each row [mapType, size].
	 */
	protected boolean loadMaps(Object[] objs) {
		if (objs == null) {
			return false;
		}
		int errorCode = (Integer) objs[0];
		if (errorCode != 0) {
			ErrorHandler.getInstance().onError("loadMapInfo", errorCode);
			return false;
		}
		// Maps start with no facilities until Map.onFacilitiesAdded collects them from the
		// facility models.
		ArrayList<Map> maps = new ArrayList<Map>();
		Object[] rows = (Object[]) objs[1];
		for (int i = 0; i < rows.length; i++) {
			Object[] row = (Object[]) rows[i];
			int type = (Integer) row[0];
			int size = Utils.parseInt(row[1]);
			maps.add(new Map(type, size));
		}
		_maps = maps;
		return true;
	}

	public Map getMap(int type) {
		// Copying the field to a local keeps the loop on one list if loadMaps swaps it meanwhile.
		List<Map> maps = _maps;
		for (int i = 0; i < maps.size(); i++) {
			Map map = maps.get(i);
			if (map.getType() == type) {
				return map;
			}
		}
		return null;
	}

	public List<Map> getMapList() {
		return _maps;
	}

	public void extendMap(int mapType) {
		_requestController.sendCommendAsync(this, "Map.php", "extendMap", new Object[] { mapType });
	}

	public void sellFacility(Facility facility) {
		// Building is tested first, so a Manufacturer is sold through sellBuilding; any other
		// facility type sends nothing.
		if (facility instanceof Building) {
			_requestController.sendCommendAsync(this, "Building.php", "sellBuilding", new Object[] { facility.getSid() });
		} else if (facility instanceof Decor) {
			_requestController.sendCommendAsync(this, "Decor.php", "sellDecor", new Object[] { facility.getSid() });
		} else if (facility instanceof Farmland) {
			_requestController.sendCommendAsync(this, "Farmland.php", "sellFarmland", new Object[] { facility.getSid() });
		}
	}

	@Override
	public void requestControllerDidFail(RequestTask task, Exception e) {
	}

	@Override
	public void requestControllerDidReceiveResponse(RequestTask task, Object[] result, boolean batchFlag) {
		String function = (String) task.arguments[5];
		if (batchFlag) {
			unwrapResult(task, result);
		} else {
			Object[] objs = ResultUnwrapper.getDataFromResult(function, result);
			unwrapResult(task, objs);
		}
	}

	private void unwrapResult(RequestTask task, Object[] objs) {
		String function = (String) task.arguments[5];
		if (objs == null) {
			return;
		}
		// Every function shares this check, so a nonzero code is reported and nothing changes.
		int errorCode = (Integer) objs[0];
		if (errorCode != 0) {
			ErrorHandler.getInstance().onError(function, errorCode);
			return;
		}
		if (function.equals("extendMap")) {
			// task.arguments[6] is the map type sent by extendMap; a map no longer listed is
			// skipped.
			int mapType = (Integer) task.arguments[6];
			int size = Utils.parseInt(objs[1]);
			int offset = Utils.parseInt(objs[2]);
			Map map = getMap(mapType);
			if (map != null) {
				lock();
				try {
					// Holding the lock keeps the size change and the facility shifts from being
					// seen half done by other code using this lock.
					map.expand(size, offset);
				} finally {
					unlock();
				}
			}
		} else if (function.equals("sellBuilding") || function.equals("sellDecor") || function.equals("sellFarmland")) {
			// task.arguments[6] is the sid sent by sellFacility, and objs[1] is the coins the sale
			// brought.
			long sid = Utils.parseLong(task.arguments[6]);
			int coin = Utils.parseInt(objs[1]);
			Facility facility = null;
			if (function.equals("sellBuilding")) {
				Building building = BuildingsModel.getInstance().getBuilding(sid);
				if (building != null) {
					BuildingsModel.getInstance().removeBuilding(building);
					facility = building;
				}
			} else if (function.equals("sellDecor")) {
				// getDecor may return a decor held in the warehouse; removing it from the placed
				// list then has no effect, but the rest of the sale still runs.
				Decor decor = DecorsModel.getInstance().getDecor(sid);
				if (decor != null) {
					DecorsModel.getInstance().removeDecor(decor);
					facility = decor;
				}
			} else {
				Farmland farmland = FarmlandsModel.getInstance().getFarmland(sid);
				if (farmland != null) {
					FarmlandsModel.getInstance().removeFarmland(farmland);
					facility = farmland;
				}
			}
			if (facility != null) {
				Map map = getMap(facility.getMapType());
				lock();
				try {
					if (map != null) {
						map.removeFacility(facility);
					}
					// The removed flag is set under the same lock as the map change, so code
					// holding that lock sees both together.
					facility.setRemoved(true);
				} finally {
					unlock();
				}
				onFacilitySold(facility, coin);
			}
		}
	}

	/**
	 * Message 104 carries the sold facility's logical position, size and map type and the coins
	 * gained, marked as the user's own city.
	 */
	private void onFacilitySold(Facility facility, int coin) {
		Message msg = Message.obtain();
		msg.what = 104;
		Bundle data = new Bundle();
		data.putInt("x", facility.getLogicX());
		data.putInt("y", facility.getLogicY());
		data.putInt("size", facility.getSize());
		data.putInt("coin", coin);
		data.putBoolean("selfcity", true);
		data.putInt("maptype", facility.getMapType());
		msg.setData(data);
		MessageSender.getInstance().sendMessage(msg);
	}

	private static class MapsModelHolder {
		public static final MapsModel INSTANCE = new MapsModel();
	}
}
