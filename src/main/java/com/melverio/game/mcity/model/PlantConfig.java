package com.melverio.game.mcity.model;

public class PlantConfig {

	private int _fid;

	private long _duration;

	private int _mojo;

	protected PlantConfig(int fid, long duration, int mojo) {
		_fid = fid;
		_duration = duration;
		_mojo = mojo;
	}

	public int getFid() {
		return _fid;
	}

	/**
	 * Milliseconds from planting to ripe.
	 */
	public long getDuration() {
		return _duration;
	}

	/**
	 * Crystals that ripen the plant at once.
	 */
	public int getMojo() {
		return _mojo;
	}
}
