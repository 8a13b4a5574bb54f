/*
 * Builds, once per instance, the full-screen crystal shop. It holds a close button pinned to the
 * right edge, a centred title image, a contact line, a free-crystals button with a disabled image
 * on the same spot, and six item cells in two columns and three rows. getLayout clears the shared
 * scaling flag and creates the instance. fillUpInParent stores the context and factory, adds the
 * root under the caller's layout, then fills each cell with the same set of children: a
 * background, an icon, a count, a label, a price and a buy button. Views that change per item get
 * numbered ids, so other code can set their images and text.
 */
package com.melverio.game.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melverio.game.mcity.R;
import com.melverio.game.util.BitmapRes;
import com.melverio.game.util.CustomizeFontMgr;

public class MojoMarketLayout {

    /**
     * The title image is placed 18 down and is 330 wide. Its horizontal position comes from the
     * centring rule added after it is placed.
     */
    LayoutSize _crystalshopSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 0, 18, 330, 49, 800, 480));
    LayoutSize _closeClickIDSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 0, 0, 67, 67, 800, 480));

    /**
     * The contact line starts at x 400 and is 400 wide, so it ends at 800, the Data's width value.
     * The free button shares its row at y 410.
     */
    LayoutSize _contactSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 400, 410, 400, 45, 800, 480));
    LayoutSize _freeSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 55, 410, 167, 41, 800, 480));

    // grid 1.
    LayoutSize _crystalItem1Size = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 55, 84, 351, 94, 800, 480));
    // grid 2.
    LayoutSize _crystalItem2Size = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 436, 84, 351, 94, 800, 480));
    // grid 3.
    LayoutSize _crystalItem3Size = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 55, 191, 351, 94, 800, 480));
    // grid 4.
    LayoutSize _crystalItem4Size = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 436, 191, 351, 94, 800, 480));
    // grid 5.
    LayoutSize _crystalItem5Size = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 55, 298, 351, 94, 800, 480));
    // grid 6.
    LayoutSize _crystalItem6Size = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 436, 298, 351, 94, 800, 480));

    /**
     * Cell children use rectangles measured within a 351 by 94 cell. The background fills it from
     * 0, 0 and the icon takes the left 91. The count, from x 100 to 180, overlaps the label that
     * starts at 160 by 20.
     */
    LayoutSize _bgSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 0, 0, 351, 94, 800, 480));

    LayoutSize _mojoNumSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 100, 25, 80, 45, 800, 480));

    LayoutSize _mojoTextSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 160, 30, 100, 35, 800, 480));

    LayoutSize _crystalIconSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 0, 0, 91, 94, 800, 480));
    /**
     * The price rectangle, from x 260 to 360, lies over the buy button's x 230 to 340.
     */
    LayoutSize _priceSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 260, 10, 100, 38, 800, 480));

    LayoutSize _buySize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 230, 0, 110, 80, 800, 480));


    private RelativeLayout _root;
    private BitmapRes _bitmapRes = new BitmapRes();

    /**
     * _factory and _context are kept from the first fillUpInParent call. The grid code uses these
     * fields while the header code uses the parameters; during that call they are the same
     * objects.
     */
    private LayoutFactory _factory;

    /**
     * The six cell containers are created and added in fillUpInParent. Their children are added to
     * them rather than to _root, so each cell's children use the same rectangles.
     */
    private RelativeLayout _crystalItem1;
    private RelativeLayout _crystalItem2;
    private RelativeLayout _crystalItem3;
    private RelativeLayout _crystalItem4;
    private RelativeLayout _crystalItem5;
    private RelativeLayout _crystalItem6;

    private Context _context;

    public BitmapRes getBitmapRes() {
        return _bitmapRes;
    }

    /**
     * Sets the shared flag to false, where MiracleLayout and NotifactionLayout set it to true. It
     * is set before the constructor runs the LayoutSize field initializers.
     */
    public static MojoMarketLayout getLayout() {
        LayoutSize.NEED_SCALED_IN_LARGE_SCREEN = false;
        return new MojoMarketLayout();
    }

    private MojoMarketLayout() {

    }

    /**
     * Later calls return the cached root and ignore their arguments, including a different factory
     * or context.
     */
    public RelativeLayout fillUpInParent(Context context,
            RelativeLayout rootLayout, LayoutFactory factory) {
        if (_root != null) {
            return _root;
        }

        factory.setBitmapRes(_bitmapRes);

        _context = context;
        _factory = factory;

        _root = new RelativeLayout(context);
        _root.setId(R.id.id_mojo_market);

        _root.setBackgroundDrawable(new BitmapDrawable(_bitmapRes.load(factory._res, R.drawable.mojoinfo_background)));
        // getFullSize gives the root the whole parent instead of a Data rectangle.
        factory.addChild(rootLayout, _root, LayoutSize.getFullSize());

        View closebtn = factory.addImageView2(R.drawable.b_mojo_close_a, R.drawable.b_mojo_close_b, _root,
                _closeClickIDSize);
        closebtn.setId(R.id.id_close_click);

        // The cast needs the factory to have given the button RelativeLayout.LayoutParams, or it
        // throws ClassCastException. ALIGN_PARENT_RIGHT then pins the button to the root's right
        // edge, whatever its x of 0.
        RelativeLayout.LayoutParams closetBtIDParams = (RelativeLayout.LayoutParams) closebtn.getLayoutParams();
        closetBtIDParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        //crystal_shop
        ImageView crystal_shop = new ImageView(context);
        crystal_shop.setId(R.id.id_mojo_getmojo_icon);
        crystal_shop.setImageResource(R.drawable.crystal_shop);
        crystal_shop.setScaleType(ImageView.ScaleType.FIT_XY);
        factory.addChild(_root, crystal_shop, _crystalshopSize);
        // The same cast applies here. CENTER_HORIZONTAL centres the 330-wide title across the
        // root.
        RelativeLayout.LayoutParams crystalshopParams = (RelativeLayout.LayoutParams) crystal_shop.getLayoutParams();
        crystalshopParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        CustomizeFontMgr font = new CustomizeFontMgr();
        // Only the email line gets the arial.ttf font; the cell texts use the default family in
        // bold.
        font.init(context, "arial.ttf");

        // contact us info
        TextView email = factory.addTextView(
                _root,
                R.id.id_mojo_email,
                null,
                0xFF593102,
                _contactSize.getHeight() / 2.0f / _factory._density,
                Gravity.CENTER_VERTICAL,
                true, _contactSize);
        // With height 45, the text size is 45 / 2.0 / density, which is 22.5 at density 1.
        font.setFontAndBoldStyle(email);

        // The free button and the disabled free image share _freeSize. The disabled one is added
        // later, so it draws above the button when both are visible.
        factory.addImageView2(R.drawable.b_freecrystals_a, R.drawable.b_freecrystals_b, _root,
                _freeSize).setId(R.id.id_mojo_free);

        factory.addImageView(R.drawable.b_freecrystals_c, _root,
                _freeSize).setId(R.id.id_mojo_free_dis);

        _crystalItem1 = new RelativeLayout(_context);
        _crystalItem2 = new RelativeLayout(_context);
        _crystalItem3 = new RelativeLayout(_context);
        _crystalItem4 = new RelativeLayout(_context);
        _crystalItem5 = new RelativeLayout(_context);
        _crystalItem6 = new RelativeLayout(_context);

        // Cells sit at x 55 and 436 and at y 84, 191 and 298, each 351 by 94. That leaves 30
        // between columns (436 - 55 - 351) and 13 between rows (191 - 84 - 94). Cells 1 to 6 run
        // left to right, then top to bottom.
        _factory.addChild(_root, _crystalItem1, _crystalItem1Size);
        _factory.addChild(_root, _crystalItem2, _crystalItem2Size);
        _factory.addChild(_root, _crystalItem3, _crystalItem3Size);
        _factory.addChild(_root, _crystalItem4, _crystalItem4Size);
        _factory.addChild(_root, _crystalItem5, _crystalItem5Size);
        _factory.addChild(_root, _crystalItem6, _crystalItem6Size);

        // Each background is added first in its cell, so siblings added later draw above it.
        _factory.addImageView2(R.drawable.crystal_grid_bg_a, R.drawable.crystal_grid_bg_b, _crystalItem1,
                _bgSize).setId(R.id.id_mojo_bg_1);

        _factory.addImageView2(R.drawable.crystal_grid_bg_a, R.drawable.crystal_grid_bg_b, _crystalItem2,
                _bgSize).setId(R.id.id_mojo_bg_2);

        _factory.addImageView2(R.drawable.crystal_grid_bg_a, R.drawable.crystal_grid_bg_b, _crystalItem3,
                _bgSize).setId(R.id.id_mojo_bg_3);

        _factory.addImageView2(R.drawable.crystal_grid_bg_a, R.drawable.crystal_grid_bg_b, _crystalItem4,
                _bgSize).setId(R.id.id_mojo_bg_4);

        _factory.addImageView2(R.drawable.crystal_grid_bg_a, R.drawable.crystal_grid_bg_b, _crystalItem5,
                _bgSize).setId(R.id.id_mojo_bg_5);

        _factory.addImageView2(R.drawable.crystal_grid_bg_a, R.drawable.crystal_grid_bg_b, _crystalItem6,
                _bgSize).setId(R.id.id_mojo_bg_6);

        // crystal Items
        ImageView crystalIcon1 = new ImageView(_context);
        // Icons get no image here; the numbered id lets other code set one per item.
        crystalIcon1.setId(R.id.id_mojo_icon_1);
        _factory.addChild(_crystalItem1, crystalIcon1, _crystalIconSize);

        ImageView crystalIcon2 = new ImageView(_context);
        crystalIcon2.setId(R.id.id_mojo_icon_2);
        _factory.addChild(_crystalItem2, crystalIcon2, _crystalIconSize);

        ImageView crystalIcon3 = new ImageView(_context);
        crystalIcon3.setId(R.id.id_mojo_icon_3);
        _factory.addChild(_crystalItem3, crystalIcon3, _crystalIconSize);

        ImageView crystalIcon4 = new ImageView(_context);
        crystalIcon4.setId(R.id.id_mojo_icon_4);
        _factory.addChild(_crystalItem4, crystalIcon4, _crystalIconSize);

        ImageView crystalIcon5 = new ImageView(_context);
        crystalIcon5.setId(R.id.id_mojo_icon_5);
        _factory.addChild(_crystalItem5, crystalIcon5, _crystalIconSize);

        ImageView crystalIcon6 = new ImageView(_context);
        crystalIcon6.setId(R.id.id_mojo_icon_6);
        _factory.addChild(_crystalItem6, crystalIcon6, _crystalIconSize);

        // num1
        _factory.addTextView(_crystalItem1, R.id.id_mojo_num_1, null,
                0xFF000000,
                _mojoNumSize.getHeight() / 1.8f / _factory._density,
                Gravity.CENTER_VERTICAL | Gravity.LEFT, true, _mojoNumSize).setTypeface(null, Typeface.BOLD);
        // num2
        _factory.addTextView(_crystalItem2, R.id.id_mojo_num_2, null,
                0xFF000000,
                _mojoNumSize.getHeight() / 1.8f / _factory._density,
                Gravity.CENTER_VERTICAL | Gravity.LEFT, true, _mojoNumSize).setTypeface(null, Typeface.BOLD);
        // num3
        _factory.addTextView(_crystalItem3, R.id.id_mojo_num_3, null,
                0xFF000000,
                _mojoNumSize.getHeight() / 1.8f / _factory._density,
                Gravity.CENTER_VERTICAL | Gravity.LEFT, true, _mojoNumSize).setTypeface(null, Typeface.BOLD);
        // num4
        _factory.addTextView(_crystalItem4, R.id.id_mojo_num_4, null,
                0xFF000000,
                _mojoNumSize.getHeight() / 1.8f / _factory._density,
                Gravity.CENTER_VERTICAL | Gravity.LEFT, true, _mojoNumSize).setTypeface(null, Typeface.BOLD);
        // num5
        _factory.addTextView(_crystalItem5, R.id.id_mojo_num_5, null,
                0xFF000000,
                _mojoNumSize.getHeight() / 1.8f / _factory._density,
                Gravity.CENTER_VERTICAL | Gravity.LEFT, true, _mojoNumSize).setTypeface(null, Typeface.BOLD);
        // num6
        _factory.addTextView(_crystalItem6, R.id.id_mojo_num_6, null,
                0xFF000000,
                _mojoNumSize.getHeight() / 1.8f / _factory._density,
                Gravity.CENTER_VERTICAL | Gravity.LEFT, true, _mojoNumSize).setTypeface(null, Typeface.BOLD);

        // crystal labels
        _factory.addTextView(_crystalItem1, 0, _context
                .getString(R.string.crystal), 0xFF457CD3, _mojoTextSize.getHeight() / 2.0f / _factory._density,
                Gravity.CENTER_VERTICAL | Gravity.LEFT, true, _mojoTextSize).setTypeface(null, Typeface.BOLD);

        // Labels pass 0 as their id and take fixed text from R.string.crystal. The count views
        // above take ids 1 to 6 and a size of height / 1.8 / density, which is 25 at density 1 for
        // a height of 45.
        _factory.addTextView(_crystalItem2, 0, _context
                .getString(R.string.crystal), 0xFF457CD3, _mojoTextSize.getHeight() / 2.0f / _factory._density,
                Gravity.CENTER_VERTICAL | Gravity.LEFT, true, _mojoTextSize).setTypeface(null, Typeface.BOLD);

        _factory.addTextView(_crystalItem3, 0, _context
                .getString(R.string.crystal), 0xFF457CD3, _mojoTextSize.getHeight() / 2.0f / _factory._density,
                Gravity.CENTER_VERTICAL | Gravity.LEFT, true, _mojoTextSize).setTypeface(null, Typeface.BOLD);

        _factory.addTextView(_crystalItem4, 0, _context
                .getString(R.string.crystal), 0xFF457CD3, _mojoTextSize.getHeight() / 2.0f / _factory._density,
                Gravity.CENTER_VERTICAL | Gravity.LEFT, true, _mojoTextSize).setTypeface(null, Typeface.BOLD);

        _factory.addTextView(_crystalItem5, 0, _context
                .getString(R.string.crystal), 0xFF457CD3, _mojoTextSize.getHeight() / 2.0f / _factory._density,
                Gravity.CENTER_VERTICAL | Gravity.LEFT, true, _mojoTextSize).setTypeface(null, Typeface.BOLD);

        _factory.addTextView(_crystalItem6, 0, _context
                .getString(R.string.crystal), 0xFF457CD3, _mojoTextSize.getHeight() / 2.0f / _factory._density,
                Gravity.CENTER_VERTICAL | Gravity.LEFT, true, _mojoTextSize).setTypeface(null, Typeface.BOLD);

        // prices and buy buttons
        _factory.addTextView(_crystalItem1, R.id.id_mojo_price_1, null,
                0xFF7C4107, _priceSize.getHeight() / 2.0f / _factory._density, Gravity.LEFT,
                true, _priceSize);

        // Each cell's price uses the same rectangle, with a text size of 38 / 2.0 / density, or 19
        // at density 1.
        _factory.addTextView(_crystalItem2, R.id.id_mojo_price_2, null,
                0xFF7C4107, _priceSize.getHeight() / 2.0f / _factory._density, Gravity.LEFT,
                true, _priceSize);

        _factory.addTextView(_crystalItem3, R.id.id_mojo_price_3, null,
                0xFF7C4107, _priceSize.getHeight() / 2.0f / _factory._density, Gravity.LEFT,
                true, _priceSize);

        _factory.addTextView(_crystalItem4, R.id.id_mojo_price_4, null,
                0xFF7C4107, _priceSize.getHeight() / 2.0f / _factory._density, Gravity.LEFT,
                true, _priceSize);

        _factory.addTextView(_crystalItem5, R.id.id_mojo_price_5, null,
                0xFF7C4107, _priceSize.getHeight() / 2.0f / _factory._density, Gravity.LEFT,
                true, _priceSize);

        _factory.addTextView(_crystalItem6, R.id.id_mojo_price_6, null,
                0xFF7C4107, _priceSize.getHeight() / 2.0f / _factory._density, Gravity.LEFT,
                true, _priceSize);

        // Buy buttons are added last in each cell, so they draw above the price text that overlaps
        // them. Ids id_mojo_buy_1 to id_mojo_buy_6 follow the cell order.
        _factory.addImageView2(R.drawable.b_mojo_buy_a, R.drawable.b_mojo_buy_b, _crystalItem1,
                _buySize).setId(R.id.id_mojo_buy_1);

        _factory.addImageView2(R.drawable.b_mojo_buy_a, R.drawable.b_mojo_buy_b, _crystalItem2,
                _buySize).setId(R.id.id_mojo_buy_2);

        _factory.addImageView2(R.drawable.b_mojo_buy_a, R.drawable.b_mojo_buy_b, _crystalItem3,
                _buySize).setId(R.id.id_mojo_buy_3);

        _factory.addImageView2(R.drawable.b_mojo_buy_a, R.drawable.b_mojo_buy_b, _crystalItem4,
                _buySize).setId(R.id.id_mojo_buy_4);

        _factory.addImageView2(R.drawable.b_mojo_buy_a, R.drawable.b_mojo_buy_b, _crystalItem5,
                _buySize).setId(R.id.id_mojo_buy_5);

        _factory.addImageView2(R.drawable.b_mojo_buy_a, R.drawable.b_mojo_buy_b, _crystalItem6,
                _buySize).setId(R.id.id_mojo_buy_6);
        return _root;
    }

}
