/*
 * Formatting contract that FastDatePrinter fulfils through its commons-lang3 parent.
 */
package yuku.perekammp3.filelog.time;

import java.text.FieldPosition;

public interface DatePrinter {
	String format(long millis);

	StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos);
}
