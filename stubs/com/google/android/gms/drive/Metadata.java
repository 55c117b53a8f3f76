// Stand-in for the Drive API as used by this project, doing the work on a local folder
// (see LocalDrive).
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.MetadataBundle;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortableField;

import java.util.Date;

/**
 * Metadata of a Drive item, as read when it was listed.
 */
public final class Metadata {

    private final DriveId id;
    private final MetadataBundle values;

    Metadata(DriveId id, MetadataBundle values) {
        this.id = id;
        this.values = values;
    }

    MetadataBundle values() {
        return values;
    }

    /**
     * Date of the last modification.
     */
    public final Date a() {
        Date date = values.get(SortableField.a);
        return date == null ? null : new Date(date.getTime());
    }

    public final DriveId b() {
        return id;
    }

    /**
     * The file extension: the title after its last dot, without the dot; empty without a dot.
     */
    public final String c() {
        String title = d();
        if (title == null) {
            return null;
        }
        int dot = title.lastIndexOf('.');
        return dot < 0 ? "" : title.substring(dot + 1);
    }

    public final String d() {
        return values.get(SearchableField.a);
    }

    /**
     * Whether the item is in the trash.
     */
    public final boolean e() {
        return Boolean.TRUE.equals(values.get(SearchableField.c));
    }
}
