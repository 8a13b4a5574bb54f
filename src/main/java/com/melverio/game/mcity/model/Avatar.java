/*
 * Holds one warehouse avatar: its aid, an owned count, and the name and image id copied from its
 * AvatarConfig when it is built. Only same-package code can change the count, through the
 * protected setters.
 */
package com.melverio.game.mcity.model;

public class Avatar {
	private int _aid;
	private int _count;

	private String _name;
	private int _imageId;


	private AvatarConfig _config;
	
	protected Avatar(int aid, int count, AvatarConfig config) {
		this(aid, count);
		_config = config;
		_name = _config.getName();
		_imageId = _config.getImageId();
	}
	
	/**
	 * Without a config the name stays null and the image id stays 0.
	 */
	protected Avatar(int aid, int count) {
		_aid = aid;
		_count = count;
	}

	public int getAid() {
		return _aid;
	}
	
	public int getCount() {
		return _count;
	}
	
	public String getName() {
		return _name;
	}

	protected void setCount(int count) {
		_count = count;
	}

	protected void addCount(int count) {
		_count += count;
	}

	public int getImageId() {
		return _imageId;
	}
}
