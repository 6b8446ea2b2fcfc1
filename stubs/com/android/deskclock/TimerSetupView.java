// Stand-in for the clock app's com.android.deskclock.TimerSetupView: hours, minutes and seconds pickers and a "set as default" box.
package com.android.deskclock;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.hiqrecorder.free.R;

public class TimerSetupView extends LinearLayout {
	NumberPicker hours;
	NumberPicker minutes;
	NumberPicker seconds;
	CheckBox cSetAsDefault;

	public TimerSetupView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override protected void onFinishInflate() {
		super.onFinishInflate();
		hours = findViewById(R.id.timer_hours);
		minutes = findViewById(R.id.timer_minutes);
		seconds = findViewById(R.id.timer_seconds);
		cSetAsDefault = findViewById(R.id.timer_setAsDefault);
		hours.setMaxValue(99);
		minutes.setMaxValue(59);
		seconds.setMaxValue(59);
	}

	public int getTime() {
		return hours.getValue() * 3600 + minutes.getValue() * 60 + seconds.getValue();
	}

	public void setTime(int time) {
		hours.setValue(time / 3600);
		minutes.setValue(time / 60 % 60);
		seconds.setValue(time % 60);
	}

	public boolean getSetAsDefault() {
		return cSetAsDefault.isChecked();
	}

	public void setSetAsDefault(boolean setAsDefault) {
		cSetAsDefault.setChecked(setAsDefault);
	}
}
