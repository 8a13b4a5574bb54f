package com.melverio.game.mcity.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One of the user's maps with the facilities placed on it. The castle (on map 1) or the miracle
 * of the map is remembered when the facilities are collected.
 */
public class Map {

	/**
	 * Kinds for canHavest, combined as bits.
	 */
	public static final int HAVEST_FARMLAND = 1;
	public static final int HAVEST_MANUFACTURER = 2;
	public static final int HAVEST_BUILDING = 4;

	private int _type;

	private int _size;

	private Building _castle;

	private CopyOnWriteArrayList<Facility> _facilities = new CopyOnWriteArrayList<Facility>();

	protected Map(int type, int size) {
		_type = type;
		_size = size;
	}

	public int getType() {
		return _type;
	}

	public int getSize() {
		return _size;
	}

	public void setSize(int size) {
		_size = size;
	}

	public Building getMiracle() {
		return _castle;
	}

	public List<Facility> getFacilities() {
		return _facilities;
	}

	/**
	 * True when a facility of one of the given kinds can be harvested now. Manufacturers count
	 * as HAVEST_MANUFACTURER, every other building as HAVEST_BUILDING.
	 */
	public boolean canHavest(int kinds) {
		for (int i = 0; i < _facilities.size(); i++) {
			Facility facility = _facilities.get(i);
			int kind;
			if (facility instanceof Farmland) {
				kind = HAVEST_FARMLAND;
			} else if (facility instanceof Manufacturer) {
				kind = HAVEST_MANUFACTURER;
			} else if (facility instanceof Building) {
				kind = HAVEST_BUILDING;
			} else {
				continue;
			}
			if ((kinds & kind) != 0 && facility.canHarvest()) {
				return true;
			}
		}
		return false;
	}

	public void onFacilitiesAdded() {
		CopyOnWriteArrayList<Facility> facilities = new CopyOnWriteArrayList<Facility>();
		Building castle = null;
		List<Building> buildings = BuildingsModel.getInstance().getBuildingList();
		for (int i = 0; i < buildings.size(); i++) {
			Building building = buildings.get(i);
			if (building.getMapType() == _type) {
				facilities.add(building);
				int type = building.getConfig().getType();
				if (type >= BuildingConfig.TYPE_CASTLE && type <= BuildingConfig.TYPE_MIRACLE_SPEEDUP) {
					castle = building;
				}
			}
		}
		List<Decor> decors = DecorsModel.getInstance().getDecorList();
		for (int i = 0; i < decors.size(); i++) {
			Decor decor = decors.get(i);
			if (decor.getMapType() == _type) {
				facilities.add(decor);
			}
		}
		List<Farmland> farmlands = FarmlandsModel.getInstance().getFarmlandList();
		for (int i = 0; i < farmlands.size(); i++) {
			Farmland farmland = farmlands.get(i);
			if (farmland.getMapType() == _type) {
				facilities.add(farmland);
			}
		}
		_facilities = facilities;
		_castle = castle;
	}

	protected void removeFacility(Facility facility) {
		_facilities.remove(facility);
		if (facility == _castle) {
			_castle = null;
		}
	}

	/**
	 * Grows the map and shifts every facility on it by offset cells on both axes.
	 */
	protected void expand(int size, int offset) {
		_size = size;
		for (int i = 0; i < _facilities.size(); i++) {
			_facilities.get(i).onMapExpanded(offset);
		}
	}
}
