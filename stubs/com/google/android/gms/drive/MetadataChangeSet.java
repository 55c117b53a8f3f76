// Stand-in for the Drive API as used by this project, doing the work on a local folder
// (see LocalDrive).
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.MetadataBundle;
import com.google.android.gms.drive.query.SearchableField;

/**
 * Metadata to give a new item.
 */
public final class MetadataChangeSet {

    /**
     * Collects the metadata of a change set.
     */
    public static final class Builder {
        /** The values set so far. */
        public final MetadataBundle a = new MetadataBundle();

        /**
         * Sets the title.
         */
        public final Builder a(String title) {
            a.b(SearchableField.a, title);
            return this;
        }

        /**
         * Builds the change set.
         */
        public final MetadataChangeSet a() {
            return new MetadataChangeSet(a);
        }

        public final MetadataChangeSet build() {
            return a();
        }
    }

    private final MetadataBundle values;

    private MetadataChangeSet(MetadataBundle values) {
        this.values = values;
    }

    MetadataBundle values() {
        return values;
    }
}
