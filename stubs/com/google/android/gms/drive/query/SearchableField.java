// Stand-in for the Drive API as used by this project, which keeps Drive items in a local folder:
// keys a query can filter on.
package com.google.android.gms.drive.query;

import com.google.android.gms.c.a.cj;
import com.google.android.gms.drive.metadata.MetadataField;

/**
 * Keys a query can filter on.
 */
public final class SearchableField {

    /** Title. */
    public static final MetadataField<String> a = new MetadataField<>("title");
    /** MIME type. */
    public static final MetadataField<String> b = cj.x;
    /** Whether the item is in the trash. */
    public static final MetadataField<Boolean> c = cj.E;

    private SearchableField() {}
}
