/*
 * Sets up the single game screen: a full-screen GLSurfaceView that Game draws and takes touches
 * for, inside a root layout that the dialogs are added to. Models post messages through
 * MessageSender to a main-thread Handler. onMessage then opens, updates or hides the matching
 * dialog, or feeds harvest animations to the game. Sounds load into a static SoundPool, so
 * playSound can be called from anywhere until onDestroy releases it.
 */
package com.melverio.game.mcity.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.melverio.game.global.GlobalSession;
import com.melverio.game.global.Sounds;
import com.melverio.game.layout.LayoutFactory;
import com.melverio.game.mcity.R;
import com.melverio.game.mcity.model.ErrorHandler;
import com.melverio.game.mcity.model.MessageSender;
import com.melverio.game.mcity.model.PreferencesStore;
import com.melverio.game.mcity.model.UserModel;
import com.melverio.game.opengl.scale.CoordinateMapper;
import com.melverio.game.util.BitmapRes;

import java.util.ArrayList;

/**
 * The one screen: the GL city with the dialogs laid over it in the root RelativeLayout. Messages
 * the models post arrive on the main thread through _handler.
 */
public class MiracleCityActivity extends Activity {

	/**
	 * This is static so the static playSound can reach it without an activity instance.
	 */
	private static SoundPool _soundPool;

	/**
	 * SoundPool ids indexed by the Sounds constants.
	 */
	private static int[] _soundIds = new int[Sounds.Sell + 1];

	private RelativeLayout _rootView;
	private GLSurfaceView _glView;
	private LayoutFactory _gameLayout;
	private Game _game;
	private Handler _handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Sized from the display here; Game's onSurfaceChanged sets it again from the actual
		// surface size.
		CoordinateMapper.init(dm.widthPixels, dm.heightPixels);

		_rootView = new RelativeLayout(this);
		_gameLayout = new LayoutFactory(this, dm.widthPixels, dm.heightPixels, dm.density);

