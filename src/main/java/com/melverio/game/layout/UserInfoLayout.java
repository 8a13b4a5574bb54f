/*
 * Builds, once per instance, the view tree of a user-info panel and manages a bobbing arrow hint
 * on it. getLayout clears the large-screen scaling flag and creates the instance. fillUpInParent
 * then nests a framed container, an inner-bordered panel and a content panel, fills the content
 * panel with the avatar, buttons, happiness figures and the name, level, exp and email rows, and
 * caches that panel for later calls. showPointer and hidePointer add or remove a single animated
 * arrow in the content panel, and they depend on the context, factory and root captured by the
 * first fillUpInParent call. Bitmaps loaded here and by the factory go through one shared
 * BitmapRes.
 */
package com.melverio.game.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melverio.game.mcity.R;
import com.melverio.game.util.BitmapRes;
import com.melverio.game.util.CustomizeFontMgr;

public class UserInfoLayout {

	private RelativeLayout _root2;
	/**
	 * _root2 starts 60 down, below the title strip; only that top offset survives, because its
	 * width and height are replaced by FILL_PARENT after it is added.
	 */
	LayoutSize _root2Size = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 0, 60, 800,
			419, 800, 480));
	private RelativeLayout _root;
	LayoutSize _rootSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 0, 0, 800,
			419, 800, 480));
	/**
	 * Close button size; its zero offsets do not place it, because it is aligned to the
	 * container's right edge.
	 */
	LayoutSize _closeSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 0, 0, 84, 79,
			800, 480));
	LayoutSize _titleSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 0, 9, 260, 60,
			800, 480));
	/**
	 * Not a view rectangle: its width and height serve as the margins that inset _root inside
	 * _root2.
	 */
	LayoutSize _borderMarginSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 0, 0,
			15, 20, 800, 480));

	LayoutSize _touxiangIDSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 23, 40,
			228, 228, 800, 480));

	LayoutSize _xiangkuangIDSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 17,
			34, 240, 240, 800, 480));
	LayoutSize _myinfoIDSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 50, 95,
			464, 62, 800, 480));
	LayoutSize _change_1_IDSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 60, 279,
			154, 44, 800, 480));
	LayoutSize _change_2_IDSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 630,
			152, 110, 47, 800, 480));
	/**
	 * Rectangle enclosing the name change button: it spans 630 to 760 across and 132 to 219 down,
	 * against the button's 630 to 740 and 152 to 199.
	 */
	LayoutSize _changewrap_2_IDSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA,
			630, 132, 130, 87, 800, 480));
	LayoutSize _dividerSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 280, 130,
			470, 1, 800, 480));
	LayoutSize _descSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 280, 95, 490,
			30, 800, 480));
	LayoutSize _totalhappinessSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 280,
			33, 69, 66, 800, 480));
	
	
	LayoutSize _totalhappinesstextSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 360,
			49, 150, 38,800,480));
	/**
	 * Offsets here are relative to _happinessNum, not to _root.
	 */
	LayoutSize _inParentTextSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 0, 0, 130,
			38,800,480));
	
	LayoutSize _productionTextSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 480,
			57, 130, 30, 800, 480));

	LayoutSize _productionSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 620, 52,
			150, 38, 800, 480));
	LayoutSize _infoSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 715, 45, 46,
			46, 800, 480));
	
	LayoutSize _nameviewIDSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 280, 158,
			150, 32, 800, 480));
	LayoutSize _nametextviewIDSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 360, 144,
			270, 40, 800, 480));
	LayoutSize _levelviewIDSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 280, 208,
			150, 32, 800, 480));
	LayoutSize _leveltextviewIDSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 377, 205,
			400, 36, 800, 480));
	
	LayoutSize _expviewIDSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 280, 258,
			150, 32, 800, 480));
	LayoutSize _exptextviewIDSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 377, 255,
			400, 36, 800, 480));
	
	LayoutSize _emailViewSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 280, 308,
			150, 32, 800, 480));
	LayoutSize _emailTextViewSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 377, 305,
			400, 36, 800, 480));
	LayoutSize _bindBtnSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 630, 302,
			133, 47, 800, 480));
	
	/**
	 * Arrow image size only; its position comes from _pointerPoss.
	 */
	LayoutSize _pointerSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 0, 0, 61, 61, 800, 480));
	
	/**
	 * For each pointer index, left and top give the arrow's spot in _root, while width and height
	 * give how far it swings left and down. Index 0 sits at 654,75 and moves 40 down; index 1 sits
	 * at 214,270 and moves 50 left.
	 */
	LayoutSize[] _pointerPoss = new LayoutSize[]{
			new LayoutSize(new LayoutSize.Data(Screen.WVGA, 654, 75, 0, 40, 800, 480)),
			new LayoutSize(new LayoutSize.Data(Screen.WVGA, 214, 270, 50, 0, 800, 480))
	};

	/**
	 * Current arrow, or null when none is shown; showPointer removes the old one first, so at most
	 * one exists.
	 */
	private ImageView _pointer;


	/**
	 * Captured on the first fillUpInParent call and needed later by showPointer.
	 */
	private Context _context;
	private LayoutFactory _factory;
	/**
	 * Holder for the happiness number, so it can be aligned left within its own box.
	 */
	private RelativeLayout _happinessNum;
	private RelativeLayout _container;
	
	private BitmapRes _bitmapRes = new BitmapRes();
	
	/**
	 * Clears the static scaling flag before construction, so it is already false while this
	 * instance's field initializers build their LayoutSize objects; the same value is later passed
	 * to RotateImageView.
	 */
	public static UserInfoLayout getLayout() {
		LayoutSize.NEED_SCALED_IN_LARGE_SCREEN = false;
		return new UserInfoLayout();
	}

	/**
	 * Private, so instances come only from getLayout.
	 */
	private UserInfoLayout() {

	}
	
	public BitmapRes getBitmapRes(){
		return _bitmapRes;
	}

	/**
	 * Builds the panel on the first call and returns the cached _root afterwards. Later calls
	 * ignore their arguments, so the panel is only ever added to the first parent. The returned
	 * view is the inner content panel, not the container attached to parent.
	 */
	public RelativeLayout fillUpInParent(Context context,
			RelativeLayout parent, LayoutFactory factory) {
		
		if (_root != null) {
			return _root;
		} else {
			// Given to the factory before any image is added, so the factory's loads and this
			// layout's own loads share one BitmapRes.
			factory.setBitmapRes(_bitmapRes);
			_context = context;
			_factory = factory;
			_root = new RelativeLayout(context);
			_root2 = new RelativeLayout(context);

			CustomizeFontMgr font = new CustomizeFontMgr();
			// Loaded once here and applied to the two production texts below.
			font.init(context, "arial.ttf");

			_container = new RelativeLayout(context);
			_container.setId(R.id.id_myinfo);

			factory.addChild(parent, _container, LayoutSize.getFullSize());
			_container.setBackgroundDrawable(new BitmapDrawable(
					_bitmapRes.load(factory._res, R.drawable.window)));

			// Aligned to the container's right edge after being added, so the close button sits in
			// the top-right corner whatever the panel width.
			View close = factory.addImageView(R.drawable.b_close_a, _container,
					_closeSize);
			close.setId(R.id.id_close_click);
			((RelativeLayout.LayoutParams) close.getLayoutParams())
					.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			_root2.setBackgroundDrawable(new BitmapDrawable(
					_bitmapRes.load(
				factory._res, R.drawable.inner_border)));
			factory.addChild(_container, _root2, _root2Size);

			RelativeLayout.LayoutParams root2Params = (RelativeLayout.LayoutParams) _root2
					.getLayoutParams();

			// Adjusted after addChild: this keeps the scaled top offset from _root2Size but
			// stretches the panel to fill the container, so _root2 takes everything below the
			// title.
			root2Params.topMargin = _root2Size.getTop(true);
			root2Params.width = RelativeLayout.LayoutParams.FILL_PARENT;
			root2Params.height = RelativeLayout.LayoutParams.FILL_PARENT;

			factory.addImageView(R.drawable.userinfo_title, _container,
					_titleSize);
			// Every widget below is a child of _root, so its offsets are measured from _root's
			// corner, which is inset by the border margins.
			factory.addChild(_root2, _root, _rootSize);

			_root.setBackgroundResource(R.drawable.userinfo_bg);
			RelativeLayout.LayoutParams rootp = (RelativeLayout.LayoutParams) _root
					.getLayoutParams();

			rootp.width = RelativeLayout.LayoutParams.FILL_PARENT;
			rootp.height = RelativeLayout.LayoutParams.FILL_PARENT;
			rootp.setMargins(_borderMarginSize.getWidth(),
					_borderMarginSize.getHeight(),
					_borderMarginSize.getWidth(), _borderMarginSize.getWidth());

			//头像
			factory.addImageView(R.drawable.touxiang, _root, _touxiangIDSize).setId(R.id.id_touxiang);
			// 头像框
			factory.addImageView(R.drawable.touxiang_kuang, _root,
					_xiangkuangIDSize).setId(R.id.id_xiangkuang);

			// 头像下的切换按钮
			factory.addImageView2(R.drawable.change_normal_a,
					R.drawable.change_normal_b, _root, _change_1_IDSize).setId(R.id.id_change_1_click);

			// 名字后的切换按钮
			factory.addImageView(_root, _changewrap_2_IDSize).setId(R.id.id_change_2_clickwrap);
			// Added after its wrap, so it is drawn above it.
			factory.addImageView(R.drawable.userinfo_name_change, _root,
					_change_2_IDSize).setId(R.id.id_change_2_click);

			// 分割线
			ImageView divider = new ImageView(context);
			// A 470 by 1 strip of solid colour; the background colour alone draws it, with no
			// bitmap.
			divider.setBackgroundColor(0xFFC68A44);
			factory.addChild(_root, divider, _dividerSize);
			
			//累计总幸福
			ImageView totalhappiness = new ImageView(context);
			// No image is assigned here; the id is how the view is reached to set one.
			totalhappiness.setId(R.id.id_userinfo_totalhappiness);
			totalhappiness.setScaleType(ImageView.ScaleType.FIT_XY);
			factory.addChild(_root, totalhappiness, _totalhappinessSize);

			_happinessNum = new RelativeLayout(_context);
			_factory.addChild(_root, _happinessNum, _totalhappinesstextSize);
			
			// The happiness figure is drawn from happiness_num.png by RotateImageView and aligned
			// to the left edge of _happinessNum.
			RotateImageView totalhappinesstext = new RotateImageView(context, "happiness_num.png", 11, 1, -3,_bitmapRes,LayoutSize.NEED_SCALED_IN_LARGE_SCREEN);
			totalhappinesstext.setId(R.id.id_happiness_num);
			factory.addChild(_happinessNum, totalhappinesstext, _inParentTextSize);
			RelativeLayout.LayoutParams totalhappinessParams = 
				(RelativeLayout.LayoutParams) totalhappinesstext.getLayoutParams();
			
			totalhappinessParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			//每小时生产幸福值
			TextView productiontext = factory.addTextView(_root, R.id.id_userinfo_productiontext,
					context.getString(R.string.happiness_production),
					0xFFC68A44, _productionTextSize.getHeight() / 1.3f
							/ factory._density, Gravity.RIGHT, true,
							_productionTextSize);
			
			// Text sizes divide a scaled pixel height by 1.3 and by the display density. For a 38
			// pixel height at density 1.5 that gives 38 / 1.3 / 1.5, about 19.5, which setTextSize
			// takes as scaled pixels, so the glyphs fit the box. The text starts empty, and the id
			// is how it is filled.
			TextView production = factory.addTextView(_root, R.id.id_userinfo_production,
					null, 0xFFC68A44, _productionSize.getHeight()
							/ 1.3f / factory._density, Gravity.LEFT, true,
							_productionSize);
			
			// Applies the loaded arial face in bold to both production texts.
			font.setFontAndBoldStyle(production);
			font.setFontAndBoldStyle(productiontext);
			
			// 资料
			factory.addImageView(R.drawable.userinfo_i, _root, _infoSize).setId(R.id.id_userinfo_info);

			// 资料说明
			factory.addTextView(_root, R.id.id_userinfo_text,
					context.getString(R.string.userinfo_intro_text), 0xFFC68A44,
					_descSize.getHeight() / 1.5f / factory._density,
					Gravity.CENTER_VERTICAL, true,
					_descSize);
			
			
			// 名字
			TextView nameView = new TextView(context);
			nameView.setTextColor(0xFF5B6272);
			nameView.setTextSize(_nameviewIDSize.getHeight() / 1.3f / factory._density);
			nameView.setWidth(_nameviewIDSize.getWidth());
			nameView.setGravity(Gravity.LEFT);
			// Disabled, unlike the editable name field beside it.
			nameView.setEnabled(false);
			nameView.setBackgroundColor(Color.TRANSPARENT);
			nameView.setText(context.getString(R.string.userinfo_name));
			factory.addChild(_root, nameView, _nameviewIDSize);
			
			
			// The only editable field. It is single line so the name stays on one row, and its
			// height is reset to WRAP_CONTENT after addChild so the EditText's own padding sets
			// its height instead of the 40 pixel box.
			EditText nametextView = new EditText(context);
			nametextView.setTextColor(0xFF733F01);
			nametextView.setBackgroundColor(Color.TRANSPARENT);
			nametextView.setTextSize(_nametextviewIDSize.getHeight() / 1.3f / factory._density);
			nametextView.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
			nametextView.setWidth(_nametextviewIDSize.getWidth());
			nametextView.setGravity(Gravity.TOP);
			nametextView.setId(R.id.id_name_text);
			nametextView.setEnabled(true);
			nametextView.setSingleLine(true);
			factory.addChild(_root, nametextView, _nametextviewIDSize);
			nametextView.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			
			// 等级
			TextView levelView = new TextView(context);
			levelView.setTextColor(0xFF5B6272);
			levelView.setTextSize(_levelviewIDSize.getHeight() / 1.3f / factory._density);
			levelView.setWidth(_levelviewIDSize.getWidth());
			levelView.setGravity(Gravity.LEFT);
			levelView.setText(context.getString(R.string.userinfo_level));
			factory.addChild(_root, levelView, _levelviewIDSize);
			
			TextView leveltextView = new TextView(context);
			// Values are black while labels use 0xFF5B6272; the value views carry ids and no text,
			// so they are filled by id.
			leveltextView.setTextColor(Color.BLACK);
			leveltextView.setTextSize(_leveltextviewIDSize.getHeight() / 1.3f / factory._density);
			leveltextView.setWidth(_leveltextviewIDSize.getWidth());
			leveltextView.setGravity(Gravity.LEFT);
			leveltextView.setId(R.id.id_level_text);
			factory.addChild(_root, leveltextView, _leveltextviewIDSize);
			
			// 经验
			TextView expView = new TextView(context);
			expView.setTextColor(0xFF5B6272);
			expView.setTextSize(_expviewIDSize.getHeight() / 1.3f / factory._density);
			expView.setWidth(_expviewIDSize.getWidth());
			expView.setGravity(Gravity.LEFT);
			expView.setText(context.getString(R.string.userinfo_exp));
			factory.addChild(_root, expView, _expviewIDSize);
			
			TextView exptextView = new TextView(context);
			exptextView.setTextColor(Color.BLACK);
			exptextView.setTextSize(_exptextviewIDSize.getHeight() / 1.3f / factory._density);
			exptextView.setWidth(_exptextviewIDSize.getWidth());
			exptextView.setGravity(Gravity.LEFT);
			exptextView.setId(R.id.id_exp_text);
			factory.addChild(_root, exptextView, _exptextviewIDSize);

			

			// 绑定邮件
			TextView emailView = new TextView(context);
			emailView.setTextColor(0xFF5B6272);
			emailView.setTextSize(_emailViewSize.getHeight() / 1.3f / factory._density);
			emailView.setWidth(_emailViewSize.getWidth());
			emailView.setGravity(Gravity.LEFT);
			emailView.setText(context.getString(R.string.userinfo_email));
			factory.addChild(_root, emailView, _emailViewSize);
			
			
			TextView emailTextView = new TextView(context);
			emailTextView.setTextColor(Color.BLACK);
			// Text size comes from the exp value box; both boxes are 36 high, so the rows match.
			emailTextView.setTextSize(_exptextviewIDSize.getHeight() / 1.3f / factory._density);
			emailTextView.setWidth(_emailTextViewSize.getWidth());
			emailTextView.setGravity(Gravity.LEFT);
			emailTextView.setId(R.id.id_email_text);
			factory.addChild(_root, emailTextView, _emailTextViewSize);
			
			// Bind button, reached by id_userinfo_bind_btn.
			factory.addImageView(R.drawable.bindemail, _root,
					_bindBtnSize).setId(R.id.id_userinfo_bind_btn);

			return _root;
		}
		
	}
	
	/**
	 * Needs fillUpInParent to have run, because it uses _root, _context and _factory. The index
	 * must be 0 or 1, the length of _pointerPoss, or the array access throws. Any arrow already
	 * shown is removed first, so each call replaces the arrow rather than stacking another.
	 */
	public void showPointer(int index){
		if(_pointer != null){
			_pointer.clearAnimation();
			_root.removeView(_pointer);
			_pointer = null;
		}
		
		LayoutSize ls = _pointerPoss[index];
		
		if(_pointer == null){
			_pointer = new ImageView(_context);
			
			// Index 0 uses the down arrow and any other index the left arrow, matching the swing
			// directions in _pointerPoss.
			if(index == 0){
				_pointer.setImageBitmap(_bitmapRes.load(_context,"b_arrow_down.png"));
			}else{
				_pointer.setImageBitmap(_bitmapRes.load(_context,"b_arrow_left.png"));
			}
			
			// addChild sizes the arrow from _pointerSize; its margins are then overwritten with
			// the position for this index.
			_factory.addChild(_root, _pointer, _pointerSize);
			
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) _pointer.getLayoutParams();
			param.leftMargin = ls.getLeft(true);
			param.topMargin = ls.getTop(true);
		}
		
		Animation anim = _pointer.getAnimation();
		
		if(anim == null){
			// Moves from its spot to width pixels left and height pixels down over one second,
			// then back, forever; for index 1 that is 50 left and 0 down, scaled.
			anim = new TranslateAnimation(0,-ls.getWidth(),0, ls.getHeight());  
	        anim.setDuration(1000);
	        anim.setRepeatMode(Animation.REVERSE);
	        anim.setRepeatCount(Animation.INFINITE);  
	        _pointer.setAnimation(anim);  
		}
        anim.start();
        
        if(_pointer != null){
			_pointer.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Stops and removes the arrow; does nothing when none is shown.
	 */
	public void hidePointer(){
		if(_pointer != null){
			_pointer.clearAnimation();
			_root.removeView(_pointer);
			_pointer = null;
		}
	}

}
