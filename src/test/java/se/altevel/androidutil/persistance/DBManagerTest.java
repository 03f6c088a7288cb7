/*
 * Exercises AbstractDBManager under Robolectric by storing annotated plain classes and reading
 * them back. Each test creates TestDB instances over the file test.db, adds objects, and then
 * checks getData, getDataAsList with chained Query filters, updateData and deleteData. The
 * annotated classes cover list, map and object fields kept outside the owner's row, a composite
 * primary key, and three versions of one Note class whose rising version number drives migration.
 * Two tests also expect ShadowCloseGuard to report no database or cursor left open.
 */
package se.altevel.androidutil.persistance;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import se.altevel.androidutil.persistance.DBCache.Query;
import se.altevel.androidutil.persistance.DBCache.Query.*;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

	/**
	 * Every TestDB opens the same file, so a second instance within a test sees the rows of the
	 * first; the migration tests rely on this to read V1 rows through V2 and V3.
	 */
	static class TestDB extends AbstractDBManager {
		TestDB() {
			super(RuntimeEnvironment.getApplication(), "test.db", 1);
		}
	}

	@DBClassAnnotation(version = 1)
	public static class Item {
		@DBFieldAnnotation(primaryKey = true) int id;
		@DBFieldAnnotation String label;
	}

	@DBClassAnnotation(version = 1)
	public static class Gear {
		@DBFieldAnnotation(primaryKey = true) long id;
		@DBFieldAnnotation String label;
	}

	@DBClassAnnotation(version = 1)
	public static class Owner {
		@DBFieldAnnotation(primaryKey = true) int id;
		/**
		 * Queries name this column "title", not the field name, as the filters in the first test
		 * show.
		 */
		@DBFieldAnnotation(column = "title") String name;
		@DBFieldAnnotation boolean active;
		@DBFieldAnnotation(column = "tag_list") List<String> tags;
		@DBFieldAnnotation(column = "score_map") HashMap<String, Integer> scores;
		@DBFieldAnnotation(table = "slot_items") HashMap<String, Item> slots;
		@DBFieldAnnotation(column = "gear_list") List<Gear> gear;
	}

	/**
	 * scores maps "poker" to the number of tags, so Bo with "a" and "b" gets 2. Each owner also
	 * gets exactly one Item and one Gear, which the counts after the delete rely on.
	 */
	static Owner owner(String name, boolean active, String... tags) {
		Owner owner = new Owner();
		owner.name = name;
		owner.active = active;
		owner.tags = new ArrayList<>(List.of(tags));
		owner.scores = new HashMap<>(Map.of("poker", tags.length));
		owner.slots = new HashMap<>(Map.of("hand", new Item()));
		owner.slots.get("hand").label = name + " sword";
		owner.gear = new ArrayList<>(List.of(new Gear()));
		owner.gear.get(0).label = name + " shield";
		return owner;
	}

	@Test
	public void objectsWithListAndMapFieldsRoundTripAndAreQueried() throws Exception {
		TestDB db = new TestDB();
		Owner bo = owner("Bo", true, "a", "b");
		// owner() never sets id, so reading bo.id below relies on addData writing the stored key
		// back into the object.
		db.addData(bo);
		db.addData(List.of(owner("Al", true, "c"), owner("Cy", false)));

		Owner loaded = db.getData(Owner.class, bo.id);
		assertEquals("Bo", loaded.name);
		assertEquals(Set.of("a", "b"), new HashSet<>(loaded.tags));
		assertEquals(Map.of("poker", 2), loaded.scores);
		assertEquals("Bo sword", loaded.slots.get("hand").label);
		assertEquals("Bo shield", loaded.gear.get(0).label);

		loaded.name = "Bob";
		loaded.tags = new ArrayList<>(List.of("z"));
		db.updateData(loaded);
		Owner updated = db.getData(Owner.class, bo.id);
		assertEquals("Bob", updated.name);
		assertEquals(List.of("z"), updated.tags);

		// Two rows match: Bob, the renamed Bo, and Al.
		assertEquals(2, db.getDataAsList(Owner.class, new Query("active", true, Operator.Equals)).size());
		// The filter reads active = false OR (title = Bob AND id > 100). With three rows the ids
		// are expected to stay under 100, so the group fails for Bob and only Cy matches.
		List<Owner> found = db.getDataAsList(Owner.class, new Query("active", false, Operator.Equals),
				new Query("title", "Bob", Operator.Equals).union(Union.Or).group(Group.Start),
				new Query("id", 100, Operator.GreaterThan).union(Union.And).group(Group.End));
		assertEquals("Cy", found.get(0).name);
		// This one reads active = true AND (title = Al OR title = Cy). Cy is inactive and Bob has
		// neither name, so only Al remains.
		found = db.getDataAsList(Owner.class, new Query("active", true, Operator.Equals),
				new Query("title", "Al", Operator.Equals).union(Union.And).group(Group.Start),
				new Query("title", "Cy", Operator.Equals).union(Union.Or).group(Group.End));
		assertEquals(1, found.size());
		assertEquals("Al", found.get(0).name);

		// Three Items and three Gears were stored, one per owner. Two are expected to remain, so
		// deleting with true also removes Bob's own Item and Gear.
		db.deleteData(updated, true);
		assertNull(db.getData(Owner.class, bo.id));
		assertEquals(2, db.getDataAsList(Item.class, (Query) null).size());
		assertEquals(2, db.getDataAsList(Gear.class, (Query) null).size());
		// An empty error list means every cursor and database the manager opened was closed.
		assertEquals(List.of(), ShadowCloseGuard.getErrors());
	}

	@DBClassAnnotation(version = 1)
	public static class Keeper {
		@DBFieldAnnotation(primaryKey = true) int id;
		@DBFieldAnnotation Item pet;
	}

	static Item item(int id, String label) {
		Item item = new Item();
		item.id = id;
		item.label = label;
		return item;
	}

	@Test
	public void anObjectFieldIsRelinkedOnUpdateAndDeletedFromItsTable() throws Exception {
		TestDB db = new TestDB();
		db.addData(item(5, "sword"));
		Keeper keeper = new Keeper();
		keeper.pet = item(0, "cat");
		db.addData(keeper);
		keeper.pet = item(5, "dog");
		db.updateData(keeper);
		// The update links the keeper to item 5 instead of the first pet, so the keeper now reads
		// "dog".
		assertEquals("dog", db.getData(Keeper.class, keeper.id).pet.label);
		assertEquals(List.of(), ShadowCloseGuard.getErrors());

		db.deleteData(keeper, true);
		// The Item table's row 5 still says "sword", so the pet is kept in its own t_pet table
		// rather than in the Item table. Deleting the keeper with true removed only its t_pet row.
		assertEquals("sword", db.getData(Item.class, 5).label);
		// The raw query uses the t_ and c_ prefixes the manager gives table and column names.
		try (SQLiteDatabase raw = RuntimeEnvironment.getApplication().openOrCreateDatabase("test.db", 0, null);
				Cursor pets = raw.rawQuery("SELECT * FROM t_pet WHERE c_id = 5", null)) {
			assertEquals(0, pets.getCount());
		}
	}

	@DBClassAnnotation(version = 1)
	public static class Score {
		@DBFieldAnnotation(primaryKey = true) String player;
		@DBFieldAnnotation(primaryKey = true) String game;
	}

	static Score score(String player, String game) {
		Score score = new Score();
		score.player = player;
		score.game = game;
		return score;
	}

	@Test
	public void aCompositePrimaryKeyKeepsAllItsColumns() throws Exception {
		TestDB db = new TestDB();
		db.addData(List.of(score("Bo", "poker"), score("Bo", "slots"), score("Al", "poker"), score("Al", "poker")));
		// Four adds give three rows: both columns form the key, so Bo's two games stay apart,
		// while the repeated Al/poker pair collapses into one row.
		assertEquals(3, db.getDataAsList(Score.class, (Query) null).size());
	}

	static class V1 {
		@DBClassAnnotation(version = 1)
		public static class Note {
			@DBFieldAnnotation(primaryKey = true) int id;
			@DBFieldAnnotation String text;
		}
	}

	static class V2 {
		@DBClassAnnotation(version = 2)
		public static class Note {
			@DBFieldAnnotation(primaryKey = true) int id;
			@DBFieldAnnotation String text;

			@DBMethodAnnotation(update = true)
			static void update(List<Note> notes, Long oldVersion, Long newVersion) {
				notes.forEach(note -> note.text = note.text.toUpperCase() + " " + oldVersion + ">" + newVersion);
			}
		}
	}

	static class V3 {
		@DBClassAnnotation(version = 3)
		public static class Note {
			@DBFieldAnnotation(primaryKey = true) int id;
		}
	}

	@Test
	public void aNewClassVersionMigratesThroughItsHookOrStartsEmpty() throws Exception {
		V1.Note note = new V1.Note();
		note.text = "hi";
		new TestDB().addData(note);
		// Reading with version 2 runs V2's hook once with 1 and 2, turning "hi" into "HI 1>2". The
		// getData call after it shows the hook does not run a second time.
		assertEquals("HI 1>2", new TestDB().getDataAsList(V2.Note.class, (Query) null).get(0).text);
		assertEquals("HI 1>2", new TestDB().getData(V2.Note.class, note.id).text);
		// V3 declares no hook, so its table is expected to start with no rows.
		assertTrue(new TestDB().getDataAsList(V3.Note.class, (Query) null).isEmpty());
	}

	@Test
	public void aFailingMigrationHookKeepsTheRows() throws Exception {
		new TestDB().addData(new V1.Note()); // no text, so V2's hook throws
		try {
			new TestDB().getDataAsList(V2.Note.class, (Query) null);
			fail("the hook's failure must reach the caller");
		} catch (DBCache.DBAnnotationException expected) {
			assertNotNull(expected.getMessage());
		}
		// V1 still finds the row, so the failed hook left the stored data in place.
		assertEquals(1, new TestDB().getDataAsList(V1.Note.class, (Query) null).size());
	}
}
