/*
 * Builds the castle info panel as a view tree inside a caller-supplied parent and returns its
 * root. getLayout sets a static scaling flag on LayoutSize before constructing, so every
 * LayoutSize field below is created after the flag is set. fillUpInParent runs once and adds a
 * background panel, a close button, a name and two captions, a divider, and a lower section with
 * an icon, two level texts and a horizontal cost row. It also adds enabled and disabled upgrade
 * buttons. Text views start empty and carry ids, because _root is the only reference kept.
 */
package com.melverio.game.layout;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.melverio.game.layout.LayoutSize.Data;
import com.melverio.game.mcity.R;
import com.melverio.game.util.BitmapRes;
import com.melverio.game.util.CustomizeFontMgr;

public class CastleLayout {
	
	/**
	 * The static flag is shared with ChooseIDLayout, whose getLayout sets it to false, so
	 * whichever getLayout ran last decides its value. It is set before new because the LayoutSize
	 * field initializers run inside the constructor.
	 */
	public static CastleLayout getLayout() {
		LayoutSize.NEED_SCALED_IN_LARGE_SCREEN = true;
        return new CastleLayout();
    }

    private CastleLayout() {
    }

    /**
     * This is the same instance fillUpInParent hands to the factory and uses to load the
     * background bitmap, so callers reach those bitmaps through it.
     */
    public BitmapRes getBitmapRes() {
        return _bitmapRes;
    }

