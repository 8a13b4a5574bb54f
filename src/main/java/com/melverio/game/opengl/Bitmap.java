/*
 * The constructor only records the source image and a scaled quad, so no GL work happens until the
 * first draw, which runs upload. The texture coordinates that upload builds also mark the texture
 * as made, so later draws just bind and render. draw returns with texturing still enabled and this
 * texture bound.
 */
package com.melverio.game.opengl;

import android.graphics.Canvas;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * An image drawn as a textured quad from (0,0) to (getWidth(), getHeight()), y up. The texture is
 * uploaded on the first draw, on the GL thread; a side that is not a power of two is padded and
 * the texture coordinates cover only the image.
 */
public class Bitmap {

	private android.graphics.Bitmap _bitmap;
	/**
	 * Drawn size is the source pixels times scale, so 100 pixels at scale 1.5 give 150.
	 */
	private float _width;
	private float _height;

	private int _textureId;

	/**
	 * Corners are in strip order: bottom-left, bottom-right, top-left, top-right.
	 */
	private FloatBuffer _vertices;
	private FloatBuffer _texCoords;

	public Bitmap(android.graphics.Bitmap bitmap, float scale) {
		_bitmap = bitmap;
		_width = bitmap.getWidth() * scale;
		_height = bitmap.getHeight() * scale;
		_vertices = floatBuffer(new float[] {
				0, 0,
				_width, 0,
				0, _height,
				_width, _height });
	}

	public float getWidth() {
		return _width;
	}

	public float getHeight() {
		return _height;
	}

	public void draw(GL10 gl) {
		// This runs once, and it must run on the GL thread with a current context.
		if (_texCoords == null) {
			upload(gl);
		}
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, _textureId);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, _vertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, _texCoords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	private void upload(GL10 gl) {
		int width = _bitmap.getWidth();
		int height = _bitmap.getHeight();
		int potWidth = powerOfTwo(width);
		int potHeight = powerOfTwo(height);

		android.graphics.Bitmap pixels = _bitmap;
		// The source is redrawn at the top-left of an ARGB_8888 bitmap so the buffer holds 4 bytes
		// for each padded pixel; 100x60 becomes 128x64.
		if (potWidth != width || potHeight != height
				|| _bitmap.getConfig() != android.graphics.Bitmap.Config.ARGB_8888) {
			pixels = android.graphics.Bitmap.createBitmap(potWidth, potHeight,
					android.graphics.Bitmap.Config.ARGB_8888);
			new Canvas(pixels).drawBitmap(_bitmap, 0, 0, null);
		}
		ByteBuffer buffer = ByteBuffer.allocateDirect(potWidth * potHeight * 4);
		buffer.order(ByteOrder.nativeOrder());
		pixels.copyPixelsToBuffer(buffer);
		buffer.position(0);
		// Only the temporary copy is recycled; the source is kept.
		if (pixels != _bitmap) {
			pixels.recycle();
		}

		int[] ids = new int[1];
		gl.glGenTextures(1, ids, 0);
		_textureId = ids[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, _textureId);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, potWidth, potHeight, 0,
				GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);

		// Row 0 of the pixels is the image's top, which goes to the top of the quad.
		float u = (float) width / potWidth;
		// These crop the padding: 100x60 inside 128x64 gives u 0.78125 and v 0.9375.
		float v = (float) height / potHeight;
		_texCoords = floatBuffer(new float[] {
				0, v,
				u, v,
				0, 0,
				u, 0 });
	}

	/**
	 * Returns the smallest power of two not below size: 100 gives 128, and 64 stays 64.
	 */
	private static int powerOfTwo(int size) {
		int pot = 1;
		while (pot < size) {
			pot <<= 1;
		}
		return pot;
	}

	private static FloatBuffer floatBuffer(float[] values) {
		// The memory is direct and in native order, as the GL10 pointer calls need.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values);
		buffer.position(0);
		return buffer;
	}
}
