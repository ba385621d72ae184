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
     * @param id        the unique id for this object
     * @param log_title the title for this object
     */
    public SortableEntry(final String id, final String log_title) {
        this.key = id;
        this.name = log_title;
    } // end SortableEntry constructor

    @Override
    public int compareTo(Object obj) {
        SortableEntry sortableEntry = (SortableEntry) obj;
        return name.compareTo(sortableEntry.name);
    } // end compareTo method
} // end SortableEntry class
