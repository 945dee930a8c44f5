/*
 * Row of the records table for one app uid, holding the counters current, gap and lifetime with
 * the network type and a roaming flag, and printing them on one line.
 */
package net.zalsalio.trafficmeter.classes;

import java.util.Locale;

import net.zalsalio.trafficmeter.database.annotations.Column;
import net.zalsalio.trafficmeter.database.annotations.Entity;
import net.zalsalio.trafficmeter.utils.Utils;

@Entity(table = "records")
public class Record extends TimedDbKey {
    @Column
    public int uid;
    @Column
    public long current;
    @Column
    public long gap;
    @Column
    public long lifetime;

    /**
     * Stored in the column named type.
     */
    @Column(name = "type") public int network_type;
    /**
     * 1 marks roaming, and only then does toString add the word.
     */
    @Column public int roaming;

    @Override
    public String toString() {
        // Locale.US keeps the number format fixed; gap and lifetime print as readable sizes.
        return String.format(
                Locale.US,
                "%d %s (+%s) = %s, T%d;%s",
                uid, super.toString(), Utils.readableFileSize(gap), Utils.readableFileSize(lifetime),
                network_type, roaming == 1 ? "roaming" : ""
        );
    }
}
