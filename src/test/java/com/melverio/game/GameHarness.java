/*
 * Starts the game server and the activity under Robolectric, and drives the paused main looper
 * until a condition holds. drawFrame runs one full GL frame into a RecordingGL10, replacing the
 * previous frame's recorded calls. renderFrame replays those calls onto a Bitmap, keeping each
 * uploaded texture in a static map. This lets screenshot() paint the last frame's quads with the
 * activity's views laid over them and write the result as a PNG under target.
 */
package com.melverio.game;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import com.melverio.game.mcity.model.UserModel;
import com.melverio.game.mcity.ui.Game;
import com.melverio.game.mcity.ui.MiracleCityActivity;
import com.melverio.game.standin.GameServer;
import com.melverio.game.standin.RecordingGL10;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game server stand-in and the program under Robolectric, waits on the main looper,
 * draws frames through the recording GL10 and saves pictures of the screen.
 */
public class GameHarness {

	public static GameServer startServer() throws IOException {
		return start(new GameServer(0));
	}

	/**
	 * Sets the mcity.gateway system property to this server's gateway URL and returns the same
	 * server, so a subclass keeps its type.
	 */
	public static <T extends GameServer> T start(T server) {
		server.start();
		System.setProperty("mcity.gateway", server.getGatewayUrl());
		return server;
	}

	public static MiracleCityActivity launch() {
		ActivityController<MiracleCityActivity> controller = Robolectric.buildActivity(MiracleCityActivity.class).setup();
		return controller.get();
	}

	public static MiracleCityActivity launchLoggedIn() {
		MiracleCityActivity activity = launch();
		waitFor(() -> UserModel.getInstance().getStatus() == UserModel.STATUS_LOGIN_SUCEEDED);
		return activity;
	}

	public static void waitFor(BooleanSupplier condition) {
		// Polls every 20 ms, running the main looper's queued work each time, and fails the test
		// after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One more idle after the condition holds, so work queued by the step that met it also
		// runs.
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Textures the frame uploads are kept for the screenshots of later frames.
	 */
	public static void drawFrame(Game game) {
		GL10 gl = RecordingGL10.create();
		// Clearing first leaves the recorded list holding only this frame's calls, which
		// FrameReader and tap rely on.
		RecordingGL10.calls.clear();
		game.onSurfaceCreated(gl, null);
		game.onSurfaceChanged(gl, 800, 480);
		game.onDrawFrame(gl);
		// Replaying into a 1x1 bitmap only serves to capture this frame's texture uploads.
		renderFrame(1, 1);
	}

	/**
	 * Saves the last drawn GL frame with the root view's dialogs over it.
	 */
	public static File screenshot(View root, String name) throws IOException {
		Bitmap bitmap = renderFrame(800, 480);
		// Lays the root out at exactly 800x480, the size of the GL bitmap, so the views line up
		// with the painted frame.
		root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 800, 480);
		root.getViewTreeObserver().dispatchOnPreDraw();
		root.draw(new Canvas(bitmap));
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * Bitmaps by texture name, filled by every replay and shared by all later frames and tests.
	 */
	private static HashMap<Integer, Bitmap> textures = new HashMap<>();

	/**
	 * Paints the recorded GL calls of the last frame: textured quads under the model-view matrix.
	 */
	private static Bitmap renderFrame(int w, int h) {
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(out);
		c.drawColor(0xFF283D1F);
		Matrix mv = new Matrix();
		ArrayDeque<Matrix> stack = new ArrayDeque<>();
		boolean modelview = true;
		int bound = 0;
		FloatBuffer vb = null, tb = null;
		float[] color = {1, 1, 1, 1};
		List<RecordingGL10.Call> calls;
		// Copies under the list's lock so the replay works on a fixed snapshot.
		synchronized (RecordingGL10.calls) { calls = new ArrayList<>(RecordingGL10.calls); }
		for (RecordingGL10.Call call : calls) {
			List<Object> a = call.args;
			switch (call.method) {
			case "glClear": c.drawColor(0xFF283D1F); break;
			case "glMatrixMode": modelview = ((Integer) a.get(0)) == 0x1700; break;
			case "glLoadIdentity": if (modelview) mv.reset(); break;
			case "glPushMatrix": stack.push(new Matrix(mv)); break;
			case "glPopMatrix": mv = stack.pop(); break;
			case "glTranslatef": mv.preTranslate((Float) a.get(0), (Float) a.get(1)); break;
			case "glScalef": mv.preScale((Float) a.get(0), (Float) a.get(1)); break;
			case "glColor4f": for (int i = 0; i < 4; i++) color[i] = (Float) a.get(i); break;
			case "glBindTexture": bound = (Integer) a.get(1); break;
			case "glVertexPointer": vb = (FloatBuffer) a.get(3); break;
			case "glTexCoordPointer": tb = (FloatBuffer) a.get(3); break;
			case "glTexImage2D": {
				int tw = (Integer) a.get(3), th = (Integer) a.get(4);
				ByteBuffer buf = (ByteBuffer) a.get(8);
				Bitmap b = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
				// Copies from the start and rewinds afterwards, so the buffer position is the same
				// for other readers.
				buf.position(0);
				b.copyPixelsFromBuffer(buf);
				buf.position(0);
				textures.put(bound, b);
				break;
			}
			case "glDrawArrays": {
				Bitmap tex = textures.get(bound);
				// Skips a draw whose texture was never uploaded or whose vertex or
				// texture-coordinate pointer is still unset.
				if (tex == null || vb == null || tb == null) break;
				float qw = vb.get(2), qh = vb.get(5);
				// u and v are the used fraction of the texture. On a 32-wide texture with u =
				// 22/32, sw = round(22) = 22 pixels of source.
				float u = tb.get(2), v = tb.get(1);
				int sw = Math.round(u * tex.getWidth()), sh = Math.round(v * tex.getHeight());
				Matrix m = new Matrix();
				// Maps the sw x sh source onto the qw x qh quad upside down and shifts it up by
				// qh, so the image is upright in GL's y-up space. It then applies the model-view.
				m.setScale(qw / sw, -qh / sh);
				m.postTranslate(0, qh);
				m.postConcat(mv);
				// Flips y and shifts by the bitmap height to turn GL's bottom-left origin into the
				// bitmap's top-left origin.
				m.postScale(1, -1);
				m.postTranslate(0, h);
				Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
				// The colour's RGB becomes a multiply filter and its alpha the paint alpha, each
				// scaled from 0..1 to 0..255.
				int mul = 0xFF000000 | ((int) (color[0] * 255) << 16) | ((int) (color[1] * 255) << 8) | (int) (color[2] * 255);
				p.setColorFilter(new LightingColorFilter(mul, 0));
				p.setAlpha((int) (color[3] * 255));
				c.save();
				c.concat(m);
				c.drawBitmap(tex, new Rect(0, 0, sw, sh), new Rect(0, 0, sw, sh), p);
				c.restore();
				break;
			}
			}
		}
		return out;
	}
}
