/*
 * Describes a traffic plan: a byte limit, a network restriction and a period that repeats monthly,
 * weekly or daily, or is fixed between two stored times. For repeating plans start holds a setting
 * rather than a time, and getStart turns it into the current period's start from the clock on
 * every call; getEnd adds one period to that. The period is split into graph parts of a day or an
 * hour, and the part methods index into it, counting parts in local time. updatePlans in Settings
 * calls updateLastStarted so that the already-consumed traffic is cleared when a new period
 * begins.
 */
package net.zalsalio.trafficmeter.classes;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.zalsalio.trafficmeter.R;
import net.zalsalio.trafficmeter.classes.graph.GraphInterval;
import net.zalsalio.trafficmeter.utils.DateUtils;
import net.zalsalio.trafficmeter.utils.Utils;

@SuppressLint("SimpleDateFormat")
public class Plan{
    /**
     * Values for networkRestriction; RESTRICTION_ANY counts both Wi-Fi and mobile traffic.
     */
    public final static int RESTRICTION_ANY = -1;
    public static final int RESTRICTION_MOBILE_ONLY = 0;
    public static final int RESTRICTION_WIFI_ONLY = 1;

    /**
     * repeatInterval value for a fixed plan; every other value is a Calendar field constant that
     * names the repeat unit.
     */
    public static final int REPEAT_INTERVAL_NONE = -1;


    protected String name;
    /**
     * For fixed plans an epoch-millisecond time; for monthly plans a zero-based day of month; for
     * daily plans an hour of day. Weekly plans ignore it.
     */
    protected long start;
    protected long end;
    protected long limit;
    /**
     * Calendar.DAY_OF_MONTH repeats monthly, DAY_OF_WEEK weekly and HOUR_OF_DAY daily.
     */
    protected int repeatInterval;
    /**
     * Stays null until addPackage is first called.
     */
    protected List<Integer> packages = null;
    protected int networkRestriction;
    /**
     * Traffic counted before tracking began; updateLastStarted sets it to 0 when a new period
     * starts.
     */
    protected long initialTraffic;
    protected boolean immutable;
    protected int id;
    protected boolean showOnWidget;
    protected boolean roamingOnly;
    protected boolean disableInternet;
    protected boolean main;
    /**
     * Graph unit used only when the plan does not repeat.
     */
    protected GraphInterval fixedGraphInterval;
    /**
     * The value of getStart at the last updateLastStarted call; 0 means nothing has been recorded
     * yet.
     */
    protected long lastStart;

    protected static final SimpleDateFormat dateFormatter = new SimpleDateFormat("d MMM");

    public Plan() {
        id = -1;
        limit = 0;
        networkRestriction = RESTRICTION_ANY;
        initialTraffic = 0;
        immutable = false;
        showOnWidget = false;
        // A new plan is monthly, and its start of 0 puts the reset on the 1st.
        repeatInterval = Calendar.DAY_OF_MONTH;
        roamingOnly = false;
        disableInternet = false;
        main = false;
        fixedGraphInterval = GraphInterval.DAY;
        lastStart = 0;
    }

    public Plan(String name, long limitBytes) {
        this();
        this.limit = limitBytes;
        this.name = name;
    }

    public long getStart() {
        Calendar now = Calendar.getInstance();
        Calendar s;
        long ret = start;
        switch (repeatInterval) {
            case REPEAT_INTERVAL_NONE:
                ret = start;
                break;
            case Calendar.DAY_OF_MONTH:
                // Passes start + 1 as the day argument with zero time, so start 0 means the 1st.
                // If that reset is still ahead of now, the previous month's reset is the current
                // one. For example, start 9 seen on the 3rd gives the 10th of last month.
                s = DateUtils.adjust(Calendar.getInstance(Locale.getDefault()), -1, -1, (int) start + 1, 0, 0, 0);
                if (now.before(s)) {
                    s.add(Calendar.MONTH, -1);
                }
                ret = s.getTimeInMillis();
                break;
            case Calendar.HOUR_OF_DAY:
                // Daily plans do the same with start as the reset hour: a reset at 06:00 seen at
                // 02:00 steps back to 06:00 yesterday.
                s = DateUtils.adjust(Calendar.getInstance(), -1, -1, -1, (int) start, 0, 0);                            //получаем начало интервала в timestamp
                if (now.before(s)) {
                    s.add(Calendar.DAY_OF_MONTH, -1);
                }
                ret = s.getTimeInMillis();
                break;
            case Calendar.DAY_OF_WEEK:
                // Takes today's midnight, then steps back dow - 1 days to the week's Sunday
                // (Calendar.SUNDAY is 1). A Wednesday (dow 4) goes back 3 days, and a Sunday stays
                // where it is.
                s = DateUtils.adjust(Calendar.getInstance(Locale.getDefault()), -1, -1, -1, 0, 0, 0);
                CalendarEntry se = new CalendarEntry(s.getTimeInMillis());
                s.add(Calendar.DAY_OF_MONTH, -se.dow+1);
                if (now.before(s)) {
                    s.add(Calendar.DAY_OF_MONTH, -7);
                }
                ret = s.getTimeInMillis();
                break;
        }
        return ret;
    }

