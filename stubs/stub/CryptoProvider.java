// Stand-in for the "Crypto" security provider of older Android platforms, for running this
// project on a host JVM. It is registered by the host (see src/test/resources/crypto.security),
// not by the app.
package stub;

import java.security.Provider;

/**
 * Provider "Crypto" whose SHA1PRNG is the JDK's own, from the SUN provider.
 */
public final class CryptoProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public CryptoProvider() {
        super("Crypto", "1.0", "SHA1PRNG handed on to the JDK's SUN provider");
        put("SecureRandom.SHA1PRNG", "sun.security.provider.SecureRandom");
    }
}
