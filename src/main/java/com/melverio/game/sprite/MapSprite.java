package com.melverio.game.sprite;

import android.graphics.RectF;

import com.melverio.game.mcity.model.Building;
import com.melverio.game.mcity.model.BuildingConfig;
import com.melverio.game.mcity.model.Facility;
import com.melverio.game.mcity.model.Farmland;
import com.melverio.game.mcity.model.FarmlandsModel;
import com.melverio.game.mcity.model.Map;
import com.melverio.game.mcity.model.MapsModel;
import com.melverio.game.mcity.ui.BitmapManager;
import com.melverio.game.mcity.ui.CastleDialog;
import com.melverio.game.mcity.ui.Game;
import com.melverio.game.mcity.ui.GridPixelCoordinateTransform;
import com.melverio.game.mcity.ui.MiracleConfigs;
import com.melverio.game.opengl.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The shown map: one sprite per placed facility, drawn back to front over the ground at design
 * scale, plus the harvest readouts. It starts with its centre in view and a drag moves it within its
 * bounds. A tapped facility becomes the selected one, which puts the map in edit state until the
 * selection is dropped.
 */
public class MapSprite {

	private static final int STATE_NORMAL = 0;
	public static final int STATE_EDIT = 20;

	private static volatile int _state = STATE_NORMAL;

	private Game _game;
	private Map _data;
	private int _mapSize;

	private ArrayList<FacilitySprite> _sprites = new ArrayList<FacilitySprite>();
	private HashMap<Facility, FacilitySprite> _spriteMap = new HashMap<Facility, FacilitySprite>();
	private HashSet<Facility> _present = new HashSet<Facility>();
	private volatile FacilitySprite _selectedSprite;

	private float _scale = 1F;
	private float _offsetX;
	private float _offsetY;
	private RectF _rect = new RectF();

	/**
	 * Sprites further up the screen (smaller far-corner x + y) are drawn first.
	 */
	private static final Comparator<FacilitySprite> DEPTH_ORDER = new Comparator<FacilitySprite>() {
		@Override
		public int compare(FacilitySprite a, FacilitySprite b) {
			return depth(a._data) - depth(b._data);
		}

		private int depth(Facility f) {
			return f.getLogicX() + f.getLogicY() + 2 * (f.getSize() - 1);
		}
	};

	/**
	 * data may be null while no map is loaded; such a map draws only the readouts.
	 */
	public MapSprite(Game game, Map data) {
		_game = game;
		_data = data;
		_state = STATE_NORMAL;
	}

	public static int getState() {
		return _state;
	}

	public Map getData() {
		return _data;
	}

	public float getScale() {
		return _scale;
	}

	public void extendMap(int mapType) {
		MapsModel.getInstance().extendMap(mapType);
	}

	public void sellFacility() {
		FacilitySprite selected = _selectedSprite;
		if (selected != null) {
			MapsModel.getInstance().sellFacility(selected._data);
		}
	}

	/**
	 * Moves the map by dx, dy view units, keeping the view within the map's bounds.
	 */
	public void moveBy(float dx, float dy) {
		float half = _mapSize * MiracleConfigs.GRID_WIDTH / 2F;
		float height = _mapSize * MiracleConfigs.GRID_HEIGHT;
		_offsetX = Math.max(_game.getViewWidth() - half, Math.min(half, _offsetX + dx));
		_offsetY = Math.max(_game.getViewHeight(), Math.min(height, _offsetY + dy));
	}

