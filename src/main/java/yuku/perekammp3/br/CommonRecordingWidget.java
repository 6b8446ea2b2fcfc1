/*
 * Draws every home-screen widget of this provider from the current recording state: a state label,
 * a record-or-stop button and a pause-or-resume button. The system calls onUpdate. updateWidgets
 * is static and accepts a RecordService as its context, reading the state from it directly. Both
 * buttons send broadcasts built by RecordingOperationReceiver instead of changing the state here.
 */
package yuku.perekammp3.br;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.hiqrecorder.free.R;

import yuku.perekammp3.sv.RecordService;
import yuku.perekammp3.util.RecordServiceHelper;

public class CommonRecordingWidget extends AppWidgetProvider {
	/**
	 * The given ids are not used: updateWidgets looks up all of this provider's ids and updates
	 * them together.
	 */
	@Override public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		updateWidgets(context);
	}

	public static void updateWidgets(Context context) {
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		if (appWidgetManager == null) return;

		final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, CommonRecordingWidget.class));
		if (appWidgetIds == null || appWidgetIds.length == 0) return;

		final int recording;
		if (context instanceof RecordService) {
			recording = ((RecordService) context).getRecording();
		} else {
			// Outside the service, peekService returns a binder only for a RecordService that is
			// already bound, and it never starts the service. A null service gives
			// RecordServiceHelper's fallback of 0. peekService is an instance method of
			// BroadcastReceiver, which is why a throwaway provider is created here.
			recording = RecordServiceHelper.getRecording(RecordService.getService(new CommonRecordingWidget().peekService(context, RecordService.intent())));
		}

		final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_recording);
		switch (recording) {
			case RecordService.RECORDING_RECORDING:
				views.setTextViewText(R.id.lWidgetRecordingState, context.getString(R.string.widget_recording_state_recording));
				views.setTextViewText(R.id.bWidgetRecordingPause, context.getString(R.string.widget_recording_pause));
				break;
			case RecordService.RECORDING_PAUSED:
				views.setTextViewText(R.id.lWidgetRecordingState, context.getString(R.string.widget_recording_state_paused));
				views.setTextViewText(R.id.bWidgetRecordingPause, context.getString(R.string.widget_recording_resume));
				break;
			default:
				views.setTextViewText(R.id.lWidgetRecordingState, context.getString(R.string.widget_recording_state_idle));
				views.setTextViewText(R.id.bWidgetRecordingPause, context.getString(R.string.widget_recording_pause));
				break;
		}
		// Any value other than recording or paused counts as idle. In that case the record button
		// reads record and the pause button is disabled.
		final boolean idle = recording != RecordService.RECORDING_RECORDING && recording != RecordService.RECORDING_PAUSED;
		views.setTextViewText(R.id.bWidgetRecordingRecord, context.getString(idle ? R.string.widget_recording_record : R.string.widget_recording_stop));
		views.setBoolean(R.id.bWidgetRecordingPause, "setEnabled", !idle);

		views.setOnClickPendingIntent(R.id.bWidgetRecordingRecord, RecordingOperationReceiver.getPendingIntent(context, "yuku.mp3recorder.action.TOGGLE_RECORD", RecordingOperationReceiver.Source.widget, false));
		views.setOnClickPendingIntent(R.id.bWidgetRecordingPause, RecordingOperationReceiver.getPendingIntent(context, "yuku.mp3recorder.action.TOGGLE_PAUSE", RecordingOperationReceiver.Source.widget, false));

		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
}
