/*
 * Builds the centered confirm panel once per instance inside a parent RelativeLayout. Every child
 * is sized from a LayoutSize box given on the 800x480 design. getLayout must be the way in,
 * because it sets the shared large-screen flag before the field boxes are built, so they all
 * capture it. fillUpInParent points the factory at this panel's own BitmapRes, adds the background
 * panel, and hangs each child off it under an id, by which the dialog later finds, fills and shows
 * the hidden ones. A second call returns the panel already built.
 */
package com.melverio.game.layout;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melverio.game.layout.LayoutSize.Data;
import com.melverio.game.mcity.R;
import com.melverio.game.util.BitmapRes;
import com.melverio.game.util.CustomizeFontMgr;

/**
 * The confirm dialog's centered panel: title, close, body text, the sell picture, the crystal cost
 * row, the map-extension cost and lock rows, and the ok, sure, not-sure, sell and cancel buttons.
 * Only the title, body and close start visible; ConfirmDialog shows the rest per dialog type.
 */
public class ConfirmLayout {

	/**
	 * Setting the flag here, before new runs the field initializers, is what makes every box below
	 * damp its growth on large screens; building the boxes any other way would use whatever value
	 * the flag last held.
	 */
	public static ConfirmLayout getLayout() {
		LayoutSize.NEED_SCALED_IN_LARGE_SCREEN = true;
		return new ConfirmLayout();
	}

	/**
	 * Private, so a ConfirmLayout can only come from getLayout, after its flag write.
	 */
	private ConfirmLayout() {
	}

	/**
	 * The holder that every image of this panel is decoded through, handed out so the owner can
	 * reach those bitmaps.
	 */
	public BitmapRes getBitmapRes() {
		return _bitmapRes;
	}

	public RelativeLayout fillUpInParent(Context context, RelativeLayout parent,
			LayoutFactory factory) {

		// Built once: later calls ignore parent and factory and return the same panel, so this
		// method does not add it to a parent twice.
		if (_root != null) {
			return _root;
		}

		// Must come before any factory image call below, or those bitmaps would be decoded into
		// the factory's previous holder.
		factory.setBitmapRes(_bitmapRes);

		_root = new RelativeLayout(context);
		_root.setId(R.id.id_confirm);
		_root.setBackgroundDrawable(new BitmapDrawable(_bitmapRes.load(factory._res,
				R.drawable.confirm_bg)));
		// The root box is 484x298 at design scale; on an 800x480 screen that is its pixel size,
		// and on a 1600x960 screen the damped scale 1.5 makes it 726x447.
		factory.addChild(parent, _root, _rootSize);
		((RelativeLayout.LayoutParams) _root.getLayoutParams())
				.addRule(RelativeLayout.CENTER_IN_PARENT);

		// Font size in sp is half the box height in pixels over density: the 60 px title at scale
		// 1 on a density 1.5 screen gives 60 / 2 / 1.5 = 20 sp.
		TextView title = factory.addTextView(_root, R.id.id_confirm_title, null, 0xFF733F01,
				_titleSize.getHeight() / 2f / factory._density, Gravity.CENTER_HORIZONTAL, true,
				_titleSize);
		// A new font manager on each build; the title is the only view here given the bundled face
		// in bold.
		CustomizeFontMgr font = new CustomizeFontMgr();
		font.init(context, "ariblk.ttf");
		font.setFontAndBoldStyle(title);

		// The close box starts at x 428 and is 56 wide, ending at 484, the panel width, so the
		// right-align rule agrees with the design position.
		View close = factory.addImageView(R.drawable.b_close_a, _root, _closeSize);
		close.setId(R.id.id_confirm_close);
		((RelativeLayout.LayoutParams) close.getLayoutParams())
				.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		// The body grows with its text; its font comes from the 46 box like the notify dialog.
		TextView text = factory.addTextView(_root, R.id.id_confirm_text, null, 0xFF462601,
				_textSize.getHeight() / 2f / factory._density, Gravity.LEFT, false, _textSize);
		RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) text
				.getLayoutParams();
		textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// WRAP_CONTENT replaces the box height of 46, so a long body grows downward rather than
		// being cut to it; the width stays at 410.
		textParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

