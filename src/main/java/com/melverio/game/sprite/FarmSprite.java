/*
 * Draws one farmland plot on the city map and the floating bubble above it that shows the plot's
 * state. Each frame draw() first clears the bubble flag and updates the attached animations. It
 * then paints the plot in up to three ways, depending on whether its placement is valid and
 * whether the player is in their own city. The harvest, sleep or watering bubble drawn on top sets
 * that flag again, and containsPointInBubble() reads it for touch tests. The bubble position and
 * bob offset are shared fields that the drawing code recomputes.
 */
package com.melverio.game.sprite;

import android.graphics.RectF;

import com.melverio.game.mcity.model.Facility;
import com.melverio.game.mcity.model.Farmland;
import com.melverio.game.mcity.model.FriendModel;
import com.melverio.game.mcity.model.Plant;
import com.melverio.game.mcity.ui.BitmapManager;
import com.melverio.game.mcity.ui.Game;
import com.melverio.game.mcity.ui.GridPixelCoordinateTransform;
import com.melverio.game.mcity.ui.HarvestLogoBitmapMgr;
import com.melverio.game.mcity.ui.MiracleConfigs;
import com.melverio.game.opengl.Bitmap;
import com.melverio.game.opengl.scale.ScaleType;

import javax.microedition.khronos.opengles.GL10;

public class FarmSprite extends FacilitySprite {
	private Bitmap _bubble = BitmapManager.getInstance().getBitmapByPath("harvest_box.png", ScaleType.KeepRatio, 0.4F);
	private Bitmap _bubbleWater = BitmapManager.getInstance().getBitmapByPath("water_farm.png", ScaleType.KeepRatio, 0.4F);
	private Bitmap _bubbleZZZ = BitmapManager.getInstance().getBitmapByPath("zzz.png", ScaleType.KeepRatio, 0.4F);
	private boolean _bubbleShow = false;
	private float _bubbleX;
	private float _bubbleY;

    @Override
    protected void init(Game game, Facility data) {
        super.init(game, data);
        // Centres the bubble horizontally over the hit box and offsets it by 40% of the box height
        // plus the current bob offset; each bubble draw recomputes the same values every frame.
        _bubbleX = _judgeX + (_judgeWidth - _bubble.getWidth()) * 0.5F;
        _bubbleY = _judgeY + _judgeHeight * 0.4f + _speed;

    }
	@Override
	protected boolean containsPointInBubble(float x, float y) {
		// Only a bubble drawn in the latest frame counts. Strict comparisons exclude the edges,
		// and the hit area is the background bubble's size, not the overlay icon's.
		if (_bubbleShow) {
			float width = _bubble.getWidth();
			float height = _bubble.getHeight();
			return x > _bubbleX && x < _bubbleX + width
					&& y > _bubbleY && y < _bubbleY + height;
		}
		return false;
	}
	@Override
	public void draw(GL10 gl) {
		// Cleared every frame so that a bubble which stops being drawn can no longer be hit.
		_bubbleShow = false;
		if (_face != null && _data != null) {
			if(_faList != null){
				for(int i = 0; i< _faList.size(); i++){
					_faList.get(i).update(0);
				}
			}
			// In the own city a plot being moved may show a grey copy at its last valid cell plus
			// a translucent copy at its current spot. Exactly one of the valid and invalid draws
			// runs, because they test opposite values of getPositionValid().
			if (_game.isInSelfCity()) {
				drawFacilityInLastValidPosition(gl);
			}
			drawFacilityInValidPosition(gl);
			if(_game.isInSelfCity()) {
				drawFacilityInLastInvalidPosition(gl);
			}
		}
	}

	private void drawFacilityInLastValidPosition(GL10 gl) {
		// A value of -1 in either coordinate means there is no earlier valid position, so nothing
		// is drawn.
		if (!_data.getPositionValid()
				&& _data.getLastValidLogicX() != -1
				&& _data.getLastValidLogicY() != -1) {
			gl.glColor4f(0.5F, 0.5F, 0.5F, 1.0F);
			gl.glPushMatrix();
			// xx and yy are the far corner of the square footprint; for example, size 2 at (5,7)
			// gives (6,8).
			int xx = _data.getLastValidLogicX() + _data.getSize() - 1, yy = _data.getLastValidLogicY()
					+ _data.getSize() - 1;
			// Subtracting half of the sprite's excess width over the footprint centres a wider
			// image; if the sprite is 20 wider, it shifts by 10.
			float x = GridPixelCoordinateTransform.gridToPixelX(_data
					.getLastValidLogicX(), yy)
					- (_width - MiracleConfigs.GRID_WIDTH * _data.getSize()) / 2;
			float y = GridPixelCoordinateTransform.gridToPixelY(xx, yy);
			gl.glTranslatef(x, y, 0);
			_face.draw(gl);
			gl.glPopMatrix();
			drawAnimation(gl, x, y);
			// Resets the grey tint so that later drawing is not darkened.
			gl.glColor4f(1F, 1F, 1F, 1F);
		}

	}

