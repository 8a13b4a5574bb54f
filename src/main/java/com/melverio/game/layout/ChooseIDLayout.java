/*
 * Builds a full-screen choosing screen and the rows for its list. fillUpInParent runs once and
 * creates a coloured root holding a white panel, which contains a ListView and an add button. It
 * also adds a close button, a title image and three header texts, and stores the context and
 * factory it was given. getListItemView uses those stored objects to build a fresh row on every
 * call, so it must only be called after fillUpInParent. getLayout clears the shared LayoutSize
 * scaling flag before construction.
 */
package com.melverio.game.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.melverio.game.layout.LayoutSize.Data;
import com.melverio.game.mcity.R;
import com.melverio.game.util.BitmapRes;
import com.melverio.game.util.CustomizeFontMgr;

public class ChooseIDLayout {

    /**
     * Sets the shared static flag to false, overriding any value left by CastleLayout.getLayout,
     * before the LayoutSize fields are created in the constructor.
     */
    public static ChooseIDLayout getLayout() {
        LayoutSize.NEED_SCALED_IN_LARGE_SCREEN = false;
        return new ChooseIDLayout();
    }

    private ChooseIDLayout() {
    }

    public BitmapRes getBitmapRes() {
        return _bitmapRes;
    }

    /**
     * Later calls return the first tree and leave _context and _factory unchanged, so rows keep
     * using the objects from the first call.
     */
    public RelativeLayout fillUpInParent(Context context,
            RelativeLayout parent, LayoutFactory factory) {

        // Views are built once and reused on later calls
        if (_root != null)
            return _root;
        factory.setBitmapRes(_bitmapRes);

        // Kept for getListItemView, which takes no parameters and depends on these being set
        // first.
        _context = context;
        _factory = factory;

        _root = new RelativeLayout(context);
        _root.setId(R.id.id_choose_id);

        _root.setBackgroundDrawable(new ColorDrawable(0xffffe984));
        // The root takes the full-size slot; the white panel, list and headers are placed inside
        // it.
        factory.addChild(parent, _root, LayoutSize.getFullSize());

        RelativeLayout whitebg = new RelativeLayout(_context);
        whitebg.setBackgroundDrawable(new ColorDrawable(0xffffffff));
        factory.addChild(_root, whitebg, _colorbgSize);
        LayoutParams whitebgParams = (LayoutParams) whitebg.getLayoutParams();
        whitebgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        
        View close = factory.addImageView2(R.drawable.chooseid_close,
                R.drawable.chooseid_close, _root, _closeSize);
        close.setId(R.id.id_choose_id_close_button);
        LayoutParams params2 = (LayoutParams) close.getLayoutParams();
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        View title = factory.addImageView(R.drawable.chooseid_title, _root,
                _titleSize);
        title.setId(R.id.id_choose_id_title);
        
        // The divider uses the same yellow as the root background, so rows appear separated by
        // thin bands of background colour.
        Drawable div = new ColorDrawable(0xffffe984);
        ListView id_List = new ListView(_context);
        // A transparent cache colour hint stops scrolling from painting the list's default cache
        // colour over the white panel.
        id_List.setCacheColorHint(Color.TRANSPARENT);		
        id_List.setDivider(div);
        // The height is set after setDivider because setDivider replaces it with the drawable's
        // intrinsic height.
        id_List.setDividerHeight(2);
        id_List.setScrollbarFadingEnabled(true);
        id_List.setSelector(R.drawable.list_bk);
        id_List.setId(R.id.id_choose_id_list);
        factory.addChild(whitebg, id_List, _listviewSize);
        LayoutParams listParams = (LayoutParams) id_List.getLayoutParams();
        listParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        factory.addImageView2(R.drawable.chooseid_add, R.drawable.chooseid_add,
                whitebg, _addSize).setId(R.id.id_choose_id_add_button);
        
        // ft (ariblk) styles the "now" and name headers; ft2 (arial) styles the level header.
        CustomizeFontMgr ft = new CustomizeFontMgr();
        ft.init(_context, "ariblk.ttf");
        CustomizeFontMgr ft2 = new CustomizeFontMgr();
        ft2.init(_context, "arial.ttf");
        
        TextView now = _factory.addTextView(_root, R.id.id_choose_id_now, null,
                0xffff9c12, _nowSize.getHeight() / 2f / _factory._density,
                Gravity.BOTTOM, true, _nowSize);
        ft.setFont(now);
        
        TextView level = _factory.addTextView(_root, R.id.id_choose_id_current_level, null,
                0xff593102, _currentlevelSize.getHeight() / 2f / _factory._density,
                Gravity.BOTTOM, true, _currentlevelSize);
        ft2.setFontAndBoldStyle(level);
        
        TextView name = _factory.addTextView(_root, R.id.id_choose_id_current_name, null,
                0xff593102, _currentnameSize.getHeight() / 2f / _factory._density,
                Gravity.BOTTOM, true, _currentnameSize);
        ft.setFontAndBoldStyle(name);
        
        return _root;
    }
    /**
     * Each call builds a new, unattached row. Children of a ListView need
     * AbsListView.LayoutParams, here sized from _unitSize.
     */
    public View getListItemView(){
    	// Reset on every call because the factory is shared and may have been given another
    	// layout's BitmapRes since fillUpInParent ran.
    	_factory.setBitmapRes(_bitmapRes);
    	RelativeLayout unitRoot = new RelativeLayout(_context);
        unitRoot.setLayoutParams(new AbsListView.LayoutParams(_unitSize
                .getWidth(), _unitSize.getHeight()));
        
        View name = _factory.addTextView(unitRoot, R.id.id_choose_id_name,
                null, 0xff301a01, _nameSize.getHeight() / 2f / _factory._density,
                Gravity.CENTER_VERTICAL, true, _nameSize);
        ((RelativeLayout.LayoutParams) name.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        
        View level = _factory.addTextView(unitRoot, R.id.id_choose_id_level,
                null, 0xff727272, _levelSize.getHeight() / 2f / _factory._density,
                Gravity.CENTER_VERTICAL, true, _levelSize);
        ((RelativeLayout.LayoutParams) level.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        
        View delete = _factory.addImageView2(R.drawable.chooseid_delete, R.drawable.chooseid_delete, unitRoot, _deleteSize);
        delete.setId(R.id.id_choose_id_delete_button);
        ((RelativeLayout.LayoutParams) delete.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        
        View switchto = _factory.addImageView2(R.drawable.chooseid_switch_switch, R.drawable.chooseid_switch_switch, unitRoot, _switchSize);
        switchto.setId(R.id.id_choose_id_switch_button);
        LayoutParams uu = (LayoutParams) switchto.getLayoutParams();
        uu.addRule(RelativeLayout.CENTER_VERTICAL);
        
        return unitRoot;
    }

    /**
     * Slot data for the screen and for one list row, given against the Screen.WVGA reference. The
     * row slots from _levelSize to _switchSize are placed inside a row sized by _unitSize.
     */
    LayoutSize _colorbgSize = new LayoutSize(new Data(Screen.WVGA, 0, 90, 765, 372, 800, 480));
    LayoutSize _closeSize = new LayoutSize(new Data(Screen.WVGA, 0, 0, 53, 56, 800, 480));
    LayoutSize _titleSize = new LayoutSize(new Data(Screen.WVGA, 25, 25, 322, 58,	800, 480));
    LayoutSize _addSize = new LayoutSize(new Data(Screen.WVGA, 500, 295, 226, 45, 800, 480));
    LayoutSize _listviewSize = new LayoutSize(new Data(Screen.WVGA, 0, 0, 730, 270, 800, 480));
    LayoutSize _nowSize = new LayoutSize(new Data(Screen.WVGA, 370, 23, 200, 60, 800, 480));
    LayoutSize _currentlevelSize = new LayoutSize(new Data(Screen.WVGA, 465, 33, 240, 50, 800, 480));
    LayoutSize _currentnameSize = new LayoutSize(new Data(Screen.WVGA, 570, 33, 250, 50, 800, 480));
    LayoutSize _unitSize = new LayoutSize(new Data(Screen.WVGA, 0, 0, 730, 96, 800, 480));
    LayoutSize _levelSize = new LayoutSize(new Data(Screen.WVGA, 5, 0, 240, 50, 800, 480));
    LayoutSize _nameSize = new LayoutSize(new Data(Screen.WVGA, 125, 0, 250, 50, 800, 480));
    LayoutSize _deleteSize = new LayoutSize(new Data(Screen.WVGA, 420, 0, 108, 45, 800, 480));
    LayoutSize _switchSize = new LayoutSize(new Data(Screen.WVGA, 560, 0, 168, 45, 800, 480));
    
    /**
     * Set on the first fillUpInParent call and never cleared, which is what makes later calls
     * return early.
     */
    private RelativeLayout _root;
    private Context _context;
    private LayoutFactory _factory;
    private BitmapRes _bitmapRes = new BitmapRes();

}
