package com.melverio.game.sprite;

import android.graphics.RectF;

import com.melverio.game.mcity.model.Building;
import com.melverio.game.mcity.model.Facility;
import com.melverio.game.mcity.ui.BitmapManager;
import com.melverio.game.mcity.ui.Game;
import com.melverio.game.mcity.ui.GridPixelCoordinateTransform;
import com.melverio.game.mcity.ui.MiracleConfigs;
import com.melverio.game.opengl.Bitmap;
import com.melverio.game.opengl.scale.ScaleType;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * A placed building or decor drawn from its face image. The face stands on the bottom corner of the
 * facility's footprint and is centred over it; taps are judged against the face.
 */
public class FacilitySprite extends AbstractSprite {

	protected Game _game;
	protected Facility _data;
	protected Bitmap _face;
	protected List<Animation> _faList;
	protected boolean _selected;
	protected float _judgeX;
	protected float _judgeY;
	protected float _judgeWidth;
	protected float _judgeHeight;
	protected float _speed;
	protected float _scale = 1F;

	protected void init(Game game, Facility data) {
		_game = game;
		_data = data;
		_face = BitmapManager.getInstance().getBitmapByPath("facility_" + data.getImageId() + ".png",
				ScaleType.KeepRatio, 1F);
		if (_face != null) {
			setSize(_face.getWidth(), _face.getHeight());
		}
		update();
	}

	protected boolean containsPointInBubble(float x, float y) {
		return false;
	}

	/**
	 * Follows the facility's cell, which moves when its map is extended. Example: size 2 at (3,5)
	 * puts the left edge at the left corner of cell (3,6) and the bottom at the bottom corner of
	 * cell (4,6).
	 */
	public void update() {
		int size = _data.getSize();
		_x = GridPixelCoordinateTransform.gridToPixelX(_data.getLogicX(), _data.getLogicY() + size - 1)
				- (_width - MiracleConfigs.GRID_WIDTH * size) / 2;
		_y = GridPixelCoordinateTransform.gridToPixelY(_data.getLogicX() + size - 1, _data.getLogicY() + size - 1);
		_judgeX = _x;
		_judgeY = _y;
		_judgeWidth = _width;
		_judgeHeight = _height;
		if (_data instanceof Building) {
			((Building) _data).checkBuildingStatus();
		}
	}

	@Override
	public void update(float dt) {
		update();
	}

	@Override
	public void draw(GL10 gl) {
		if (_face != null && _data != null) {
			if (_selected) {
				gl.glColor4f(0.5F, 0.5F, 0.5F, 1.0F);
			}
			gl.glPushMatrix();
			gl.glTranslatef(_x, _y, 0);
			if (_selected) {
				Bitmap b02 = BitmapManager.getInstance().getBitmap02BySize(_data.getSize());
				gl.glTranslatef((_width - b02.getWidth()) / 2, 0, 0);
				b02.draw(gl);
				gl.glTranslatef((b02.getWidth() - _width) / 2, 0, 0);
			}
			_face.draw(gl);
			gl.glPopMatrix();
			drawAnimation(gl, _x, _y);
			if (_selected) {
				gl.glColor4f(1F, 1F, 1F, 1F);
			}
		}
	}

	public void getRect(RectF rect) {
		rect.set(_judgeX, _judgeY, _judgeX + _judgeWidth, _judgeY + _judgeHeight);
	}

	/**
	 * The facility's own animations are placed relative to the face's corner at x, y.
	 */
	protected void drawAnimation(GL10 gl, float x, float y) {
		if (_faList != null) {
			for (int i = 0; i < _faList.size(); i++) {
				gl.glPushMatrix();
				gl.glTranslatef(x, y, 0);
				_faList.get(i).draw(gl);
				gl.glPopMatrix();
			}
		}
	}
}
