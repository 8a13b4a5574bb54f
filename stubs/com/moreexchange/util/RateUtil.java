// Stands in for the store-rating helper library: opens the app's store page.
package com.moreexchange.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class RateUtil {

	public static void Rate(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
