package net.zalsalio.trafficmeter.classes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.zalsalio.trafficmeter.database.Key;

/**
 * A Key whose _id is a time in milliseconds.
 */
public class TimedDbKey extends Key {

	@Override
	public String toString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(_id));
	}
}
