/*
 * Runs the settings dialog. It copies the current values from App.settings into working fields and
 * views, lets the user change the floating-window colors, widget options, text alignment and a
 * speed limit, and writes them back only when Save is pressed. onCreateDialog inflates the layout,
 * binds the views and calls onAfterInflate, which fills the views and wires their listeners. The
 * same dialog also imports or exports the database through App.externalJson on AsyncTasks behind
 * progress dialogs, and can delete records older than one month. After each of these,
 * updateDatabaseFile refreshes the import button and the file label.
 */
package net.zalsalio.trafficmeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

import net.zalsalio.trafficmeter.classes.Measure;
import net.zalsalio.trafficmeter.database.TrafficDatabase;
import net.zalsalio.trafficmeter.events.BroadcastWidgetUpdates;
import net.zalsalio.trafficmeter.ui.SupportFragment;
import net.zalsalio.trafficmeter.ui.UiView;
import net.zalsalio.trafficmeter.utils.Fonts;
import net.zalsalio.trafficmeter.utils.Utils;

public class fSettings extends SupportFragment {
    @UiView(id = R.id.img_float_text_color) ImageView imgFloatingTextColor;
    @UiView(id = R.id.img_float_bg_color) ImageView imgFloatingBgColor;
    @UiView(id = R.id.frame_bg_color) View floatingBgColor;
    @UiView(id = R.id.frame_text_color) View floatingTextColor;
    @UiView(id = R.id.pnl_floating_widget) View pnlFloatingWidget;
    @UiView(id = R.id.chk_floating_widget) CheckBox chkFloatingWidget;
    @UiView(id = R.id.chk_notification_widget) CheckBox chkNotificationWidget;
    @UiView(id = R.id.filename) TextView lblFileName;
    @UiView(id = R.id.btn_clean) TextView btnClean;
    @UiView(id = R.id.lbl_example) TextView lblExample;
    @UiView(id = R.id.btn_import) View btnImport;
    @UiView(id = R.id.btn_export) View btnExport;
    @UiView(id = R.id.chk_swap_colors) CheckBox chkWidgetColorSwap;
    @UiView(id = R.id.rad_left) public RadioButton radLeft;
    @UiView(id = R.id.rad_center) public RadioButton radCenter;
    @UiView(id = R.id.rad_right) public RadioButton radRight;
    @UiView(id = R.id.radioGroup1) public RadioGroup radGroup;
    @UiView(id = R.id.edt_speed_limit) public EditText edtSpeedLimit;

    /**
     * Working copies of the settings, loaded in onAfterInflate. Only floatingBg and floatingText
     * reach App.settings through these fields; save reads the other values straight from the
     * checkboxes and radio group.
     */
    public int floatingBg;
    public int floatingText;
    public boolean showNotification;
    public boolean showFloating;
    public boolean widgetColorSwap;
    public int align;

