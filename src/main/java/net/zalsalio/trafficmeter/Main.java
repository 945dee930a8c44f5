/*
 * Shows a spinner of the saved plans and, for the chosen plan, a bar chart of its traffic plus two
 * usage rows, one for the current part and one for the whole plan. Every selection goes through
 * selectPlan, which stores the plan and, once BackgroundService is bound, calls query to rebuild
 * the chart and updateWidget to fill the labels and progress bars. onStart starts and binds the
 * service and onStop unbinds it. The event listeners are registered only between onResume and
 * onPause. Pausing finishes the activity unless finishOnPause was cleared first; onStart sets it
 * back to true.
 */
package net.zalsalio.trafficmeter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.event.system.EventListener;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.zalsalio.trafficmeter.classes.Plan;
import net.zalsalio.trafficmeter.classes.graph.GraphData;
import net.zalsalio.trafficmeter.classes.graph.GraphInterval;
import net.zalsalio.trafficmeter.classes.graph.GraphNode;
import net.zalsalio.trafficmeter.classes.graph.ITextFormatter;
import net.zalsalio.trafficmeter.classes.graph.QueryBuilder;
import net.zalsalio.trafficmeter.events.BroadcastWidgetUpdates;
import net.zalsalio.trafficmeter.events.NewPlanSelected;
import net.zalsalio.trafficmeter.services.BackgroundService;
import net.zalsalio.trafficmeter.services.ServiceBinder;
import net.zalsalio.trafficmeter.ui.UiView;
import net.zalsalio.trafficmeter.utils.Fonts;
import net.zalsalio.trafficmeter.utils.UiFiller;
import net.zalsalio.trafficmeter.utils.Utils;

public class Main extends ActionBarActivity {
	@UiView(id = R.id.chart) private BarChart mBarChart;
	@UiView(id = R.id.cmb_plans) private Spinner cmbPlans;
	@UiView(id = R.id.lbl_no_plan) private TextView lblNoPlan;
	@UiView(id = R.id.btn_edit_plan) private View btnEditPlan;
	private PlansAdapter mAdapter;
	private BackgroundService mService;

	/**
	 * Last plan passed to selectPlan, kept even while the service is unbound; the edit button,
	 * chart taps and the data row all open dialogs for this plan.
	 */
	private Plan mSelectedPlan = null;
	/**
	 * When true, onPause finishes the activity, so leaving the screen closes it; the share action
	 * and disableFinishOnPause clear it so another screen can open on top without ending this one.
	 */
	private boolean finishOnPause = true;
	@UiView(id = R.id.data_items) private View widgetDataItems;
	@UiView(id = R.id.data_transfer) private View widgetDataTransfer;
	@UiView(id = R.id.adView) private AdView adView;



	@UiView(id = R.id.image_type) private ImageView imageType;


	@UiView(id = R.id.plan_name) private TextView planName;

	@UiView(id = R.id.part_name) private TextView partName;

	@UiView(id = R.id.total_spent) private TextView lblTotalSpent;

	@UiView(id = R.id.part_spent) private TextView lblPartSpent;


	@UiView(id = R.id.progress_part) private ProgressBar progressPart;
	@UiView(id = R.id.total_progress) private ProgressBar progressTotal;
	@UiView(id = R.id.total_left) private TextView lblTotalLeft;
	@UiView(id = R.id.part_left) private TextView lblPartLeft;

	/**
	 * mService is set only while bound. selectPlan queries and draws only while it is non-null,
	 * so connecting draws the plan selected before the binding completed.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((ServiceBinder) service).getService();
			selectPlan(mSelectedPlan);
		}
	};

	/**
	 * Redraws the current plan whenever widget updates are broadcast, for example after
	 * WidgetConfiguration links a plan.
	 */
	private EventListener<BroadcastWidgetUpdates> broadcastWidgetUpdatesListener = new EventListener<BroadcastWidgetUpdates>(BroadcastWidgetUpdates.class) {
		@Override
		public void onCustomEvent(BroadcastWidgetUpdates event) {
			selectPlan(mSelectedPlan);
		}
	};

