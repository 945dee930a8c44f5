/*
 * Renders a traffic plan's usage into a home-screen widget and an ongoing notification. update
 * works out the current and overall consumption, the remaining allowance and the per-part share,
 * then hands these to setRemoteViews for each RemoteViews it builds. setRemoteViews fills in the
 * plan name, the network icons and the click broadcasts, and calls updateData twice: once for the
 * current part and once for the whole plan. Both the widget and the notification get the same
 * computed numbers.
 */
package net.zalsalio.trafficmeter.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Locale;

import net.zalsalio.trafficmeter.App;
import net.zalsalio.trafficmeter.R;
import net.zalsalio.trafficmeter.classes.Plan;
import net.zalsalio.trafficmeter.classes.graph.QueryBuilder;
import net.zalsalio.trafficmeter.services.BackgroundService;
import net.zalsalio.trafficmeter.services.ClickEventsReceiver;

public class WidgetUpdater {

    /**
     * Used both to cancel and to post the notification, so each new post replaces the previous one
     * instead of stacking.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * When id is INVALID_APPWIDGET_ID, no widget is drawn, and only the notification path can run.
     * A null plan leaves all numbers at 0, and the views show the no-plan label.
     */
    public static void update(int id, Plan plan, AppWidgetManager appWidgetManager, BackgroundService service) {

        // The notification is cancelled when it is turned off; the block at the end posts nothing
        // in that case.
        if (!App.settings.enableNotificationWidget) {
            App.notificationManager.cancel(NOTIFICATION_ID);
        }

        long currentConsumption = 0;
        long overallConsumption = 0;
        long overall_left_traffic = 0;
        long left_traffic_per_day = 0;

        if (plan != null) {
            currentConsumption = QueryBuilder.getCurrentConsumption(plan);
            overallConsumption = QueryBuilder.getOverallConsumption(plan);
            // This goes negative once the limit is exceeded. setRemoteViews clamps the per-part value
            // to 0 for that case.
            overall_left_traffic = plan.getLimit() - overallConsumption;
            int part_count = plan.getPartsCount();
            int current_part_index = plan.getCurrentPartIdx();
            long remaining_parts = part_count - current_part_index;
            // Integer division spreads what is left evenly over the parts not yet finished. For
            // example, a limit of 10 GB with 4 GB used leaves 6 GB; with 30 parts at index 24 that
            // is 6 parts, so 1 GB each.
            left_traffic_per_day = overall_left_traffic / remaining_parts;
        }

        if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
            RemoteViews remoteViews = new RemoteViews(App.application.getPackageName(),
                    !App.settings.widgetColorSwap ? R.layout.widget_layout : R.layout.widget_layout_inverted);
            setRemoteViews(plan, remoteViews, currentConsumption, overallConsumption, overall_left_traffic, left_traffic_per_day, service);
            appWidgetManager.updateAppWidget(id, remoteViews);
        }

        // The first non-null plan to arrive becomes the main plan when none is set yet.
        if (App.settings.getMainPlan() == null && plan != null) {
            App.settings.setMainPlan(plan);
        }

        if (plan != null && plan.isMain() && App.settings.enableNotificationWidget) {
            RemoteViews remoteViews = new RemoteViews(App.application.getPackageName(),
                    App.settings.widgetColorSwap ? R.layout.notification_layout_inverted : R.layout.notification_layout);

            setRemoteViews(plan, remoteViews, currentConsumption, overallConsumption, overall_left_traffic, left_traffic_per_day, service);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(service);
            builder.setSmallIcon(R.drawable.icon_transp);
            builder.setContent(remoteViews);
            builder.setPriority(Notification.PRIORITY_MIN);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);

