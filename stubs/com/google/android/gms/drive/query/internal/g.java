// Stand-in for the Drive API as used by this project, which keeps Drive items in a local folder:
// one key of a sort order.
package com.google.android.gms.drive.query.internal;

/**
 * Sorts on the value of the key with the given name, ascending or descending.
 */
public final class g {

    private final String name;
    private final boolean ascending;

    public g(String name, boolean ascending) {
        this.name = name;
        this.ascending = ascending;
    }

    public final String name() {
        return name;
    }

    public final boolean ascending() {
        return ascending;
    }
}
