/*
 * Base for stored entities: supplies the _id primary-key column and two no-op hooks that Database
 * calls after loading and before deleting.
 */
package net.zalsalio.trafficmeter.database;

import net.zalsalio.trafficmeter.database.annotations.Column;
import net.zalsalio.trafficmeter.database.annotations.PrimaryKey;

/**
 * net.zalsalio.trafficmeter.database project TrafficMeter
 */
public class Key {

	@PrimaryKey @Column
	public long _id;

	public long getId() {
		return _id;
	}

	public Key(long id) {
		this._id = id;
	}

	public Key() {
	}

	public void onAfterLoad() {
	}

	public void onBeforeDelete() {
	}

}
