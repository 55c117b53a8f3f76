// Stand-in for the Drive API as used by this project, doing the work on a local folder
// (see LocalDrive).
package com.google.android.gms.drive;

import com.google.android.gms.common.internal.aa;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The metadata a query found; to be released after use.
 */
public final class MetadataBuffer implements Iterable<Metadata> {

    private final List<Metadata> items;
    private boolean released;

    MetadataBuffer(List<Metadata> items) {
        this.items = new ArrayList<>(items);
    }

    /**
     * Releases the buffer; it cannot be read afterwards.
     */
    public final void a() {
        released = true;
    }

    /**
     * The number of items.
     */
    public final int b() {
        checkNotReleased();
        return items.size();
    }

    public final Metadata b(int index) {
        checkNotReleased();
        return items.get(index);
    }

    @Override
    public final Iterator<Metadata> iterator() {
        checkNotReleased();
        return items.iterator();
    }

    private void checkNotReleased() {
        aa.a(!released, "The buffer was released");
    }
}
