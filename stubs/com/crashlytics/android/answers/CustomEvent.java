// Stand-in for Answers' CustomEvent: a named event with attributes.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {
	final String name;
	final Map<String, Object> attributes = new LinkedHashMap<>();

	public CustomEvent(final String name) {
		this.name = name;
	}

	public CustomEvent putCustomAttribute(final String key, final String value) {
		attributes.put(key, value);
		return this;
	}

	public CustomEvent putCustomAttribute(final String key, final Number value) {
		attributes.put(key, value);
		return this;
	}

	@Override
	public String toString() {
		return name + " " + attributes;
	}
}