    /**
     * Once _root exists, later calls return it unchanged and ignore the new context, parent and
     * factory, so the tree stays attached to the first parent.
     */
    public RelativeLayout fillUpInParent(Context context, RelativeLayout parent, LayoutFactory factory) {

        // Views are built once and reused on later calls
        if (_root != null)
            return _root;

        // The factory is given this layout's BitmapRes before any image view is added.
        factory.setBitmapRes(_bitmapRes);
        _root = new RelativeLayout(context);
        factory.addChild(parent, _root, _rootSize);
        _root.setId(R.id.id_castle_info);

        _root.setBackgroundDrawable(new BitmapDrawable(_bitmapRes.load(
                factory._res, R.drawable.castle_bg)));
        // The params are read back after addChild so the centring rule is added on top of what the
        // factory set; setLayoutParams then reapplies them to the view.
        RelativeLayout.LayoutParams params1 = (LayoutParams) _root
                .getLayoutParams();
        params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        _root.setLayoutParams(params1);

        View close = factory.addImageView2(R.drawable.b_castleclose_a,
                R.drawable.b_castleclose_b, _root, _closeSize);
        close.setId(R.id.id_castle_close);
        RelativeLayout.LayoutParams params2 = (LayoutParams) close
                .getLayoutParams();
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // Font size is half the slot height divided by density. For example, a height of 94 at
        // density 1.5 gives 94 / 2 / 1.5 ≈ 31.3. The same formula sizes every text view below.
        TextView castle_name = factory.addTextView(_root, R.id.id_castle_name,
                null, 0xff743c00,
                _castlenameSize.getHeight() / 2f / factory._density, Gravity.LEFT
                        | Gravity.CENTER_VERTICAL, true, _castlenameSize);

        // The font manager is local, so the arial bold style is applied only to the name view.
        CustomizeFontMgr font = new CustomizeFontMgr();
        font.init(context, "arial.ttf");
        font.setFontAndBoldStyle(castle_name);

        TextView upavail = factory.addTextView(_root, R.id.id_castle_upavail,
                context.getString(R.string.castle_upavail), 0xffb8864f,
                _castleDescriptionSize.getHeight() / 2f / factory._density, Gravity.CENTER
                        | Gravity.CENTER_VERTICAL, true, _castleDescriptionSize);
        // Width is switched to WRAP_CONTENT so that CENTER_HORIZONTAL centres the text itself
        // rather than a fixed-width slot. The maxLevel caption below is treated the same way.
        upavail.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
        LayoutParams pp = (LayoutParams) upavail.getLayoutParams();
        pp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        TextView maxLevel = factory.addTextView(_root,
                R.id.id_castle_maxlevel_des,
                context.getString(R.string.castle_levelmax_des), 0xffb8864f,
                _castleLevelMaxSize.getHeight() / 2f / factory._density, Gravity.CENTER
                        | Gravity.CENTER_VERTICAL, true, _castleLevelMaxSize);
        maxLevel.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
        LayoutParams pp2 = (LayoutParams) maxLevel.getLayoutParams();
        pp2.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // A single-colour ImageView placed in the one-unit-high _divider1Size slot acts as the
        // horizontal rule.
        ImageView divider = new ImageView(context);
        divider.setImageDrawable(new ColorDrawable(0xffac8541));
        factory.addChild(_root, divider, _divider1Size);

        // This container holds the mission icon, both level texts and the cost row, so their slots
        // are placed relative to it rather than to _root.
        RelativeLayout underDivier = new RelativeLayout(context);
        factory.addChild(_root, underDivier, _underDividerSize);
        underDivier.setId(R.id.id_castle_under_divider);

        ImageView missionIcon = (ImageView) factory.addImageView(R.drawable.task_icon_c,
                underDivier, _castleLevelImageSize);
        missionIcon.setScaleType(ScaleType.CENTER_INSIDE);
        missionIcon.setId(R.id.id_castle_iii);

        // Both level texts start empty and are reachable only through their ids, since no
        // reference to them is kept.
        factory.addTextView(underDivier,
                R.id.id_castle_minlevel, null, 0xff39256e,
                _castleLevelSize.getHeight() / 2f / factory._density, Gravity.LEFT
                        | Gravity.BOTTOM, true, _castleLevelSize);

        factory.addTextView(underDivier,
                R.id.id_castle_minlevel2, null, 0xff9b5000,
                _castleLevelTextSize.getHeight() / 2f / factory._density, Gravity.LEFT
                        | Gravity.BOTTOM, true, _castleLevelTextSize);

        // The enabled and disabled upgrade buttons get identical slot data, so they occupy the
        // same spot. Which one is visible is not decided here.
        View upgrade = factory.addImageView2(R.drawable.b_upgrade2_a,
                R.drawable.b_upgrade2_b, _root, _castleButtonSize);
        upgrade.setId(R.id.id_castle_button);
        LayoutParams uu = (LayoutParams) upgrade.getLayoutParams();
        uu.addRule(RelativeLayout.CENTER_HORIZONTAL);

        View upgradeDisabled = factory.addImageView(R.drawable.b_upgrade2_c, _root, _castleButtonNotSize);
        upgradeDisabled.setId(R.id.id_castle_button_not);
        LayoutParams uu2 = (LayoutParams) upgradeDisabled.getLayoutParams();
        uu2.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // The horizontal LinearLayout lays out the four resource groups in the order they are
        // added: coins, wood, stone, metal.
        LinearLayout costRow = new LinearLayout(context);
        costRow.setOrientation(LinearLayout.HORIZONTAL);
        costRow.setId(R.id.id_castle_land_cost);
        factory.addChild(underDivier, costRow, _costRowSize);
        costRow.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams uu4 = (LayoutParams) costRow.getLayoutParams();
        // Width is changed to WRAP_CONTENT so the row is only as wide as the groups it holds.
        uu4.width = LayoutParams.WRAP_CONTENT;

        // Each resource group is a RelativeLayout given LinearLayout params because its parent is
        // the LinearLayout row. The icon and count inside each group are placed by the factory
        // from their own slots.
        RelativeLayout coins = new RelativeLayout(context);
        coins.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        costRow.addView(coins);
        factory.addImageView(R.drawable.coins, coins, _coinsIDSize);
        TextView coinsCount = factory.addTextView(coins, R.id.id_castle_cost, null,
                0xff743c00, _coinsCountIDSize.getHeight() / 2f / factory._density,
                Gravity.LEFT | Gravity.CENTER_VERTICAL, true, _coinsCountIDSize);
        LayoutParams coinsCountParams = (LayoutParams) coinsCount.getLayoutParams();
        // Only the coin count wraps its width, so the coin group grows with the number shown,
        // while the wood, stone and metal counts keep their slot width.
        coinsCountParams.width = LayoutParams.WRAP_CONTENT;

        RelativeLayout wood = new RelativeLayout(context);
        wood.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        costRow.addView(wood);
        factory.addImageView(R.drawable.market_wood, wood, _woodIDSize)
                .setId(R.id.id_upgrade_wood_icon);
        factory.addTextView(wood, R.id.id_upgrade_wood_nums, null, 0xff000000,
                _woodCountIDSize.getHeight() / 2f / factory._density, Gravity.LEFT
                        | Gravity.CENTER_VERTICAL, true, _woodCountIDSize);

        RelativeLayout stone = new RelativeLayout(context);
        stone.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        costRow.addView(stone);
        factory.addImageView(R.drawable.market_stone, stone, _stoneIDSize)
                .setId(R.id.id_upgrade_stone_icon);
        factory.addTextView(stone, R.id.id_upgrade_stone_nums, null,
                0xff000000, _stoneCountIDSize.getHeight() / 2f / factory._density,
                Gravity.LEFT | Gravity.CENTER_VERTICAL, true, _stoneCountIDSize);

        RelativeLayout metal = new RelativeLayout(context);
        metal.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        costRow.addView(metal);
        factory.addImageView(R.drawable.market_metal, metal, _metalIDSize)
                .setId(R.id.id_upgrade_metal_icon);
        factory.addTextView(metal, R.id.id_upgrade_metal_nums, null, 0xff000000,
                _metalCountIDSize.getHeight() / 2f / factory._density, Gravity.LEFT
                        | Gravity.CENTER_VERTICAL, true, _metalCountIDSize);
        return _root;
    }