    public long getEnd() {
        // Fixed plans end at their stored time. A repeating plan ends one unit after the current
        // start, so its end is the next period's start.
        if (repeatInterval == REPEAT_INTERVAL_NONE) {
            return end;
        }
        long start = getStart();
        Calendar s = Calendar.getInstance();
        s.setTimeInMillis(start);
        switch (repeatInterval) {
            case Calendar.DAY_OF_MONTH:
                s.add(Calendar.MONTH, 1);
                break;
            case Calendar.HOUR_OF_DAY:
                s.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case Calendar.DAY_OF_WEEK:
                s.add(Calendar.WEEK_OF_YEAR, 1);
                break;
        }
        return s.getTimeInMillis();
    }

    public boolean isRepeatable() {
        return repeatInterval != REPEAT_INTERVAL_NONE;
    }


    public void setStart(long start) {

        this.start = start;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setRepeatInterval(int repeatInterval) {
        // start means something different for each interval, so changing the interval clears start
        // and end rather than reading the old value under the new unit.
        if(this.repeatInterval != repeatInterval){
            this.start = 0;
            this.end = 0;
        }

        this.repeatInterval = repeatInterval;
    }

    public int getRepeatInterval() {
        return repeatInterval;
    }

    /**
     * Returns this so calls can be chained.
     */
    public Plan addPackage(int packageId) {
        if (this.packages == null) {
            this.packages = new ArrayList<>();
        }
        this.packages.add(packageId);
        return this;
    }

    /**
     * Returns null when no package has been added.
     */
    public List<Integer> getPackages() {
        return this.packages;
    }

    public long getLimit() {
        return this.limit;
    }

    public final Date getStartDate() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(getStart());
        return c.getTime();
    }

