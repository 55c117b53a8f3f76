// Stand-in for Google Play services as used by this project: an API a client can be built with.
package com.google.android.gms.common.api;

/**
 * Names an API that a {@link GoogleApiClient} is built with.
 *
 * @param <O> The type of the API's options.
 */
public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public final String toString() {
        return name;
    }
}