	/**
	 * Brings the sprites in line with the map's facilities (new ones get a sprite, removed ones lose
	 * theirs) and moves them to their cells. A map of a new size is shown from its centre.
	 */
	public void update() {
		if (_data == null) {
			return;
		}
		MapsModel.getInstance().lock();
		try {
			if (_mapSize != _data.getSize()) {
				_mapSize = _data.getSize();
				_offsetX = _game.getViewWidth() / 2;
				_offsetY = (_game.getViewHeight() + _mapSize * MiracleConfigs.GRID_HEIGHT) / 2;
			}
			_present.clear();
			List<Facility> facilities = _data.getFacilities();
			for (int i = 0; i < facilities.size(); i++) {
				Facility facility = facilities.get(i);
				if (!facility.getRemoved()) {
					_present.add(facility);
					if (!_spriteMap.containsKey(facility)) {
						FacilitySprite sprite = facility instanceof Farmland ? new FarmSprite() : new FacilitySprite();
						sprite.init(_game, facility);
						_spriteMap.put(facility, sprite);
						_sprites.add(sprite);
					}
				}
			}
			for (int i = _sprites.size() - 1; i >= 0; i--) {
				FacilitySprite sprite = _sprites.get(i);
				if (!_present.contains(sprite._data)) {
					_sprites.remove(i);
					_spriteMap.remove(sprite._data);
					if (sprite == _selectedSprite) {
						select(null);
					}
				}
			}
			for (int i = 0; i < _sprites.size(); i++) {
				_sprites.get(i).update();
			}
		} finally {
			MapsModel.getInstance().unlock();
		}
		Collections.sort(_sprites, DEPTH_ORDER);
		moveBy(0, 0);
	}

	public void draw(GL10 gl) {
		gl.glPushMatrix();
		gl.glTranslatef(_offsetX, _offsetY, 0);
		gl.glScalef(_scale, _scale, 1F);
		if (_mapSize > 0) {
			Bitmap ground = BitmapManager.getInstance().getGroundBySize(_mapSize);
			gl.glPushMatrix();
			gl.glTranslatef(GridPixelCoordinateTransform.gridToPixelX(0, _mapSize - 1),
					GridPixelCoordinateTransform.gridToPixelY(_mapSize - 1, _mapSize - 1), 0);
			ground.draw(gl);
			gl.glPopMatrix();
		}
		for (int i = 0; i < _sprites.size(); i++) {
			_sprites.get(i).draw(gl);
		}
		_game.getHarvestAnimationMgr().draw(gl);
		gl.glPopMatrix();
	}

	/**
	 * x, y are view coordinates (y up). A ripe farm's bubble harvests it; otherwise the topmost
	 * facility under the point answers: the castle opens its dialog, any other facility is
	 * selected. A tap on nothing drops the selection.
	 */
	public void onTap(float x, float y) {
		if (_data == null) {
			return;
		}
		float wx = (x - _offsetX) / _scale;
		float wy = (y - _offsetY) / _scale;
		if (_game.isInSelfCity()) {
			for (int i = _sprites.size() - 1; i >= 0; i--) {
				FacilitySprite sprite = _sprites.get(i);
				if (sprite.containsPointInBubble(wx, wy) && sprite._data.canHarvest()) {
					FarmlandsModel.getInstance().harvestFarm((Farmland) sprite._data);
					return;
				}
			}
		}
		for (int i = _sprites.size() - 1; i >= 0; i--) {
			FacilitySprite sprite = _sprites.get(i);
			_rect.setEmpty();
			sprite.getRect(_rect);
			if (_rect.contains(wx, wy)) {
				Facility facility = sprite._data;
				if (facility instanceof Building
						&& ((Building) facility).getConfig().getType() == BuildingConfig.TYPE_CASTLE) {
					select(null);
					CastleDialog.show(_game.getActivity(), facility.getSid());
				} else {
					select(sprite);
				}
				return;
			}
		}
		select(null);
	}

	private void select(FacilitySprite sprite) {
		FacilitySprite old = _selectedSprite;
		if (old != null) {
			old._selected = false;
		}
		_selectedSprite = sprite;
		if (sprite != null) {
			sprite._selected = true;
			_state = STATE_EDIT;
		} else {
			_state = STATE_NORMAL;
		}
	}
}
