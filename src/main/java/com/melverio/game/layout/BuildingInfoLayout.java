/*
 * Builds a floating building info card with the name, a star level, a production progress bar with
 * text, remaining, time and profit lines, and upgrade, fully-upgraded and speed-up images, plus an
 * optional bouncing arrow. The constructor places the card horizontally from the tapped screen x
 * on the 800 by 480 reference, flipping it to the left of the point when it would run too far
 * right. fillUpInParent builds the tree once and stores the context, factory and root that
 * showPointer reads. showPointer must therefore only be called after fillUpInParent.
 */
package com.melverio.game.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.melverio.game.mcity.R;
import com.melverio.game.opengl.scale.CoordinateMapper;
import com.melverio.game.util.BitmapRes;

public class BuildingInfoLayout {
	/**
	 * Card width in reference units. It sizes the card, the name and level rows, and takes part in
	 * the flip test.
	 */
	private static final int LAYOUT_WIDTH = 182;
    
    private RelativeLayout _root;
    /**
     * Arrow created by the first showPointer call and reused by later calls.
     */
    private ImageView _pointer;
    /**
     * Kept from fillUpInParent for showPointer, together with _context; both stay null until that
     * call.
     */
    private LayoutFactory _factory;
    private Context _context;
    
    private BitmapRes _bitmapRes;
    
