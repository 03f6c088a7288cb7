/*
 * Composite adapter that lays several child adapters out one after another, each preceded by a
 * header row when its section is visible and non-empty. Children are kept in insertion order,
 * keyed by AdapterSection. getCount, getItem, getItemViewType and getView all walk the sections in
 * that order, subtracting each section's row count from the position until it falls inside one.
 * Header rows come from an ArrayAdapter of the sections, and one shared observer relays every
 * child's change notifications to this adapter's own observers.
 */
package se.altevel.androidutil.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sections adapter, a composite adapter where each adapter will get its own header
 */
public class SectionsAdapter extends BaseAdapter {

	/**
	 * Header rows use type 0, so child view types are numbered from 1.
	 */
	private static final int HEADER_VIEW_TYPE = 0;

	// ///////////////////////////////////////////////////////////////////////////
	// ///
	// /// VARIABLES
	// ///

	private final Map<AdapterSection, Adapter> adapters = new LinkedHashMap<AdapterSection, Adapter>();

	/**
	 * Holds one entry per map key in the same order, so getView can pick a header by the section's
	 * ordinal.
	 */
	private final ArrayAdapter<AdapterSection> headerAdapter;

	// Forwards changes of the section adapters to this adapter
	private DataSetObserver dataSetObserver;

	// ///////////////////////////////////////////////////////////////////////////
	// ///
	// /// CONSTRUCTOR
	// ///

	public SectionsAdapter(Context context, int resourceId, int textViewId) {
		headerAdapter = new ArrayAdapter<AdapterSection>(context, resourceId, textViewId);

		dataSetObserver = new DataSetObserver() {
			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}

			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
		};
	}

	public Adapter getAdapter(AdapterSection key) {
		return adapters.get(key);
	}

	public boolean hasAdapter(AdapterSection key) {
		return adapters.containsKey(key);
	}

	public void addSection(AdapterSection section, Adapter adapter) {
		// Only new keys get a header entry, so replacing an adapter neither duplicates the header
		// nor shifts later header indexes.
		if (!adapters.containsKey(section)) {
			headerAdapter.add(section);
		}
		final Adapter replaced = adapters.put(section, adapter);
		if (replaced != null) {
			// Detaching the old adapter stops its changes from refreshing this one.
			replaced.unregisterDataSetObserver(dataSetObserver);
		}
		adapter.registerDataSetObserver(dataSetObserver);
	}

	public void clearAdapters() {
		// Every child is detached before the maps are emptied, so no cleared adapter keeps
		// notifying this one.
		for (final Adapter adapter : adapters.values()) {
			adapter.unregisterDataSetObserver(dataSetObserver);
		}
		adapters.clear();
		headerAdapter.clear();
	}

	// ///////////////////////////////////////////////////////////////////////////
	// ///
	// /// IMPLEMENTATION
	// ///

	@Override
	public Object getItem(int position) {
		for (final AdapterSection section : adapters.keySet()) {
			final Adapter adapter = adapters.get(section);
			// Rows this section occupies: its children plus one header row when shown.
			final int size = adapter.getCount() + (isSectionShown(section) ? 1 : 0);

			// Worked example: section A is visible with 2 items, B is visible with 3. Rows are 0
			// header A, 1–2 A's items, 3 header B and 4–6 B's items. For position 4, A's size 3 is
			// subtracted, leaving 1, which maps to B.getItem(0).
			if (position == 0 && isSectionShown(section)) {
				return section;
			}

			if (position < size) {
				return adapter.getItem(position - (isSectionShown(section) ? 1 : 0));
			}

			// otherwise jump into next section
			position -= size;
		}

		// Reached only when position is at or beyond getCount.
		return null;
	}

	private boolean isSectionShown(AdapterSection section) {
		// A hidden or empty section takes no header row, so an empty section occupies no rows at
		// all.
		return section.isVisible() && adapters.get(section).getCount() > 0;
	}

	@Override
	public int getCount() {
		// total together all sections, plus one for each section header
		int total = 0;
		for (final AdapterSection section : adapters.keySet()) {
			final Adapter adapter = adapters.get(section);
			total += adapter.getCount() + (isSectionShown(section) ? 1 : 0);
		}
		return total;
	}

	@Override
	public int getViewTypeCount() {
		// assume that headers count as one, then total all sections
		int total = 1;
		for (final Adapter adapter : adapters.values()) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Starts past the header type, and each section passed adds its type count so child types
		// never collide. Example: A has 2 types and B has 1, so A's rows use 1–2 and B's rows use
		// 3.
		int type = 1;
		for (final AdapterSection section : adapters.keySet()) {
			final Adapter adapter = adapters.get(section);
			final int size = adapter.getCount() + (isSectionShown(section) ? 1 : 0);

			if (position == 0 && isSectionShown(section)) {
				return HEADER_VIEW_TYPE;
			}

			if (position < size) {
				return type + adapter.getItemViewType(position - (isSectionShown(section) ? 1 : 0));
			}

			// otherwise jump into next section
			position -= size;
			type += adapter.getViewTypeCount();
		}

		// -1 marks a position outside every section.
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Header rows are disabled, so not every item is enabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only header rows are unclickable.
		return getItemViewType(position) != HEADER_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		for (final AdapterSection section : adapters.keySet()) {
			final Adapter adapter = adapters.get(section);
			final int size = adapter.getCount() + (isSectionShown(section) ? 1 : 0);

			if (position == 0 && isSectionShown(section)) {
				// sectionnum counts every section passed, hidden ones included, which matches
				// headerAdapter's order. A null convertView makes the header always build a fresh
				// view instead of reusing a child's row.
				return headerAdapter.getView(sectionnum, null, parent);
			}

			if (position < size) {
				return adapter.getView(position - (isSectionShown(section) ? 1 : 0), convertView, parent);
			}

			// otherwise jump into next section
			position -= size;
			sectionnum++;
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the flat position, so a row's id changes whenever an earlier section
		// grows or shrinks.
		return position;
	}

	public Collection<Adapter> getAdapters() {
		// This is the map's live values view, so later addSection or clearAdapters calls show
		// through it.
		return adapters.values();
	}
}
