/*
 * Holds the decors placed on the user's maps and rebuilds the whole list from each server list
 * reply. Lookups by server id fall back to the warehouse, and other model classes read and remove
 * entries through the protected methods.
 */
package com.melverio.game.mcity.model;

import com.melverio.game.util.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The decors placed on the user's maps.
 */
public class DecorsModel {

	private CopyOnWriteArrayList<Decor> _decors = new CopyOnWriteArrayList<Decor>();

	private DecorsModel() {
	}

	public static DecorsModel getInstance() {
		return DecorsModelHolder.INSTANCE;
	}

	/**
	 * objs is [errorCode, rows], each row [sdid, did, wid]. Rows whose did has no config are
	 * dropped.
	 */
	protected boolean loadDecors(Object[] objs) {
		if (objs == null) {
			return false;
		}
		int errorCode = (Integer) objs[0];
		if (errorCode != 0) {
			ErrorHandler.getInstance().onError("loadDecorList", errorCode);
			return false;
		}
		// A new list is filled and then swapped in, so readers iterating the old list never see a
		// half-loaded one.
		CopyOnWriteArrayList<Decor> decors = new CopyOnWriteArrayList<Decor>();
		Object[] rows = (Object[]) objs[1];
		for (int i = 0; i < rows.length; i++) {
			Object[] row = (Object[]) rows[i];
			long sdid = Utils.parseLong(row[0]);
			int did = (Integer) row[1];
			int wid = Utils.parseInt(row[2]);

			DecorConfig config = ConfigsModel.getInstance().getDecorConfig(did);
			// Example: a row [5, 42, 1] whose did 42 has no DecorConfig is skipped silently and
			// the remaining rows still load.
			if (config != null) {
				Decor decor = new Decor(sdid, did, wid, config, Decor.STATUS_IS_ON_MAP);
				decor.setServerWid(wid);
				decors.add(decor);
			}
		}
		_decors = decors;
		return true;
	}

	/**
	 * Searches the placed decors first, then the warehouse; returns null when neither holds sdid
	 * or no warehouse is loaded.
	 */
	public Decor getDecor(long sdid) {
		for (int i = 0; i < _decors.size(); i++) {
			Decor decor = _decors.get(i);
			if (decor.getSid() == sdid) {
				return decor;
			}
		}
		Warehouse warehouse = WarehouseModel.getInstance().getWarehouse();
		return warehouse == null ? null : warehouse.getDecor(sdid);
	}

	protected List<Decor> getDecorList() {
		return _decors;
	}

	protected void removeDecor(Decor decor) {
		_decors.remove(decor);
	}

	private static class DecorsModelHolder {
		public static final DecorsModel INSTANCE = new DecorsModel();
	}
}
