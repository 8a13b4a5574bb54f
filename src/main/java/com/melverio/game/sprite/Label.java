/*
 * Static sprite that draws one bitmap at its position and takes its size from that bitmap.
 */
package com.melverio.game.sprite;

import com.melverio.game.mcity.ui.BitmapManager;
import com.melverio.game.opengl.Bitmap;
import com.melverio.game.opengl.scale.ScaleType;

import javax.microedition.khronos.opengles.GL10;

public class Label extends AbstractSprite {
	
	private Bitmap _bitmap;
	
	/**
	 * Loads the bitmap through BitmapManager and hands it to the Bitmap constructor.
	 */
	public Label(String filePath, ScaleType scaleType, float modelScale){
		this(BitmapManager.getInstance().getBitmapByPath(filePath, scaleType, modelScale));
	}
	
	public Label(Bitmap bitmap){
		_bitmap = bitmap;
		// With a null bitmap the size stays unset and draw() paints nothing.
		if(_bitmap != null){
			setSize(_bitmap.getWidth(), _bitmap.getHeight());
		}
	}

	@Override
	public void update(float dt) {		
	}

	@Override
	public void draw(GL10 gl) {
		if(_bitmap != null){
			gl.glPushMatrix();
			gl.glTranslatef(_x, _y, 0);
			_bitmap.draw(gl);
			gl.glPopMatrix();
		}
	}
}
