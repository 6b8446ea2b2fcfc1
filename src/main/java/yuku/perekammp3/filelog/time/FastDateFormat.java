package yuku.perekammp3.filelog.time;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fast and thread-safe version of {@link java.text.SimpleDateFormat}.<br>
 * <br>
 * FastDateFormat is a simpler alternative to {@link java.text.SimpleDateFormat SimpleDateFormat}.
 * Only the pattern formats supported by DatePrinter and DateParser are supported here.<br>
 * <br>
 * FastDateFormat supports parsing as well as printing.
 */
public class FastDateFormat extends Format implements DateParser, DatePrinter {
	/**
	 * The internal format cache for getInstance() calls.
	 */
	private static final FormatCache<FastDateFormat> cache = new FormatCache<FastDateFormat>() {
		// The cache creates one instance per pattern, time zone and locale combination and shares
		// it with every caller.
		@Override
		protected FastDateFormat createInstance(final String pattern, final TimeZone timeZone, final Locale locale) {
			return new FastDateFormat(pattern, timeZone, locale);
		}
	};

	/**
	 * Gets a formatter instance using the specified pattern and locale.
	 * 
	 * @param pattern the pattern to use with {@link java.text.SimpleDateFormat}, not null.
	 * @param locale the locale to use, null means default.
	 * @return the cached FastDateFormat, not null
	 */
	public static FastDateFormat getInstance(final String pattern, final Locale locale) {
		// A null time zone is passed on, so the default zone is used. The returned instance is
		// shared through the cache.
		return cache.getInstance(pattern, null, locale);
	}


	private final FastDatePrinter printer;
	private final FastDateParser parser;

	/**
	 * Constructor.
	 * 
	 * @param pattern the pattern to use with {@link java.text.SimpleDateFormat}, not null.
	 * @param timeZone the time zone to use, null means default.
	 * @param locale the locale to use, null means default.
	 */
	protected FastDateFormat(final String pattern, final TimeZone timeZone, final Locale locale) {
		this(pattern, timeZone, locale, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param pattern the pattern to use with {@link java.text.SimpleDateFormat}, not null.
	 * @param timeZone the time zone to use, null means default.
	 * @param locale the locale to use, null means default.
	 * @param centuryStart The start of the century for 2 digit year parsing.
	 */
	protected FastDateFormat(final String pattern, final TimeZone timeZone, final Locale locale, final Date centuryStart) {
		printer = new FastDatePrinter(pattern, timeZone, locale);
		parser = new FastDateParser(pattern, timeZone, locale, centuryStart);
	}

	// Format methods
	// -----------------------------------------------------------------------
	/**
	 * Formats an object using the underlying printer.
	 * 
	 * @param obj the object to format
	 * @param toAppendTo the buffer to append to
	 * @param pos the position
	 * @return the buffer passed in
	 */
	@Override
	public StringBuffer format(final Object obj, final StringBuffer toAppendTo, final FieldPosition pos) {
		// The whole formatting job goes to the printer, and the same buffer is returned so calls
		// can chain.
		printer.format(obj, toAppendTo, pos);
		return toAppendTo;
	}

	/**
	 * Formats a date/time into a specific pattern using the time zone and locale.
	 * 
	 * @param millis the time value to format
	 * @return the formatted date
	 */
	public String format(final long millis) {
		return printer.format(millis);
	}

	// Basics
	// -----------------------------------------------------------------------
	/**
	 * <p>Gets a debugging string version of this formatter.</p>
	 * 
	 * @return a debugging string
	 */
	@Override
	public String toString() {
		return "FastDateFormat[" + printer.getPattern() + "," + printer.getLocale() + "," + printer.getTimeZone().getID() + "]";
	}

	/**
	 * Delegates to the underlying parser.
	 * 
	 * @see #parseObject(String)
	 */
	@Override
	public Object parseObject(final String source, final ParsePosition pos) {
		return parser.parseObject(source, pos);
	}

	/**
	 * Compares two objects for equality.
	 * 
	 * @param object the object to compare to
	 * @return <code>true</code> if equal
	 */
	@Override
	public boolean equals(final Object object) {
		// Only the printer is compared. The parser and its centuryStart are ignored, so formats
		// that differ only in centuryStart are equal.
		if (!(object instanceof FastDateFormat)) {
			return false;
		}
		final FastDateFormat other = (FastDateFormat) object;
		return printer.equals(other.printer);
	}

	/**
	 * Return a hashcode compatible with equals.
	 * 
	 * @return a hashcode compatible with equals
	 */
	@Override
	public int hashCode() {
		// This matches equals by hashing the printer alone.
		return printer.hashCode();
	}
}
