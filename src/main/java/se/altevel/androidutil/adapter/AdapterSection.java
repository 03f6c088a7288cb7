/*
 * Key for one section of a SectionsAdapter, carrying a numeric id, a display name and whether its
 * header may be shown. Equality needs both id and name to match, and toString gives the name,
 * which the header ArrayAdapter displays.
 */
package se.altevel.androidutil.adapter;

public class AdapterSection {

	// ///////////////////////////////////////////////////////////////////////////
	// ///
	// /// VARIABLES
	// ///

	private String name;

	private boolean visible;

	// ///////////////////////////////////////////////////////////////////////////
	// ///
	// /// CONSTRUCTOR
	// ///

	public AdapterSection(int sectionId, String name, boolean visible) {
		this.sectionId = sectionId;
		this.name = name;
		this.visible = visible;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// ///
	// /// ACCESSORS
	// ///

	private int sectionId;

	public int getId() {
		return sectionId;
	}

	public String getName() {
		return name;
	}

	public boolean isVisible() {
		return visible;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// ///
	// /// implementation
	// ///

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof AdapterSection) {
			// The other object's name is dereferenced, so comparing against an AdapterSection with
			// a null name throws NullPointerException.
			return (((AdapterSection) o).getId() == getId() && ((AdapterSection) o).getName().equals(getName()));
		}
		// For any other type this is Object identity, which is false because o cannot be this.
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		// An id of -1 falls back to the name's hash. Equal objects share id and name, so they
		// always get the same hash. Example: id 3 hashes to 3, while id -1 with name "A" hashes to
		// "A".hashCode().
		return (getId() != -1) ? getId() : getName().hashCode();
	}
}
