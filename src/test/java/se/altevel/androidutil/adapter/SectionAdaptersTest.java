/*
 * Tests two list-adapter helpers. SectionsAdapter merges per-section ArrayAdapters into one list,
 * adds optional header rows and passes their change notifications on.
 * AbstractSectionIndexerAdapter derives fast-scroll sections from a list in which Section rows
 * mark each new letter.
 */
package se.altevel.androidutil.adapter;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SectionAdaptersTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Copies the items into an ArrayList because ArrayAdapter.add on a List.of list would throw
	 * UnsupportedOperationException.
	 */
	private ArrayAdapter<String> list(String... items) {
		return new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, new ArrayList<>(List.of(items)));
	}

	@Test
	public void sectionsGetHeadersAndForwardChanges() {
		SectionsAdapter adapter = new SectionsAdapter(app, android.R.layout.simple_list_item_1, android.R.id.text1);
		AdapterSection fruit = new AdapterSection(1, "Fruit", true);
		ArrayAdapter<String> fruits = list("apple", "banana");
		adapter.addSection(fruit, fruits);
		adapter.addSection(new AdapterSection(2, "Empty", true), list());
		adapter.addSection(new AdapterSection(3, "Nuts", false), list("walnut"));

		// Four rows: the Fruit header, apple, banana and walnut. The empty section adds no row,
		// and Nuts, built with false, gets no header.
		assertEquals(4, adapter.getCount());
		assertSame(fruit, adapter.getItem(0));
		assertEquals("walnut", adapter.getItem(3));
		assertFalse(adapter.isEnabled(0));
		assertEquals(3, adapter.getItemViewType(3));
		ViewGroup parent = new FrameLayout(app);
		assertEquals("Fruit", ((TextView) adapter.getView(0, null, parent)).getText().toString());
		assertEquals("banana", ((TextView) adapter.getView(2, null, parent)).getText().toString());

		// A one-element array so the anonymous observer can count its calls.
		int[] changes = { 0 };
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() { changes[0]++; }
		});
		// A change to a section's own adapter must reach the outer observer once and shift the
		// rows, so position 3 becomes cherry.
		fruits.add("cherry");
		assertEquals(1, changes[0]);
		assertEquals("cherry", adapter.getItem(3));
	}

	static class Word extends FastScrollIndex {
		final String word;

		Word(String word) { this.word = word; }

		@Override
		public String getSectionLetter() { return word.substring(0, 1).toUpperCase(); }
	}

	/** Words in order, each new first letter preceded by its section. */
	static class Words extends AbstractSectionIndexerAdapter {
		final List<FastScrollIndex> items = new ArrayList<>();

		/**
		 * Inserts a Section row whenever the first letter differs from the previous item's, so the
		 * words must arrive sorted for each letter to appear only once.
		 */
		Words(String... words) {
			for (String word : words) {
				Word item = new Word(word);
				if (items.isEmpty() || !items.get(items.size() - 1).getSectionLetter().equals(item.getSectionLetter())) {
					items.add(new Section(item.getSectionLetter()));
				}
				items.add(item);
			}
		}

		protected List<FastScrollIndex> getItems() { return items; }
		public int getCount() { return items.size(); }
		public Object getItem(int position) { return items.get(position); }
		public long getItemId(int position) { return position; }
		public View getView(int position, View convertView, ViewGroup parent) { return null; }
	}

	@Test
	public void theIndexerMapsSectionsAndPositions() {
		// The rows are [A, apple, avocado, B, banana, C, cherry], so section 1 (B) starts at row
		// 3, and rows 2, 4 and 6 fall in sections 0, 1 and 2.
		Words words = new Words("apple", "avocado", "banana", "cherry");
		assertEquals("[A, B, C]", Arrays.toString(words.getSections()));
		assertEquals(3, words.getPositionForSection(1));
		assertEquals(0, words.getSectionForPosition(2));
		assertEquals(1, words.getSectionForPosition(4));
		assertEquals(2, words.getSectionForPosition(6));
	}
}