	private EventListener<NewPlanSelected> newPlanSelectedListener = new EventListener<NewPlanSelected>(NewPlanSelected.class) {
		@Override
		public void onCustomEvent(NewPlanSelected event) {
			// The adapter is refreshed first so a plan just added has a position in the spinner;
			// indexOf gives -1 for a plan not in the list.
			mAdapter.notifyDataSetChanged();
			cmbPlans.setSelection(App.settings.getPlans()
			                                  .indexOf(event.plan));
			// Called directly as well, since the spinner does not report a selection when the
			// position stays the same.
			selectPlan(event.plan);
		}
	};



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_main);
		// Must come before any @UiView field is used below.
		UiFiller.setViews(this, findViewById(R.id.root), getSupportFragmentManager());

		final AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID")
		                                                   .build();
		adView.loadAd(adRequest);

		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_launcher_gap);
		mAdapter = new PlansAdapter();
		cmbPlans.setAdapter(mAdapter);
		cmbPlans.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Plan plan = (Plan) parent.getItemAtPosition(position);
				selectPlan(plan);
				// The edit button is shown only while the spinner has a selection, and hidden
				// again by onNothingSelected.
				btnEditPlan.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				btnEditPlan.setVisibility(View.GONE);
			}
		});

		btnEditPlan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editPlan(mSelectedPlan);
			}
		});

		mBarChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			@Override
			public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
				// Tapping an empty bar does nothing; any other bar opens the consumption dialog
				// for that x index of the selected plan.
				if (e.getVal() != 0)
					new fConsume(mSelectedPlan, false, e.getXIndex()).show(getSupportFragmentManager(), "");
			}

			@Override
			public void onNothingSelected() {

			}
		});


		// Left axis labels are byte counts shown as readable sizes; the right axis is turned off
		// so they appear once.
		mBarChart.getAxis(YAxis.AxisDependency.LEFT)
		         .setValueFormatter(new ValueFormatter() {
			         @Override
			         public String getFormattedValue(float value) {
				         return Utils.readableFileSize((long) value);
			         }
		         });
		mBarChart.getAxisRight()
		         .setEnabled(false);


		mBarChart.setNoDataText(getString(R.string.Nodataongraph));
		// Only horizontal zoom is allowed, so the y range always covers the whole bar height.
		mBarChart.setScaleYEnabled(false);
		mBarChart.setDescription("");
		widgetDataItems.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// -1 is passed here instead of a bar index, together with true, when the whole
				// data row is tapped.
				new fConsume(mSelectedPlan, true, -1).show(getSupportFragmentManager(), "");
			}
		});

		// A plan id in the launch intent selects the matching plan; -1 means none was given. With
		// no match the selection is left alone, and with duplicate ids the last match wins because
		// the loop does not stop.
		int planId = getIntent().getIntExtra(App.INTENT_DATA_PLAN_ID, -1);
		if (planId > -1) {
			for (int i = 0, count = App.settings.getPlans()
			                                    .size(); i < count; i++)
				if (App.settings.getPlans()
				                .get(i)
				                .getId() == planId)
					cmbPlans.setSelection(i);
		} else {
			// With exactly one plan, selectPlan is also called directly after selecting position
			// 0.
			cmbPlans.setSelection(0);
			if (App.settings.getPlans()
			                .size() == 1)
				selectPlan(App.settings.getPlans()
				                       .get(0));
		}


		// On first run the main plan's editor opens once; clearing isNew stops it from opening
		// again.
		if (App.settings.isNew) {
			editPlan(App.settings.getMainPlan());
			App.settings.isNew = false;
		}

	}

	/**
	 * A null plan, as before any selection, opens nothing.
	 */
	private void editPlan(Plan plan) {
		if (plan != null)
			new fPlan(plan).show(getSupportFragmentManager(), "");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each listener added here is removed in onPause, so events reach this screen only while
		// it is in the foreground.
		App.eventSystem.addListener(broadcastWidgetUpdatesListener);
		App.eventSystem.addListener(newPlanSelectedListener);

	}

	@Override
	protected void onPause() {
		super.onPause();
		App.eventSystem.removeListener(broadcastWidgetUpdatesListener);
		App.eventSystem.removeListener(newPlanSelectedListener);

		// For example, pressing Home finishes the screen, so the next launch runs onCreate again.
		if (finishOnPause)
			finish();
	}

	@Override
	protected void onDestroy() {
		// The ad lives as long as the screen, so a screen resumed after a pause keeps showing it.
		adView.destroy();
		super.onDestroy();
	}

	public void disableFinishOnPause() {
		finishOnPause = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(this, BackgroundService.class);

		// Starting the service as well as binding it keeps it running after onStop unbinds.
		startService(intent);
		bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

		// Reset on each start so a pause after coming back from the share chooser finishes the
		// screen again.
		finishOnPause = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with bindService in onStart; mService is set to null only by
		// onServiceDisconnected.
		unbindService(mServiceConnection);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {

			case R.id.itmAddPlan:
				new fPlan(null).show(getSupportFragmentManager(), "");
				handled = true;
				break;
			case R.id.itmSettings:
				new fSettings().show(getSupportFragmentManager(), "");
				handled = true;
				break;

			case R.id.itmShare:
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.Share_string));
				// The cast relies on onCreateOptionsMenu having attached a ShareActionProvider to
				// this item.
				ShareActionProvider provider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
				provider.setShareIntent(intent);
				intent.setType("text/plain");
				startActivity(Intent.createChooser(intent, getResources().getText(R.string.Share)));
				// The chooser pauses this screen; clearing the flag keeps onPause from finishing
				// it.
				finishOnPause = false;
				handled = true;
				break;
			case R.id.itmAbout:
				new fAbout().show(getSupportFragmentManager(), "");
				handled = true;
				break;
			default:
				// Items not handled here fall through to the superclass.
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		new MenuInflater(getApplication()).inflate(R.menu.main, menu);
		ShareActionProvider provider = new ShareActionProvider(this);
		// Attaches the provider that onOptionsItemSelected reads back for the share item.
		MenuItemCompat.setActionProvider(menu.findItem(R.id.itmShare), provider);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Returns null while the service is not bound.
	 */
	public BackgroundService getService() {
		return mService;
	}

	private void selectPlan(Plan plan) {
		mSelectedPlan = plan;
		// With no service yet, the plan is only stored, and onServiceConnected draws it later; a
		// null plan clears the selection but redraws nothing.
		if (mService != null && mSelectedPlan != null) {
			query(mSelectedPlan);
			updateWidget(mSelectedPlan);
		}

	}

	private void updateWidget(Plan plan) {

		// Rebuilds the label, icon and both usage rows from the plan and the consumption
		// QueryBuilder reports for it.
		widgetDataTransfer.setVisibility(View.GONE);
		lblNoPlan.setVisibility(plan == null ? View.VISIBLE : View.GONE);
		widgetDataItems.setVisibility(plan == null ? View.GONE : View.VISIBLE);
		planName.setText(plan.getName());
		int imageRes;
		// RESTRICTION_ANY clears the icon with resource 0, mobile-only shows the cellular icon,
		// and every other restriction shows the wifi icon.
		if (plan.getNetworkRestriction() == Plan.RESTRICTION_ANY)
			imageRes = 0;
		else if (plan.getNetworkRestriction() == Plan.RESTRICTION_MOBILE_ONLY)
			imageRes = R.drawable.ic_signal_cellular_4_bar_black_36dp;
		else
			imageRes = R.drawable.ic_wifi_black_36dp;

		imageType.setImageResource(imageRes);
		String intervalName = getResources().getString(plan.getIntervalTextId());
		int intervalNum = plan.getPartName();
		// For example, an interval text of "Week" and part 3 gives "Week 3".
		partName.setText(intervalName + " " + intervalNum);


		long currentSpent = QueryBuilder.getCurrentConsumption(plan);
		long totalSpent = QueryBuilder.getOverallConsumption(plan);
		// Example: limit 10 GB with 4 GB spent leaves 6 GB; 6 parts with current index 2 leave 4
		// parts, so the current part's budget is 1.5 GB.
		long totalLeft = plan.getLimit() - totalSpent;
		long partsLeft = plan.getPartsCount() - plan.getCurrentPartIdx();
		// remaining traffic spread evenly over the remaining parts of the plan
		long partLimit = totalLeft / partsLeft;

		// Over the limit totalLeft turns negative, so the part budget is clamped to 0, which
		// updateData shows as "0B" left with the bar hidden.
		updateData(Math.max(0, partLimit), currentSpent, lblPartSpent, lblPartLeft, progressPart);
		updateData(plan.getLimit(), totalSpent, lblTotalSpent, lblTotalLeft, progressTotal);


	}

	/**
	 * Fills one usage row: readable sizes for spent and left, a progress bar in percent, and a
	 * coloured "used out of limit" line.
	 */
	private void updateData(long limit, long used, TextView lblSpent, TextView lblLeft, ProgressBar progressBar) {
		final Resources resources = getResources();
		lblSpent.setText(Utils.readableFileSize(used));
		int color = resources.getColor(R.color.traffic_normal);


		if (limit > 0) {
			lblLeft.setText(Utils.readableFileSize(limit - used));
		} else lblLeft.setText("0B");

		// The widgetColorSwap setting picks which of the two progress drawables is used.
		if(App.settings.widgetColorSwap)
		progressBar.setProgressDrawable(resources.getDrawable(R.drawable.progress_drawable_overflow));
		else progressBar.setProgressDrawable(resources.getDrawable(R.drawable.progress_drawable_normal));

		if (limit > 0) {
			progressBar.setVisibility(View.VISIBLE);
			// Example: 150 MB used of 100 MB gives 150, so max becomes 150, primary progress fills
			// 100 and secondary reaches 150, in the overflow colour.
			float progress = used / (limit * 1f) * 100f;
			if (progress > 100) {
				progressBar.setMax((int) Math.max(100f, progress));
				progressBar.setProgress(100);
				progressBar.setSecondaryProgress((int) progress);
				color = resources.getColor(R.color.traffic_overflow);

			} else {
				progressBar.setMax(100);
				progressBar.setProgress((int) progress);
				progressBar.setSecondaryProgress(0);

			}
		} else {
			color = resources.getColor(R.color.traffic_overflow);
			progressBar.setVisibility(View.INVISIBLE);
		}

		// Locale.US keeps the colour integer in plain digits; this text replaces the plain size
		// set at the top of the method.
		String text = String.format(Locale.US, "<font color='%d'>%s</font> %s %s", color, Utils.readableFileSize(used), getString(R.string.outof), Utils.readableFileSize(limit));
		Spanned s = Html.fromHtml(text);
		lblSpent.setText(s);
	}

	/**
	 * Static formatters shared by every instance; their patterns use the device locale as it was
	 * when the class loaded.
	 */
	private static final SimpleDateFormat dMMM = new SimpleDateFormat("d MMM", Locale.getDefault());
	private static final SimpleDateFormat Hmm = new SimpleDateFormat("H:mm", Locale.getDefault());
	private static final SimpleDateFormat EEE = new SimpleDateFormat("EEE", Locale.getDefault());

	private void query(final Plan plan) {
		// Chooses the x label from the plan's graph interval: DAY gives day and month, HOUR the
		// hour 0 to 23, MINUTE hour and minutes, WEEK the weekday name, anything else the raw x
		// value.
		ITextFormatter formatter = new ITextFormatter() {


			@Override
			public String getXText(GraphNode node) {
				String x;
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(node.x);
				switch (plan.getGraphInterval()) {

					case DAY:
						x = dMMM.format(c.getTime());
						break;
					case HOUR:
						x = c.get(Calendar.HOUR_OF_DAY) + "";
						break;
					case MINUTE:
						x = Hmm.format(c.getTime());
						break;
					case WEEK:
						x = EEE.format(c.getTime());
						break;
					default:

						x = node.x() + "";
				}
				return x;
			}

			@Override
			public String getYText(GraphNode node) {
				return Utils.readableFileSize(node.y);
			}
		};

		// Consumption between the plan's start and end, limited to its network type and grouped
		// into buckets of its graph interval.
		QueryBuilder builder = new QueryBuilder(plan.getStart(), plan.getEnd());
		builder.setDataType(plan.getNetworkRestriction());
		builder.setInterval(plan.getGraphInterval());

		List<GraphNode> nodes = builder.get();

		// The formatter is set on each node before GraphData is built from the nodes.
		for (GraphNode s : nodes) {
			s.setFormatter(formatter);
		}

		final GraphData gd = new GraphData(nodes, plan);
		BarData bd = new BarData(gd.getXVals(), gd.getBars(this));


		bd.setValueFormatter(new ValueFormatter() {
			@Override
			public String getFormattedValue(float value) {
				return Utils.readableFileSize((long) value);
			}
		});
		bd.setValueTypeface(Fonts.getFont(this, "opensans-regular"));

		// Uses mSelectedPlan, which selectPlan sets to this same plan before calling query.
		mBarChart.setDescription(mSelectedPlan.getName());
		mBarChart.setData(bd);


		// Between 4 and 31 bars are visible at once; more than that are reached by scrolling.
		mBarChart.setVisibleXRange(4f, 31f);
		mBarChart.postInvalidate();
	}


	/**
	 * Reads App.settings.getPlans() on every call, so notifyDataSetChanged is needed after the
	 * list changes. Item ids are plan ids, so the spinner sees a removed plan's position change
	 * its item.
	 */
	private class PlansAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return App.settings.getPlans()
			                   .size();
		}

		@Override
		public Plan getItem(int position) {
			return App.settings.getPlans()
			                   .get(position);
		}

		@Override
		public long getItemId(int position) {
			// Robolectric's setSelection(-1) asks for the id of position -1, which names no plan.
			return position < 0 ? position : getItem(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when the spinner passes one, and inflates the standard spinner
			// item otherwise.
			TextView tv = (TextView) (convertView != null ? convertView : getLayoutInflater().inflate(android.R.layout.simple_spinner_item, parent, false));
			tv.setTypeface(Fonts.getFont(Main.this, "opensans-semibold"));
			Plan plan = getItem(position);
			String name = String.format("%s%s", plan.getName(), plan.isMain() ? " (" + getString(R.string.Main) + ")" : "");
			tv.setText(name);
			return tv;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// Same as getView, but with the drop-down item layout used for the open list.
			TextView tv = (TextView) (convertView != null ? convertView : getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, parent, false));
			tv.setTypeface(Fonts.getFont(Main.this, "opensans-semibold"));
			Plan plan = getItem(position);
			String name = String.format("%s%s", plan.getName(), plan.isMain() ? " (" + getString(R.string.Main) + ")" : "");
			tv.setText(name);
			return tv;
		}
	}

}