    public final Date getEndDate() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(getEnd());
        return c.getTime();
    }

    @Override
    public String toString() {
        // Locale.US keeps the number format fixed; the dates still go through dateFormatter with
        // the default locale.
        return String.format(Locale.US, "[%d] %s | %s-%s | %s%s",
                id,
                name,
                dateFormatter.format(getStartDate()),
                dateFormatter.format(getEndDate()),
                Utils.readableFileSize(limit),
                main ? " | Основной" : ""
        );
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public void setName(String label) {
        name = label;
    }

    public String getName() {
        return name;
    }

    public int getNetworkRestriction() {
        return networkRestriction;
    }

    public void setNetworkRestriction(int networkRestriction) {
        this.networkRestriction = networkRestriction;
    }

    /**
     * Reads the same field as getInitialTraffic.
     */
    public long getAlreadyConsumedTraffic() {
        return initialTraffic;
    }

    public void setAlreadyConsumedTraffic(long alreadyConsumedTraffic) {
        initialTraffic = alreadyConsumedTraffic;
    }

    /**
     * Whole graph intervals in the current period, measured in local time so that a clock change
     * moves no part. A 30-day month graphed by DAY gives 30.
     */
    public int getPartsCount() {
        // Uses the current period from getStart and getEnd, so the count can change from one
        // period to the next; a weekly plan graphed by DAY gives 7.
        long start = getStart();
        long end = getEnd();
        GraphInterval gi = getGraphInterval();

        return (int)((localTime(end) - localTime(start))/gi.msec());
    }

    /** The instant as local wall-clock milliseconds, so that spans between two count calendar time. */
    private static long localTime(long time) {
        // getOffset includes daylight saving at that instant, so two times on either side of a
        // clock change still differ by whole local days.
        return time + TimeZone.getDefault().getOffset(time);
    }

    /**
     * Zero-based graph interval that contains now, in local time like getPartsCount. 50 hours into
     * an HOUR-graphed period gives 2.
     */
    public int getCurrentPartIdx() {
        long now = System.currentTimeMillis();
        GraphInterval gi = getGraphInterval();
        long start = getStart();

        long diff = localTime(now) - localTime(start);

        // Integer division truncates, so every moment inside a part gives that part's index.
        return (int) (diff/gi.msec());
    }

    public boolean isImmutable() {
        return immutable;
    }

    public void setImmutable(boolean immutable) {
        this.immutable = immutable;
    }

    public Calendar getStartCalendar() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(getStart());
        return DateUtils.trimTime(c);
    }

    public Calendar getEndCalendar() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(getEnd());
        return DateUtils.trimTime(c);
    }

    public int getNetworkRestrictionText() {
        // Any value other than RESTRICTION_ANY and RESTRICTION_MOBILE_ONLY reads as Wi-Fi only.
        return networkRestriction == RESTRICTION_ANY ? R.string.WifiMobile : networkRestriction == RESTRICTION_MOBILE_ONLY ? R.string.Mobileonly : R.string.Wifionly;
    }

    public int getIntervalTextId() {
        // Text for the graph unit: monthly and weekly plans chart by day and daily plans by hour,
        // while fixed plans and other values get the Fixed text.
        switch (repeatInterval) {
            case Calendar.WEEK_OF_YEAR:
                return R.string.Week;
            case Calendar.DAY_OF_MONTH:
            case Calendar.DAY_OF_WEEK:
                return R.string.Day;
            case Calendar.HOUR_OF_DAY:
                return R.string.Hour;
            default:
                return R.string.Fixed;
        }
    }

    public GraphInterval getGraphInterval() {
        GraphInterval interval;
        // Fixed plans are first mapped by getActualRepeatInterval, so they reach HOUR or DAY
        // through these cases; the default branch runs only for repeat values outside the three
        // repeat units.
        switch (getActualRepeatInterval()) {
            case Calendar.DAY_OF_WEEK:
            case Calendar.DAY_OF_MONTH:
                interval = GraphInterval.DAY;
                break;
            case Calendar.HOUR_OF_DAY:
                interval = GraphInterval.HOUR;
                break;
            default:
                interval = fixedGraphInterval;
                break;
        }
        return interval;
    }

    /**
     * Current graph part: today at midnight, or the current hour. Fixed plans use the stored
     * start.
     */
    public long getPartStart() {
        long start;
        // Switches on repeatInterval itself, so a fixed plan takes the default branch and its
        // whole stored range counts as one part.
        switch (repeatInterval) {
            case Calendar.DAY_OF_MONTH:
            case Calendar.DAY_OF_WEEK:
                start = DateUtils.adjust(Calendar.getInstance(), -1, -1, -1, 0, 0, 0).getTimeInMillis();
                break;
            case Calendar.HOUR_OF_DAY:
                start = DateUtils.adjust(Calendar.getInstance(), -1, -1, -1, -1, 0, 0).getTimeInMillis();
                break;
            default:
                start = this.start;
        }
        return start;
    }

    /**
     * Repeating plans add one day or one hour to getPartStart, while fixed plans return the stored
     * end.
     */
    public long getPartEnd() {
        long start = getPartStart();
        long end;
        switch (repeatInterval) {
            case Calendar.DAY_OF_MONTH:
            case Calendar.DAY_OF_WEEK:
                end = start+GraphInterval.DAY.msec();
                break;
            case Calendar.HOUR_OF_DAY:
                end = start+GraphInterval.HOUR.msec();
                break;
            default:
                end = this.end;
        }
        return end;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isShowOnWidget() {
        return showOnWidget;
    }

    /**
     * Label for the current part: hours count from 0 like a clock and days count from 1 like a
     * date, so index 0 of a monthly plan shows as 1.
     */
    public int getPartName() {
        return repeatInterval == Calendar.HOUR_OF_DAY ? getCurrentPartIdx() : getCurrentPartIdx() + 1;
    }
    public String getHintName(){
        // Builds an English hint from the period word and, for restricted plans, the network.
        // RESTRICTION_ANY adds nothing, and an interval not listed leaves the period word empty.
        String text = "";
        switch (repeatInterval){
            case Calendar.DAY_OF_MONTH:
                text += "Montly";
                break;

            case Calendar.HOUR_OF_DAY:
                text += "Daily";
                break;
            case Calendar.DAY_OF_WEEK:
                text += "Weekly";
                break;
            case REPEAT_INTERVAL_NONE:
                text += "Fixed";
                break;

        }
        switch (networkRestriction){
            case RESTRICTION_MOBILE_ONLY:
                text += " mobile";
                break;
            case RESTRICTION_WIFI_ONLY:
                text+=" wifi";
                break;
        }
        return text;
    }

    public int getRepeatIntervalIdx() {
        // Maps monthly, weekly and daily to 0, 1 and 2; fixed plans and every other value give 3.
        switch(repeatInterval){
            case Calendar.DAY_OF_MONTH:
                return 0;
            case Calendar.DAY_OF_WEEK:
                return 1;
            case Calendar.HOUR_OF_DAY:
                return 2;
        }
        return 3;
    }

    public long getInitialTraffic() {
        return initialTraffic;
    }

    public void setInitialTraffic(long initialTraffic) {
        this.initialTraffic = initialTraffic;
    }

    public boolean isRoamingOnly() {
        return roamingOnly;
    }

    public void setRoamingOnly(boolean roamingOnly) {
        this.roamingOnly = roamingOnly;
    }

    public boolean isDisableInternet() {
        return disableInternet;
    }

    public void setDisableInternet(boolean disableInternet) {
        this.disableInternet = disableInternet;
    }

    public Plan copy(){
        Plan plan = new Plan();
        plan.id = id;
        plan.limit = limit;
        plan.name = name;
        plan.networkRestriction = networkRestriction;
        plan.initialTraffic = initialTraffic;
        plan.immutable = immutable;
        plan.showOnWidget = showOnWidget;
        plan.start = start;
        plan.end = end;
        plan.repeatInterval = repeatInterval;
        plan.roamingOnly = roamingOnly;
        plan.disableInternet = disableInternet;
        plan.main = main;
        // The package list goes into a new list, so adding to the copy leaves this plan's list
        // unchanged; a null list stays null.
        if(packages != null){
            plan.packages = new ArrayList<>();
            plan.packages.addAll(packages);
        }
        return plan;
    }

    /**
     * Raw stored start and end, unlike getStart and getEnd, which compute the current period.
     */
    public long getStartValue(){
        return start;
    }
    public long getEndValue(){
        return end;
    }

    /**
     * Gives fixed plans a repeat unit that matches their graph interval: HOUR becomes HOUR_OF_DAY
     * and anything else DAY_OF_MONTH, so the part methods can treat them like repeating plans.
     */
    private int getActualRepeatInterval(){
        int interval = repeatInterval;
        if(interval == REPEAT_INTERVAL_NONE){
            switch (fixedGraphInterval){
                case HOUR:
                    interval = Calendar.HOUR_OF_DAY;
                    break;
                default:
                    interval = Calendar.DAY_OF_MONTH;
                    break;
            }
        }
        return interval;
    }

    public long getPartStartTime(int index) {
        //находим начало первого периода
        long start = getStart();

        // Adds whole fixed-length parts to the period start: index 3 of a monthly plan is start
        // plus three days in milliseconds.
        switch (getActualRepeatInterval()){
            case Calendar.DAY_OF_MONTH:
            case Calendar.DAY_OF_WEEK:
                start += ((long) GraphInterval.DAY.msec() * index);
                break;
            case Calendar.HOUR_OF_DAY:
                start += (GraphInterval.HOUR.msec() * index);
                break;
            default:
                // Reached only when repeatInterval holds a value other than NONE and the three
                // repeat units.
                throw new IllegalArgumentException("No graph interval defined");
        }
        return start;
    }

    public long getPartEndTime(int index) {
        // Each part ends one unit after it starts, so the end of part i equals the start of part i
        // + 1.
        long end = getPartStartTime(index);
        switch (getActualRepeatInterval()){
            case Calendar.DAY_OF_MONTH:
            case Calendar.DAY_OF_WEEK:
                end += (GraphInterval.DAY.msec());
                break;
            case Calendar.HOUR_OF_DAY:
                end += (GraphInterval.HOUR.msec());
                break;
            default:
                throw new IllegalArgumentException("No graph interval defined");
        }
        return end;
    }

    /**
     * Uses the same labels as getPartName() but for any position, and here fixed plans follow
     * their graph interval.
     */
    public int getPartName(int pos) {
        switch (getActualRepeatInterval()){
            case Calendar.HOUR_OF_DAY:
                return pos;
            default:
                return pos+1;
        }
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public boolean isMain() {
        return main;
    }

    public GraphInterval getFixedGraphInterval() {
        return fixedGraphInterval;
    }

    public void setFixedGraphInterval(GraphInterval fixedGraphInterval) {
        this.fixedGraphInterval = fixedGraphInterval;
    }

    public void updateLastStarted() {

        // The first call only records the current start, so traffic entered before it is kept.
        if(lastStart == 0){
            lastStart = getStart();
        }
        long currentStart = getStart();
        // A later start means a new period has begun; initialTraffic belonged to the old period
        // and is cleared. For example, a monthly plan that resets on the 1st, checked on the 2nd
        // of the next month, moves lastStart forward and zeroes initialTraffic.
        if(currentStart > lastStart){
            initialTraffic = 0;
            lastStart = currentStart;
        }
    }
}
