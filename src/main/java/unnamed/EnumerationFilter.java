/*
 * Passes elements of another Enumeration through unchanged, except the NullableHashtable null
 * marker, which it returns as null.
 */
package unnamed;

import java.util.Enumeration;

final class EnumerationFilter implements Enumeration {
    private Enumeration source;

    EnumerationFilter(Enumeration enum_) {
        this.source = enum_;
    }

    public boolean hasMoreElements() {
        return this.source.hasMoreElements();
    }

    public Object nextElement() {
        Object value_ = this.source.nextElement();
        if (value_ != NullableHashtable.getNullMarker()) {
            return value_;
        } else {
            return null;
        }
    }
}
