/*
 * Reuses commons-lang3's FastDateParser unchanged and only adds the local DateParser type. The
 * protected constructor limits creation to this package and to subclasses.
 */
package yuku.perekammp3.filelog.time;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FastDateParser extends org.apache.commons.lang3.time.FastDateParser implements DateParser {
	protected FastDateParser(final String pattern, final TimeZone timeZone, final Locale locale, final Date centuryStart) {
		super(pattern, timeZone, locale, centuryStart);
	}
}
