package com.melverio.game.sprite;

import com.melverio.game.mcity.ui.Game;

import javax.microedition.khronos.opengles.GL10;

/**
 * A timed effect drawn at _x, _y. _time counts the milliseconds since start().
 */
public abstract class Animation {

	protected Game _game;
	protected boolean _started;
	protected long _time;
	protected float _x;
	protected float _y;
	protected int _msg;

	public Animation(Game game) {
		_game = game;
	}

	public abstract void update(float elapseTime);

	public abstract void draw(GL10 gl);

	public abstract void start();

	public abstract void end();

	public boolean started() {
		return _started;
	}

	public void setXY(float x, float y) {
		_x = x;
		_y = y;
	}
}