	private void drawFacilityInValidPosition(GL10 gl) {

		// if position valid draw normal
		if (_data.getPositionValid()) {
			if (_selected) {
				gl.glColor4f(0.5F, 0.5F, 0.5F, 1.0F);
			}
			gl.glPushMatrix();

			gl.glTranslatef(_x, _y, 0);
            // The size-based base plate is drawn when sid is -1 or the plot is selected. The two
            // translations centre it under the sprite and then undo the shift, so _face lands at
            // the same origin.
            if (_data.getSid() == -1 || _selected) {
            	Bitmap b02 = BitmapManager.getInstance().getBitmap02BySize(_data.getSize());
                gl.glTranslatef((_width - b02.getWidth()) / 2, 0, 0);
                b02.draw(gl);
                gl.glTranslatef((b02.getWidth() - _width) / 2, 0, 0);
			}
            _face.draw(gl);
			gl.glPopMatrix();
			drawAnimation(gl, _x, _y);
			gl.glPushMatrix();
			// Refreshed before the bubbles because the bob offset is divided by the map scale.
			_scale = _game.getCurrentMap().getScale();
			if (_game.isInSelfCity()) {
				drawHarvest(gl);
			} else {
				drawWaterting(gl);
			}
			gl.glPopMatrix();
			if (_selected) {
				gl.glColor4f(1F, 1F, 1F, 1F);
			}
		}
	}

	private void drawFacilityInLastInvalidPosition(GL10 gl) {
	    if (!_data.getPositionValid()) {
	    	gl.glColor4f(1F, 1F, 1F, 0.5F);
	    	gl.glPushMatrix();
			gl.glTranslatef(_x, _y, 0);
			Bitmap b = BitmapManager.getInstance().getBitmapBySize(_data.getSize());
            gl.glTranslatef((_width - b.getWidth()) / 2, 0, 0);
            b.draw(gl);
            gl.glTranslatef((b.getWidth() - _width) / 2, 0, 0);
			_face.draw(gl);
			gl.glPopMatrix();
			drawAnimation(gl, _x, _y);
			gl.glColor4f(1F, 1F, 1F, 1F);
	    }
	}

	private void drawWaterting(GL10 gl) {

		if (FriendModel.getInstance().getLeftWaterCount() > 0) {
			Farmland farmLand = (Farmland) _data;
			if (farmLand.getWater() == 0) {
                _bubbleX = _judgeX + (_judgeWidth - _bubble.getWidth()) * 0.5F;
                _bubbleY = _judgeY + _judgeHeight * 0.4f + _speed;
                gl.glTranslatef(_bubbleX, _bubbleY, 0);
				_bubble.draw(gl);
				gl.glTranslatef(0, _bubble.getHeight() * 0.3F, 0);
				_bubbleWater.draw(gl);

				// The offset computed here moves the bubble on the next frame; for example,
				// watering frame 4 at scale 2 gives 1.0.
				_speed = 0.5F * _game.getWateringFrame() / _scale;
				_bubbleShow = true;

			}
		}

	}

	private void drawHarvest(GL10 gl) {
		// No bubbles are drawn while the map is in edit mode.
		if(MapSprite.getState() != MapSprite.STATE_EDIT){
			if (_data.canHarvest()) {

                _bubbleX = _judgeX + (_judgeWidth - _bubble.getWidth()) * 0.5F;
                _bubbleY = _judgeY + _judgeHeight * 0.4f + _speed;
                gl.glTranslatef(_bubbleX, _bubbleY, 0);
				_bubble.draw(gl);
				// Places the plant's harvest logo at 16% of the bubble's width and 30% of its
				// height.
				gl.glTranslatef(_bubble.getWidth() * 0.16F,
						_bubble.getHeight() * 0.3F, 0);
				Plant plant = ((Farmland) _data).getPlant();
				if (plant != null) {
					Bitmap bmp = HarvestLogoBitmapMgr.getInstance().getFarmHarvestLogo(
							plant.getConfig().getFid());
					if (bmp != null) {
						bmp.draw(gl);
					}
				}
				_speed = 0.5F * _game.getHarvestFrame() / _scale;
				_bubbleShow = true;
			} else {
				Farmland farmLand = (Farmland) _data;
				// The sleep bubble appears only for idle land whose status matches the server.
				if (farmLand.getStatus() == Facility.STATUS_CONSIST_WITH_SERVER
						&& farmLand.getFarmlandStatus() == Farmland.STATUS_IS_IDLE) {
                    _bubbleX = _judgeX + (_judgeWidth - _bubble.getWidth()) * 0.5F;
                    _bubbleY = _judgeY + _judgeHeight * 0.4f + _speed;
                    gl.glTranslatef(_bubbleX, _bubbleY, 0);
					_bubble.draw(gl);
					gl.glTranslatef(0, _bubble.getHeight() * 0.3F, 0);
					_bubbleZZZ.draw(gl);

					_speed = 0.5F * _game.getHarvestFrame() / _scale;
					_bubbleShow = true;
				}

			}
		}
	}

	@Override
	public void update() {
		super.update();
		Farmland farmland = (Farmland) _data;
		Plant plant = farmland.getPlant();
		if (farmland.getFarmlandStatus() == Farmland.STATUS_IS_PLANTED && plant != null) {
			farmland.getDurationPercent();
		}
	}

	@Override
	public void getRect(RectF rect) {
	}
}
