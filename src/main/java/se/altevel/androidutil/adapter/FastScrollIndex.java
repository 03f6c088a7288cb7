/*
 * Base type for fast-scroll list items: it keeps a settable section index and requires each item
 * to supply its section letter.
 */
package se.altevel.androidutil.adapter;

public abstract class FastScrollIndex {

	private int sectionForPosition;

	public void setSectionForPosition(int section) {
		sectionForPosition = section;
	}

	public int getSectionForPosition() {
		return sectionForPosition;
	}

	public abstract String getSectionLetter();
}
