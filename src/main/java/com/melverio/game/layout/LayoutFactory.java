package com.melverio.game.layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melverio.game.util.BitmapRes;

/**
 * Builds views placed by LayoutSize boxes. Images are decoded through the BitmapRes last set, so
 * the layout that set it recycles them.
 */
public class LayoutFactory {

	public Resources _res;
	public float _density;

	private BitmapRes _bitmapRes = new BitmapRes();

	public LayoutFactory(Context context, int screenWidth, int screenHeight, float density) {
		_res = context.getResources();
		_density = density;
		LayoutSize.setScreenSize(screenWidth, screenHeight);
	}

	public void setBitmapRes(BitmapRes bitmapRes) {
		_bitmapRes = bitmapRes;
	}

	public void addChild(RelativeLayout parent, View child, LayoutSize size) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size.getWidth(),
				size.getHeight());
		params.leftMargin = size.getLeft(true);
		params.topMargin = size.getTop(true);
		parent.addView(child, params);
	}

	/**
	 * id 0 leaves the view without id, a null text leaves it empty. textSize is in sp.
	 */
	public TextView addTextView(RelativeLayout parent, int id, String text, int color,
			float textSize, int gravity, boolean singleLine, LayoutSize size) {
		TextView view = new TextView(parent.getContext());
		if (id != 0) {
			view.setId(id);
		}
		if (text != null) {
			view.setText(text);
		}
		view.setTextColor(color);
		view.setTextSize(textSize);
		view.setGravity(gravity);
		view.setSingleLine(singleLine);
		addChild(parent, view, size);
		return view;
	}

	public View addImageView(int drawableId, RelativeLayout parent, LayoutSize size) {
		ImageView view = new ImageView(parent.getContext());
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		view.setImageBitmap(_bitmapRes.load(_res, drawableId));
		addChild(parent, view, size);
		return view;
	}

	/**
	 * An empty image view: a click area whose picture, if any, is set later.
	 */
	public View addImageView(RelativeLayout parent, LayoutSize size) {
		ImageView view = new ImageView(parent.getContext());
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		addChild(parent, view, size);
		return view;
	}

	/**
	 * A button image: the pressed drawable while pressed, the normal one otherwise.
	 */
	public View addImageView2(int normalDrawableId, int pressedDrawableId, RelativeLayout parent,
			LayoutSize size) {
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed },
				new BitmapDrawable(_res, _bitmapRes.load(_res, pressedDrawableId)));
		states.addState(new int[] {},
				new BitmapDrawable(_res, _bitmapRes.load(_res, normalDrawableId)));
		ImageView view = new ImageView(parent.getContext());
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		view.setImageDrawable(states);
		addChild(parent, view, size);
		return view;
	}
}
