/*
 * Exercises the fPlan editor through its buttons, spinners and fields, checking both the live
 * plans in App.settings and the copy that Settings.load reads back from SharedPreferences. Each
 * test starts from a first launch, so the editor for the default plan is already open. After every
 * click or selection, settle idles the main looper, delivers queued events and idles again, so any
 * events sent while idling have also run. The helpers open the editor for the selected plan, open
 * a new-plan editor through the options menu, and type into or read dialog fields.
 */
package net.zalsalio.trafficmeter;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import net.zalsalio.trafficmeter.classes.Plan;
import net.zalsalio.trafficmeter.classes.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The plan editor fPlan opened from Main. */
@RunWith(RobolectricTestRunner.class)
public class PlanEditorTest {
	/**
	 * Binary units for expected limits, e.g. 3 GB is 3 * 1073741824 bytes.
	 */
	private static final long KB = 1024, MB = KB * KB, GB = MB * KB;
	private ActivityController<Main> controller;
	private Main main;

	@Before
	public void start() throws Exception {
		TestSupport.createService();
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		settle(); // the first launch opens the editor of the default plan
	}

	/** Runs posted clicks and layout, then the events they sent. */
	static void settle() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		TestSupport.deliverEvents();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog() {
		// The latest dialog Robolectric saw, which can be a warning shown over the editor rather
		// than the editor itself.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void click(AlertDialog d, int button) throws Exception {
		d.getButton(button).performClick();
		// Settling after the click lets the button's handler, a dismiss and any events they send
		// finish.
		settle();
	}

	static void select(AlertDialog d, int spinner, int position) throws Exception {
		((Spinner) d.findViewById(spinner)).setSelection(position);
		settle();
	}

	static void type(AlertDialog d, int field, String text) {
		((TextView) d.findViewById(field)).setText(text);
	}

