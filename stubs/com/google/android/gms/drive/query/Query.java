// Stand-in for the Drive API as used by this project, which keeps Drive items in a local folder:
// a query for the children of a folder.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.MetadataBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Filters, all of which an item must pass, and an optional sort order.
 */
public final class Query {

    /**
     * Collects the filters and sort order of a query.
     */
    public static final class Builder {
        private final List<Filter> filters = new ArrayList<>();
        /** Sort order, or null for none. */
        public SortOrder b;

        /**
         * Adds a filter.
         */
        public final Builder a(Filter filter) {
            filters.add(filter);
            return this;
        }

        /**
         * Builds the query.
         */
        public final Query a() {
            return new Query(filters, b);
        }
    }

    private final List<Filter> filters;
    private final SortOrder sortOrder;

    private Query(List<Filter> filters, SortOrder sortOrder) {
        this.filters = Collections.unmodifiableList(new ArrayList<>(filters));
        this.sortOrder = sortOrder;
    }

    /**
     * Whether an item with the given metadata passes every filter.
     */
    public final boolean matches(MetadataBundle metadata) {
        for (Filter filter : filters) {
            if (!filter.matches(metadata)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The sort order, or null.
     */
    public final SortOrder sortOrder() {
        return sortOrder;
    }
}
