/*
 * Rebuilds a server certificate chain into a path ending at a trusted root. From the first
 * certificate, each step looks up a trusted certificate for the last one through the root index.
 * Failing that, it searches the remaining input for one whose subject matches its issuer and whose
 * key verifies its signature. The walk returns once a trusted certificate is self-signed and
 * verifies itself. It also returns at a dead end if a trusted certificate was already reached.
 * Otherwise it throws SSLPeerUnverifiedException, as it does after nine steps.
 */
package com.cyvevel.sync.obf;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.SSLPeerUnverifiedException;

public final class TrustChainCleaner extends Checks {

    public final TrustRootIndex trustRootFinder;

    public TrustChainCleaner(TrustRootIndex trustRootFinder) {
        Objects.requireNonNull(trustRootFinder);
        this.trustRootFinder = trustRootFinder;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        return (obj instanceof TrustChainCleaner) && Checks.areEqual(((TrustChainCleaner) obj).trustRootFinder, this.trustRootFinder);
    }

    @Override
    public final int hashCode() {
        return this.trustRootFinder.hashCode();
    }

    /**
     * Order beyond the first element does not matter, since candidates are matched by issuer name
     * and signature.
     */
    @Override
    public final List clean(List chain, String hostname) {
        Objects.requireNonNull(chain);
        Objects.requireNonNull(hostname);
        ArrayDeque queue = new ArrayDeque(chain);
        ArrayList result = new ArrayList();
        // An empty input chain throws NoSuchElementException here.
        Object first = queue.removeFirst();
        first.getClass();
        result.add(first);
        boolean foundTrusted = false;
        // Each step adds at most one certificate: a leaf plus nine chained intermediates with no
        // trusted issuer ends in "chain too long".
        nextStep: for (int i = 0; i < 9; i++) {
            Object last = result.get(result.size() - 1);
            last.getClass();
            X509Certificate toVerify = (X509Certificate) last;
            X509Certificate trustedCert = this.trustRootFinder.findByIssuer(toVerify);
            if (trustedCert != null) {
                // When the leaf alone is in the path and is itself the trusted cert, it is not
                // appended twice.
                if (result.size() > 1 || !toVerify.equals(trustedCert)) {
                    result.add(trustedCert);
                }
                // Only a self-signed trusted cert whose own signature verifies ends the walk;
                // otherwise the loop continues from it toward its issuer.
                if (Checks.areEqual(trustedCert.getIssuerDN(), trustedCert.getSubjectDN())) {
                    try {
                        trustedCert.verify(trustedCert.getPublicKey());
                        return result;
                    } catch (GeneralSecurityException ignored) {
                    }
                }
                // Lets a later dead end return the path built so far instead of failing.
                foundTrusted = true;
            } else {
                Iterator it = queue.iterator();
                it.getClass();
                while (it.hasNext()) {
                    Object candidate = it.next();
                    candidate.getClass();
                    X509Certificate signingCert = (X509Certificate) candidate;
                    if (Checks.areEqual(toVerify.getIssuerDN(), signingCert.getSubjectDN())) {
                        try {
                            toVerify.verify(signingCert.getPublicKey());
                            // The used certificate is removed so it cannot match again, and the
                            // next step starts from it.
                            it.remove();
                            result.add(signingCert);
                            continue nextStep;
                        } catch (GeneralSecurityException ignored) {
                        }
                    }
                }
                if (foundTrusted) {
                    return result;
                }
                // Reached only when no trusted certificate was found anywhere in the path.
                throw sneakyThrow(new SSLPeerUnverifiedException("Failed to find a trusted cert that signed ".concat(String.valueOf(toVerify))));
            }
        }
        throw sneakyThrow(new SSLPeerUnverifiedException("Certificate chain too long: ".concat(String.valueOf(result))));
    }

    // Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