		_game = new Game(this);
		GlobalSession.setGame(_game);
		_glView = new GLSurfaceView(this);
		// Asks GLSurfaceView to keep its EGL context while paused, so GL resources can outlive a
		// pause where the device allows it.
		_glView.setPreserveEGLContextOnPause(true);
		_glView.setRenderer(_game);
		_glView.setOnTouchListener(_game);
		_rootView.addView(_glView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		setContentView(_rootView);

		// Bound to the main looper, so messages posted from any thread are handled on the UI
		// thread, where the dialogs may be touched.
		_handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				onMessage(msg);
			}
		};
		// Registered before login starts, because sends made while no handler is set are dropped.
		MessageSender.getInstance().setHandler(_handler);

		loadSounds();

		PreferencesStore.loadPreferences(this);
		UserModel.getInstance().init(this);
		// Login comes last, once the handler and the sounds are in place.
		UserModel.getInstance().login();
	}

	private void loadSounds() {
		_soundPool = new SoundPool.Builder()
				.setMaxStreams(4)
				.setAudioAttributes(new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_GAME)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.build())
				.build();
		// Each load id is stored at its Sounds index. The array is sized Sounds.Sell + 1, so Sell
		// must be the highest index used.
		_soundIds[Sounds.Normal] = _soundPool.load(this, R.raw.normal, 1);
		_soundIds[Sounds.Close] = _soundPool.load(this, R.raw.close, 1);
		_soundIds[Sounds.Cancel] = _soundPool.load(this, R.raw.cancel, 1);
		_soundIds[Sounds.HarvestFarm] = _soundPool.load(this, R.raw.harvest_farm, 1);
		_soundIds[Sounds.HarvestCoin] = _soundPool.load(this, R.raw.harvest_coin, 1);
		_soundIds[Sounds.HarvestMaterial] = _soundPool.load(this, R.raw.harvest_material, 1);
		_soundIds[Sounds.HarvestCrystal] = _soundPool.load(this, R.raw.harvest_crystal, 1);
		_soundIds[Sounds.Sell] = _soundPool.load(this, R.raw.sell, 1);
	}

	/**
	 * Routes each message to the code that reads it; others are left alone.
	 */
	private void onMessage(Message msg) {
		switch (msg.what) {
		// MissionsModel posts what 12 when a mission finishes, with arg1 as the dialog type and
		// arg2 as the mission id. ConfirmDialog reads the message itself.
		case 12:
			ConfirmDialog.show(this, msg);
			break;
		case 34:
			ChooseIdDialog.show(this);
			break;
		case 60:
		case 61:
			UserInfoDialog.updateDatas(msg);
			break;
		case 67:
			showPhotoChooser();
			break;
		case 70:
			// Rewraps the message as what 69 with the current user's photo id as obj, so a user
			// must already be loaded.
			UserInfoDialog.updateDatas(Message.obtain(null, 69, UserModel.getInstance().getUser().getPhotoId()));
			break;
		case 99:
		case 100:
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
			// Game draws every frame while holding its own lock, so adding animations under that
			// lock cannot interleave with a frame.
			synchronized (_game) {
				_game.getHarvestAnimationMgr().add(msg.getData(), msg.what);
			}
			break;
		case 128:
			AddAccountDialog.show(this, msg.arg1);
			break;
		case 129:
			AddAccountDialog.hide();
			ProgressDialog.hide();
			if (ChooseIdDialog.isVisible()) {
				ChooseIdDialog.notifyChange();
			}
			break;
		case 130:
			// showRegisterError(int) reads the dialog before checking it is up
			if (AddAccountDialog.isVisible()) {
				AddAccountDialog.showRegisterError(ErrorHandler.ERROR_SERVER_USER_ACCOUNT_NOT_MATCH);
			}
			break;
		case 131:
			AddAccountDialog.hide();
			UserInfoDialog.updateDatas(msg);
			break;
		case 132:
			// arg1 carries the error code to show.
			AddAccountDialog.showRegisterError(msg.arg1);
			break;
		case 501:
			NotifactionDialog.show(this, msg);
			break;
		default:
			break;
		}
	}

	/**
	 * Lists the photos the assets hold, photo_1.png upwards, each with its picture; the picked one
	 * becomes the user's.
	 */
	private void showPhotoChooser() {
		BitmapRes photos = new BitmapRes();
		ArrayList<CharSequence> items = new ArrayList<CharSequence>();
		// Loads photo 1, 2 and so on until one is missing, so the first gap ends the list. Each
		// photo becomes a one-space item that shows the picture.
		for (Bitmap photo; (photo = photos.load(this, items.size() + 1, false)) != null;) {
			SpannableString item = new SpannableString(" ");
			item.setSpan(new ImageSpan(this, photo), 0, 1, 0);
			items.add(item);
		}
		new AlertDialog.Builder(this).setItems(items.toArray(new CharSequence[items.size()]),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which counts from 0, while photo ids count from 1.
						UserModel.getInstance().changeUserPhoto(which + 1);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The GL view's render thread follows the activity: it resumes after the activity and
		// pauses before it.
		_glView.onResume();
	}

	@Override
	protected void onPause() {
		_glView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cleared first, so messages that models post from now on are dropped instead of reaching
		// a finished activity.
		MessageSender.getInstance().setHandler(null);
		ConfirmDialog.hide();
		NotifactionDialog.hide();
		UserInfoDialog.hide();
		CastleDialog.hide();
		AddAccountDialog.hide();
		ChooseIdDialog.hide();
		ProgressDialog.hide();
		if (_soundPool != null) {
			_soundPool.release();
			// Nulled so that playSound does nothing after the release.
			_soundPool = null;
		}
		super.onDestroy();
	}

	public RelativeLayout getRootView() {
		return _rootView;
	}

	public LayoutFactory getGameLayout() {
		return _gameLayout;
	}

	public Game getGame() {
		return _game;
	}

	public Handler getHandler() {
		return _handler;
	}

	/**
	 * Frames are drawn only when asked while a window covers the city.
	 */
	public void pauseRender() {
		_glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public void resumeRender() {
		// Game advances its animation counters on each frame, so continuous drawing keeps them
		// moving.
		_glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}

	/**
	 * sound is one of the Sounds constants.
	 */
	public static void playSound(int sound) {
		// No sound plays before loadSounds runs or after onDestroy.
		if (_soundPool != null) {
			_soundPool.play(_soundIds[sound], 1F, 1F, 0, 0, 1F);
		}
	}
}
