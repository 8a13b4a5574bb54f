/*
 * Turns the GL10 calls recorded for one frame into a list of drawn quads, so tests can find
 * textures and positions without a picture. read() replays the calls with a matrix of only
 * translation and one uniform scale, tracking the bound texture, current colour and vertex
 * pointer. It also matches each texture upload against tiles cut from reward_num.png, so digits()
 * can spell the number a row of drawn tiles shows. The map from texture to character is static and
 * persists across frames.
 */
package com.melverio.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.melverio.game.global.GlobalSession;
import com.melverio.game.mcity.ui.Game;
import com.melverio.game.standin.RecordingGL10;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the recorded GL calls as textured quads in view units (y up); reward_num.png tiles are
 * named by the pixels uploaded for them.
 */
public class FrameReader {

	/**
	 * One glDrawArrays: the bound texture, the model-view origin in view units, the quad size
	 * after scaling, and the colour in force.
	 */
	public static class Draw {
		public final int tex;
		public final float x, y, w, h;
		public final float[] color;

		Draw(int tex, float x, float y, float w, float h, float[] color) {
			this.tex = tex; this.x = x; this.y = y; this.w = w; this.h = h; this.color = color;
		}

		public float cx() { return x + w / 2; }

		public float cy() { return y + h / 2; }
	}

	/**
	 * Character of each tile in reward_num.png, in strip order: index 10 is '-' and 11 is '+'.
	 */
	private static final String TILES = "0123456789-+";
	private static final HashMap<Integer, Character> digitTextures = new HashMap<>();
	private static ByteBuffer[] tiles;

	public static List<Draw> frame(Game game) {
		GameHarness.drawFrame(game);
		return read();
	}

	public static List<Draw> read() {
		List<RecordingGL10.Call> calls;
		synchronized (RecordingGL10.calls) { calls = new ArrayList<>(RecordingGL10.calls); }
		List<Draw> draws = new ArrayList<>();
		ArrayDeque<float[]> stack = new ArrayDeque<>();
		// x and y offset plus one uniform scale; glScalef's y factor is ignored.
		float[] m = {0, 0, 1};
		float[] color = {1, 1, 1, 1};
		boolean modelview = true;
		int bound = 0;
		FloatBuffer vb = null;
		for (RecordingGL10.Call c : calls) {
			List<Object> a = c.args;
			switch (c.method) {
			// 0x1700 is GL_MODELVIEW; identity loads made while another matrix mode is active
			// leave the model-view untouched.
			case "glMatrixMode": modelview = (Integer) a.get(0) == 0x1700; break;
			case "glLoadIdentity": if (modelview) m = new float[] {0, 0, 1}; break;
			case "glPushMatrix": stack.push(m.clone()); break;
			case "glPopMatrix": m = stack.pop(); break;
			// Translations are scaled by the scale applied so far, as pre-multiplying a
			// scale-then-translate matrix would.
			case "glTranslatef": m[0] += m[2] * (Float) a.get(0); m[1] += m[2] * (Float) a.get(1); break;
			case "glScalef": m[2] *= (Float) a.get(0); break;
			case "glColor4f": color = new float[] {(Float) a.get(0), (Float) a.get(1), (Float) a.get(2), (Float) a.get(3)}; break;
			case "glBindTexture": bound = (Integer) a.get(1); break;
			case "glVertexPointer": vb = (FloatBuffer) a.get(3); break;
			case "glTexImage2D": nameTile(bound, (ByteBuffer) a.get(8)); break;
			case "glDrawArrays":
				// Width is read from vertex index 2 and height from index 5, the quad layout this
				// reader expects. The quad's own origin is taken as the matrix origin.
				draws.add(new Draw(bound, m[0], m[1], m[2] * vb.get(2), m[2] * vb.get(5), color));
			}
		}
		return draws;
	}

	/** The texture a game image was uploaded to (drawn once more on a scratch GL10). */
	public static int tex(com.melverio.game.opengl.Bitmap bitmap) {
		// Drawing on a scratch GL10 still appends to the shared static call list. The calls it
		// adds are collected from the size before drawing, and the last texture bound is taken, or
		// -1 if none was bound.
		int from = RecordingGL10.calls.size();
		bitmap.draw(RecordingGL10.create());
		List<RecordingGL10.Call> added = RecordingGL10.calls.subList(from, RecordingGL10.calls.size());
		int tex = -1;
		for (RecordingGL10.Call c : added) {
			tex = c.method.equals("glBindTexture") ? (Integer) c.args.get(1) : tex;
		}
		// Clearing the sublist removes those extra calls so the recorded frame is left as it was.
		added.clear();
		return tex;
	}

	/** The digit tiles drawn in a row from draws[from]: "+30", "-5"... */
	public static String digits(List<Draw> draws, int from) {
		StringBuilder sb = new StringBuilder();
		// Stops at the first draw whose texture is not a known digit tile, so the row is read only
		// while it continues.
		for (int i = from; i < draws.size() && digitTextures.containsKey(draws.get(i).tex); i++) {
			sb.append(digitTextures.get(draws.get(i).tex));
		}
		return sb.toString();
	}

	public static int indexOf(List<Draw> draws, int tex, int from) {
		for (int i = from; i < draws.size(); i++) {
			if (draws.get(i).tex == tex) {
				return i;
			}
		}
		return -1;
	}

	public static int count(List<Draw> draws, int tex) {
		int n = 0;
		for (Draw d : draws) {
			n += d.tex == tex ? 1 : 0;
		}
		return n;
	}

	private static void nameTile(int tex, ByteBuffer pixels) {
		// The strip is cut once, on the first upload seen. A missing or unreadable asset becomes a
		// RuntimeException.
		if (tiles == null) {
			tiles = new ByteBuffer[TILES.length()];
			try (InputStream in = GlobalSession.getApplicationContext().getAssets().open("reward_num.png")) {
				Bitmap strip = BitmapFactory.decodeStream(in);
				for (int i = 0; i < tiles.length; i++) {
					Bitmap pot = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
					// Tile i is the 22x26 region at x = i * 22, drawn at the top-left of a 32x32
					// ARGB bitmap, so its bytes have the size and layout of the uploaded texture.
					new Canvas(pot).drawBitmap(Bitmap.createBitmap(strip, i * 22, 0, 22, 26), 0, 0, null);
					tiles[i] = ByteBuffer.allocate(32 * 32 * 4);
					pot.copyPixelsToBuffer(tiles[i]);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		for (int i = 0; i < tiles.length; i++) {
			// ByteBuffer.equals compares only the remaining bytes, so both buffers are rewound
			// before each comparison.
			if (tiles[i].rewind().equals(pixels.rewind())) {
				digitTextures.put(tex, TILES.charAt(i));
			}
		}
		// Leaves the uploaded buffer at its start for any later reader of the same recorded call.
		pixels.rewind();
	}
}
