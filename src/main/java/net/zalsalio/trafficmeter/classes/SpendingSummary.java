/*
 * Bytes spent per app uid, filled through the column mapping; name and applicationInfo are not
 * columns.
 */
package net.zalsalio.trafficmeter.classes;

import android.content.pm.ApplicationInfo;

import net.zalsalio.trafficmeter.database.annotations.Column;

public class SpendingSummary{
    @Column public int uid;
    public CharSequence name;
    public ApplicationInfo applicationInfo;
    @Column public long spent;
}
