/*
 * Every getter recomputes from the clock, so no timer has to tick. setRemainDuration restarts the
 * countdown from now.
 */
package com.melverio.game.mcity.model;

/**
 * A crop growing on a farmland. The remaining time counts down from _loadTime; the full growing
 * time comes from the plant config.
 */
public class Plant {

	private PlantConfig _config;

	private long _loadTime;

	private long _remainDuration;

	protected Plant(PlantConfig config, long remainDuration) {
		_config = config;
		_remainDuration = remainDuration;
		_loadTime = System.currentTimeMillis();
	}

	public PlantConfig getConfig() {
		return _config;
	}

	public boolean canHarvest() {
		return (System.currentTimeMillis() - _loadTime) >= _remainDuration;
	}

	public long getRemainDuration() {
		long past = System.currentTimeMillis() - _loadTime;
		if (past >= _remainDuration) {
			return 0;
		} else {
			return _remainDuration - past;
		}
	}

	public int getDurationPercent() {
		long past = System.currentTimeMillis() - _loadTime;
		if (past >= _remainDuration) {
			return 100;
		}
		long duration = _config.getDuration();
		// Guards the division, so a zero duration gives 0.
		if (duration == 0) {
			return 0;
		}
		// The share of the full growing time already gone. Example: with a duration of 10000 ms,
		// 4000 ms left at load and 1000 ms passed since, (1000 + 10000 - 4000) * 100 / 10000 = 70.
		return (int) ((past + duration - _remainDuration) * 100 / duration);
	}

	public int getNeedMojo() {
		// A ripe plant needs no crystals.
		if (getRemainDuration() <= 0) {
			return 0;
		}
		return _config.getMojo();
	}

	public void setRemainDuration(long duration) {
		_remainDuration = duration;
		_loadTime = System.currentTimeMillis();
	}
}