		// No picture at build time; whoever shows it sets one later, and CENTER_INSIDE keeps it
		// uncropped inside the 64x56 box.
		View image = factory.addImageView(_root, _imageSize);
		image.setId(R.id.id_confirm_image);
		((ImageView) image).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		hide(image);

		// crystal cost row: "Cost: <crystal> <amount>"
		hide(factory.addTextView(_root, R.id.id_confirm_spend_text,
				context.getString(R.string.confirm_spend), 0xFF462601,
				_spendTextSize.getHeight() / 2f / factory._density,
				Gravity.LEFT | Gravity.CENTER_VERTICAL, true, _spendTextSize));
		// Loaded by asset name through the context, not by resource id. The crystal row chains
		// left to right: label 172 to 226, crystal 226 to 262, amount from 268.
		ImageView mojo = (ImageView) factory.addImageView(_root, _spendMojoSize);
		mojo.setImageBitmap(_bitmapRes.load(context, "mojo.png"));
		mojo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mojo.setId(R.id.id_confirm_spend_mojo);
		hide(mojo);
		// Starts with no text; the amount is set when the row is shown.
		hide(factory.addTextView(_root, R.id.id_confirm_spend, null, 0xFF462601,
				_spendSize.getHeight() / 2f / factory._density,
				Gravity.LEFT | Gravity.CENTER_VERTICAL, true, _spendSize));

		// map extension: the realm picture, "Cost: <coin> <amount>", and the lock row under it
		View realm = factory.addImageView(R.drawable.miracle_icon, _root, _extendRealmSize);
		// The extension rows sit right of this 120x120 picture, which spans x 50 to 170.
		realm.setId(R.id.id_confirm_extend_realm);
		hide(realm);
		hide(factory.addTextView(_root, R.id.id_confirm_extend_spend_text,
				context.getString(R.string.confirm_spend), 0xFF462601,
				_extendSpendTextSize.getHeight() / 2f / factory._density,
				Gravity.LEFT | Gravity.CENTER_VERTICAL, true, _extendSpendTextSize));
		// Same chain as the crystal row: label 252 to 306, coin 306 to 342, amount from 348.
		View coin = factory.addImageView(R.drawable.coins, _root, _extendCoinSize);
		coin.setId(R.id.id_confirm_extend_coin);
		hide(coin);
		hide(factory.addTextView(_root, R.id.id_confirm_extend_cost, null, 0xFF462601,
				_extendCostSize.getHeight() / 2f / factory._density,
				Gravity.LEFT | Gravity.CENTER_VERTICAL, true, _extendCostSize));
		// The lock icon spans x 190 to 218, and the unlock text starts at 222, below the cost row.
		View lock = factory.addImageView(R.drawable.task_icon_c, _root, _extendLockSize);
		lock.setId(R.id.id_confirm_extend_lock);
		hide(lock);
		// Divides by 2.5 rather than 2 for a smaller font: the 44 px box at scale 1 and density 1
		// gives 17.6 sp instead of 22.
		hide(factory.addTextView(_root, R.id.id_confirm_extend_unlock, null, 0xFF9B5000,
				_extendUnlockSize.getHeight() / 2.5f / factory._density,
				Gravity.LEFT | Gravity.CENTER_VERTICAL, true, _extendUnlockSize));

