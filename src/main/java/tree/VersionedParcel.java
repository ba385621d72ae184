/*
 * Each public write method emits a field header and then the raw value, and each read asks
 * hasField for the same id, falling back to the caller's default when it is absent. Strings use id
 * 7, byte arrays 2 and nested versioned parcelables 1, while ints and Parcelables take the
 * caller's id. A nested object is stored as its Parcelizer class name followed by a sub-parcel,
 * and reading resolves that name by reflection. ParcelVersionedParcel's hasField only scans
 * forward, so fields should be read in the order they were written.
 */
package tree;

import android.os.Parcelable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Writes and reads values as fields tagged with an id.
 * <p>
 * Subclasses provide the field headers and the {@code Raw} read and write methods.
 * {@link VersionedParcelable} objects are written and read through the static
 * {@code write} and {@code read} methods of a matching {@code Parcelizer} class.
 */
public abstract class VersionedParcel {

    // Basic types

    public final void writeString(String val) {
        // Fixed id 7 means several strings written on one parcel carry the same tag and are told
        // apart only by their order.
        writeFieldHeader(7);
        writeRawString(val);
    }

    public final String readString(String v) {
        return hasField(7) ? readRawString() : v;
    }

    public final void writeByteArray(byte[] val) {
        writeFieldHeader(2);
        writeRawByteArray(val);
    }

    public final byte[] readByteArray(byte[] v) {
        // The default is returned only when no field 2 is found; a present field holding a null
        // array, written as length -1 by ParcelVersionedParcel, reads back as null.
        return hasField(2) ? readRawByteArray() : v;
    }

    // Int

    public final void writeInt(int val, int fieldId) {
        writeFieldHeader(fieldId);
        writeRawInt(val);
    }

    public final int readInt(int defaultValue, int fieldId) {
        return hasField(fieldId) ? readRawInt() : defaultValue;
    }

    // Parcelable

    public final void writeParcelable(Parcelable p, int fieldId) {
        writeFieldHeader(fieldId);
        writeRawParcelable(p);
    }

    public final <T extends Parcelable> T readParcelable(T p, int fieldId) {
        return hasField(fieldId) ? this.<T>readRawParcelable() : p;
    }

    public final void writeVersionedParcelable(VersionedParcelable p) {
        writeFieldHeader(1);
        writeVersionedParcelableContent(p);
    }

    public final void writeVersionedParcelableContent(VersionedParcelable p) {
        // A null object is written as a null name alone, which readVersionedParcelable turns back
        // into null without creating a sub-parcel.
        if (p == null) {
            writeRawString(null);
            return;
        }
        // The name must come before the content, since the reader reads it first to know which
        // Parcelizer to call.
        writeParcelizerName(p);
        // The Parcelizer writes its fields into the sub-parcel, which in ParcelVersionedParcel
        // shares the same Parcel but keeps its own tags and offsets.
        VersionedParcel v = createSubParcel();
        invokeWriteMethod(p, v);
        // Patches the size of the sub-parcel's last open field, which no later writeFieldHeader
        // call would close.
        v.closeFieldHeader();
    }

    private void writeParcelizerName(VersionedParcelable p) {
        Class parcelizerClass = null;
        try {
            parcelizerClass = getParcelizerClass(p.getClass());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(p.getClass().getSimpleName() + " does not have a Parcelizer", e);
        }
        writeRawString(parcelizerClass.getName());
    }

    public final <T extends VersionedParcelable> T readVersionedParcelable(T v) {
        return hasField(1) ? this.<T>readVersionedParcelable() : v;
    }

    public final <T extends VersionedParcelable> T readVersionedParcelable() {
        String versionedParcelableName = readRawString();
        if (versionedParcelableName == null) {
            return null;
        }
        // The sub-parcel starts where the name ended and is handed to the Parcelizer's read
        // method.
        return createVersionedParcelable(versionedParcelableName, createSubParcel());
    }

    /**
     * Reads a VersionedParcelable through the static {@code read} method
     * of the Parcelizer class with the given name.
     */
    private static <T extends VersionedParcelable> T createVersionedParcelable(
            String parcelCls, VersionedParcel versionedParcel) {
        try {
            // The class is initialized on load, unlike in getParcelizerClass, and is resolved with
            // this class's loader rather than the object's.
            Class readCls = Class.forName(parcelCls, true, VersionedParcel.class.getClassLoader());
            Method readMethod = readCls.getDeclaredMethod("read", VersionedParcel.class);
            return (T) readMethod.invoke(null, versionedParcel);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("VersionedParcel encountered IllegalAccessException", e);
        } catch (InvocationTargetException e) {
            // A RuntimeException thrown inside a Parcelizer reaches the caller unwrapped; checked
            // causes are wrapped.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException("VersionedParcel encountered InvocationTargetException", e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("VersionedParcel encountered NoSuchMethodException", e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("VersionedParcel encountered ClassNotFoundException", e);
        }
    }

    /**
     * Writes a VersionedParcelable through the static {@code write} method
     * of its Parcelizer class.
     */
    private static <T extends VersionedParcelable> void invokeWriteMethod(
            T versionedParcelable, VersionedParcel versionedParcel) {
        try {
            Class<?> parcelCls = getParcelizerClass(versionedParcelable.getClass());
            // The lookup uses the object's exact runtime class, so a Parcelizer whose write takes
            // only a supertype is not found.
            Method writeMethod = parcelCls.getDeclaredMethod("write", versionedParcelable.getClass(),
                    VersionedParcel.class);
            writeMethod.invoke(null, versionedParcelable, versionedParcel);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("VersionedParcel encountered IllegalAccessException", e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException("VersionedParcel encountered InvocationTargetException", e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("VersionedParcel encountered NoSuchMethodException", e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("VersionedParcel encountered ClassNotFoundException", e);
        }
    }

    private static Class getParcelizerClass(Class<? extends VersionedParcelable> p)
            throws ClassNotFoundException {
        // For a class tree.Point this builds tree.PointParcelizer; a nested class contributes only
        // its simple name, and the class is not initialized here.
        return Class.forName(String.format("%s.%sParcelizer", p.getPackage().getName(), p.getSimpleName()),
                false,
                p.getClassLoader());
    }

    // Subclass behavior

    protected abstract <T extends Parcelable> T readRawParcelable();

    protected abstract int readRawInt();

    protected abstract String readRawString();

    protected abstract byte[] readRawByteArray();

    protected abstract VersionedParcel createSubParcel();

    protected abstract void closeFieldHeader();

    protected abstract void writeFieldHeader(int fieldId);

    protected abstract void writeRawInt(int val);

    protected abstract void writeRawParcelable(Parcelable p);

    protected abstract void writeRawString(String val);

    /**
     * Write a byte array into the current position without attaching
     * field id.
     */
    protected abstract void writeRawByteArray(byte[] b);

    /**
     * Returning true must leave the read position at the field's data, since the read methods
     * follow it with a raw read.
     */
    protected abstract boolean hasField(int fieldId);
}
