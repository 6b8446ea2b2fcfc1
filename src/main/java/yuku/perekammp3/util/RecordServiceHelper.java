package yuku.perekammp3.util;

import yuku.perekammp3.sv.RecordService;

public class RecordServiceHelper {
	public static int isRecording(RecordService rs) {
		if (rs == null) {
			return RecordService.RECORDING_INITIAL;
		}
		return rs.getRecording();
	}
}
