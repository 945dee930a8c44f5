package net.zalsalio.trafficmeter.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import net.zalsalio.trafficmeter.App;
import net.zalsalio.trafficmeter.classes.Settings;

/**
 * The current speed in a small window over other apps, at the top of the screen. It shows while
 * Settings enable it and the speed is at least Settings.speedLimit; otherwise it is removed.
 */
public class FloatingWindow {
	private final Context context;
	private final WindowManager windowManager;
	private TextView view;
	private WindowManager.LayoutParams params;

	/**
	 * The handler is not needed: updates arrive on the UI thread.
	 */
	public FloatingWindow(Context context, Handler handler) {
		this.context = context;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	public void updateSpeed(long speed, long overallTraffic) {
		Settings settings = App.settings;
		if (!settings.enableFloatingWindow || speed < settings.speedLimit) {
			detach();
			return;
		}
		boolean isNew = view == null;
		if (isNew) {
			view = new TextView(context);
			params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					PixelFormat.TRANSLUCENT);
		}
		// stored alignment codes: 1 = center, 8 = left, 16 = right
		params.gravity = Gravity.TOP | (settings.align == 8 ? Gravity.LEFT : settings.align == 16 ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL);
		view.setBackgroundColor(settings.floatingWindowBgColor);
		view.setTextColor(settings.floatingWindowTextColor);
		view.setText(Utils.readableFileSize(speed) + "/s");
		if (isNew) {
			windowManager.addView(view, params);
		} else {
			windowManager.updateViewLayout(view, params);
		}
	}

	public void detach() {
		if (view != null) {
			windowManager.removeView(view);
			view = null;
		}
	}
}
