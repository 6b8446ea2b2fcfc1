/*
 * Caches one format per pattern, time zone and locale, built on the first request by the
 * subclass's createInstance. A null zone or locale is keyed as the default.
 */
package yuku.perekammp3.filelog.time;

import java.text.Format;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

abstract class FormatCache<F extends Format> {
	private final ConcurrentMap<List<Object>, F> instances = new ConcurrentHashMap<>();

	public F getInstance(final String pattern, TimeZone timeZone, Locale locale) {
		if (timeZone == null) timeZone = TimeZone.getDefault();
		if (locale == null) locale = Locale.getDefault();

		final List<Object> key = Arrays.asList(pattern, timeZone, locale);
		F format = instances.get(key);
		if (format == null) {
			format = createInstance(pattern, timeZone, locale);
			// Two threads may both build an instance; putIfAbsent keeps the first one stored, so
			// every caller gets the same instance.
			final F previous = instances.putIfAbsent(key, format);
			if (previous != null) format = previous;
		}
		return format;
	}

	protected abstract F createInstance(String pattern, TimeZone timeZone, Locale locale);
}