		// buttons: ok alone in the middle; sure, sell or not-sure on the left of cancel
		View ok = factory.addImageView2(R.drawable.confirm_ok_a, R.drawable.confirm_ok_b, _root,
				_okSize);
		// Ok sits at x 154 with width 176, so its centre 242 is half of the panel width 484.
		ok.setId(R.id.id_confirm_ok);
		hide(ok);
		View sure = factory.addImageView2(R.drawable.confirm_ok_a, R.drawable.confirm_ok_b,
				_root, _sureSize);
		sure.setId(R.id.id_confirm_sure);
		hide(sure);
		// Sell reuses the ok pictures and the sure box, so sure, sell and not-sure all cover x 60
		// to 236; showing more than one stacks them.
		View sell = factory.addImageView2(R.drawable.confirm_ok_a, R.drawable.confirm_ok_b,
				_root, _sureSize);
		sell.setId(R.id.id_confirm_sell);
		hide(sell);
		// Built with addImageView, so it has no pressed picture; the zero-saturation matrix draws
		// the ok picture in grey.
		ImageView notSure = (ImageView) factory.addImageView(R.drawable.confirm_ok_a, _root,
				_sureSize);
		ColorMatrix grey = new ColorMatrix();
		grey.setSaturation(0);
		notSure.setColorFilter(new ColorMatrixColorFilter(grey));
		notSure.setId(R.id.id_confirm_not_sure);
		hide(notSure);
		// Cancel spans x 248 to 424, 12 px right of the shared sure box.
		View cancel = factory.addImageView2(R.drawable.confirm_cancel_a,
				R.drawable.confirm_cancel_b, _root, _cancelSize);
		cancel.setId(R.id.id_confirm_cancel);
		hide(cancel);

		return _root;
	}

	/**
	 * GONE rather than INVISIBLE, so a hidden view is also left out of measuring until someone
	 * makes it visible.
	 */
	private static void hide(View view) {
		view.setVisibility(View.GONE);
	}

	/**
	 * Boxes on the WVGA 800x480 design; the panel's own x and y are replaced by
	 * CENTER_IN_PARENT, and the body's x by CENTER_HORIZONTAL.
	 */
	private LayoutSize _rootSize = new LayoutSize(new Data(Screen.WVGA, 0, 0, 484, 298, 800, 480));
	private LayoutSize _titleSize = new LayoutSize(new Data(Screen.WVGA, 0, 19, 484, 60, 800, 480));
	private LayoutSize _closeSize = new LayoutSize(new Data(Screen.WVGA, 428, 0, 56, 53, 800, 480));
	private LayoutSize _textSize = new LayoutSize(new Data(Screen.WVGA, 37, 80, 410, 46, 800, 480));
	private LayoutSize _imageSize = new LayoutSize(new Data(Screen.WVGA, 210, 150, 64, 56, 800, 480));

	private LayoutSize _spendTextSize = new LayoutSize(new Data(Screen.WVGA, 172, 168, 54, 40, 800, 480));
	private LayoutSize _spendMojoSize = new LayoutSize(new Data(Screen.WVGA, 226, 170, 36, 36, 800, 480));
	private LayoutSize _spendSize = new LayoutSize(new Data(Screen.WVGA, 268, 168, 150, 40, 800, 480));

	private LayoutSize _extendRealmSize = new LayoutSize(new Data(Screen.WVGA, 50, 82, 120, 120, 800, 480));
	private LayoutSize _extendSpendTextSize = new LayoutSize(new Data(Screen.WVGA, 252, 100, 54, 40, 800, 480));
	private LayoutSize _extendCoinSize = new LayoutSize(new Data(Screen.WVGA, 306, 102, 36, 36, 800, 480));
	private LayoutSize _extendCostSize = new LayoutSize(new Data(Screen.WVGA, 348, 100, 110, 40, 800, 480));
	private LayoutSize _extendLockSize = new LayoutSize(new Data(Screen.WVGA, 190, 158, 28, 28, 800, 480));
	private LayoutSize _extendUnlockSize = new LayoutSize(new Data(Screen.WVGA, 222, 150, 240, 44, 800, 480));

	private LayoutSize _okSize = new LayoutSize(new Data(Screen.WVGA, 154, 216, 176, 42, 800, 480));
	private LayoutSize _sureSize = new LayoutSize(new Data(Screen.WVGA, 60, 216, 176, 42, 800, 480));
	private LayoutSize _cancelSize = new LayoutSize(new Data(Screen.WVGA, 248, 216, 176, 42, 800, 480));

	/**
	 * Null until the first fillUpInParent, then the panel returned by every later call.
	 */
	private RelativeLayout _root;
	/**
	 * Owned by this panel; fillUpInParent installs it in the factory.
	 */
	private BitmapRes _bitmapRes = new BitmapRes();

}
