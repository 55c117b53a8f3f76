// Stand-in for the Drive API as used by this project, which keeps Drive items in a local folder:
// keys a query can sort on.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.MetadataField;

import java.util.Date;

/**
 * Keys a query can sort on.
 */
public final class SortableField {

    /** Date of the last modification. */
    public static final MetadataField<Date> a = new MetadataField<>("modifiedDate");

    private SortableField() {}
}
