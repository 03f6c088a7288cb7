/*
 * Checks JSONParser's reflection-based mapping between JSON and classes whose fields carry
 * JSONAnnotation. It covers parsing nested objects, lists, arrays and boxed or primitive numbers,
 * handing arrays to a listener in pages, running after-parse callbacks, and writing objects back
 * with toJSON.
 */
package se.altevel.androidutil.parser.json;

import static org.junit.Assert.*;

import java.util.*;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

	static class Item {
		@JSONAnnotation("id") int id;
		@JSONAnnotation("name") String name;
	}

	static class Player {
		/**
		 * forced makes a missing name fail the whole parse with JSONException.
		 */
		@JSONAnnotation(value = "name", forced = true) String name;
		@JSONAnnotation("xp") long xp;
		@JSONAnnotation("ratio") double ratio;
		@JSONAnnotation("vip") Boolean vip;
		@JSONAnnotation("active") boolean active;
		@JSONAnnotation("best") Item best;
		@JSONAnnotation("items") List<Item> items;
	}

	@Test
	public void parsesAnnotatedObjectsAndWritesThemBack() throws Exception {
		// The second item carries an explicit null name, and the first has none at all.
		Player player = new JSONParser<>(Player.class).parseJSONObject("{\"name\":\"Bo\",\"xp\":1200,\"ratio\":0.5,"
				+ "\"vip\":true,\"active\":true,\"best\":{\"id\":7,\"name\":\"sword\"},\"items\":[{\"id\":1},{\"id\":2,\"name\":null}]}");
		assertEquals("Bo", player.name);
		assertEquals(1200L, player.xp);
		assertEquals(0.5, player.ratio, 0);
		assertEquals(Boolean.TRUE, player.vip);
		assertTrue(player.active);
		assertEquals("sword", player.best.name);
		assertEquals(2, player.items.size());
		assertEquals(2, player.items.get(1).id);

		JSONObject json = new JSONObject();
		JSONParser.toJSON(json, player);
		assertEquals(true, json.get("vip"));
		assertEquals(1200L, json.getLong("xp"));
		assertEquals("sword", json.getJSONObject("best").getString("name"));
		assertEquals(2, json.getJSONArray("items").getJSONObject(1).getInt("id"));
		// A field left null is not written at all.
		assertFalse(json.getJSONArray("items").getJSONObject(0).has("name"));

		// The written JSON parses back, so toJSON writes the keys the parser reads.
		Player again = new JSONParser<>(Player.class).parseJSONObject(json.toString());
		assertEquals(Boolean.TRUE, again.vip);
		assertEquals(7, again.best.id);

		try {
			new JSONParser<>(Player.class).parseJSONObject("{\"xp\":1}");
			fail("a missing forced field must fail the parse");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void arraysAreHandedOverInPages() throws Exception {
		List<String> pages = new ArrayList<>();
		// A page size of 2 with three items gives a page of 2, then a page of 1, then
		// onDataFinished.
		JSONParser<Item> parser = new JSONParser<>(2, Item.class, new JSONParser.JSONParserListener<Item>() {
			public void onDataParsed(int pageIndex, List<Item> items) { pages.add(pageIndex + ":" + items.size()); }
			public void onDataFinished() { pages.add("done"); }
		});
		// parseJSON still returns every item alongside the paged callbacks.
		List<Item> items = parser.parseJSON("[{\"id\":1},{\"id\":2},{\"id\":3}]");
		assertEquals(3, items.get(2).id);
		assertEquals(List.of("0:2", "1:1", "done"), pages);
	}

	static class Stats {
		static final Stats NONE = new Stats();
		/**
		 * Static, so the test clears it before use, and toJSON must skip both it and NONE.
		 */
		static List<Object> parsed = new ArrayList<>();
		@JSONAnnotation("scores") int[] scores;
		@JSONAnnotation("loot") Item[] loot;
		/**
		 * runAfterParsedMethod names onParsed, which takes the parsed value and its parent.
		 */
		@JSONAnnotation(value = "best", runAfterParsedMethod = "onParsed") Item best;
		/**
		 * A raw List keeps its elements as parsed JSON values, such as a String and a JSONObject.
		 */
		@JSONAnnotation(value = "raw", runAfterParsedMethod = "onParsed") List raw;
		@JSONAnnotation("ratio") float ratio;
		@JSONAnnotation("xp") Long xp;
		@JSONAnnotation("bonus") Double bonus;
		@JSONAnnotation("history") ArrayList<Item> history;

		@JSONMethodAnnotation(runAfterParsed = true)
		static void onParsed(Object child, Object parent) {
			parsed.add(child);
		}
	}

	@Test
	public void arraysNumbersAndCallbacksReachTheirFields() throws Exception {
		Stats.parsed.clear();
		Stats stats = new JSONParser<>(Stats.class).parseJSONObject("{\"scores\":[3,4],\"loot\":[{\"id\":1},{\"id\":2}],"
				+ "\"best\":{\"id\":7},\"raw\":[\"a\",{\"id\":8}],\"ratio\":0.5,\"xp\":5,\"bonus\":2}");
		assertArrayEquals(new int[] {3, 4}, stats.scores);
		assertEquals(2, stats.loot[1].id);
		assertEquals(8, ((JSONObject) stats.raw.get(1)).getInt("id"));
		// Numbers reach float, Long and Double fields, with the whole 2 becoming 2.0.
		assertEquals(0.5f, stats.ratio, 0);
		assertEquals(Long.valueOf(5), stats.xp);
		assertEquals(Double.valueOf(2), stats.bonus);
		// Only best and raw name the callback, so onParsed must run exactly twice.
		assertEquals(2, Stats.parsed.size());
		assertTrue(Stats.parsed.contains(stats.best) && Stats.parsed.contains(stats.raw));
	}

	@Test
	public void writesPrimitiveArraysArrayListsAndNoStaticFields() throws Exception {
		// Fields that are not set stay null, and only scores and history are checked in the
		// output.
		Stats stats = new Stats();
		stats.scores = new int[] {3, 4};
		stats.history = new ArrayList<>(List.of(new Item()));
		stats.history.get(0).id = 9;
		JSONObject json = new JSONObject();
		JSONParser.toJSON(json, stats);
		assertEquals(4, json.getJSONArray("scores").getInt(1));
		assertEquals(9, json.getJSONArray("history").getJSONObject(0).getInt("id"));
		assertFalse(json.has("NONE") || json.has("parsed"));
	}
}
