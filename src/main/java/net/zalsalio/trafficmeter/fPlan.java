/*
 * Edits one traffic plan in a dialog. The constructor sets up the plan and the start and end
 * calendars, onCreateDialog builds the AlertDialog, and onAfterInflate wires the spinners, pickers
 * and checkboxes before fillFields copies the plan's values into the views. Listeners write the
 * interval, start and dates straight into mPlan and call updateViews to refresh labels and panels,
 * while typed values are read back only by updatePlan when Save is pressed. save then stores the
 * plan through App.settings and sends update events, and Delete removes it. The plan and both
 * calendars survive recreation through onSaveInstanceState.
 */
package net.zalsalio.trafficmeter;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.zalsalio.trafficmeter.classes.Measure;
import net.zalsalio.trafficmeter.classes.Plan;
import net.zalsalio.trafficmeter.classes.graph.GraphInterval;
import net.zalsalio.trafficmeter.classes.graph.QueryBuilder;
import net.zalsalio.trafficmeter.events.BroadcastWidgetUpdates;
import net.zalsalio.trafficmeter.events.NewPlanSelected;
import net.zalsalio.trafficmeter.events.PlansUpdated;
import net.zalsalio.trafficmeter.ui.SupportFragment;
import net.zalsalio.trafficmeter.ui.UiView;
import net.zalsalio.trafficmeter.utils.Fonts;
import net.zalsalio.trafficmeter.utils.Utils;

public class fPlan extends SupportFragment {

	private final static int PLAN_TYPE_MONTHLY = 0;
	private final static int PLAN_TYPE_WEEKLY = 1;
	private final static int PLAN_TYPE_DAILY = 2;
	private final static int PLAN_TYPE_FIXED = 3;

	/**
	 * Formats fixed-period bounds in updateViews, e.g. "5 Mar 14:00"; day and hour carry no zero
	 * padding.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("d MMM H:mm", Locale.getDefault());

	@UiView(id = R.id.name_value) private EditText edtName;
	@UiView(id = R.id.date_from) private TextView lblDateFrom;
	@UiView(id = R.id.date_till) private TextView lblDateTill;
	@UiView(id = R.id.chk_main) private CheckBox chkMainPlan;
	@UiView(id = R.id.interval_value) private Spinner cmbInterval;
	@UiView(id = R.id.starting) private TextView lblStarting;
	@UiView(id = R.id.starting_value) private Spinner cmbStarting;
	@UiView(id = R.id.pnl_starting_value) private View pnlStartingValue;
	@UiView(id = R.id.pnl_fixed_values) private View pnlFixedValues;
	@UiView(id = R.id.traffic_limit_value) private TextView edtTrafficLimitValue;
	@UiView(id = R.id.traffic_limit_size) private Spinner cmbTrafficLimitSize;
	@UiView(id = R.id.pnl_remaining) private View pnlRemaining;
	@UiView(id = R.id.pnl_set_remaining) private View pnlSetRemaining;
	@UiView(id = R.id.remaining_traffic_value) private TextView edtRemainingTrafficValue;
	@UiView(id = R.id.remaining_traffic_size) private Spinner cmbRemainingTrafficSize;
	@UiView(id = R.id.btn_set_remaining) private TextView btnSetRemaining;
	@UiView(id = R.id.traffic_type_value) private Spinner cmbTrafficType;
	@UiView(id = R.id.chk_roaming_only) private CheckBox chkRoaming;
	@UiView(id = R.id.chk_limit_internet) private CheckBox chkDisableInternet;

	/**
	 * Plan being edited; listeners, updatePlan and save all act on this instance, built from
	 * plan.copy() or as a new Plan.
	 */
	private final Plan mPlan;

	/**
	 * Back the fixed-period date labels and pickers; each starts at the current time unless the
	 * plan holds a positive start or end value.
	 */
	private final Calendar startCalendar;
	private final Calendar endCalendar;

	/**
	 * Used when the framework recreates the fragment; onCreateDialog restores the plan being edited.
	 */
	public fPlan() {
		this(null);
	}

