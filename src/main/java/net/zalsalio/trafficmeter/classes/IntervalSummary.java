/*
 * Total bytes spent in an interval, with overflow held apart and left out of the column mapping;
 * it prints as a readable size.
 */
package net.zalsalio.trafficmeter.classes;

import net.zalsalio.trafficmeter.database.annotations.Column;
import net.zalsalio.trafficmeter.utils.Utils;

public class IntervalSummary{
    @Column
    public long spent;
    public long overflow;

    @Override
    public String toString() {
        return Utils.readableFileSize(spent);
    }
}
