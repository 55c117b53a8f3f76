// Stand-in for the Drive API as used by this project, which keeps Drive items in a local folder:
// a set of metadata values.
package com.google.android.gms.drive.metadata;

import java.util.HashMap;
import java.util.Map;

/**
 * Metadata values by key name.
 */
public final class MetadataBundle {

    private final Map<String, Object> values = new HashMap<>();

    /**
     * Sets a value.
     */
    public final <T> void b(MetadataField<T> key, T value) {
        values.put(key.a(), value);
    }

    @SuppressWarnings("unchecked")
    public final <T> T get(MetadataField<T> key) {
        return (T) values.get(key.a());
    }

    public final Object get(String name) {
        return values.get(name);
    }

    public final boolean has(MetadataField<?> key) {
        return values.containsKey(key.a());
    }
}
