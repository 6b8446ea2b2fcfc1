/*
 * Parsing contract that FastDateParser fulfils through its commons-lang3 parent.
 */
package yuku.perekammp3.filelog.time;

import java.text.ParsePosition;

public interface DateParser {
	Object parseObject(String source, ParsePosition pos);
}