    /**
     * Built in the constructor, because its left edge depends on the tapped point.
     */
    LayoutSize _rootSize;
    //To show the building name 
    LayoutSize _nameSize =    new LayoutSize(new LayoutSize.Data(Screen.WVGA, 0, 10, LAYOUT_WIDTH, 37, 800, 480));   
    //To show the building current level
    LayoutSize _levelIDNowSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 0, 47,LAYOUT_WIDTH, 31, 800, 480));
    //To show the building up level image
    LayoutSize _upgradeIDSize =                  new LayoutSize(new LayoutSize.Data(Screen.WVGA, 15, 86, 152, 36, 800, 480));
    //To show the building full level image
    LayoutSize _fullyupgradedIDSize =    new LayoutSize(new LayoutSize.Data(Screen.WVGA, 15, 86,152,36, 800, 480));
    //progress text
    LayoutSize _progressTextIDSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 20, 129,50,38, 800, 480));
    //progress bar
    LayoutSize _progressBarIDSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 68, 136, 100, 15, 800, 480));
    //weather on produce or not
    LayoutSize _ramainIDNowSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA,  20, 151,200, 38, 800, 480));
    //produce time
    LayoutSize _timeNowSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA,  20, 179,160, 38, 800, 480));
    //produce profit
    LayoutSize _profitNowSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA,  20, 199,160, 38, 800, 480));
    //speedup image
    LayoutSize _speedupIDSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA,  15, 225, 152, 38, 800, 480));
    
    //the speedup point
    LayoutSize _speedupPointIDSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 135, 230, 60, 38, 800, 480));
    
    /**
     * Arrow image box, 61 by 61. Its zero offsets are replaced by the margins showPointer takes
     * from _pointerPoss.
     */
    LayoutSize _pointerSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA,  0, 0, 61, 61, 800, 480));
    /**
     * Two arrow spots, chosen by index. Left and top become the arrow's margins, and width, 50, is
     * how far it travels left. At top 74 the arrow is centred on 74 + 30.5 = 104.5, level with the
     * upgrade row's centre at 86 + 18 = 104. Top 218 gives 248.5, near the speed-up row's 244.
     */
    LayoutSize[] _pointerPoss ={new LayoutSize(new LayoutSize.Data(Screen.WVGA,  105, 74, 50, 0, 800, 480)),
    new LayoutSize(new LayoutSize.Data(Screen.WVGA,  105, 218, 50, 0, 800, 480))};

	public static BuildingInfoLayout getLayout(final float pointedX, final float leftOffset){
		// The flag is set before new, so every field initializer builds its LayoutSize with it
		// already true.
		LayoutSize.NEED_SCALED_IN_LARGE_SCREEN = true;		
		return new BuildingInfoLayout(pointedX, leftOffset);		
	}
       
    private BuildingInfoLayout(final float pointedX, final float leftOffset){
    	float scaleX =  CoordinateMapper.getScaleX();
    	final float scale = CoordinateMapper.getScale();
    	// Same halving of the scale effect as in the help card: scale 1.5 turns scaleX 1.5 into
    	// 1.25.
    	if (scale > 1) {
			final float dlt = (scale - 1) / 2f;
			final float newScale = 1 + dlt;
			final float ph = newScale / scale;
			scaleX *= ph;
		}
    	final float x = pointedX / scaleX;
    	
    	// With x 480 and leftOffset 20, left is 500, and 500 + 182 = 682 stays under 710.
    	int left = (int) (x + leftOffset); 
    	
    	// flip to the left side of the point when there is no room on the right
    	if (left + LAYOUT_WIDTH >= 710) {
			// For x 640 and offset 20, 842 reaches 710, so left becomes 458 and the card's right
			// edge meets the point.
			left = (int) (x - LAYOUT_WIDTH);
		}
    	// The flipped value goes negative when x is below 182; this clamps it to the reference
    	// origin.
    	if (left < 0) {
			left = 0;
		}
    	
    	// Top 98 and height 285 are fixed, so only the horizontal position follows the tap.
    	_rootSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA,left, 98, LAYOUT_WIDTH, 285, 800, 480));
        _bitmapRes = new BitmapRes();
    }
    
    public BitmapRes getBitmapRes(){
        return _bitmapRes;
    }

    public RelativeLayout fillUpInParent(Context context, RelativeLayout parent, LayoutFactory factory){
        // A second call returns the first root, and _context and _factory keep their values from
        // the first call.
        if(_root != null)return _root;
        // Stored before building, so showPointer can later create the arrow with the same context
        // and factory.
        _context = context;
        _factory = factory;
        factory.setBitmapRes(_bitmapRes);

        _root = new RelativeLayout(context);
        factory.addChild(parent, _root, _rootSize); 
        _root.setId(R.id.id_building_info);
        
        _root.setBackgroundDrawable(new BitmapDrawable(_bitmapRes.load(factory._res, R.drawable.buildinginfo_bg)));
        
        // Dividing by 2.2 instead of 2 makes the bold name a little smaller than half its box
        // height.
        factory.addTextView(_root, R.id.id_building_name, null, 0xff733f01, _nameSize.getHeight() / 2.2f / factory._density, Gravity.CENTER | Gravity.CENTER_VERTICAL, true, _nameSize).setTypeface(null, Typeface.BOLD);
        
        // The horizontal style attribute is what makes this a bar rather than a spinner; it starts
        // at 20 out of 100.
        ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setId(R.id.id_progress_bar);
        bar.setMax(100);
        bar.setProgress(20);
        factory.addChild(_root, bar, _progressBarIDSize);
        
        TextView porgressTextView = factory.addTextView(_root, R.id.id_progress_text, null, 0xff000000, _progressTextIDSize.getHeight() / 2f / factory._density, Gravity.LEFT, true,_progressTextIDSize);
        porgressTextView.setTypeface(null, Typeface.BOLD);
        
        factory.addTextView(_root, R.id.id_remain, null, 0xff000000, _ramainIDNowSize.getHeight() / 2.5f / factory._density, Gravity.LEFT, true,_ramainIDNowSize);
        factory.addTextView(_root, R.id.id_profit_now, null,0xff733f01 , _profitNowSize.getHeight() / 2f / factory._density, Gravity.LEFT, true,_profitNowSize).setTypeface(null, Typeface.BOLD);
        factory.addTextView(_root, R.id.id_producttime_now, null, 0xff733f01, _timeNowSize.getHeight() / 2f / factory._density, Gravity.LEFT, true,_timeNowSize).setTypeface(null, Typeface.BOLD);
        
        // Receives the same large-screen flag the LayoutSize objects were built under, and starts
        // at level 1 of 3.
        LevelImageView curlevel = new LevelImageView(context, _bitmapRes, LayoutSize.NEED_SCALED_IN_LARGE_SCREEN);
        curlevel.setId(R.id.id_level_now);
        curlevel.setTotalLevels(3);
        curlevel.setLevel(1);
        
        // The centred LinearLayout lets the level image sit in the middle of the card-wide row
        // whatever its own width.
        LinearLayout stars = new LinearLayout(context);
        stars.setOrientation(LinearLayout.VERTICAL);
        stars.setGravity(Gravity.CENTER);
        stars.addView(curlevel);
        factory.addChild(_root, stars, _levelIDNowSize);
        
        factory.addImageView2(R.drawable.speedup_a, R.drawable.speedup_b, _root, _speedupIDSize).setId(R.id.id_speedup);
        // Upgrade and fully-upgraded share one box. If both are visible, fully-upgraded is drawn
        // on top because it is added later.
        factory.addImageView2(R.drawable.upgrade_a, R.drawable.upgrade_b, _root, _upgradeIDSize).setId(R.id.id_upgrade);
        factory.addImageView2(R.drawable.fully_upgraded, R.drawable.fully_upgraded, _root, _fullyupgradedIDSize).setId(R.id.id_fully_upgraded);
        // Starts at x 135, inside the speed-up image's span of 15 to 167, and is added after it,
        // so the text is drawn over that image.
        TextView speedupPointText = factory.addTextView(_root, R.id.id_speedup_point, null, 0xff154465,_speedupPointIDSize.getHeight() / 2f / factory._density, Gravity.LEFT, true,_speedupPointIDSize);
        speedupPointText.setTypeface(null, Typeface.BOLD);
        
        return _root;
    }    
    /**
     * index must be 0 or 1, or the array access throws. The arrow and its animation are created
     * on the first call only, so position and travel come from that call's index. Later calls only
     * restart the animation and show the arrow.
     */
    public void showPointer(final int index) {
    	LayoutSize ls = _pointerPoss[index];
    	if (_pointer == null) {
			_pointer = new ImageView(_context);
			_pointer.setImageBitmap(_bitmapRes.load(_context, "b_arrow_left.png"));
			// Added to _root after every other child, so the arrow is drawn above the card's
			// widgets.
			_factory.addChild(_root, _pointer, _pointerSize);
			// Margins are set after addChild because only then do the params exist, and they
			// replace the zero offsets of _pointerSize.
			LayoutParams param = (LayoutParams) _pointer.getLayoutParams();
			param.leftMargin = ls.getLeft(true);
			param.topMargin = ls.getTop(true);
		}
    	// bounce the arrow horizontally back and forth
    	Animation anim = _pointer.getAnimation();
    	if (anim == null) {
    		// Slides the arrow from 0 to minus the entry's width, 50 for either spot, over 1000
    		// ms, then back again, repeating forever.
    		anim = new TranslateAnimation(0, -ls.getWidth(), 0,0);
    		anim.setDuration(1000);
    		anim.setRepeatMode(Animation.REVERSE);
    		anim.setRepeatCount(Animation.INFINITE);
    		_pointer.setAnimation(anim);
		}
    	// Restarts the animation from the beginning, whether it was just created or reused.
    	anim.start();
    	
    	if (_pointer != null) {
    		_pointer.setVisibility(View.VISIBLE);
		}
    	
    }
}
