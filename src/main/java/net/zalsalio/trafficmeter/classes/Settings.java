/*
 * Holds the app's plans, the links from widgets to plans, and display options, all stored as one
 * JSON string under the prefSettings key of App.preferences through libGDX Json. load restores the
 * object; on an empty or unreadable string it builds defaults with one monthly main plan and saves
 * them at once. Most mutators call save straight away so the stored copy follows each change, but
 * updatePlans does not.
 */
package net.zalsalio.trafficmeter.classes;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.util.SparseIntArray;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.SerializationException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import net.zalsalio.trafficmeter.App;
import net.zalsalio.trafficmeter.R;

@SuppressLint("UseSparseArrays")
public class Settings{
    private ArrayList<Plan> plans;
    /**
     * The last id handed out; newPlanId increments before returning, so ids start at 1.
     */
    private int nextPlanId;
    public boolean includeZeroEntries;
    public long speedLimit;
    private SparseIntArray widgetLinks;
    public int floatingWindowBgColor;
    public int floatingWindowTextColor;
    public boolean enableNotificationWidget = true;
    public boolean enableFloatingWindow = true;
    /**
     * transient keeps this out of the JSON, so it is true only on a freshly built default object.
     */
    public transient boolean isNew = false;
    public boolean widgetColorSwap = false;
    public int align = 16;

    public Settings(){
        plans = new ArrayList<>();
        widgetLinks = new SparseIntArray();
        nextPlanId = 0;
        includeZeroEntries = true;
        speedLimit = Measure.KB.amount();
        floatingWindowBgColor = App.application.getResources().getColor(R.color.floating_window_fg);
        floatingWindowTextColor = Color.WHITE;
    }

    public void save(){
        Json json = new Json();
        String settings = json.toJson(this);
        // commit writes synchronously before returning.
        App.preferences.edit().putString("prefSettings", settings).commit();
    }

    public static Settings load(){
        final String settings = App.preferences.getString("prefSettings", "");
        Settings s = null;
        if(!settings.isEmpty()){
            try {
                Json json = new Json();
                s = json.fromJson(Settings.class, settings);
            }catch(SerializationException e){
            }
        }
        // An empty string or a parse failure leaves s null here, so the defaults replace the
        // stored string when they are saved.
        if(s == null){
            s = newSettings();
        }
        return s;
    }

    private static Settings newSettings(){
        Settings s = new Settings();
        Plan main = new Plan(App.application.getString(R.string.Montly), 0);
        main.setId(s.newPlanId());
        // Start 0 with a monthly repeat resets on the 1st. The setRepeatInterval call clears
        // nothing here, because the constructor already chose DAY_OF_MONTH.
        main.setStart(0);
        main.setRepeatInterval(Calendar.DAY_OF_MONTH);
        main.setNetworkRestriction(Plan.RESTRICTION_ANY);
        main.setMain(true);
        s.plans.add(main);
        s.save();
        s.isNew = true;
        return s;
    }



    public int newPlanId() {
        nextPlanId++;
        return nextPlanId;
    }

    public void removePlan(int id) {
        // Removes every plan with this id, not just the first one.
        Iterator<Plan> i = plans.iterator();
        while (i.hasNext()) {
            final Plan next = i.next();
            if (next.id == id) {
                i.remove();
            }
        }
        save();
    }

    public void replacePlan(Plan mPlan) {
        // Replaces the first plan with the same id; when nothing matches, the list is unchanged
        // but is still saved.
        for (int i = 0; i < plans.size(); i++) {
            if (plans.get(i).getId() == mPlan.getId()) {
                this.plans.set(i, mPlan);
                break;
            }
        }
        save();
    }

    public void addPlan(Plan mPlan) {
        // -1 is Plan's unassigned id, and any other id is kept as given.
        if (mPlan.id == -1) {
            mPlan.setId(newPlanId());
        }
        this.plans.add(mPlan);
        save();
    }

    public List<Plan> getPlans() {
        // Returns the live list; changes made through it are stored only when a later call saves.
        return plans;
    }

    public void addWidgetLink(int appWidgetId, int planId) {
        widgetLinks.put(appWidgetId, planId);
        save();
    }

    public void removeWidgetLink(int appWidgetId) {
        widgetLinks.delete(appWidgetId);
        save();
    }

    public Plan getPlanById(int id) {
        for (Plan plan : plans) {
            if (plan.getId() == id) {
                return plan;
            }
        }
        return null;
    }

    public Plan getPlanForWidget(int appWidgetId) {
        // SparseIntArray gives 0 for an unlinked widget. newPlanId never returns 0, so such a
        // widget gets null unless some plan's id was set to 0 directly.
        final int id = widgetLinks.get(appWidgetId);
        return getPlanById(id);
    }

    public void setFloatingWindowBgColor(int color) {
        this.floatingWindowBgColor = color;
        save();
    }

    public void setFloatingWindowTextColor(int color) {
        this.floatingWindowTextColor = color;
        save();
    }

    public void setMainPlan(Plan plan) {
        // Clears the flag on every listed plan first, so at most one listed plan is main.
        for(Plan item: plans){
            item.setMain(false);
        }
        plan.setMain(true);
        save();
    }

    public Plan getMainPlan(){
        for(Plan plan: plans){
            if(plan.isMain()){
                return plan;
            }
        }
        return null;
    }

    public void updatePlans() {
        // Lets each plan clear its initial traffic when a new period begins; the changes are not
        // saved here.
        for(Plan plan: plans){
            plan.updateLastStarted();
        }
    }
}
