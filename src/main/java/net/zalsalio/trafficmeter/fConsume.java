/*
 * Shows, as a dialog, how much traffic each app used during one plan's period, for either the
 * whole plan or one of its parts. The plan, range flag and part index come from the constructor,
 * or from the saved bundle when the framework rebuilds the fragment. onCreateDialog inflates the
 * layout and then calls onAfterInflate. That method sums traffic per UID for the chosen time range
 * and resolves each UID to an app label through PackageManager. It then hands the rows to
 * ListAdapter, which sorts them by the spinner's choice. Tapping a row opens the system's details
 * page for that app.
 */
package net.zalsalio.trafficmeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.zalsalio.trafficmeter.classes.Plan;
import net.zalsalio.trafficmeter.classes.SpendingSummary;
import net.zalsalio.trafficmeter.classes.graph.QueryBuilder;
import net.zalsalio.trafficmeter.ui.SupportFragment;
import net.zalsalio.trafficmeter.ui.UiView;
import net.zalsalio.trafficmeter.utils.Fonts;
import net.zalsalio.trafficmeter.utils.HolderAdapter;
import net.zalsalio.trafficmeter.utils.Utils;

public class fConsume extends SupportFragment {

    @UiView(id = R.id.list) private ListView    list;
    @UiView(id = R.id.total_apps) private TextView lblTotalApps;
    @UiView(id = R.id.total_consumed) private TextView lblTotalConsumed;
    @UiView(id = R.id.header) private TextView lblHeader;
    @UiView(id = R.id.cmb_sort) private Spinner cmbSort;

    private PackageManager packageManager;
    private Plan plan;
    /**
     * True means the plan's full start and end are used; false means a single part, chosen by
     * index.
     */
    private boolean total;
    /**
     * Only read when total is false; -1 selects the plan's current part, any other value is passed
     * as a part index to the plan.
     */
    private int index;
    private ListAdapter adapter;

    @Override
    public int getLayoutId() {
        return R.layout.f_consume;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Rebuilt by the framework: what the constructor was given comes back from
            // onSaveInstanceState.
            plan = App.settings.getPlanById(savedInstanceState.getInt("planId"));
            total = savedInstanceState.getBoolean("total");
            index = savedInstanceState.getInt("index");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // onAfterInflate reads the annotated view fields, so it runs only after root is inflated
        // and setViews has run.
        root = getActivity().getLayoutInflater().inflate(getLayoutId(), null);
        setViews();
        Fonts.setFont(root, "opensans-regular");
        onAfterInflate();
        builder.setView(root);
        // A null listener makes the button simply dismiss the dialog.
        builder.setPositiveButton(getString(R.string.Close), null);
        return builder.create();
    }

