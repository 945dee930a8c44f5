/*
 * Launches the app under Robolectric with native graphics and saves pictures of what it shows.
 * BackgroundService is created and started, and its binder is registered for bindService. This
 * happens before Main is built, so a bind made while the activity sets up gets the binder back.
 * Main-looper work is then run, and the main window and any showing dialog are drawn into PNG
 * files under target.
 */
package net.zalsalio.trafficmeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import net.zalsalio.trafficmeter.services.BackgroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android would (README's start command) and writes PNGs of what shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		App app = (App) RuntimeEnvironment.getApplication();
		// The service is started with flags 0 and start id 1.
		BackgroundService service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1).get();
		// The binder that onBind returns for a null intent is what the shadow hands back to any
		// bindService call naming this component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class), service.onBind(null));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Runs the tasks queued during setup. The pause lets other threads post more work, and the
		// second idle runs that work too.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// The decor view is the window's root, so the picture covers the whole window and not just
		// the content.
		write(main.getWindow().getDecorView(), "start-main.png");
		// This is null when no dialog was ever created. Only a dialog still showing is written.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			write(dialog.getWindow().getDecorView(), "start-dialog.png");
		}
	}

	private static void write(View view, String name) throws Exception {
		// createBitmap throws for a zero width or height, so the view must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream fails if target does
		// not exist.
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
