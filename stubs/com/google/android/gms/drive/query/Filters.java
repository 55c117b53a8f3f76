// Stand-in for the Drive API as used by this project, which keeps Drive items in a local folder:
// makes query filters.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.MetadataField;

/**
 * Makes query filters.
 */
public final class Filters {

    private Filters() {}

    /**
     * Filter on a key's value being equal to the given value.
     */
    public static <T> Filter a(MetadataField<T> key, T value) {
        return new Filter(key, value);
    }
}
