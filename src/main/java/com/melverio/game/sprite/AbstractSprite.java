package com.melverio.game.sprite;

import javax.microedition.khronos.opengles.GL10;

/**
 * Something drawn with GL at _x, _y (its bottom-left corner, y up) with a size that taps are tested
 * against.
 */
public abstract class AbstractSprite {

	protected float _x;
	protected float _y;
	protected float _width;
	protected float _height;
	protected boolean _visible = true;

	public void setSize(float w, float h) {
		_width = w;
		_height = h;
	}

	public abstract void update(float dt);

	public abstract void draw(GL10 gl);

	/**
	 * True when the point lies in the sprite's box and the sprite is shown.
	 */
	public boolean contains(float x, float y) {
		return _visible && x >= _x && x <= _x + _width && y >= _y && y <= _y + _height;
	}
}
