// Stand-in for the Drive API as used by this project, which keeps Drive items in a local folder:
// a metadata key.
package com.google.android.gms.drive.metadata;

/**
 * Key of one metadata value, known by its name.
 *
 * @param <T> The type of the value.
 */
public final class MetadataField<T> {

    private final String name;

    public MetadataField(String name) {
        this.name = name;
    }

    /**
     * The key's name.
     */
    public final String a() {
        return name;
    }

    @Override
    public final String toString() {
        return name;
    }
}
