/*
 * Base list adapter that builds fast-scroll sections from Section markers mixed into its own item
 * list. getSections scans getItems for Section entries and stores each one's label and list index
 * in holders. The two SectionIndexer lookups then read only holders, so getSections must run again
 * after the items change before they give matching answers.
 */
package se.altevel.androidutil.adapter;

import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSectionIndexerAdapter extends BaseAdapter implements SectionIndexer {

	/////////////////////////////////////////////////////////////////////////////////////////////////
	/////
	///// VARIABLES
	/////

	protected SectionHolder[] holders = new SectionHolder[] {};

	/////////////////////////////////////////////////////////////////////////////////////////////////
	/////
	///// accessors
	/////

	protected abstract List<? extends FastScrollIndex> getItems();

	/////////////////////////////////////////////////////////////////////////////////////////////////
	/////
	///// implementatin
	/////

	@Override
	public Object[] getSections() {
		final ArrayList<SectionHolder> sections = new ArrayList<SectionHolder>();
		for (int i = 0; i < getItems().size(); i++) {
			final FastScrollIndex item = getItems().get(i);
			if (item instanceof Section) {
				final SectionHolder holder = new SectionHolder();
				holder.label = ((Section) item).getSectionLetter();
				// The index of the Section item itself, so jumping to a section lands on its
				// marker row.
				holder.position = i;
				sections.add(holder);
			}
		}
		holders = sections.toArray(new SectionHolder[sections.size()]);
		return holders;
	}

	@Override
	public int getPositionForSection(int section) {
		// There is no bounds check: an index outside holders throws
		// ArrayIndexOutOfBoundsException, including any index while holders is still empty.
		return holders[section].position;
	}

	@Override
	public int getSectionForPosition(int position) {
		if (holders != null && holders.length > 0) {
			// Walks from the last section back and returns the first one starting at or before
			// position, which is the section containing it. Example: sections starting at 0, 5 and
			// 12; position 7 skips 12 and stops at index 1.
			for (int i = holders.length - 1; i >= 0; i--) {
				if (holders[i].position <= position) {
					return i;
				}
			}
		}
		// With no sections, or a position before the first one, section 0 is reported.
		return 0;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	/////
	///// models
	/////

	protected class Section extends FastScrollIndex {

		/////////////////////////////////////////////////////////////////////////////////////////////////
		/////
		///// ACCESSORS
		/////

		private String sectionLetter;

		/////////////////////////////////////////////////////////////////////////////////////////////////
		/////
		///// CONSTRUCTOR
		/////

		public Section(String sectionLetter) {
			this.sectionLetter = sectionLetter;
		}

		/////////////////////////////////////////////////////////////////////////////////////////////////
		/////
		///// implementation
		/////

		@Override
		public String getSectionLetter() {
			// getSections uses this as the holder's label.
			return sectionLetter;
		}
	}

	/**
	 * Pairs a section label with its start index; toString gives the label because the fast-scroll
	 * overlay shows each section object's toString.
	 */
	protected class SectionHolder {

		/////////////////////////////////////////////////////////////////////////////////////////////////
		/////
		///// VARIABLES
		/////

		private String label;
		private int position;

		/////////////////////////////////////////////////////////////////////////////////////////////////
		/////
		///// implementation
		/////

		@Override
		public String toString() {
			return label;
		}
	}
}
