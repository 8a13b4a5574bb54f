// Stands in for the AppsFlyer install-tracking SDK: records each event instead of reporting it.
package com.appsflyer;

import android.content.Context;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

	public static class Event {
		public final String name;
		public final Map<String, Object> values;

		Event(String name, Map<String, Object> values) {
			this.name = name;
			this.values = values;
		}
	}

	/**
	 * The real SDK has no such list; trackEvent appends here under its lock.
	 */
	public static final List<Event> events = new ArrayList<Event>();

	private static final AppsFlyerLib _instance = new AppsFlyerLib();

	public static AppsFlyerLib getInstance() {
		return _instance;
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> values) {
		synchronized (events) {
			events.add(new Event(eventName, new HashMap<String, Object>(values)));
		}
	}
}
