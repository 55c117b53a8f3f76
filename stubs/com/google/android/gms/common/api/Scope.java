// Stand-in for Google Play services as used by this project: an access scope.
package com.google.android.gms.common.api;

/**
 * An access scope, compared by its name.
 */
public final class Scope {

    private final String name;

    public Scope(String name) {
        this.name = name;
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof Scope && ((Scope) o).name.equals(name);
    }

    @Override
    public final int hashCode() {
        return name.hashCode();
    }

    @Override
    public final String toString() {
        return name;
    }
}