    @Override
    public int getLayoutId() {
        return R.layout.f_settings;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // root is inflated with no parent because the AlertDialog holds it. The views are bound
        // and filled before builder.setView, so the dialog opens showing the loaded values.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        root = getActivity().getLayoutInflater().inflate(getLayoutId(), null);
        setViews();
        Fonts.setFont(root, "opensans-regular");
        // onAfterInflate uses the bound view fields, so it must run after setViews.
        onAfterInflate();
        builder.setView(root);
        builder.setPositiveButton(getString(R.string.Save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                save();
            }
        });
        // Cancel has no listener, so the dialog just closes. The working fields and views are
        // dropped, and App.settings is left as it was.
        builder.setNegativeButton(getString(R.string.Cancel), null);
        return builder.create();
    }

    @Override
    protected void onAfterInflate() {
        floatingBg = App.settings.floatingWindowBgColor;
        floatingText = App.settings.floatingWindowTextColor;
        showNotification = App.settings.enableNotificationWidget;
        showFloating = App.settings.enableFloatingWindow;
        widgetColorSwap = App.settings.widgetColorSwap;
        align = App.settings.align;

        imgFloatingBgColor.setBackgroundColor(floatingBg);
        imgFloatingTextColor.setBackgroundColor(floatingText);

        floatingBgColor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker opens on the current working color. A pick changes only the field,
                // its swatch and the preview; App.settings changes only on Save. Cancelling
                // changes nothing.
                fColorPicker dialog = new fColorPicker(new fColorPicker.IOnColorPickerListener() {

                    @Override
                    public void onColorPicked(int color) {
                        floatingBg = color;
                        imgFloatingBgColor.setBackgroundColor(color);
                        updateTextExample();
                    }

                    @Override
                    public void onCancelled() {
                    }
                },
                        floatingBg);
                dialog.show(getChildFragmentManager(), getTag());
            }
        });

        floatingTextColor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fColorPicker dialog = new fColorPicker(new fColorPicker.IOnColorPickerListener() {

                    @Override
                    public void onColorPicked(int color) {
                        floatingText = color;
                        imgFloatingTextColor.setBackgroundColor(color);
                        updateTextExample();
                    }

                    @Override
                    public void onCancelled() {

                    }
                },
                        floatingText);
                dialog.show(getChildFragmentManager(), getTag());
            }
        });

        // Import is offered only while the export file exists. updateDatabaseFile repeats this
        // check after each import, export or cleanup.
        btnImport.setEnabled(App.externalJson.exists());
        btnImport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.Importing_data_can_be_very_long_continue)
                        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                final ProgressDialog pg = new ProgressDialog(getActivity());
                                pg.setIndeterminate(true);
                                pg.setMessage(getString(R.string.Importing_data));
                                // The import progress dialog can't be cancelled, so it stays up
                                // until onPostExecute dismisses it.
                                pg.setCancelable(false);
                                pg.show();

                                new AsyncTask<Void, Void, Void>() {
                                    int maximum;
                                    int position;

                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        // This runs on the background thread. The callback stores
                                        // its values in maximum and position, and onProgressUpdate
                                        // reads them later on the main thread.
                                        App.database._import(App.externalJson, new TrafficDatabase.IOnProgress() {

                                            @Override
                                            public void onProgress(int current, int max) {
                                                maximum = max;
                                                position = current;

                                                // Progress is published only at multiples of 1000
                                                // and at the end, which keeps the number of UI
                                                // updates low. With max 2500, the message changes at
                                                // 1000, 2000 and 2500, and also at 0 if the callback
                                                // reports it.
                                                if (position == max || (position % 1000) == 0)
                                                    publishProgress();
                                            }
                                        });
                                        return null;
                                    }

                                    protected void onProgressUpdate(Void... values) {
                                        // Once position equals maximum, every item has been read
                                        // and the remaining work is the write. The message then
                                        // switches from the count to the saving text.
                                        if (position == maximum)
                                            pg.setMessage(getString(R.string.Saving_to_database));
                                        else
                                            pg.setMessage(getString(R.string.Importing_data) + "\n" + position + "/" + maximum);
                                        super.onProgressUpdate(values);
                                    }

                                    protected void onPostExecute(Void result) {
                                        Toast.makeText(getActivity(),
                                                getString(R.string.Data_import_completed),
                                                Toast.LENGTH_SHORT).show();
                                        pg.dismiss();
                                        // The file label and import button are refreshed here, on
                                        // the main thread, after the import has returned.
                                        updateDatabaseFile();
                                    }
                                }.execute();
                            }
                        }).setNegativeButton(R.string.No, null).show();
            }
        });

        btnExport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.Exporting_data_can_be_very_long_continue)
                        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                final ProgressDialog pg = new ProgressDialog(getActivity());
                                // The task is created before the progress dialog is set up because
                                // the cancel listener below needs a final reference to it.
                                final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                                    int maximum;
                                    int position;

                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        App.database._export(App.externalJson, new TrafficDatabase.IOnProgress() {

                                            @Override
                                            public void onProgress(int current, int max) {
                                                maximum = max;
                                                position = current;

                                                // This uses the same 1000-item rule as the import,
                                                // so a long export updates its message only every
                                                // thousand items and once at the end.
                                                if (position == max || (position % 1000) == 0)
                                                    publishProgress();
                                            }
                                        });
                                        return null;
                                    }

                                    protected void onProgressUpdate(Void... values) {
                                        // Reaching maximum means every item has been gathered, so
                                        // the message changes to the disk-writing text for the
                                        // last step.
                                        if (position == maximum)
                                            pg.setMessage(getString(R.string.Writing_to_disk));
                                        else
                                            pg.setMessage(getString(R.string.Exporting_data) + "\n" + position + "/" + maximum);
                                        super.onProgressUpdate(values);
                                    }

                                    protected void onPostExecute(Void result) {
                                        Toast.makeText(getActivity(),
                                                getString(R.string.Data_export_completed),
                                                Toast.LENGTH_SHORT).show();
                                        pg.dismiss();
                                        updateDatabaseFile();
                                    }
                                };
                                pg.setIndeterminate(true);
                                pg.setMessage(getString(R.string.Exporting_data));
                                // Unlike the import, the export can be cancelled with back or an
                                // outside touch.
                                pg.setCancelable(true);
                                pg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // cancel(true) interrupts the worker thread. A cancelled
                                        // AsyncTask calls onCancelled instead of onPostExecute, so
                                        // the completion toast and the label refresh are skipped,
                                        // and the cancel has already closed the dialog.
                                        task.cancel(true);
                                        Toast.makeText(getActivity(),
                                                R.string.Data_export_cancelled,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                                pg.show();
                                task.execute();
                            }
                        }).setNegativeButton(R.string.No, null).show();
            }
        });

        // The checkboxes start from the loaded values. Only the floating one has a listener; the
        // other two are read only in save.
        chkWidgetColorSwap.setChecked(widgetColorSwap);
        chkNotificationWidget.setChecked(showNotification);
        chkFloatingWidget.setChecked(showFloating);

        chkFloatingWidget.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showFloating = chkFloatingWidget.isChecked();
                // The panel is shown or hidden at once, so the color options appear only while the
                // floating window is checked. The choice is stored only on Save.
                updateFloatingWidget();
            }
        });

        btnClean.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.Database_clean_conf);

                builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cutoff is the same moment one calendar month earlier. Run on 31
                        // March, Calendar.add clamps it to the last day of February. Records whose
                        // _id is below that millisecond value are deleted, so _id is compared as a
                        // time.
                        Calendar c = Calendar.getInstance();
                        c.add(Calendar.MONTH, -1);
                        App.database.getDatabase().execSQL("delete from `records` where _id < " + c.getTimeInMillis());
                        // VACUUM rebuilds the database file so that the space freed by the delete
                        // is given back. Like the delete, it runs on the main thread while the
                        // dialog waits.
                        App.database.getDatabase().execSQL("VACUUM");
                        Toast.makeText(getActivity(), R.string.Done, Toast.LENGTH_SHORT).show();
                        updateDatabaseFile();
                    }
                });
                builder.setNegativeButton(R.string.No, null);

                builder.show();
            }
        });

        // stored alignment codes: 1 = center, 8 = left, 16 = right
        switch (align) {
            // A stored value other than these three codes leaves no button checked. save then
            // matches no case and keeps the old align.
            case 1:
                radGroup.check(R.id.rad_center);
                break;
            case 8:
                radGroup.check(R.id.rad_left);
                break;
            case 16:
                radGroup.check(R.id.rad_right);
                break;
        }
        // These calls show the loaded state in the file label, the panel and the preview. The
        // listeners react only to later user changes.
        updateDatabaseFile();
        updateFloatingWidget();
        updateTextExample();

        // The stored limit is a multiple of Measure.KB.amount() and is shown in those units. The
        // integer division drops any remainder, e.g. 5 * amount + 1 shows "5".
        edtSpeedLimit.setText((App.settings.speedLimit / Measure.KB.amount())+"");
    }

    private void updateFloatingWidget() {
        // GONE, unlike INVISIBLE, frees the panel's space in the layout.
        pnlFloatingWidget.setVisibility(showFloating ? View.VISIBLE : View.GONE);
    }

    private void updateDatabaseFile() {
        btnImport.setEnabled(App.externalJson.exists());
        // Locale.US keeps the format the same on every device locale. The label shows the readable
        // size in parentheses, followed by the path.
        lblFileName.setText(String.format(Locale.US, "(%s) %s", Utils.readableFileSize(App.externalJson.length()), App.externalJson.getPath()));
    }

    private void updateTextExample() {
        // The preview uses the working colors, not the saved ones, so a picked pair can be seen
        // before Save.
        lblExample.setTextColor(floatingText);
        lblExample.setBackgroundColor(floatingBg);
    }

    private void save() {
        // Empty, non-numeric or too large text stores a limit of 0, as fPlan does for its limit.
        try {
            App.settings.speedLimit = Integer.valueOf(edtSpeedLimit.getText().toString()) * Measure.KB.amount();
        } catch (NumberFormatException e) {
            App.settings.speedLimit = 0;
        }
        // This reads the checkbox itself rather than showFloating; both are kept equal by the
        // click listener.
        App.settings.enableFloatingWindow = chkFloatingWidget.isChecked();
        App.settings.enableNotificationWidget = chkNotificationWidget.isChecked();
        App.settings.floatingWindowBgColor = floatingBg;
        App.settings.floatingWindowTextColor = floatingText;
        App.settings.widgetColorSwap = chkWidgetColorSwap.isChecked();
        // With no button checked, getCheckedRadioButtonId returns -1. No case matches, and
        // App.settings.align keeps its previous value.
        switch (radGroup.getCheckedRadioButtonId()) {
            case R.id.rad_center:
                App.settings.align = 1;
                break;
            case R.id.rad_left:
                App.settings.align = 8;
                break;
            case R.id.rad_right:
                App.settings.align = 16;
                break;
        }
        // settings.save() runs before the event is sent, so anything that reacts to
        // BroadcastWidgetUpdates finds the new values already in App.settings.
        App.settings.save();
        App.eventSystem.sendEvent(new BroadcastWidgetUpdates());
    }
}
