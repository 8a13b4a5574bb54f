// Stands in for the Google Analytics tracker SDK: records each event instead of sending it.
package com.google.android.apps.analytics;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	public static class Event {
		public final String category;
		public final String label;

		Event(String category, String label) {
			this.category = category;
			this.label = label;
		}
	}

	public static final List<Event> events = new ArrayList<Event>();

	private static final GoogleAnalyticsTracker _instance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return _instance;
	}

	public void trackEvent(String category, String action, String label, int value) {
		synchronized (events) {
			events.add(new Event(category, label));
		}
	}
}
