/*
 * Builds, once per instance, a centred notice dialog with a background, a title, a message whose
 * height follows its text, and update, later and uninstall buttons. getLayout sets the shared
 * scaling flag and creates the instance. fillUpInParent adds the root under the caller's layout,
 * then attaches each child, changing some layout rules after the factory has placed the view.
 */
package com.melverio.game.layout;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melverio.game.mcity.R;
import com.melverio.game.util.BitmapRes;
import com.melverio.game.util.CustomizeFontMgr;

public class NotifactionLayout {

    private LayoutSize _rootSize = new LayoutSize(new LayoutSize.Data(
            Screen.WVGA, 0, 0, 484, 298, 800, 480));

    private LayoutSize _titleSize = new LayoutSize(new LayoutSize.Data(
            Screen.WVGA, 0, 19, 484, 60, 800, 480));

    private LayoutSize _textSize = new LayoutSize(new LayoutSize.Data(
            Screen.WVGA, 0, 80, 410, 46, 800, 480));

    /**
     * Inside the 484-wide root, update spans x 60 to 236 and later spans 242 to 418.
     */
    private LayoutSize _updateSize = new LayoutSize(new LayoutSize.Data(
            Screen.WVGA, 60, 210, 176, 42, 800, 480));

    private LayoutSize _laterSize = new LayoutSize(new LayoutSize.Data(
            Screen.WVGA, 242, 210, 176, 42, 800, 480));

    /**
     * These numbers repeat _laterSize, so the uninstall button covers the same rectangle as the
     * later button.
     */
    private LayoutSize _uninstallSize = new LayoutSize(new LayoutSize.Data(
            Screen.WVGA, 242, 210, 176, 42, 800, 480));

    private RelativeLayout _root;
    private BitmapRes _bitmapRes = new BitmapRes();

    public BitmapRes getBitmapRes() {
        return _bitmapRes;
    }

    public static NotifactionLayout getLayout() {
        LayoutSize.NEED_SCALED_IN_LARGE_SCREEN = true;
        return new NotifactionLayout();
    }

    private NotifactionLayout() {

    }

    /**
     * Any later call returns the cached root and ignores its arguments.
     */
    public RelativeLayout fillUpInParent(Context context,
                                         RelativeLayout rootLayout, LayoutFactory factory) {

        if (_root != null) {
            return _root;
        }

        factory.setBitmapRes(_bitmapRes);

        _root = new RelativeLayout(context);
        _root.setId(R.id.id_notify);

        _root.setBackgroundDrawable(new BitmapDrawable(_bitmapRes.load(factory._res, R.drawable.confirm_bg)));

        factory.addChild(rootLayout, _root, _rootSize);

        // The cast needs the factory's params to be RelativeLayout.LayoutParams. CENTER_IN_PARENT
        // then centres the 484 by 298 dialog in the parent, whatever its offsets of 0, 0.
        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) _root.getLayoutParams();
        rp.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        // title
        TextView tv = factory.addTextView(_root, R.id.id_notify_title,
                context.getString(R.string.dialog), 0xFF733F01, _titleSize.getHeight() / 2.0f / factory._density, Gravity.CENTER_HORIZONTAL, true,
                _titleSize);
        
        // The title uses ariblk.ttf, while the other layouts use arial.ttf.
        CustomizeFontMgr ft = new CustomizeFontMgr();
        ft.init(context, "ariblk.ttf");
        ft.setFontAndBoldStyle(tv);
        
        // text
        TextView text = factory.addTextView(_root, R.id.id_notify_text, null, 0xFF462601,
                _textSize.getHeight() / 2.0f / factory._density, Gravity.LEFT, false, _textSize);

        // The centring rule and WRAP_CONTENT replace the placed position and the 46 height, so a
        // long message grows downward. The 46 still sets the text size: 46 / 2.0 / density, which
        // is 23 at density 1.
        RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) text.getLayoutParams();
        textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

        // button
        View update = factory.addImageView2(R.drawable.notify_update_a, R.drawable.notify_update_b, _root, _updateSize);
        update.setId(R.id.id_notify_update);
        factory.addImageView2(R.drawable.notify_later_a, R.drawable.notify_later_b, _root, _laterSize).setId(R.id.id_notify_later);
        // Uninstall is added after later on the same rectangle, so it draws above it when both are
        // visible.
        View uninstall = factory.addImageView2(R.drawable.b_uninstall_a, R.drawable.b_uninstall_b, _root, _uninstallSize);
        uninstall.setId(R.id.id_notify_uninstall);
        return _root;
    }

}
