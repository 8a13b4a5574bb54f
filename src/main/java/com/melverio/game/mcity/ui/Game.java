package com.melverio.game.mcity.ui;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;

import com.melverio.game.mcity.model.MapsModel;
import com.melverio.game.mcity.model.UserModel;
import com.melverio.game.opengl.scale.CoordinateMapper;
import com.melverio.game.sprite.HarvestAnimationMgr;
import com.melverio.game.sprite.MapSprite;
import com.melverio.game.sprite.UserSprite;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders the city and takes the taps on it. The view works in design units (800x480 scaled to fit
 * the screen, y up). Frames, taps and the readouts the activity adds all hold this object's lock.
 */
public class Game implements GLSurfaceView.Renderer, View.OnTouchListener {

	private static final long HARVEST_FRAME_TIME = 50;
	private static final long WATERING_FRAME_TIME = 70;
	private static final int MAX_FRAME = 10;
	private static final float DRAG_DISTANCE = 10;

	private MiracleCityActivity _activity;

	private volatile MapSprite _currentMap;
	private UserSprite _userSprite;
	private HarvestAnimationMgr _harvestAnimationMgr;

	private boolean _mapLoaded = false;
	private volatile boolean _switchFlag = false;
	private boolean _isRegister = false;
	private boolean _isInSelfCity = true;

	private long _lastFrameTime = 0;
	private long _lastSpanTime = 0;

	private long _harvestTime = 0;
	private int _harvestFrame = 0;
	private int _harvestStep = 1;
	private long _wateringTime = 0;
	private int _wateringFrame = 0;
	private int _wateringStep = 1;

	private int _height;
	private float _viewWidth = CoordinateMapper.DESIGN_WIDTH;
	private float _viewHeight = CoordinateMapper.DESIGN_HEIGHT;

	private float _touchX;
	private float _touchY;
	private boolean _dragging;

	public Game(MiracleCityActivity activity) {
		_activity = activity;
		_currentMap = new MapSprite(this, null);
		_userSprite = new UserSprite(this);
		_harvestAnimationMgr = new HarvestAnimationMgr(this);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glClearColor(0.16F, 0.24F, 0.12F, 1F);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_DITHER);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glColor4f(1F, 1F, 1F, 1F);
	}

	/**
	 * The projection shows the design space scaled to fit: at 800x480 it is 800x480, on a wider
	 * screen the view is wider in design units.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		CoordinateMapper.init(width, height);
		float scale = CoordinateMapper.getScale();
		synchronized (this) {
			_height = height;
			_viewWidth = width / scale;
			_viewHeight = height / scale;
		}
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0, _viewWidth, 0, _viewHeight, -1F, 1F);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		synchronized (this) {
			long now = System.currentTimeMillis();
			_lastSpanTime = _lastFrameTime == 0 ? 0 : now - _lastFrameTime;
			_lastFrameTime = now;
			advanceFrames(_lastSpanTime);
			checkLogin();

			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			_currentMap.update();
			_currentMap.draw(gl);
			_userSprite.update(_lastSpanTime);
			_userSprite.draw(gl);
		}
	}

	/**
	 * The bubble counters run 0..10 and back, one step per HARVEST_FRAME_TIME (or
	 * WATERING_FRAME_TIME) ms.
	 */
	private void advanceFrames(long span) {
		_harvestTime += span;
		while (_harvestTime >= HARVEST_FRAME_TIME) {
			_harvestTime -= HARVEST_FRAME_TIME;
			_harvestFrame += _harvestStep;
			if (_harvestFrame <= 0 || _harvestFrame >= MAX_FRAME) {
				_harvestStep = -_harvestStep;
			}
		}
		_wateringTime += span;
		while (_wateringTime >= WATERING_FRAME_TIME) {
			_wateringTime -= WATERING_FRAME_TIME;
			_wateringFrame += _wateringStep;
			if (_wateringFrame <= 0 || _wateringFrame >= MAX_FRAME) {
				_wateringStep = -_wateringStep;
			}
		}
	}

	/**
	 * After a switch the old city is dropped at once; the city of the logged-in user is built on
	 * the first frame that finds the login done.
	 */
	private void checkLogin() {
		if (_switchFlag) {
			_switchFlag = false;
			_mapLoaded = false;
			_currentMap = new MapSprite(this, null);
			_harvestAnimationMgr.init();
		}
		if (!_mapLoaded && UserModel.getInstance().getStatus() == UserModel.STATUS_LOGIN_SUCEEDED) {
			_mapLoaded = true;
			_isRegister = UserModel.getInstance().getIsRegister();
			_currentMap = new MapSprite(this, MapsModel.getInstance().getMap(1));
			_userSprite.signChangeNameFlag();
			_userSprite.signChangePhotoFlag();
		}
	}

	/**
	 * A touch that moves more than DRAG_DISTANCE design units drags the map and is no tap. Taps land
	 * on the HUD first, since it is drawn over the map, then on the map.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			_touchX = event.getX();
			_touchY = event.getY();
			_dragging = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			synchronized (this) {
				float scale = CoordinateMapper.getScale();
				float dx = (event.getX() - _touchX) / scale;
				float dy = (_touchY - event.getY()) / scale;
				if (_dragging || Math.abs(dx) > DRAG_DISTANCE || Math.abs(dy) > DRAG_DISTANCE) {
					_dragging = true;
					_touchX = event.getX();
					_touchY = event.getY();
					_currentMap.moveBy(dx, dy);
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP && !_dragging) {
			float x;
			float y;
			synchronized (this) {
				if (_height == 0) {
					return true;
				}
				float scale = CoordinateMapper.getScale();
				x = event.getX() / scale;
				y = (_height - event.getY()) / scale;
			}
			if (_userSprite.contains(x, y)) {
				UserInfoDialog.show(_activity);
			} else {
				synchronized (this) {
					_currentMap.onTap(x, y);
				}
			}
		}
		return true;
	}

	public MapSprite getCurrentMap() {
		return _currentMap;
	}

	public UserSprite getUserSprite() {
		return _userSprite;
	}

	public HarvestAnimationMgr getHarvestAnimationMgr() {
		return _harvestAnimationMgr;
	}

	public MiracleCityActivity getActivity() {
		return _activity;
	}

	public boolean isInSelfCity() {
		return _isInSelfCity;
	}

	public int getHarvestFrame() {
		return _harvestFrame;
	}

	public int getWateringFrame() {
		return _wateringFrame;
	}

	/**
	 * Milliseconds between the last two frames.
	 */
	public long getLastSpanTime() {
		return _lastSpanTime;
	}

	public float getViewWidth() {
		return _viewWidth;
	}

	public float getViewHeight() {
		return _viewHeight;
	}

	/**
	 * Called after the user was switched; the next completed login rebuilds the city.
	 */
	public void signSwitchFlag() {
		_switchFlag = true;
	}

	public void clearRegister() {
		_isRegister = false;
	}
}
