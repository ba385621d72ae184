/*
 * Holds one object in a private field, with no accessor.
 */
package tree;

public final class ValueHolder {

    private Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }

}
