/*
 * Builds the account sign-in dialog as Android views: a dimmed full-screen backdrop holding a
 * centred panel with labelled account and password fields, an empty error line, OK and Cancel
 * images, a right-aligned get-password link and a progress spinner. getLayout is the only way to
 * construct it, and it raises the shared large-screen flag first. fillUpInParent then builds the
 * tree once through the given LayoutFactory. Every widget except the two labels gets a resource
 * id, so code holding the returned root can look them up.
 */
package com.melverio.game.layout;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.melverio.game.mcity.R;
import com.melverio.game.util.BitmapRes;

public class AddAccountLayout {		     
   
    /**
     * Dimmed backdrop that covers the parent; _root is placed inside it, so the panel sits two
     * levels below the parent passed in.
     */
    private RelativeLayout _outerRoot;
    /**
     * Also marks the tree as built: non-null means fillUpInParent has already run.
     */
    private RelativeLayout _root;
    
    private BitmapRes _bitmapRes;
    
    /**
     * Panel box on the 800 by 480 reference. Its zero offsets do not decide the position, because
     * fillUpInParent centres the panel in the backdrop.
     */
    LayoutSize _rootSize =       new LayoutSize(new LayoutSize.Data(Screen.WVGA, 0,0, 460, 335, 800, 480));   
    //textview for "Account:"
    LayoutSize _accountTxtSize =    new LayoutSize(new LayoutSize.Data(Screen.WVGA, 74, 22, 120, 40, 800, 480));
    //edittext for "UserName"
    LayoutSize _accountEdtSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 74, 67, 312,40, 800, 480));
    //textview for "Password:"
    LayoutSize _pwdTxtSize =  new LayoutSize(new LayoutSize.Data(Screen.WVGA, 74, 108, 120, 40, 800, 480));
    //edittext for "Password"
    LayoutSize _pwdEdtSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 74, 149, 312,40, 800, 480));
    //lable to show the error message
    LayoutSize _errorSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 74, 190, 340,40, 800, 480));
    //OK button
    LayoutSize _okSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 60, 240, 160,42, 800, 480));
    //Cancel button
    LayoutSize _cancelSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 240, 240, 160,42, 800, 480));
    //progress
    LayoutSize _pbSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 190,130,80, 80, 800, 480));
    
    /**
     * Only the height of this box is used by the link; fillUpInParent replaces its width with
     * WRAP_CONTENT.
     */
    LayoutSize _getpwdSize = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 0, 15,0, 42, 800, 480));
    /**
     * Only the width, 30 reference units, is read, and it becomes the link's right margin.
     */
    LayoutSize _getpedMargin = new LayoutSize(new LayoutSize.Data(Screen.WVGA, 0, 0,30, 0, 800, 480));

	public static AddAccountLayout getLayout(){		
		// The static flag is set before new, so it is already true while the field initializers
		// build every LayoutSize. It also stays true for any layout built afterwards.
		LayoutSize.NEED_SCALED_IN_LARGE_SCREEN = true;		
		return new AddAccountLayout();	
	}
       
    private AddAccountLayout(){
        _bitmapRes = new BitmapRes();
    }
    
    public BitmapRes getBitmapRes(){
        return _bitmapRes;
    }

    public RelativeLayout fillUpInParent(Context context, RelativeLayout parent, LayoutFactory factory){
        // A second call returns the first root and ignores the new context, parent and factory;
        // nothing is added again.
        if(_root != null)return _root;
        // Done before any child is created, so the factory already holds this layout's BitmapRes
        // for the whole build.
        factory.setBitmapRes(_bitmapRes);
        
        // translucent full-screen backdrop behind the dialog
        _outerRoot = new RelativeLayout(context);		
        _outerRoot.setBackgroundColor(0x55000000);
        _outerRoot.setId(R.id.id_register);		
        factory.addChild(parent, _outerRoot, LayoutSize.getFullSize());
         
        _root = new RelativeLayout(context);
        _root.setBackgroundDrawable(new BitmapDrawable(_bitmapRes.load(factory._res, R.drawable.register_bg)));
        factory.addChild(_outerRoot, _root, _rootSize); 
        // The params exist only after addChild has attached the view, so the centring rule must
        // come after that call.
        LayoutParams rlparam = (LayoutParams) _root.getLayoutParams();
        rlparam.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        // Text size is half the box height divided by density, because setTextSize takes scaled
        // pixels by default. A 40-pixel box at density 1.5 gives 40 / 2 / 1.5 ≈ 13.3.
        factory.addTextView(_root, 0, context.getString(R.string.register_email), 0xffe3a50f, _accountTxtSize.getHeight() / 2f / factory._density, Gravity.BOTTOM, true, _accountTxtSize);
        EditText edittext = new EditText(context);
        edittext.setId(R.id.id_register_account);
        edittext.setBackgroundResource(R.drawable.register_input);
        edittext.setTextSize(_accountEdtSize.getHeight() / 2f / factory._density);
        factory.addChild(_root, edittext, _accountEdtSize);
        
        factory.addTextView(_root, 0, context.getString(R.string.register_pwd), 0xffe3a50f, _pwdTxtSize.getHeight() / 2f / factory._density, Gravity.BOTTOM, true, _pwdTxtSize);
        EditText password = new EditText(context);
        password.setId(R.id.id_register_password);
        password.setBackgroundResource(R.drawable.register_input);
        password.setTextSize(_pwdEdtSize.getHeight() / 2f / factory._density);
        // Both the password input type and the transformation are set, so characters are masked as
        // they are typed.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        factory.addChild(_root, password, _pwdEdtSize);
        
        // Starts with empty text in red, in the row just under the password field.
        factory.addTextView(_root, R.id.id_register_error, "", 0xfffd3539, _errorSize.getHeight() / 2f / factory._density, Gravity.TOP, true, _errorSize);
        
        factory.addImageView2(R.drawable.confirm_ok_a, R.drawable.confirm_ok_b, _root, _okSize).setId(R.id.id_register_ok);
        factory.addImageView2(R.drawable.confirm_cancel_a, R.drawable.confirm_cancel_b, _root, _cancelSize).setId(R.id.id_register_cancel);
        TextView getPwdText = factory.addTextView(_root, R.id.id_register_getpwd, context.getString(R.string.register_getpwd), 0xff000000, _getpwdSize.getHeight() / 2f / factory._density, Gravity.CENTER_VERTICAL, true, _getpwdSize);
        // The link keeps its height from _getpwdSize but wraps its own width and is pinned 30
        // reference units in from the right edge. Its left end therefore moves with the length of
        // the text.
        LayoutParams useParam = (LayoutParams) getPwdText.getLayoutParams();
        useParam.rightMargin = _getpedMargin.getWidth();
        useParam.width = LayoutParams.WRAP_CONTENT;
        useParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        
        // Added last, so RelativeLayout draws it above the fields. Its 80-wide box at x 190 is
        // centred on 230, half of the 460-wide panel.
        ProgressBar pb = new ProgressBar(context);
        pb.setId(R.id.id_register_progressbar);
        factory.addChild(_root, pb, _pbSize);
        
        return _root;
    }
}
