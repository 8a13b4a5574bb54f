/*
 * Fills the notification dialog layout into a bare RelativeLayout without launching an activity.
 * It then checks that the dialog can be found by id and is 484 wide, and that its title text,
 * typeface and update image come from the app's resources.
 */
package com.melverio.game.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melverio.game.mcity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutBuildTest {

	@Test
	public void notificationLayoutFillsIntoRootWithItsResources() {
		Context context = RuntimeEnvironment.getApplication();
		RelativeLayout root = new RelativeLayout(context);
		// The factory is given an 800 by 480 screen at scale 1 directly, so layout sizes are
		// computed without any running game.
		LayoutFactory factory = new LayoutFactory(context, 800, 480, 1F);

		RelativeLayout dialog = NotifactionLayout.getLayout().fillUpInParent(context, root, factory);

		assertEquals(dialog, root.findViewById(R.id.id_notify));
		assertEquals(484, dialog.getLayoutParams().width);
		TextView title = (TextView) dialog.findViewById(R.id.id_notify_title);
		assertEquals(context.getString(R.string.dialog), title.getText().toString());
		assertNotNull(title.getTypeface());
		assertNotNull(((ImageView) dialog.findViewById(R.id.id_notify_update)).getDrawable());
		assertNotNull(dialog.findViewById(R.id.id_notify_uninstall));
	}
}