    @Override
    protected void onAfterInflate() {
        packageManager = getActivity().getPackageManager();
        long start = plan.getStart();
        long end = plan.getEnd();
        // The range defaults to the whole plan and is narrowed only for a part view.
        if (!total) {
            if (index == -1) {
                start = plan.getPartStart();
                end = plan.getPartEnd();
            } else {
                start = plan.getPartStartTime(index);
                end = plan.getPartEndTime(index);
            }
        }
        QueryBuilder q = new QueryBuilder(start, end);
        q.setDataType(plan.getNetworkRestriction());
        q.setInterval(plan.getGraphInterval());
        // Rows are grouped by UID and any UID whose sum is zero is dropped, so every listed row
        // has spent above zero and the adapter's total is positive whenever the list is not empty.
        List<SpendingSummary> list = q.getRecords(SpendingSummary.class, "uid, ifnull(sum(gap), 0) as 'spent'", start, end, " uid having spent > 0");
        for (SpendingSummary item : list) {
            // UID 0 gets a fixed label and no package lookup, so its applicationInfo stays null.
            if (item.uid == 0) {
                item.name = getString(R.string.System);
            } else {
                String[] packages = packageManager.getPackagesForUid(item.uid);
                try {
                    // A UID with no packages is thrown into the same catch branch as an
                    // uninstalled app, so both get the deleted label and keep a null
                    // applicationInfo. When several packages share a UID, only the first one names
                    // the row.
                    if (packages == null || packages.length == 0) {
                        throw new PackageManager.NameNotFoundException("No packages defined for UID = " + item.uid);
                    }
                    item.applicationInfo = packageManager.getApplicationInfo(packages[0], PackageManager.GET_UNINSTALLED_PACKAGES);
                    item.name = packageManager.getApplicationLabel(item.applicationInfo);
                    // Falls back to the package name if the label comes back null.
                    item.name = item.name == null ? item.applicationInfo.packageName : item.name;
                } catch (PackageManager.NameNotFoundException e) {
                    item.name = getString(R.string.Deletedpackage);
                }
            }
        }
        // The adapter constructor sorts the rows and sums their traffic before the labels below
        // read adapter.total.
        adapter = new ListAdapter(list);
        this.list.setAdapter(adapter);
        this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SpendingSummary ss = (SpendingSummary) parent.getItemAtPosition(position);
                if (ss.uid == 0) {
                    Toast.makeText(getActivity(), R.string.cannot_open_system_package_info, Toast.LENGTH_SHORT).show();
                } else if (ss.applicationInfo != null) {
                    // deleted packages have no info page to open
                    openAppInfoPage(ss.applicationInfo.packageName);
                }
            }
        });
        cmbSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Re-sorting happens inside the adapter's overridden notifyDataSetChanged, which
                // reads the spinner's new position.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        lblTotalApps.setText(getString(R.string.TotalApps) + ": " + String.valueOf(list.size()));
        lblTotalConsumed.setText(getString(R.string.Consumed) + ": " + Utils.readableFileSize(adapter.total));
        // For a whole-plan view the last argument is empty, so the header ends with a trailing
        // space after the plan name.
        lblHeader.setText(String.format("%s %s %s",
                getString(R.string.TrafficSpendings),
                plan.getName(),
                total ? "" : getString(plan.getIntervalTextId()) + " " + (index == -1 ? plan.getPartName() : plan.getPartName(index))));
    }

    private void openAppInfoPage(String packageName) {
        getMain().disableFinishOnPause();
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The details settings screen expects a URI of the form package:<name>.
        intent.setData(Uri.parse("package:" + packageName));
        startActivityForResult(intent, 0);
    }

    /**
     * Used when the framework recreates the fragment; onCreateDialog restores the rest.
     */
    public fConsume() {
    }

    public fConsume(Plan plan, boolean total, int index) {
        this.plan = plan;
        this.total = total;
        this.index = index;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The plan is saved by its id and looked up again in onCreateDialog, so the plan must
        // still exist in App.settings when the fragment is restored.
        outState.putInt("planId", plan.getId());
        outState.putBoolean("total", total);
        outState.putInt("index", index);
    }

    private class ListAdapter extends HolderAdapter<SpendingSummary> {
        List<SpendingSummary> list;
        /**
         * Sum of spent over all rows, set once in the constructor; onGetView uses it as the
         * denominator for every row's share.
         */
        public long total = 0L;

        public ListAdapter(List<SpendingSummary> list) {
            this.list = list;
            // Sorting here does not depend on total, so it can run before the sum is taken.
            notifyDataSetChanged();
            for (SpendingSummary item : list) {
                total += item.spent;
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public SpendingSummary getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so a row's id changes whenever the list is re-sorted.
            return position;
        }

        @Override
        public int getLayoutId() {
            return R.layout.li_consume;
        }

        @Override
        public void onGetView(int position, boolean isNew) {
            ImageView imgApp = (ImageView) findViewById(R.id.image_app);
            TextView percent = (TextView) findViewById(R.id.percent);
            TextView name = (TextView) findViewById(R.id.name);
            TextView consume = (TextView) findViewById(R.id.consume);
            ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
            net.zalsalio.trafficmeter.utils.Fonts.setFont(getRoot(), "opensans-regular");
            net.zalsalio.trafficmeter.utils.Fonts.setFont(name, "opensans-bold");
            net.zalsalio.trafficmeter.utils.Fonts.setFont(percent, "opensans-semibold");
            SpendingSummary item = getItem(position);
            if (item.uid == 0) {
                imgApp.setImageResource(R.drawable.ic_android_black_36dp);
            } else if (item.applicationInfo == null) {
                imgApp.setImageResource(R.drawable.ic_close_black_36dp);
            } else {
                imgApp.setImageDrawable(packageManager.getApplicationIcon(item.applicationInfo));
            }
            name.setText(item.name);
            consume.setText(Utils.readableFileSize(item.spent));
            // Float share for the text, for example spent 999 of total 1000 gives "99.90%".
            percent.setText(String.format(Locale.US, "%2.2f%%", (item.spent / (total * 1.0f)) * 100f));
            // Integer share for the bar, computed in long arithmetic and truncated, so the same
            // 999 of 1000 gives a progress of 99.
            progress.setProgress((int) ((item.spent * 100) / total));
        }

        @Override
        public void notifyDataSetChanged() {
            // Spinner position 0 sorts by traffic and 1 by name; any other position leaves the
            // current order in place.
            switch (cmbSort.getSelectedItemPosition()) {
                case 0:
                    Collections.sort(list, new Comparator<SpendingSummary>() {
                        @Override
                        public int compare(SpendingSummary lhs, SpendingSummary rhs) {
                            // Descending by spent, so 500 comes before 200; equal amounts compare
                            // as 0, and because Collections.sort is stable they keep their
                            // previous relative order.
                            return (lhs.spent > rhs.spent) ? -1 : (lhs.spent < rhs.spent) ? 1 : 0;
                        }
                    });
                    break;
                case 1:
                    Collections.sort(list, new Comparator<SpendingSummary>() {
                        @Override
                        public int compare(SpendingSummary lhs, SpendingSummary rhs) {
                            // Plain String.compareTo, so the order is case-sensitive, with
                            // uppercase letters before lowercase ones.
                            return lhs.name.toString().compareTo(rhs.name.toString());
                        }
                    });
                    break;
            }
            super.notifyDataSetChanged();
        }
    }
}