	static String text(AlertDialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static Plan plan(int i) {
		return App.settings.getPlans().get(i);
	}

	/** The plan as stored in SharedPreferences. */
	static Plan stored(int i) {
		// Settings.load builds a new object apart from App.settings, so a value that matches here
		// must have been written out.
		return Settings.load().getPlans().get(i);
	}

	AlertDialog edit() throws Exception {
		// Opens the editor for the plan currently selected in Main's spinner.
		main.findViewById(R.id.btn_edit_plan).performClick();
		settle();
		return dialog();
	}

	AlertDialog newPlan(String name) throws Exception {
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		// The Add Plan menu item opens an editor whose name starts empty, which the check below
		// enforces.
		main.onOptionsItemSelected(menu.findItem(R.id.itmAddPlan));
		settle();
		AlertDialog d = dialog();
		assertEquals("", text(d, R.id.name_value));
		type(d, R.id.name_value, name);
		return d;
	}

	String shown(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void editPlanSavesItOrCancelDiscards() throws Exception {
		AlertDialog d = dialog();
		// The default plan's name field offers Montly as its hint.
		assertEquals("Montly", ((EditText) d.findViewById(R.id.name_value)).getHint().toString());
		click(d, BUTTON_NEGATIVE);
		d = edit();
		// Interval position 1 is paid-only: it opens the fOnlyInPaid message, and the spinner
		// returns to position 0.
		select(d, R.id.interval_value, 1);
		assertEquals(main.getString(R.string.Only_in_paid), shadowOf(dialog()).getMessage().toString());
		assertEquals(0, ((Spinner) d.findViewById(R.id.interval_value)).getSelectedItemPosition());
		select(d, R.id.starting_value, 4);
		type(d, R.id.name_value, "Home");
		type(d, R.id.traffic_limit_value, "3");
		// Size position 2 makes the limit 3 in GB, checked below as 3 * GB.
		select(d, R.id.traffic_limit_size, 2);
		// Traffic type 1 is mobile and shows the roaming checkbox; type 2, Wi-Fi only, hides it
		// again.
		select(d, R.id.traffic_type_value, 1);
		assertEquals(View.VISIBLE, d.findViewById(R.id.chk_roaming_only).getVisibility());
		select(d, R.id.traffic_type_value, 2);
		assertEquals(View.GONE, d.findViewById(R.id.chk_roaming_only).getVisibility());
		click(d, BUTTON_POSITIVE);
		// The live plan and the reloaded one must both match, so saving writes through to
		// preferences.
		for (Plan p : new Plan[] {plan(0), stored(0)}) {
			assertEquals("Home", p.getName());
			assertEquals(3 * GB, p.getLimit());
			assertEquals(4, p.getStartValue());
			assertEquals(Plan.RESTRICTION_WIFI_ONLY, p.getNetworkRestriction());
			assertTrue(p.isMain());
		}
		assertEquals("Home", shown(R.id.plan_name));

		d = edit(); // the saved starting day shows and is saved again
		assertEquals(4, ((Spinner) d.findViewById(R.id.starting_value)).getSelectedItemPosition());
		click(d, BUTTON_POSITIVE);
		assertEquals(4, stored(0).getStartValue());
		// Cancelling after typing must leave both copies unchanged.
		d = edit();
		type(d, R.id.name_value, "Other");
		click(d, BUTTON_NEGATIVE);
		assertEquals("Home", plan(0).getName());
		assertEquals("Home", stored(0).getName());
	}

	@Test
	public void typedValuesSurviveTheIntervalSnapBackAndTheStartingDay() throws Exception {
		AlertDialog d = dialog();
		type(d, R.id.name_value, "Home");
		type(d, R.id.traffic_limit_value, "500");
		// Interval position 2 is paid-only as well; returning the spinner to 0 must not reset the
		// typed name.
		select(d, R.id.interval_value, 2);
		assertEquals("Home", text(d, R.id.name_value));
		// Changing the starting day keeps both the typed name and the typed limit.
		select(d, R.id.starting_value, 9);
		assertEquals("Home", text(d, R.id.name_value));
		assertEquals("500", text(d, R.id.traffic_limit_value));

		controller.recreate(); // rotation: the editor comes back with the same plan and edits
		main = controller.get();
		settle();
		// After recreation the editor fragment is found under the empty tag it was shown with.
		d = (AlertDialog) ((fPlan) main.getSupportFragmentManager().findFragmentByTag("")).getDialog();
		assertEquals("Home", text(d, R.id.name_value));
		click(d, BUTTON_POSITIVE);
		// Saving after rotation updates the single existing plan instead of adding a second one.
		assertEquals(1, Settings.load().getPlans().size());
		assertEquals("Home", stored(0).getName());
		assertEquals(9, stored(0).getStartValue());
	}

	@Test
	public void reopeningAndSavingKeepsRoaming() throws Exception {
		AlertDialog d = dialog();
		// Type 1 is chosen first because the roaming checkbox only shows for mobile plans.
		select(d, R.id.traffic_type_value, 1);
		((CheckBox) d.findViewById(R.id.chk_roaming_only)).setChecked(true);
		click(d, BUTTON_POSITIVE);
		assertTrue(plan(0).isRoamingOnly());
		// Opening and saving without changes must read the checkbox back from the plan, or roaming
		// would be lost.
		click(edit(), BUTTON_POSITIVE);
		assertTrue(plan(0).isRoamingOnly());
	}

	@Test
	public void remainingTrafficAfterTheWarningSetsWhatIsSpent() throws Exception {
		// 2 MB mobile and 1 MB Wi-Fi for the same app; only the mobile record counts once the plan
		// is made mobile only.
		TestSupport.record(System.currentTimeMillis() - 1000, 10001, 2 * MB, ConnectivityManager.TYPE_MOBILE);
		TestSupport.record(System.currentTimeMillis() - 900, 10001, MB, ConnectivityManager.TYPE_WIFI);
		AlertDialog d = dialog();
		select(d, R.id.traffic_type_value, 1); // mobile only, in the same edit
		type(d, R.id.traffic_limit_value, "10");
		select(d, R.id.traffic_limit_size, 1);
		// The remaining-traffic entry stays hidden until the warning is confirmed.
		assertEquals(View.GONE, d.findViewById(R.id.pnl_remaining).getVisibility());
		d.findViewById(R.id.btn_set_remaining).performClick();
		settle();
		assertEquals(main.getString(R.string.Remaining_change_warning), shadowOf(dialog()).getMessage().toString());
		click(dialog(), BUTTON_POSITIVE);
		// Confirming swaps the panel with the set button for the entry panel.
		assertEquals(View.VISIBLE, d.findViewById(R.id.pnl_remaining).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.pnl_set_remaining).getVisibility());
		assertTrue(((TextView) ((ViewGroup) d.findViewById(R.id.pnl_remaining)).getChildAt(0)).getText().toString().contains("spent"));
		// 3 in MB, entered as what remains of the 10 MB limit.
		type(d, R.id.remaining_traffic_value, "3");
		select(d, R.id.remaining_traffic_size, 1);
		click(d, BUTTON_POSITIVE);
		// the entered amount becomes what the mobile plan has spent: 10 MB - 3 MB
		assertEquals("7 MB", shown(R.id.total_left));
	}

	@Test
	public void addPlanStoresANewPlanAndSelectsIt() throws Exception {
		// The first-run editor is closed before the new-plan editor opens.
		click(dialog(), BUTTON_NEGATIVE);
		AlertDialog d = newPlan("Trip");
		assertNotEquals(View.VISIBLE, d.getButton(BUTTON_NEUTRAL).getVisibility()); // no Delete
		((CheckBox) d.findViewById(R.id.chk_main)).setChecked(true);
		// Ticking main on the new plan takes main away from plan 0.
		click(d, BUTTON_POSITIVE);
		assertEquals(2, Settings.load().getPlans().size());
		for (Plan p : new Plan[] {plan(1), stored(1)}) {
			assertEquals("Trip", p.getName());
			assertEquals(2, p.getId());
			assertTrue(p.isMain());
		}
		assertFalse(plan(0).isMain());
		// The new plan becomes the spinner's selection, and the summary shows it.
		assertEquals(1, ((Spinner) main.findViewById(R.id.cmb_plans)).getSelectedItemPosition());
		assertEquals("Trip", shown(R.id.plan_name));
	}

	@Test
	public void deletePlanAfterConfirmButNeverTheLast() throws Exception {
		click(dialog(), BUTTON_NEUTRAL);
		// Delete on the only plan shows a toast, and no plan is removed.
		assertEquals(main.getString(R.string.Cannot_delete_last_plan), ShadowToast.getTextOfLatestToast());
		assertEquals(1, App.settings.getPlans().size());
		// Saving a second plan makes deletion possible; it is stored at index 1.
		click(newPlan("Trip"), BUTTON_POSITIVE);
		((Spinner) main.findViewById(R.id.cmb_plans)).setSelection(0); // the first plan, not the last
		settle();
		click(edit(), BUTTON_NEUTRAL);
		// Delete asks for confirmation first; only the positive button of that warning removes the
		// plan.
		assertEquals(main.getString(R.string.delete_plan_warning), shadowOf(dialog()).getMessage().toString());
		click(dialog(), BUTTON_POSITIVE);
		assertEquals(1, App.settings.getPlans().size());
		// Trip, id 2, is left as the only plan, and it is now shown and opened by edit.
		assertEquals(2, stored(0).getId());
		assertEquals(1, Settings.load().getPlans().size());
		assertEquals("Trip", shown(R.id.plan_name));
		assertEquals("Trip", text(edit(), R.id.name_value));
	}
}
