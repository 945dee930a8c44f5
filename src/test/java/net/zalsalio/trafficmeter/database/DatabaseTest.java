/*
 * Exercises Database's mapping between annotated classes and SQLite rows. That covers save as
 * insert-or-replace, get, last, list, raw queries into a listener or a class, delete hooks, batch
 * transactions, and NULL and Date handling. The test entities Owner and Item have their tables
 * created by hand before each test. The same calls are then checked on Record, the way
 * ServiceThread uses them.
 */
package net.zalsalio.trafficmeter.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.zalsalio.trafficmeter.App;
import net.zalsalio.trafficmeter.TestSupport;
import net.zalsalio.trafficmeter.classes.IntervalSummary;
import net.zalsalio.trafficmeter.classes.Record;
import net.zalsalio.trafficmeter.database.annotations.Column;
import net.zalsalio.trafficmeter.database.annotations.Entity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test runs against App.database inside a fresh Robolectric application.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	/**
	 * The name field maps to the column title.
	 */
	@Entity(table = "owners")
	public static class Owner extends Key {
		@Column(name = "title") public String name;
	}

	/**
	 * Item covers each kind of column. label stands in for title, active is stored as 0 or 1,
	 * owner is stored as owner_id and loaded back as a full Owner, and note and seen may be NULL.
	 */
	@Entity(table = "items")
	public static class Item extends Key {
		/**
		 * This list is static, so it outlives each test instance and is cleared in createTables.
		 */
		static final List<Long> deleted = new ArrayList<>();
		@Column(name = "label") public String title;
		@Column public boolean active;
		@Column(link = "owner_id") public Owner owner;
		@Column(nullable = true) public String note;
		@Column(nullable = true) public Date seen;

		@Override
		public void onBeforeDelete() {
			// db.delete calls this with the row's id, and the test expects [1] after deleting item
			// 1.
			deleted.add(_id);
		}
	}

	private final Database db = App.database;

	@Before
	public void createTables() {
		Item.deleted.clear();
		// Non-nullable fields get not null columns, while note and seen are left nullable to match
		// their annotations.
		db.getDatabase().execSQL("create table owners (_id integer primary key, title text not null)");
		db.getDatabase().execSQL("create table items (_id integer primary key, label text not null, active int not null, owner_id int not null, note text, seen int)");
	}

	private Item item(long id, String title, boolean active, Owner owner) {
		Item item = new Item();
		item._id = id;
		item.title = title;
		item.active = active;
		item.owner = owner;
		item.note = "n";
		return item;
	}

	@Test
	public void saveGetLastListQueryDeleteAndBatch() {
		Owner ann = new Owner();
		ann._id = 7;
		ann.name = "Ann";
		db.save(ann);
		db.save(item(1, "first", true, ann));
		// Saving the same _id replaces row 1. The apostrophe in the title checks that text values
		// are quoted correctly.
		db.save(item(1, "it's", true, ann)); // replaces row 1
		db.save(item(2, "second", false, ann));

		Item got = db.get(Item.class, 1);
		assertEquals("it's", got.title);
		assertTrue(got.active);
		assertEquals("Ann", got.owner.name);
		assertFalse(db.<Item>get(Item.class, 2).active);
		// A missing id gives null rather than an exception.
		assertNull(db.get(Item.class, 3));

		final Cursor[] seen = new Cursor[1];
		final Table[] table = new Table[1];
		// The cursor is closed once the listener returns, so Table copies what it needs during the
		// callback.
		db.rawQuery("select _id, label, active, owner_id from items order by _id", new IQueryResultListener() {
			@Override
			public void onResult(Database d, String query, Cursor cursor) {
				seen[0] = cursor;
				table[0] = new Table(cursor);
			}
		});
		assertTrue(seen[0].isClosed());
		// Booleans come back as "1" and "0", and the owner link comes back as its id, 7.
		assertEquals(Arrays.asList("_id", "label", "active", "owner_id"), table[0].header);
		assertEquals(Arrays.asList("1", "it's", "1", "7"), table[0].get(0));
		assertEquals(Arrays.asList("2", "second", "0", "7"), table[0].get(1));

		// $title is rewritten to its column, label, and '%s' is formatted with "x". Both rows
		// match, and the higher _id, 2, wins.
		assertEquals(2, db.<Item>last(Item.class, "where $title <> '%s'", "x")._id);
		// Adding active = 1 leaves only row 1.
		assertEquals(1, db.<Item>last(Item.class, "where $title <> '%s' and $active = %d", "x", 1)._id);
		// No row has active 5, so last returns null.
		assertNull(db.last(Item.class, "where $active = %d", 5));
		assertEquals(1, db.list(Item.class, "where $active = 0").size());
		// An empty clause lists every row.
		assertEquals(2, db.list(Item.class, "").size());
		// The alias spent fills IntervalSummary.spent, and the count gives 2 for rows 1 and 2.
		assertEquals(2, db.rawQuery(IntervalSummary.class, "select count(*) as spent from items").get(0).spent);

		db.delete(got);
		assertEquals(Arrays.asList(1L), Item.deleted);
		assertNull(db.get(Item.class, 1));

		db.beginBatchUpdate();
		db.save(item(3, "third", true, ann));
		db.save(item(4, "fourth", true, ann));
		db.commitBatchUpdate();
		// Committing ends the transaction the batch opened.
		assertFalse(db.getDatabase().inTransaction());
		// Rows 2, 3 and 4 remain after row 1 was deleted.
		assertEquals(3, db.list(Item.class, "").size());

		// Record as ServiceThread reads it back: column "type" for network_type, newest _id wins.
		TestSupport.record(1000, 5, 10, 1);
		TestSupport.record(2000, 5, 20, 0);
		TestSupport.record(3000, 6, 30, 1);
		// The quoted '5' still matches the integer uid 5. Of _ids 1000 and 2000, the newer one,
		// 2000, is returned.
		Record last = db.last(Record.class, "where $uid = '%s'", 5);
		assertEquals(2000, last._id);
		assertEquals(20, last.gap);
		// Only the record at 1000 has both type 1 and uid 5.
		assertEquals(1000, db.<Record>last(Record.class, "where $network_type = %d and $uid = %d", 1, 5)._id);

		// null goes in as SQL NULL; an INTEGER column loads into a Date field
		Item empty = item(5, "empty", true, ann);
		empty.note = null;
		db.save(empty);
		// Raw SQL stores 5000 as an integer, and it loads as a Date of 5000 ms.
		db.getDatabase().execSQL("update items set seen = 5000 where _id = 5");
		Item loaded = db.get(Item.class, 5);
		assertNull(loaded.note);
		assertEquals(5000, loaded.seen.getTime());
	}

	@Test
	public void nullInNonNullableColumnThrows() {
		// This table drops the not null constraints, so a row with no label can exist.
		db.getDatabase().execSQL("create table loose (_id integer primary key, label text, active int, owner_id int, note text, seen int)");
		db.getDatabase().execSQL("insert into loose (_id, active, owner_id) values (1, 1, 7)");
		try {
			// Loading a NULL label into the non-nullable title must fail with
			// UnsupportedOperationException.
			db.rawQuery(Item.class, "select * from loose");
			fail("a NULL in a non-nullable column must throw");
		} catch (UnsupportedOperationException expected) {
		}
	}
}
