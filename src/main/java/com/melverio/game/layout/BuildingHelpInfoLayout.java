/*
 * Builds a floating building info card with a help header: a help icon with two captions and a
 * user-id line, the building name, a star level, a production progress bar with text, remaining,
 * time and profit lines, and upgrade, fully-upgraded and speed-up images. The constructor turns
 * the tapped screen x into a left edge on the 800 by 480 reference and flips the card to the left
 * of the point when it would run too far right. fillUpInParent then builds the tree once inside
 * that box. Each shared row sits 40 reference units lower than the matching row in
 * BuildingInfoLayout, leaving room for the header.
 */
package com.melverio.game.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.melverio.game.mcity.R;
import com.melverio.game.opengl.scale.CoordinateMapper;
import com.melverio.game.util.BitmapRes;

public class BuildingHelpInfoLayout {
    
	/**
	 * Card width in reference units. It sizes the card, the full-width name and level rows, and
	 * takes part in the flip test.
	 */
	private static final int LAYOUT_WIDTH = 182;
    
    private RelativeLayout _root;
    
    private BitmapRes _bitmapRes;
    
    /**
     * Built in the constructor rather than as a field initializer, because its left edge depends
     * on the tapped point.
     */
    LayoutSize _rootSize;
    //the help imageview 
    LayoutSize _statuSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 0, 0, 80, 58, 800, 480));
    //textview for "helpby"
    LayoutSize _helpSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 77, 18 , 90, 30, 800, 480));
    
    //textview for "userid"
    LayoutSize _userIdSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 67, 35 , 100, 30, 800, 480));
    //textview for "producing"
    LayoutSize _producingSize= new LayoutSize(new LayoutSize.Data(Screen.WVGA, 67, 25, 100, 35, 800, 480));
    
    //To show the building name 
    LayoutSize _nameSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 0, 50, LAYOUT_WIDTH, 37, 800, 480));
    //To show the building current level
    LayoutSize _levelIDNowSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 0, 87, LAYOUT_WIDTH, 31, 800, 480));
    //To show the building up level image
    LayoutSize _upgradeIDSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 15, 126, 152, 36, 800, 480));
    //To show the building full level image
    LayoutSize _fullyupgradedIDSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 15, 126, 152, 36, 800, 480));
    //progress text
    LayoutSize _progressTextIDSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 20, 169,50,38, 800, 480));
    //progress bar
    LayoutSize _progressBarIDSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 68, 176, 100, 15, 800, 480));
    //weather on produce or not
    LayoutSize _ramainIDNowSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA,  20, 191,200, 38, 800, 480));
    //produce time
    LayoutSize _timeNowSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA,  20, 219,160, 38, 800, 480));
    //produce profit
    LayoutSize _profitNowSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA,  20, 239,160, 38, 800, 480));
    //speedup image
    LayoutSize _speedupIDSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 15, 265, 152, 38, 800, 480));
    //the speedup point
    LayoutSize _speedupPointIDSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 135, 270, 60, 38, 800, 480));

	public static BuildingHelpInfoLayout getLayout(final float pointedX, final float leftOffset){
		LayoutSize.NEED_SCALED_IN_LARGE_SCREEN = true;		
		return new BuildingHelpInfoLayout(pointedX, leftOffset);		
	}
       
    private BuildingHelpInfoLayout(final float pointedX, final float leftOffset){
    	float scaleX =  CoordinateMapper.getScaleX();
    	final float scale = CoordinateMapper.getScale();
    	// Halves the effect of the scale on x: the divisor becomes scaleX * (1 + (scale - 1) / 2)
    	// / scale. With scale 2 the factor is 1.5 / 2 = 0.75, so scaleX 2 becomes 1.5.
    	if (scale > 1) {
			final float dlt = (scale - 1) / 2f;
			final float newScale = 1 + dlt;
			final float ph = newScale / scale;
			scaleX *= ph;
		}
    	// Example: pointedX 600 with scaleX and scale both 1.5 gives factor 1.25 / 1.5, divisor
    	// 1.25 and x = 480.
    	final float x = pointedX / scaleX;
    	
    	// With leftOffset 20 that x gives left 500; 500 + 182 = 682 is below 710, so the card
    	// stays on the right of the point.
    	int left = (int) (x + leftOffset); 
    	
    	// flip to the left side of the point when there is no room on the right
    	if (left + LAYOUT_WIDTH >= 710) {
			// For x 640 and offset 20, 660 + 182 = 842 reaches 710, so left becomes 640 - 182 =
			// 458 and the card's right edge meets the point.
			left = (int) (x - LAYOUT_WIDTH);
		}
    	// The flipped value goes negative when x is below 182; clamping to 0 keeps the card's left
    	// edge at the reference origin.
    	if (left < 0) {
			left = 0;
		}
    	
    	// Top is fixed at 78 and height at 326, so only the horizontal position follows the tap.
    	_rootSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA,left, 78, LAYOUT_WIDTH, 326, 800, 480));
        _bitmapRes = new BitmapRes();
    }
    
    public BitmapRes getBitmapRes(){
        return _bitmapRes;
    }

    public RelativeLayout fillUpInParent(Context context, RelativeLayout parent, LayoutFactory factory){
        // A second call returns the first root and ignores its new arguments.
        if(_root != null)return _root;
        factory.setBitmapRes(_bitmapRes);

        _root = new RelativeLayout(context);
        factory.addChild(parent, _root, _rootSize); 
        _root.setId(R.id.id_building_help_info);
        
        _root.setBackgroundDrawable(new BitmapDrawable(_bitmapRes.load(factory._res, R.drawable.buildinginfo_help_bg)));
        
        ImageView imageView_help = new ImageView(context);
        imageView_help.setId(R.id.id_building_statu);
        imageView_help.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView_help.setImageResource(R.drawable.help_icon);

        factory.addChild(_root, imageView_help , _statuSize);
        // The alignment rule goes through the params created by addChild, so it must follow that
        // call.
        LayoutParams qParam = (LayoutParams)imageView_help .getLayoutParams();
        qParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        factory.addTextView(_root, R.id.id_building_help,context.getString(R.string.helpby),  0xff6a6a6a, _helpSize.getHeight() / 2f / factory._density, Gravity.RIGHT, true, _helpSize);
        // Starts with null text; long text is cut at the end with an ellipsis.
        TextView userId = factory.addTextView(_root, R.id.id_building_userid,null,  0xff6a6a6a, _userIdSize.getHeight() / 2f / factory._density, Gravity.RIGHT, true, _userIdSize);
        userId.setEllipsize(TextUtils.TruncateAt.END);
        factory.addTextView(_root, R.id.id_building_producing,context.getString(R.string.producing),  0xff6a6a6a, _producingSize.getHeight() / 2f / factory._density, Gravity.RIGHT, true, _producingSize);
        // Dividing by 2.2 instead of 2 makes the bold name a little smaller than half its box
        // height; the remain line below divides by 2.5.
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
        // Upgrade and fully-upgraded share one box, so they occupy the same spot. If both are
        // visible, fully-upgraded is drawn on top because it is added later.
        factory.addImageView2(R.drawable.upgrade_a, R.drawable.upgrade_b, _root, _upgradeIDSize).setId(R.id.id_upgrade);
        // One drawable is passed for both images, so this image looks the same in either state.
        factory.addImageView2(R.drawable.fully_upgraded, R.drawable.fully_upgraded, _root, _fullyupgradedIDSize).setId(R.id.id_fully_upgraded);
        // Starts at x 135, inside the speed-up image's span of 15 to 167, and is added after it,
        // so the text is drawn over that image.
        TextView speedupPointText = factory.addTextView(_root, R.id.id_speedup_point, null, 0xff154465,_speedupPointIDSize.getHeight() / 2f / factory._density, Gravity.LEFT, true,_speedupPointIDSize);
        speedupPointText.setTypeface(null, Typeface.BOLD);
        
        return _root;
    }
}
