package tree;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

/**
 * A VersionedParcel backed by a {@link Parcel}; each field is stored as its size,
 * its tag and its data.
 */
public final class ParcelVersionedParcel extends VersionedParcel {

    /**
     * Maps a field id to the offset of its size placeholder. Writing the same id again replaces
     * the entry.
     */
    private final SparseIntArray offsets = new SparseIntArray();
    private final Parcel parcel;
    private final int startPos;
    private final int endPos;
    private final String indent;
    /**
     * -1 means no field is open, so closeFieldHeader does nothing.
     */
    private int currentTag = -1;
    private int position = 0;

    private ParcelVersionedParcel(Parcel p, int start, int end, String indent) {
        this.parcel = p;
        startPos = start;
        endPos = end;
        position = startPos;
        this.indent = indent;
    }

    public ParcelVersionedParcel(Parcel p) {
        this(p, p.dataPosition(), p.dataSize(), "");
    }

    @Override
    public final boolean hasField(final int fieldId) {
        // find the next field that matches the given tag.
        int curPos = -1;
        // The scan only moves forward from position. Skipped fields are not revisited, so fields
        // must be read in the order they were written.
        while (position < endPos) {
            parcel.setDataPosition(position);
            int size = parcel.readInt();
            int tag = parcel.readInt();

            // The size counts from the start of the header, so this lands on the next field's
            // header.
            position += size;

            if (tag == fieldId) {
                // Just past the tag, which is where the field data starts.
                curPos = parcel.dataPosition();
                break;
            }
        }

        if (curPos == -1) {
            return false;
        }

        // set data position to the target field.
        parcel.setDataPosition(curPos);
        return true;
    }

    @Override
    public final void writeFieldHeader(int fieldId) {
        // The previous field is closed first so that its real size replaces its placeholder before
        // the next header is written.
        closeFieldHeader();
        currentTag = fieldId;
        // Write a tag with temporary size.
        offsets.put(fieldId, parcel.dataPosition());

        // We don't know the header size yet. Write a dummy size.
        // It will be replaced by the actual size once the field has been written completely.
        writeRawInt(0); // size placeholder
        writeRawInt(fieldId);
    }

    @Override
    public final void closeFieldHeader() {
        if (currentTag >= 0) {
            final int offset = offsets.get(currentTag);
            final int pos = parcel.dataPosition();

            // Go back to the tag, and write an actual size.
            parcel.setDataPosition(offset);
            // The size includes the 8-byte header itself. For example, an int field is 12 bytes.
            parcel.writeInt(pos - offset);

            // Finally go back to the end position.
            parcel.setDataPosition(pos);
        }
    }

    @Override
    protected final VersionedParcel createSubParcel() {
        // The sub-parcel starts at the current data position.
        return new ParcelVersionedParcel(parcel, parcel.dataPosition(),
                position == startPos ? endPos : position, indent + "  ");
    }

    @Override
    public final void writeRawByteArray(byte[] b) {
        if (b != null) {
            // The length prefix is written first. -1 marks null, and readRawByteArray turns it
            // back into null.
            parcel.writeInt(b.length);
            parcel.writeByteArray(b);
        } else {
            parcel.writeInt(-1);
        }
    }

    @Override
    public final void writeRawInt(int val) {
        parcel.writeInt(val);
    }

    @Override
    public final void writeRawString(String val) {
        parcel.writeString(val);
    }

    @Override
    public final void writeRawParcelable(Parcelable p) {
        parcel.writeParcelable(p, 0);
    }

    @Override
    public final int readRawInt() {
        return parcel.readInt();
    }

    @Override
    public final String readRawString() {
        return parcel.readString();
    }

    @Override
    public final byte[] readRawByteArray() {
        int len = parcel.readInt();
        if (len < 0) {
            return null;
        } else {
            byte[] bytes = new byte[len];
            parcel.readByteArray(bytes);
            return bytes;
        }
    }

    @Override
    public final <T extends Parcelable> T readRawParcelable() {
        return parcel.readParcelable(getClass().getClassLoader());
    }
}
