// Stand-in for the Drive API as used by this project, which keeps Drive items in a local folder:
// a query filter.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.MetadataBundle;
import com.google.android.gms.drive.metadata.MetadataField;

/**
 * Filter that keeps the items whose value for a key equals a given value.
 */
public final class Filter {

    private final MetadataField<?> key;
    private final Object value;

    Filter(MetadataField<?> key, Object value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Whether an item with the given metadata passes the filter.
     */
    public final boolean matches(MetadataBundle metadata) {
        Object actual = metadata.get(key);
        return value == null ? actual == null : value.equals(actual);
    }
}
