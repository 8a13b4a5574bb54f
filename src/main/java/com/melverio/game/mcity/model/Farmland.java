/*
 * Farmland is a map facility that may hold one Plant and tracks its own state as idle, planted or
 * in warehouse. Planting and harvesting swap the plant, change that state and clear the cached
 * bitmap path so the tile is redrawn. Growth queries delegate to the plant, and getDurationPercent
 * also clears the bitmap whenever growth enters a new stage.
 */
package com.melverio.game.mcity.model;

public class Farmland extends Facility {

	public final static int STATUS_IS_IDLE = 1;
	public final static int STATUS_IS_PLANTED = 2;
	public final static int STATUS_IS_IN_WAREHOUSE = 3;
	
	public final static int FARM_NEED_WATER = 0;
	public final static int FARM_WATERED = 1;
	public final static int CANNOT_WATER = 2;
	
	private FarmlandConfig _config;

	private Plant _plant;

	private int _water;
	
	private int _farmlandStatus;
	
	/**
	 * Last growth percent seen by getDurationPercent, used to detect stage changes.
	 */
	private int _lastPercent = 0;

	/**
	 * Used for a facility newly placed at map coordinates; it always starts idle with no plant.
	 */
	protected Farmland(int lid, int mapType, int logicX, int logicY,
			FarmlandConfig config) {
		super(lid, mapType, logicX, logicY, config.getName(), config.getSize(),
				config._extraType, config.getImageId(),
				config.getAnimFlag(), config.getPermitWalk(), config.getLaborFlag());
		_type = TYPE_FARM;
		_config = config;
		_farmlandStatus = STATUS_IS_IDLE;
	}

	/**
	 * Used for a facility built from stored identifiers, with the farmland status passed in rather
	 * than defaulted to idle.
	 */
	protected Farmland(long slid, int lid, int wid, FarmlandConfig config, int farmlandStatus) {
		super(slid, lid, wid, config.getName(), config.getSize(),
				config._extraType, config.getImageId(), config.getAnimFlag(),
				config.getPermitWalk(), config.getLaborFlag());

		_type = TYPE_FARM;
		_config = config;

		_farmlandStatus = farmlandStatus;
	}

	@Override
	public boolean canHarvest() {
		// Harvest is possible only with a plant present, the facility status matching the server
		// and the farmland planted; only then is the plant's own check consulted.
		return (_plant == null ? false : (_status == STATUS_CONSIST_WITH_SERVER && _farmlandStatus == STATUS_IS_PLANTED ? _plant
				.canHarvest() : false));
	}

	public long getRemainDuration() {
		return (_plant == null ? 0L : _plant.getRemainDuration());
	}

	public int getDurationPercent() {
		int percent;
		if (_plant == null) {
			percent = 0;
		} else {
			percent = _plant.getDurationPercent();
			// Growth is split into bands of 26 points: 0-25, 26-51, 52-77 and 78-100. Going from
			// 25 to 26 moves from band 0 to band 1, so the bitmap is cleared and redrawn for the
			// new stage.
			if((percent / 26) != (_lastPercent / 26)) {
				setBitmapLocalPath(null);
			}
			_lastPercent = percent;
		}
		return percent;
	}

	public FarmlandConfig getConfig() {
		return _config;
	}

	public int getWater() {
		return _water;
	}
	
	public int getFarmlandStatus() {
		return _farmlandStatus;
	}

	public Plant getPlant() {
		return _plant;
	}

	public int getNeedMojo() {
		return (_plant == null ? 0 : _plant.getNeedMojo());
	}

	protected void setWater(int water) {
		_water = water;
	}

	/**
	 * Does nothing when no plant is present.
	 */
	protected void setRemainDuration(long duration) {
		if (_plant != null) {
			_plant.setRemainDuration(duration);
		}
	}

	protected void plant(Plant plant) {
		_plant = plant;
		_farmlandStatus = STATUS_IS_PLANTED;
		// Resetting the last percent makes the next stage comparison start from band 0 for the new
		// plant.
		setBitmapLocalPath(null);
		_lastPercent = 0;
	}

	protected void havest() {
		_plant = null;
		_farmlandStatus = STATUS_IS_IDLE;
		setBitmapLocalPath(null);
		_lastPercent = 0;
	}
	
	protected void setFarmlandStatus(int status){
		_farmlandStatus = status;
	}
}