	/**
	 * A null plan is replaced by new Plan("", 0); a start or end value of 0 or less leaves its
	 * calendar at the current time.
	 */
	public fPlan(Plan plan) {
		if (plan == null) {
			mPlan = new Plan("", 0);
		} else {
			mPlan = plan.copy();
		}

		startCalendar = Calendar.getInstance();
		if (mPlan.getStartValue() > 0) {
			startCalendar.setTimeInMillis(mPlan.getStartValue());
		}
		endCalendar = Calendar.getInstance();
		if (mPlan.getEndValue() > 0) {
			endCalendar.setTimeInMillis(mPlan.getEndValue());
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.f_plan;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Rebuilt by the framework: the plan being edited, and with it the fixed period, comes
			// back from onSaveInstanceState.
			new Json().readFields(mPlan, new JsonReader().parse(savedInstanceState.getString("plan")));
			startCalendar.setTimeInMillis(savedInstanceState.getLong("start"));
			endCalendar.setTimeInMillis(savedInstanceState.getLong("end"));
		}
		// root is inflated by hand and setViews is called before onAfterInflate, which reads the
		// @UiView fields, so the order of these calls matters; the result becomes the dialog body.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		root = getActivity().getLayoutInflater().inflate(getLayoutId(), null);
		setViews();
		Fonts.setFont(root, "opensans-regular");
		onAfterInflate();
		builder.setView(root);
		builder.setPositiveButton(getString(R.string.Save), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				save();
			}
		});
		builder.setNegativeButton(getString(R.string.Cancel), null);
		// Delete appears only for a stored plan (id not -1); the last remaining plan cannot be
		// deleted, and a confirmed delete removes it from App.settings and announces a null
		// selection.
		if (mPlan.getId() != -1) {
			builder.setNeutralButton(getString(R.string.Delete), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (App.settings.getPlans()
							.size() == 1) {
						Toast.makeText(getActivity(), getString(R.string.Cannot_delete_last_plan), Toast.LENGTH_SHORT)
								.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(R.string.delete_plan_warning);
						builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								App.settings.removePlan(mPlan.getId());
								App.eventSystem.sendEvent(new NewPlanSelected(null));
							}
						});
						builder.setNegativeButton(R.string.No, null);
						builder.show();
					}
				}
			});
		}
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The plan is stored as libGDX JSON text and both calendars as epoch milliseconds, under
		// the keys that onCreateDialog reads back.
		outState.putString("plan", new Json().toJson(mPlan, Plan.class));
		outState.putLong("start", startCalendar.getTimeInMillis());
		outState.putLong("end", endCalendar.getTimeInMillis());
	}

	@Override
	protected void onAfterInflate() {
		// The remaining-traffic input stays hidden behind btnSetRemaining until the user accepts
		// the warning; updatePlan rewrites the initial traffic only when pnlRemaining is visible,
		// so an unconfirmed dialog keeps the stored value.
		pnlRemaining.setVisibility(View.GONE);
		pnlSetRemaining.setVisibility(View.VISIBLE);
		btnSetRemaining.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity()).setMessage(R.string.Remaining_change_warning)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								pnlRemaining.setVisibility(View.VISIBLE);
								pnlSetRemaining.setVisibility(View.GONE);
							}
						})
						.show();
			}
		});
		// Shows the plan's setting, but the user cannot change it here.
		chkDisableInternet.setEnabled(false);
		chkMainPlan.setChecked(mPlan.isMain());
		cmbInterval.setAdapter(
				new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item,
						getResources().getStringArray(R.array.RepeatNames)));
		cmbInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Calendar fields per spinner position; REPEAT_INTERVAL_NONE stands for a fixed period
			private int[] repeatIntervalValues = {Calendar.DAY_OF_MONTH, Calendar.DAY_OF_WEEK, Calendar.HOUR_OF_DAY, Plan.REPEAT_INTERVAL_NONE};

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only position 0 is accepted; any other choice opens an fOnlyInPaid fragment and
				// resets the selection to 0.
				if (position != 0) {
					new fOnlyInPaid().show(fPlan.this.getChildFragmentManager(), "");
					cmbInterval.setSelection(0);
				} else {
					// The stored interval must match the case labels used in updateViews and
					// StartingAdapter (DAY_OF_MONTH, DAY_OF_WEEK, HOUR_OF_DAY, REPEAT_INTERVAL_NONE).
					mPlan.setRepeatInterval(repeatIntervalValues[position]);
					long start = mPlan.getStartValue();
					// A fresh StartingAdapter is set so its count and labels follow the new
					// interval; the previous start value is then reselected as a position.
					cmbStarting.setAdapter(new StartingAdapter());
					cmbStarting.setSelection((int) start);
					updateViews();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				updateViews();
			}
		});
		cmbStarting.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position is stored as the start value, so day-of-month position 0 is the
				// first day and hour position 0 is midnight.
				mPlan.setStart(position);
				updateViews();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		updateViews();
		cmbInterval.setSelection(mPlan.getRepeatIntervalIdx());
		if (mPlan.getRepeatInterval() != Plan.REPEAT_INTERVAL_NONE) {
			// Every start is a zero-based spinner position (day of month, day of week or hour), so
			// it is selected directly.
			cmbStarting.setSelection((int) mPlan.getStartValue());
		}
		cmbTrafficType.setAdapter(
				new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item,
						getActivity().getResources().getStringArray(R.array.NetworkType)));
		cmbTrafficType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Spinner position is the network restriction plus one, so position 0 stores -1.
				// Roaming is offered only for restriction 0, and any other type clears it.
				switch (position - 1) {
					case Plan.RESTRICTION_ANY:
						chkRoaming.setVisibility(View.GONE);
						break;
					case Plan.RESTRICTION_MOBILE_ONLY:
						chkRoaming.setVisibility(View.VISIBLE);
						break;
					case Plan.RESTRICTION_WIFI_ONLY:
						chkRoaming.setVisibility(View.GONE);
						break;
				}
				if (position != 1)
					chkRoaming.setChecked(false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Both labels open the same date-then-time picker; which calendar is passed decides
		// whether the plan's start or end is updated.
		lblDateFrom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getNewTime(startCalendar);
			}
		});
		lblDateTill.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getNewTime(endCalendar);
			}
		});
		fillFields();
	}

	/**
	 * Shows a date picker seeded from calendar, then a 24-hour time picker; the calendar is set
	 * and written to mPlan only when both are confirmed.
	 */
	protected void getNewTime(final Calendar calendar) {
		new fDatePicker(new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
				// A callback arriving after the picker view has left the screen opens no time
				// picker.
				if (view.isShown()) {
					final fRadialTimePicker rtp = new fRadialTimePicker(calendar);
					rtp.setListener(new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							if (!rtp.isCancelled()) {
								// Minutes and seconds are forced to 0, so a pick of 14:35 stores
								// 14:00; the identity check below then calls setEnd for
								// endCalendar and setStart for startCalendar.
								calendar.set(year, monthOfYear, dayOfMonth, hourOfDay, 0, 0);
								if (calendar == endCalendar)
									mPlan.setEnd(calendar.getTimeInMillis());
								else
									mPlan.setStart(calendar.getTimeInMillis());
								updateViews();
							}
						}
					});
					rtp.show(getChildFragmentManager(), "");
				}
			}
		}, calendar).show(getChildFragmentManager(), "");
	}

	/**
	 * Refreshes the hint, visibility and labels from mPlan without touching typed text: the
	 * starting spinner and its label show for repeating plans, the date panel only for
	 * REPEAT_INTERVAL_NONE.
	 */
	private void updateViews() {
		edtName.setHint(mPlan.getHintName());
		pnlStartingValue.setVisibility(mPlan.getRepeatInterval() != Plan.REPEAT_INTERVAL_NONE ? View.VISIBLE : View.GONE);
		lblStarting.setVisibility(mPlan.getRepeatInterval() != Plan.REPEAT_INTERVAL_NONE ? View.VISIBLE : View.GONE);
		pnlFixedValues.setVisibility(mPlan.getRepeatInterval() == Plan.REPEAT_INTERVAL_NONE ? View.VISIBLE : View.GONE);
		switch (mPlan.getRepeatInterval()) {
			case Plan.REPEAT_INTERVAL_NONE:
				lblStarting.setText(R.string.TimeInterval);
				// A start or end of 0 means no date has been picked yet, shown as Notselected
				// instead of the calendar's default current time.
				if (mPlan.getStart() == 0) {
					lblDateFrom.setText(R.string.Notselected);
				} else {
					lblDateFrom.setText(sdf.format(startCalendar.getTime()));
				}
				if (mPlan.getEnd() == 0) {
					lblDateTill.setText(R.string.Notselected);
				} else {
					lblDateTill.setText(sdf.format(endCalendar.getTime()));
				}
				break;
			case Calendar.DAY_OF_MONTH:
			case Calendar.DAY_OF_WEEK:
				lblStarting.setText(R.string.StartingDay);
				break;
			case Calendar.HOUR_OF_DAY:
				lblStarting.setText(R.string.StartingHour);
				break;
		}
		// The button shows the plan's consumption so far as a readable size, recomputed on every
		// refresh.
		btnSetRemaining.setText(Utils.readableFileSize(QueryBuilder.getOverallConsumption(mPlan)));
	}

	/**
	 * Fills the fields from mPlan once; the spinner listeners only refresh the labels and panels, so
	 * what was typed stays.
	 */
	private void fillFields() {
		edtName.setText(mPlan.getName());
		long limit = mPlan.getLimit();
		// Units step up at KB, MB and GB, but limits from 1 GB up to exactly 10 GB stay in MB
		// because integer division would cut 2.5 GB to 2; below 1 KB the field is left blank.
		// Spinner positions 0, 1 and 2 must match the indexes in Measure.values(), which
		// updatePlan uses to read the unit back.
		if (limit < Measure.KB.amount()) {
			edtTrafficLimitValue.setText("");
		} else if (limit < Measure.MB.amount()) {
			edtTrafficLimitValue.setText("" + limit / Measure.KB.amount());
			cmbTrafficLimitSize.setSelection(0);
		} else if (limit < Measure.GB.amount()) {
			edtTrafficLimitValue.setText("" + limit / Measure.MB.amount());
			cmbTrafficLimitSize.setSelection(1);
		} else if (limit > Measure.GB.amount() * 10) {
			edtTrafficLimitValue.setText("" + limit / Measure.GB.amount());
			cmbTrafficLimitSize.setSelection(2);
		} else {
			edtTrafficLimitValue.setText("" + limit / Measure.MB.amount());
			cmbTrafficLimitSize.setSelection(1);
		}
		// Initial traffic is shown with the same unit rules as the limit.
		limit = mPlan.getInitialTraffic();
		if (limit < Measure.KB.amount()) {
			edtRemainingTrafficValue.setText("");
		} else if (limit < Measure.MB.amount()) {
			edtRemainingTrafficValue.setText("" + limit / Measure.KB.amount());
			cmbRemainingTrafficSize.setSelection(0);
		} else if (limit < Measure.GB.amount()) {
			edtRemainingTrafficValue.setText("" + limit / Measure.MB.amount());
			cmbRemainingTrafficSize.setSelection(1);
		} else if (limit > Measure.GB.amount() * 10) {
			edtRemainingTrafficValue.setText("" + limit / Measure.GB.amount());
			cmbRemainingTrafficSize.setSelection(2);
		} else {
			edtRemainingTrafficValue.setText("" + limit / Measure.MB.amount());
			cmbRemainingTrafficSize.setSelection(1);
		}
		// The spinner position is the restriction plus one, the inverse of what updatePlan stores.
		cmbTrafficType.setSelection(mPlan.getNetworkRestriction() + 1);
		chkRoaming.setChecked(mPlan.isRoamingOnly());
		chkDisableInternet.setChecked(mPlan.isDisableInternet());
	}

	private void updatePlan() {
		// An empty name falls back to the hint from getHintName.
		mPlan.setName(edtName.getText()
				.toString()
				.isEmpty() ? edtName.getHint()
				.toString() : edtName.getText()
				.toString());
		try {
			long limit = Long.parseLong(edtTrafficLimitValue.getText()
					.toString());
			Measure measure = Measure.values()[cmbTrafficLimitSize.getSelectedItemPosition()];
			mPlan.setLimit(limit * measure.amount());
		} catch (NumberFormatException e) {
			mPlan.setLimit(0);
		}
		// The network restriction and roaming are stored first, so the consumption below is
		// counted for the plan as saved.
		mPlan.setNetworkRestriction(cmbTrafficType.getSelectedItemPosition() - 1);
		mPlan.setRoamingOnly(chkRoaming.isChecked());
		if (pnlRemaining.getVisibility() == View.VISIBLE) {
			try {
				long remaining = Long.parseLong(edtRemainingTrafficValue.getText()
						.toString());
				Measure measure = Measure.values()[cmbRemainingTrafficSize.getSelectedItemPosition()];
				// Initial traffic is zeroed before the consumption query so the query runs on the
				// plan without its old offset. The new value is the entered remaining amount minus
				// consumption, e.g. 2 GB entered with 500 MB used stores 1.5 GB, and it goes
				// negative if more was used than entered.
				mPlan.setInitialTraffic(0);
				long amount = remaining * measure.amount();
				amount -= QueryBuilder.getOverallConsumption(mPlan);
				mPlan.setInitialTraffic(amount);
			} catch (NumberFormatException e) {
				mPlan.setInitialTraffic(0);
			}
		}
		mPlan.setDisableInternet(chkDisableInternet.isChecked());
		// For a fixed period both calendars are written even if never picked, and then they hold
		// the time the fragment was created. Spans longer than two days graph by day and shorter
		// ones by hour, e.g. 2.5 days gives DAY and exactly 48 hours gives HOUR.
		if (mPlan.getRepeatInterval() == Plan.REPEAT_INTERVAL_NONE) {
			mPlan.setStart(startCalendar.getTimeInMillis());
			mPlan.setEnd(endCalendar.getTimeInMillis());
			if (endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis() > GraphInterval.DAY.msec() * 2) {
				mPlan.setFixedGraphInterval(GraphInterval.DAY);
			} else {
				mPlan.setFixedGraphInterval(GraphInterval.HOUR);
			}
		}
	}

	/**
	 * updatePlan runs first so the stored plan has the dialog's values; an id above -1 replaces
	 * the existing entry, otherwise the plan is added.
	 */
	private void save() {
		updatePlan();
		if (mPlan.getId() > -1) {
			App.settings.replacePlan(mPlan);
		} else {
			App.settings.addPlan(mPlan);
		}
		// The plan becomes main when the box is checked or when no main plan exists, so a plan
		// saved while none is main becomes main even if unchecked; otherwise its main flag is
		// cleared.
		if (!chkMainPlan.isChecked() && App.settings.getMainPlan() != null) {
			mPlan.setMain(false);
		} else {
			App.settings.setMainPlan(mPlan);
		}
		// Settings are persisted before the three events are sent.
		App.settings.save();

		App.eventSystem.sendEvent(new PlansUpdated());
		App.eventSystem.sendEvent(new NewPlanSelected(mPlan));
		App.eventSystem.sendEvent(new BroadcastWidgetUpdates());
	}

	/**
	 * Items of the starting spinner for the current repeat interval; each position is both item
	 * and id, and any other interval, including REPEAT_INTERVAL_NONE, gives an empty list.
	 */
	private class StartingAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int result = 0;
			switch (mPlan.getRepeatInterval()) {
				case Calendar.DAY_OF_MONTH:
					// Days in the current month, e.g. 28 in a non-leap February, so day 31 cannot
					// be picked then.
					result = Calendar.getInstance()
							.getActualMaximum(Calendar.DAY_OF_MONTH);
					break;
				case Calendar.DAY_OF_WEEK:
					result = 7;
					break;
				case Calendar.HOUR_OF_DAY:
					result = 24;
					break;
			}
			return result;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) (convertView != null ? convertView : getActivity().getLayoutInflater()
					.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false));
			switch (mPlan.getRepeatInterval()) {
				case Calendar.DAY_OF_MONTH:
					view.setText("" + (position + 1));
					break;
				case Calendar.DAY_OF_WEEK:
					// Rewinds to Sunday, which is DAY_OF_WEEK 1, then steps forward by position:
					// on a Wednesday (dow 4) it goes back 3 days, and position 2 names Tuesday in
					// the default locale.
					Calendar c = Calendar.getInstance();
					int dow = c.get(Calendar.DAY_OF_WEEK);
					c.add(Calendar.DATE, -dow + 1);
					c.add(Calendar.DATE, position);
					String n = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
					view.setText(n);
					break;
				case Calendar.HOUR_OF_DAY:
					view.setText("" + position);
					break;
			}
			return view;
		}
	}
}