    /**
     * Slot data for each view, all given against the Screen.WVGA reference. These instances are
     * created during construction, after getLayout has set the scaling flag.
     */
    LayoutSize _rootSize = new LayoutSize(new Data(Screen.WVGA, 120, 75,
            510, 356, 800, 480));
	LayoutSize _underDividerSize = new LayoutSize(new Data(Screen.WVGA, 0, 0,
            510, 356, 800, 480));
	
    LayoutSize _closeSize = new LayoutSize(new Data(Screen.WVGA, 0, 0, 66,
            56, 800, 480));
    LayoutSize _castlenameSize = new LayoutSize(new Data(Screen.WVGA, 215,
            70, 210, 94, 800, 480));
    LayoutSize _castleDescriptionSize = new LayoutSize(new Data(
            Screen.WVGA, 0, 165, 300, 34, 800, 480));
    LayoutSize _castleLevelMaxSize = new LayoutSize(new Data(Screen.WVGA, 0,
            160, 182, 40, 800, 480));
    LayoutSize _divider1Size = new LayoutSize(new Data(Screen.WVGA, 50,
            195, 410, 1, 800, 480));
    LayoutSize _castleLevelImageSize = new LayoutSize(new Data(Screen.WVGA,
            120, 198, 28, 28, 800, 480));
    LayoutSize _castleLevelSize = new LayoutSize(new Data(Screen.WVGA, 155,
            188, 150, 38, 800, 480));
    LayoutSize _castleLevelTextSize = new LayoutSize(new Data(Screen.WVGA,
            290, 188, 100, 38, 800, 480));
    LayoutSize _castleButtonSize = new LayoutSize(new Data(Screen.WVGA, 83,
            260, 214, 46, 800, 480));
    LayoutSize _castleButtonNotSize = new LayoutSize(new Data(Screen.WVGA, 83,
            260, 214, 46, 800, 480));
    LayoutSize _costRowSize = new LayoutSize(new Data(Screen.WVGA, 120, 223, 300,
            26, 800, 480));
    LayoutSize _coinsIDSize = new LayoutSize(new Data(Screen.WVGA, 0, 0, 26,
            26, 800, 480));
    LayoutSize _coinsCountIDSize = new LayoutSize(new Data(Screen.WVGA, 27,
            0, 50, 30, 800, 480));
    /**
     * Wood, stone and metal share the same icon and count slot data, so the three groups have
     * matching internal layouts.
     */
    LayoutSize _woodIDSize = new LayoutSize(new Data(Screen.WVGA, 5, 4, 26,
            18, 800, 480));
    LayoutSize _woodCountIDSize = new LayoutSize(new Data(Screen.WVGA, 32, 0,
            40, 30, 800, 480));
    LayoutSize _stoneIDSize = new LayoutSize(new Data(Screen.WVGA, 5, 4, 26,
            18, 800, 480));
    LayoutSize _stoneCountIDSize = new LayoutSize(new Data(Screen.WVGA, 32,
            0, 40, 30, 800, 480));
    LayoutSize _metalIDSize = new LayoutSize(new Data(Screen.WVGA, 5, 4, 26,
            18, 800, 480));
    LayoutSize _metalCountIDSize = new LayoutSize(new Data(Screen.WVGA, 32,
            0, 40, 30, 800, 480));

    /**
     * Null until the first fillUpInParent call; once it is set, later calls return early.
     */
    private RelativeLayout _root;

    private BitmapRes _bitmapRes = new BitmapRes();

}
