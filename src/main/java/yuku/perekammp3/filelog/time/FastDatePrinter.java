/*
 * Exposes commons-lang3's FastDatePrinter as the local DatePrinter type; only this package or
 * subclasses can create it.
 */
package yuku.perekammp3.filelog.time;

import java.util.Locale;
import java.util.TimeZone;

public class FastDatePrinter extends org.apache.commons.lang3.time.FastDatePrinter implements DatePrinter {
	protected FastDatePrinter(final String pattern, final TimeZone timeZone, final Locale locale) {
		super(pattern, timeZone, locale);
	}
}
