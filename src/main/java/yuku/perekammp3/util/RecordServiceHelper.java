package yuku.perekammp3.util;

import yuku.perekammp3.sv.RecordService;

public class RecordServiceHelper {
	public static int getRecording(RecordService rs) {
		// No service yet: none of the three states, so callers neither start nor change a recording.
		if (rs == null) {
			return 0;
		}
		return rs.getRecording();
	}
}
