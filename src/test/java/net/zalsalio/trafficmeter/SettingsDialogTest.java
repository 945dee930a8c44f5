/*
 * Drives the settings dialog of Main under Robolectric. Before each test the service is created,
 * Main is set up, the first launch's plan editor is dismissed and the dialog is opened from the
 * options menu. AsyncTask work is queued into background instead of running, so a test can cancel
 * the export before it starts and then run the queue with runBackground. settle idles the main
 * looper, delivers pending events and idles again, and every click goes through it. Saved values
 * are checked both in App.settings and in a fresh Settings.load, and data through the records
 * table and App.externalJson.
 */
package net.zalsalio.trafficmeter;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.zalsalio.trafficmeter.classes.Settings;
import net.zalsalio.trafficmeter.events.BroadcastWidgetUpdates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** fSettings opened from Main's menu; export and import run their AsyncTasks here. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {
	/** AsyncTask background work waits here until runBackground(). */
	private final List<Runnable> background = new ArrayList<>();
	private ActivityController<Main> controller;
	private Main main;
	private AlertDialog settings;

	@Before
	public void openSettings() throws Exception {
		// Queues each background runnable instead of running it.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		TestSupport.createService();
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		settle();
		click(dialog(), BUTTON_NEGATIVE); // the first launch's plan editor
		settings = open();
	}

	/**
	 * Builds the options menu and selects its settings item, as a tap would, then returns the
	 * dialog that opens.
	 */
	private AlertDialog open() throws Exception {
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.itmSettings));
		settle();
		return dialog();
	}

	/**
	 * The second idle runs whatever the delivered events post to the main looper.
	 */
	private static void settle() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		TestSupport.deliverEvents();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void click(AlertDialog d, int button) throws Exception {
		d.getButton(button).performClick();
		settle();
	}

	private <T extends View> T view(int id) {
		return settings.findViewById(id);
	}

	/** Taps a button of fSettings and answers Yes to its question. */
	private void confirm(int button, int question) throws Exception {
		view(button).performClick();
		settle();
		// The question shown must be the one given.
		assertEquals(main.getString(question), shadowOf(dialog()).getMessage().toString());
		click(dialog(), BUTTON_POSITIVE);
	}

	private void runBackground() throws Exception {
		// Runs the queue in order until it stays empty, including work added while running.
		while (!background.isEmpty()) {
			background.remove(0).run();
		}
		settle();
	}

	private static long records() {
		return DatabaseUtils.queryNumEntries(App.database.getDatabase(), "records");
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void saveStoresEverySettingAndRefreshesWidgets() throws Exception {
		List<Object> updates = new ArrayList<>();
		App.eventSystem.addListener(e -> {
			if (e instanceof BroadcastWidgetUpdates) updates.add(e);
		});
		// The floating window panel shows while its checkbox is checked.
		assertEquals(View.VISIBLE, view(R.id.pnl_floating_widget).getVisibility());
		view(R.id.frame_bg_color).performClick();
		settle();
		AlertDialog picker = dialog();
		((ColorPicker) picker.findViewById(R.id.picker)).setColor(0xFF00FF00);
		click(picker, BUTTON_POSITIVE);
		// The picked colour shows on the example label before saving.
		assertEquals(0xFF00FF00, ((ColorDrawable) view(R.id.lbl_example).getBackground()).getColor());
		view(R.id.chk_floating_widget).performClick();
		assertEquals(View.GONE, view(R.id.pnl_floating_widget).getVisibility());
		((CheckBox) view(R.id.chk_notification_widget)).setChecked(false);
		((CheckBox) view(R.id.chk_swap_colors)).setChecked(true);
		((RadioGroup) view(R.id.radioGroup1)).check(R.id.rad_left);
		((TextView) view(R.id.edt_speed_limit)).setText("50");
		// rad_left is stored as align 8, and the speed limit of 50 as 50 × 1024 bytes per second.
		click(settings, BUTTON_POSITIVE);
		for (Settings s : new Settings[] {App.settings, Settings.load()}) {
			assertEquals(0xFF00FF00, s.floatingWindowBgColor);
			assertFalse(s.enableFloatingWindow);
			assertFalse(s.enableNotificationWidget);
			assertTrue(s.widgetColorSwap);
			assertEquals(8, s.align);
			assertEquals(50 * 1024, s.speedLimit);
		}
		// One widget refresh for the save.
		assertEquals(1, updates.size());

		settings = open();
		((TextView) view(R.id.edt_speed_limit)).setText("99");
		((CheckBox) view(R.id.chk_swap_colors)).setChecked(false);
		// Cancel keeps both the stored speed limit and the in-memory swap flag.
		click(settings, BUTTON_NEGATIVE);
		assertEquals(50 * 1024, Settings.load().speedLimit);
		assertTrue(App.settings.widgetColorSwap);

		// an empty speed limit is saved as 0 with the rest
		settings = open();
		((TextView) view(R.id.edt_speed_limit)).setText("");
		((CheckBox) view(R.id.chk_swap_colors)).setChecked(false);
		click(settings, BUTTON_POSITIVE);
		assertEquals(0, Settings.load().speedLimit);
		assertFalse(Settings.load().widgetColorSwap);

		// rotation with the colour picker open: it comes back with its colour
		settings = open();
		view(R.id.frame_bg_color).performClick();
		settle();
		((ColorPicker) dialog().findViewById(R.id.picker)).setColor(0xFF0000FF);
		controller.recreate();
		settle();
		assertEquals(0xFF0000FF, ((ColorPicker) dialog().findViewById(R.id.picker)).getColor());
	}

	@Test
	public void exportWritesJsonThatImportReadsBack() throws Exception {
		long now = System.currentTimeMillis();
		TestSupport.record(now - 1000, 10001, 5000, 1);
		TestSupport.record(now - 2000, 10002, 7000, 0);
		// Disabled while no export file exists; enabled after a completed export.
		assertFalse(view(R.id.btn_import).isEnabled());

		confirm(R.id.btn_export, R.string.Exporting_data_can_be_very_long_continue);
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel(); // before the worker gets to run
		settle();
		// The queued worker runs after the cancel, giving a cancelled toast and no file.
		runBackground();
		assertEquals(main.getString(R.string.Data_export_cancelled), toast());
		assertFalse(App.externalJson.exists());

		confirm(R.id.btn_export, R.string.Exporting_data_can_be_very_long_continue);
		progress = ShadowDialog.getLatestDialog();
		// The progress dialog shows while the worker waits in the queue and closes once it has
		// run.
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		runBackground();
		assertFalse(progress.isShowing());
		assertEquals(main.getString(R.string.Data_export_completed), toast());
		String json = new String(Files.readAllBytes(App.externalJson.toPath()));
		// Each record is one comma-separated string starting with its time and uid, and the first
		// launch's plan, named Monthly, is written too.
		assertTrue(json, json.contains("\"" + (now - 1000) + ",10001,0,0,5000,1,0\"") && json.contains("Monthly"));
		assertTrue(view(R.id.btn_import).isEnabled());

		App.database.wipe();
		// Wipes the records and renames the plan so the import has something to restore.
		App.settings.getPlans().get(0).setName("Changed");
		confirm(R.id.btn_import, R.string.Importing_data_can_be_very_long_continue);
		runBackground();
		assertEquals(main.getString(R.string.Data_import_completed), toast());
		// Both records and the plan name come back, in memory and in storage.
		assertEquals(2, records());
		assertEquals("Monthly", App.settings.getPlans().get(0).getName());
		assertEquals("Monthly", Settings.load().getPlans().get(0).getName());
	}

	@Test
	public void cleanDeletesRecordsOlderThanAMonth() throws Exception {
		long day = 86400000L, now = System.currentTimeMillis();
		// One record 40 days old and one a day old.
		TestSupport.record(now - 40 * day, 10001, 5000, 1);
		TestSupport.record(now - day, 10001, 7000, 1);
		// Clean completes without a runBackground call; the 40-day-old record goes and the other
		// stays.
		confirm(R.id.btn_clean, R.string.Database_clean_conf);
		assertEquals(main.getString(R.string.Done), toast());
		assertEquals(1, records());
		assertEquals(now - day, DatabaseUtils.longForQuery(App.database.getDatabase(), "select _id from records", null));
	}
}
