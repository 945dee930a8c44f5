/*
 * Configures one home screen widget: it reads the widget id from the launch intent, lists the
 * saved plans, and a tap on a plan links the widget to that plan's id in the settings. It then
 * broadcasts BroadcastWidgetUpdates so listeners redraw, and returns RESULT_OK carrying the widget
 * id. The result is set to RESULT_CANCELED first, so backing out or a missing id cancels the
 * widget.
 */
package net.zalsalio.trafficmeter;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import net.zalsalio.trafficmeter.classes.Plan;
import net.zalsalio.trafficmeter.events.BroadcastWidgetUpdates;
import net.zalsalio.trafficmeter.ui.UiView;
import net.zalsalio.trafficmeter.utils.Fonts;
import net.zalsalio.trafficmeter.utils.HolderAdapter;
import net.zalsalio.trafficmeter.utils.UiFiller;

public class WidgetConfiguration extends FragmentActivity {
    @UiView(id = R.id.root)
    private View root;
    @UiView(id = R.id.list)
    private ListView list;
    /**
     * Stays 0 when the intent has no extras, which equals AppWidgetManager.INVALID_APPWIDGET_ID
     * and so ends the activity below.
     */
    private int widgetId;
    @UiView(id = R.id.pick_plan_for_widget)
    private TextView header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_widget_configuration);
        // Set before anything else so every early exit reports the widget as cancelled.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }else {
            // root is assigned here before the views are filled and fonts applied to it.
            UiFiller.setViews(this, root = findViewById(R.id.root), getSupportFragmentManager());
            Fonts.setFont(root, "opensans-regular");
            Fonts.setFont(header, "opensans-bold");

            // The list reads App.settings.getPlans() on each call, so its positions match the
            // plans at the time of the tap.
            list.setAdapter(new HolderAdapter<Plan>() {


                @Override
                public int getCount() {
                    return App.settings.getPlans().size();
                }

                @Override
                public int getLayoutId() {
                    return android.R.layout.simple_list_item_1;
                }

                @Override
                public Plan getItem(int position) {
                    return App.settings.getPlans().get(position);
                }

                @Override
                public void onGetView(int position, boolean isNew) {
                    TextView text = (TextView) findViewById(android.R.id.text1);
                    text.setText(getItem(position).getName());
                    Fonts.setFont(getRoot(), "opensans-regular");
                }
            });
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The link is stored before the broadcast so listeners handling the update can
                    // already find it.
                    App.settings.addWidgetLink(widgetId, ((Plan) parent.getItemAtPosition(position)).getId());
                    App.eventSystem.sendEvent(new BroadcastWidgetUpdates());
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    // The result must carry the widget id so the launcher keeps the widget.
                    setResult(RESULT_OK, resultValue);

                    finish();

                }
            });

        }
    }
}
