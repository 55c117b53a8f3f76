// Stand-in for the Drive API as used by this project, which keeps Drive items in a local folder:
// metadata keys.
package com.google.android.gms.c.a;

import com.google.android.gms.drive.metadata.MetadataField;

/**
 * Metadata keys of a Drive item.
 */
public final class cj {

    /** MIME type. */
    public static final MetadataField<String> x = new MetadataField<>("mimeType");
    /** Whether the item is in the trash. */
    public static final MetadataField<Boolean> E = new MetadataField<>("trashed");

    private cj() {}
}
