/*
 * Builds, once per instance, the panel that shows one miracle: a background, an icon, name and
 * level labels, a description, a progress bar with its caption, remaining and profit lines, and
 * two upgrade buttons on the same spot. getLayout sets the shared LayoutSize scaling flag and
 * creates the instance. fillUpInParent then creates every view, places each one through the
 * LayoutFactory with one of the LayoutSize fields, and caches the root. Text views start empty and
 * carry resource ids, so other code can find and fill them.
 */
package com.melverio.game.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melverio.game.mcity.R;
import com.melverio.game.util.BitmapRes;
import com.melverio.game.util.CustomizeFontMgr;

public class MiracleLayout {

    /**
     * Every rectangle is built from Screen.WVGA data ending in 800 and 480. The child rectangles
     * below are applied to views added under _root, not under the caller's parent.
     */
    LayoutSize _rootSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 157, 141, 197, 198, 800, 480));

    LayoutSize _iconSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 0, 0, 59, 68, 800, 480));

    LayoutSize _nameSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 62, 25, 118, 35, 800, 480));

    LayoutSize _levelSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 62, 45, 118, 30, 800, 480));

    LayoutSize _progressTextIDSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 20, 70, 50, 38, 800, 480));
    LayoutSize _progressBarIDSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 68, 77, 118, 15, 800, 480));

    LayoutSize _ramainIDNowSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 20, 94, 159, 38, 800, 480));

    LayoutSize _profitSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 20, 113, 159, 38, 800, 480));

    LayoutSize _upgradeSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 23, 137, 152, 36, 800, 480));

    /**
     * The intro rectangle starts at y 65 and is 70 tall. It covers the band from 65 to 135, which
     * the progress, remain and profit rows also use.
     */
    LayoutSize _introSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 20, 65, 139, 70, 800, 480));

    private RelativeLayout _root;
    private BitmapRes _bitmapRes = new BitmapRes();

    public BitmapRes getBitmapRes() {
        return _bitmapRes;
    }

    /**
     * Sets the static NEED_SCALED_IN_LARGE_SCREEN flag to true before calling the constructor, so
     * the LayoutSize field initializers run after it. The flag is shared, and
     * MojoMarketLayout.getLayout sets it to false, so whichever getLayout ran last decides its
     * value.
     */
    public static MiracleLayout getLayout() {
        LayoutSize.NEED_SCALED_IN_LARGE_SCREEN = true;
        return new MiracleLayout();
    }

    private MiracleLayout() {

    }

    /**
     * Any later call returns the cached root without adding it again, so the context, parent and
     * factory passed then are ignored. The factory is given this layout's BitmapRes before any
     * child is added.
     */
    public RelativeLayout fillUpInParent(Context context,
            RelativeLayout rootLayout, LayoutFactory factory){
        if(_root != null){
            return _root;
        }

        factory.setBitmapRes(_bitmapRes);
        
        _root = new RelativeLayout(context);
        _root.setId(R.id.id_miracle);
        factory.addChild(rootLayout, _root, _rootSize);

        _root.setBackgroundDrawable(new BitmapDrawable(_bitmapRes.load(factory._res, R.drawable.miracle_bg)));

        CustomizeFontMgr font = new CustomizeFontMgr();
        // One font manager loaded with arial.ttf is applied to the name, intro and profit views;
        // the level, progress and remain texts keep the default family.
        font.init(context, "arial.ttf");

        ImageView icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        icon.setBackgroundDrawable(new BitmapDrawable(_bitmapRes.load(factory._res, R.drawable.miracle_icon)));
        factory.addChild(_root, icon, _iconSize);

        // Text size is height / 2.1 / density: a height of 35 at density 1.5 gives 35 / 2.1 / 1.5
        // ≈ 11.1. Dividing by _density turns a pixel height into density-independent units.
        TextView nametv = factory.addTextView(
                _root,
                R.id.id_miracle_name,
                null,
                0xFF733F01,
                _nameSize.getHeight() / 2.1f / factory._density,
                Gravity.LEFT,
                true, _nameSize);

        font.setFontAndBoldStyle(nametv);

        
        factory.addTextView(
                _root,
                R.id.id_miracle_level,
                null,
                0xFF733F01,
                _levelSize.getHeight() / 2.0f / factory._density,
                Gravity.LEFT,
                true, _levelSize);

        TextView intrdtv = factory.addTextView(_root, R.id.id_miracle_intro, null,
                0xFF733F01, _introSize.getHeight() / 4.0f / factory._density,
                Gravity.CENTER, false, _introSize);

        font.setFontAndBoldStyle(intrdtv);

        // A horizontal bar with a range of 0 to 100 shows 20 until other code changes it through
        // R.id.id_miracle_progress_bar.
        ProgressBar pbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        pbar.setId(R.id.id_miracle_progress_bar);
        pbar.setMax(100);
        pbar.setProgress(20);
        factory.addChild(_root, pbar, _progressBarIDSize);

        TextView progress_text = factory.addTextView(
                _root,
                R.id.id_miracle_progress_text,
                null,
                0xFF000000,
                _progressTextIDSize.getHeight() / 2.0f / factory._density,
                Gravity.LEFT,
                true, _progressTextIDSize);
        // A null typeface with BOLD selects the default family in bold.
        progress_text.setTypeface(null, Typeface.BOLD);

        factory.addTextView(
                _root,
                R.id.id_miracle_remain,
                null,
                0xFF000000,
                _ramainIDNowSize.getHeight() / 2.5f / factory._density,
                Gravity.LEFT,
                true, _ramainIDNowSize);

        TextView profittv = factory.addTextView(
                _root,
                R.id.id_miracle_profit,
                null,
                0xFF733F01,
                _profitSize.getHeight() / 2.6f / factory._density,
                Gravity.LEFT,
                true, _profitSize);
        font.setFontAndBoldStyle(profittv);
        
        // Both upgrade views use _upgradeSize, so they cover the same rectangle. The
        // fully-upgraded view is added later, so it draws above the other, and it passes the same
        // drawable twice.
        factory.addImageView2(R.drawable.upgrade_a, R.drawable.upgrade_b, _root,
                _upgradeSize).setId(R.id.id_miracle_upgrade);

        factory.addImageView2(R.drawable.fully_upgraded, R.drawable.fully_upgraded, _root,
                _upgradeSize).setId(R.id.id_miracle_fully_upgrade);

        return _root;
    }
}