            // Ongoing notifications can't be swiped away by the user.
            builder.setOngoing(true);
            Notification notification = builder.build();
            App.notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Switches between the no-plan label and the data views. For a real plan it wires three
     * broadcasts carrying the plan id, picks the icons from the network restriction, and fills the
     * current-part and total rows.
     */
    private static void setRemoteViews(Plan plan, RemoteViews remoteViews, long currentConsumption, long overallConsumption, long overall_left_traffic, long left_traffic_per_day, BackgroundService service) {
        if (plan == null) {
            remoteViews.setViewVisibility(R.id.data_items, View.GONE);
            remoteViews.setViewVisibility(R.id.data_transfer, View.GONE);
            remoteViews.setViewVisibility(R.id.lbl_no_plan, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.data_items, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.data_transfer, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.lbl_no_plan, View.GONE);

            Intent wifiIntent = new Intent(ClickEventsReceiver.ACTION_CLICK_WIFI);
            wifiIntent.putExtra(App.INTENT_DATA_PLAN_ID, plan.getId());
            // The request code is the plan id, so each plan keeps its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing one. The three intents
            // differ by action, so they don't overwrite each other.
            PendingIntent wifiClickPendingIntent = PendingIntent.getBroadcast(service, plan.getId(), wifiIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent mobileIntent = new Intent(ClickEventsReceiver.ACTION_CLICK_MOBILE);
            mobileIntent.putExtra(App.INTENT_DATA_PLAN_ID, plan.getId());
            PendingIntent mobileClickPendingIntent = PendingIntent.getBroadcast(service, plan.getId(), mobileIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent clickIntent = new Intent(ClickEventsReceiver.ACTION_CLICK_WIDGET);
            clickIntent.putExtra(App.INTENT_DATA_PLAN_ID, plan.getId());
            PendingIntent widgetsClickPendingIntent = PendingIntent.getBroadcast(service, plan.getId(), clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            remoteViews.setOnClickPendingIntent(R.id.data_items, widgetsClickPendingIntent);

            remoteViews.setViewVisibility(R.id.data_transfer, plan == null ? View.GONE : View.VISIBLE);
            remoteViews.setTextViewText(R.id.plan_name, plan.getName());
            // network restriction: -1 any network, 0 mobile only, otherwise wifi only
            int imageId;
            if (plan.getNetworkRestriction() == Plan.RESTRICTION_ANY) {
                // Resource 0 leaves the type image empty for plans that allow any network.
                imageId = 0;
            } else if (plan.getNetworkRestriction() == Plan.RESTRICTION_MOBILE_ONLY) {
                imageId = R.drawable.ic_signal_cellular_4_bar_black_36dp;
            } else {
                imageId = R.drawable.ic_wifi_black_36dp;
            }
            remoteViews.setImageViewResource(R.id.image_type, imageId);
            boolean wifiEnabled = service.isWifiConnected();
            // The mobile button is hidden only for wifi-only plans, and the wifi button only for
            // mobile-only plans; plans for any network show both.
            remoteViews.setViewVisibility(R.id.btn_data, (plan.getNetworkRestriction() == Plan.RESTRICTION_WIFI_ONLY) ? View.GONE : View.VISIBLE);
            // The mobile icon shows as enabled only when wifi is not connected and mobile is.
            remoteViews.setImageViewResource(R.id.btn_data, service.isWifiConnected() ? R.drawable.mobile_disabled : service.isMobileConnected() ? R.drawable.mobile_enabled : R.drawable.mobile_disabled);

            remoteViews.setViewVisibility(R.id.btn_wifi, (plan.getNetworkRestriction() == Plan.RESTRICTION_MOBILE_ONLY) ? View.GONE : View.VISIBLE);
            remoteViews.setImageViewResource(R.id.btn_wifi, wifiEnabled ? R.drawable.wifi_enabled : R.drawable.wifi_disabled);

            remoteViews.setOnClickPendingIntent(R.id.btn_wifi, wifiClickPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.btn_data, mobileClickPendingIntent);


            String rowName = service.getResources().getString(plan.getIntervalTextId());
            int intervalPosition = plan.getPartName();

            remoteViews.setTextViewText(R.id.part_name, rowName + " " + intervalPosition);

            // The per-part allowance is clamped at 0, so an exhausted plan takes the limit ≤ 0
            // branch of updateData: "0B" left, a hidden bar and the overflow colour.
            updateData(Math.max(0, left_traffic_per_day), currentConsumption, R.id.part_spent, R.id.part_left, R.id.progress_part, remoteViews, service);
            updateData(plan.getLimit(), overallConsumption, R.id.total_spent, R.id.total_left, R.id.total_progress, remoteViews, service);

            remoteViews.setTextViewText(R.id.consumption, service.getString(R.string.Consumed));
            remoteViews.setTextViewText(R.id.plan_remaining, service.getResources().getString(R.string.Remaining));
        }
    }

    /**
     * Treats limit as the allowance and spent as usage for one row. It sets the left text and the
     * progress bar, then replaces the spent text with a coloured "spent outof limit" line.
     */
    private static void updateData(long limit, long spent, int id_spent, int id_left, int id_progress, RemoteViews remoteViews, BackgroundService service) {

        remoteViews.setTextViewText(id_spent, Utils.readableFileSize(spent));

        int color = service.getResources().getColor(R.color.traffic_normal);

        if (limit > 0) {
            remoteViews.setTextViewText(id_left, Utils.readableFileSize((limit - spent)));
        } else {
            remoteViews.setTextViewText(id_left, "0B");
        }

        if (limit > 0) {
            remoteViews.setViewVisibility(id_progress, View.VISIBLE);
            // Percentage of the limit used; for example, 50 MB of 200 MB gives 25.
            float progress = spent / (limit * 1f) * 100;
            if (progress > 100) {
                // Over the limit, the bar's max becomes the percentage, the primary stays at 100
                // and the secondary fills to the percentage. For example, 150 MB of 100 MB gives
                // max 150, primary 100 and secondary 150, so the excess shows as the secondary
                // part.
                remoteViews.setProgressBar(id_progress, (int) Math.max(100f, progress), 100, false);
                remoteViews.setInt(id_progress, "setSecondaryProgress", (int) progress);
                color = service.getResources().getColor(R.color.traffic_overflow);
            } else {
                remoteViews.setProgressBar(id_progress, 100, (int) progress, false);
                remoteViews.setInt(id_progress, "setSecondaryProgress", 0);
            }
        } else {
            color = service.getResources().getColor(R.color.traffic_overflow);
            remoteViews.setViewVisibility(id_progress, View.INVISIBLE);
        }

        // Locale.US keeps the colour int in plain ASCII digits whatever the device locale. Only
        // the spent amount is wrapped in the font colour.
        String _html = String.format(Locale.US, "<font color='%d'>%s</font> %s %s", color, Utils.readableFileSize(spent), service.getString(R.string.outof), Utils.readableFileSize(limit));
        Spanned html = Html.fromHtml(_html);

        // This overwrites the plain text set at the start of the method with the formatted
        // version.
        remoteViews.setTextViewText(id_spent, html);
    }


}
