/*
 * Immutable description of one switch with value equality; equals, hashCode and toString all cover
 * the four fields.
 */
package app.watch;

/**
 * One switch: its preference key, the default used when nothing was stored, the
 * screen label, and the explanation shown underneath.
 */
public final class PrefSwitch {

    public final String key;
    public final boolean defaultValue;
    public final String label;
    public final String hint;

    public PrefSwitch(String key, boolean defaultOn, String label, String hint) {
        this.key = key;
        this.defaultValue = defaultOn;
        this.label = label;
        this.hint = hint;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PrefSwitch)) return false;
        PrefSwitch other = (PrefSwitch) o;
        // All string fields must be non-null, or equals and hashCode throw; an empty hint is fine.
        return key.equals(other.key) && defaultValue == other.defaultValue
                && label.equals(other.label) && hint.equals(other.hint);
    }

    @Override
    public final int hashCode() {
        // Combines the fields in declaration order with the usual multiply-by-31 step. It uses the
        // same fields that equals compares, so equal switches get equal hashes.
        int h = key.hashCode();
        h = h * 31 + Boolean.hashCode(defaultValue);
        h = h * 31 + label.hashCode();
        h = h * 31 + hint.hashCode();
        return h;
    }

    @Override
    public final String toString() {
        return "Switch(key=" + key + ", default=" + defaultValue
                + ", label=" + label + ", hint=" + hint + ")";
    }
}
