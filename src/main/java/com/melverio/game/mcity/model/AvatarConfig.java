/*
 * Immutable description of one avatar type keyed by aid, giving the display name and image id that
 * Avatar copies.
 */
package com.melverio.game.mcity.model;

public class AvatarConfig {

	private int _aid;
	private String _name;
	private int _imageId;

	protected AvatarConfig(int aid, String name, int imageId) {
		_aid = aid;
		_name = name;
		_imageId = imageId;

	}
	
	public int getAid() {
		return _aid;
	}
	
	public String getName() {
		return _name;
	}
	
	public int getImageId() {
		return _imageId;
	}
}
