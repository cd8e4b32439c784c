// Stand-in for Google Analytics v3's MapBuilder: builds the hit's parameter map that
// EasyTracker.send logs.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> map = new HashMap<String, String>();

	private MapBuilder(String hitType) {
		map.put("&t", hitType);
	}

	private MapBuilder put(String key, Object value) {
		if (value != null) {
			map.put(key, String.valueOf(value));
		}
		return this;
	}

	public static MapBuilder createAppView() {
		return new MapBuilder("appview");
	}

	public static MapBuilder createTiming(String category, Long intervalInMilliseconds,
			String name, String label) {
		return new MapBuilder("timing").put("&utc", category).put("&utt", intervalInMilliseconds)
				.put("&utv", name).put("&utl", label);
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder("event").put("&ec", category).put("&ea", action).put("&el", label)
				.put("&ev", value);
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}
}
