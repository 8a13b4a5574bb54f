/*
 * A placed decoration: a Facility built from its DecorConfig's name, size, image, animation, walk
 * and labor settings, keeping the config for later lookups.
 */
package com.melverio.game.mcity.model;

public class Decor extends Facility {

	public final static int STATUS_IS_ON_MAP = 1;

	private DecorConfig _config;

	protected Decor(long sdid, int did, int wid, DecorConfig config, int status) {
		super(sdid, did, wid, config.getName(), config.getSize(),
				config._extraType, config.getImageId(), config.getAnimFlag(),
				config.getPermitWalk(), config.getLaborFlag());
		_type = 3;
		_config = config;
	}

	public DecorConfig getConfig() {
		return _config;
	}
}
