/*
 * Each update rebuilds the name or photo only when its flag is set, then sizes the box from what
 * is loaded and pins it below the view's top edge. Both flags start set, so the first update that
 * finds a user reads both; while no user exists they stay set. draw puts the photo at the box's
 * corner and the name to its right, centred on the photo's height.
 */
package com.melverio.game.sprite;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.melverio.game.global.GlobalSession;
import com.melverio.game.mcity.model.User;
import com.melverio.game.mcity.model.UserModel;
import com.melverio.game.mcity.ui.Game;
import com.melverio.game.opengl.Bitmap;
import com.melverio.game.util.BitmapRes;

import javax.microedition.khronos.opengles.GL10;

/**
 * The HUD in the view's top-left corner: the user's photo with the name beside it. Name and photo
 * are read again on the next update after a change is signed, so the GL thread does the reading.
 */
public class UserSprite extends AbstractSprite {

	private static final float MARGIN = 10F;
	private static final float PHOTO_SIZE = 64F;
	private static final float NAME_TEXT_SIZE = 22F;

	private Game _game;
	private Bitmap _photo;
	private Bitmap _name;
	/**
	 * These are volatile so a sign made on another thread is seen by the next update.
	 */
	private volatile boolean _changeNameFlag = true;
	private volatile boolean _changePhotoFlag = true;

	public UserSprite(Game game) {
		_game = game;
	}

	public void signChangeNameFlag() {
		_changeNameFlag = true;
	}

	public void signChangePhotoFlag() {
		_changePhotoFlag = true;
	}

	@Override
	public void update(float dt) {
		User user = UserModel.getInstance().getUser();
		if (user != null) {
			if (_changeNameFlag) {
				// The flag is cleared before reading, so a sign that arrives mid-read causes
				// another read.
				_changeNameFlag = false;
				_name = createNameBitmap(user.getUserName());
			}
			if (_changePhotoFlag) {
				_changePhotoFlag = false;
				android.graphics.Bitmap photo = new BitmapRes().load(GlobalSession.getApplicationContext(),
						user.getPhotoId(), false);
				// The photo is scaled to PHOTO_SIZE high: a 128-pixel photo gets scale 0.5.
				_photo = photo == null ? null : new Bitmap(photo, PHOTO_SIZE / photo.getHeight());
			}
		}
		// A missing photo still reserves PHOTO_SIZE, so the name keeps its place.
		float width = getPhotoWidth() + MARGIN + (_name == null ? 0 : _name.getWidth());
		setSize(width, PHOTO_SIZE);
		_x = MARGIN;
		// With y up, this puts the box's top MARGIN below the view's top.
		_y = _game.getViewHeight() - MARGIN - PHOTO_SIZE;
	}

	@Override
	public void draw(GL10 gl) {
		gl.glPushMatrix();
		gl.glTranslatef(_x, _y, 0);
		if (_photo != null) {
			_photo.draw(gl);
		}
		if (_name != null) {
			gl.glTranslatef(getPhotoWidth() + MARGIN, (PHOTO_SIZE - _name.getHeight()) / 2, 0);
			_name.draw(gl);
		}
		gl.glPopMatrix();
	}

	private float getPhotoWidth() {
		return _photo == null ? PHOTO_SIZE : _photo.getWidth();
	}

	/**
	 * White text with a dark outline, so it reads on any ground.
	 */
	private Bitmap createNameBitmap(String name) {
		if (name == null) {
			name = "";
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(NAME_TEXT_SIZE);
		paint.setStrokeWidth(3F);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Two pixels of padding on each side keep the 3-pixel outline inside.
		int width = (int) Math.ceil(paint.measureText(name)) + 4;
		int height = (int) Math.ceil(fm.descent - fm.ascent) + 4;
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height,
				android.graphics.Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// ascent is negative, so the text top starts 2 pixels down.
		float baseline = 2 - fm.ascent;
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFF3A2A10);
		canvas.drawText(name, 2, baseline, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFFFFFFFF);
		canvas.drawText(name, 2, baseline, paint);
		return new Bitmap(bitmap, 1F);
	}
}
