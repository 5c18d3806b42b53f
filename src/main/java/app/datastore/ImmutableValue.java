/*
 * Holds a stored value with the hash code it had when captured, so a later verifyUnmutated call
 * can detect changes made to the value in place.
 */
package app.datastore;

public final class ImmutableValue extends ItemRecord {
    private final Object value;
    /**
     * Expected hash of value, compared in verifyUnmutated; callers must pass value's hashCode, or
     * 0 for a null value.
     */
    private final int valueHash;

    public ImmutableValue(Object value, int valueHash, int recordTag) {
        super(recordTag, null);
        this.value = value;
        this.valueHash = valueHash;
    }

    /**
     * Recomputes the hash (0 for null) and throws if it differs from the captured one; an equal
     * hash does not prove the value is unchanged.
     */
    public final void verifyUnmutated() {
        int hashCode;
        if (getValue() != null) {
            hashCode = getValue().hashCode();
        } else {
            hashCode = 0;
        }
        if (hashCode != this.valueHash) {
            throw new IllegalStateException("Data in DataStore was mutated but DataStore is only compatible with Immutable types.");
        }
    }

    public final Object getValue() {
        return this.value;
    }
}
