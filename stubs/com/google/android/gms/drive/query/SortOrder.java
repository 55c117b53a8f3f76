// Stand-in for the Drive API as used by this project, which keeps Drive items in a local folder:
// the order of a query's results.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.MetadataBundle;
import com.google.android.gms.drive.query.internal.g;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Order of a query's results: by each key in turn.
 */
public final class SortOrder {

    /**
     * Collects the keys to sort on.
     */
    public static final class Builder {
        /** The keys, first one first. */
        public final List<g> a = new ArrayList<>();
    }

    private final List<g> keys;

    /**
     * The flag is accepted as the callers pass it; the stand-in does not use it.
     */
    public SortOrder(List<g> keys, boolean flag) {
        this.keys = Collections.unmodifiableList(new ArrayList<>(keys));
    }

    /**
     * Compares items by their metadata, key by key. A missing value sorts before any other.
     */
    public final Comparator<MetadataBundle> comparator() {
        return new Comparator<MetadataBundle>() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public int compare(MetadataBundle x, MetadataBundle y) {
                for (g key : keys) {
                    Comparable vx = (Comparable) x.get(key.name());
                    Comparable vy = (Comparable) y.get(key.name());
                    int c = vx == null ? (vy == null ? 0 : -1) : (vy == null ? 1 : vx.compareTo(vy));
                    if (c != 0) {
                        return key.ascending() ? c : -c;
                    }
                }
                return 0;
            }
        };
    }
}
