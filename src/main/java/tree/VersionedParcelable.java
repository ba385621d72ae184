package tree;

/**
 * Interface marker for objects written and read through a {@link VersionedParcel}.
 *
 * @see VersionedParcel
 */
public interface VersionedParcelable {
}
