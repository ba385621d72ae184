package tree;

/**
 * Entries order by name using case-sensitive String order. Comparing against a non-SortableEntry
 * throws ClassCastException, and a null name throws NullPointerException.
 */
public final class SortableEntry implements Comparable<Object> {
    // members
    public String name;
    public String key;

    /**
     * Our default constructor
     *
     * @param key  the unique id for this object
     * @param name the title for this object
     */
    public SortableEntry(final String key, final String name) {
        this.key = key;
        this.name = name;
    } // end SortableEntry constructor

    @Override
    public int compareTo(Object obj) {
        SortableEntry sortableEntry = (SortableEntry) obj;
        return name.compareTo(sortableEntry.name);
    } // end compareTo method
} // end SortableEntry class
