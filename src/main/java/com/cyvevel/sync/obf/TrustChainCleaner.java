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
     * Rebuilds the chain from the first certificate. Each step appends either a trusted cert that
     * issued the last one, or an input cert whose key verifies it.
     */
    @Override
    public final List clean(List list, String str) {
        Objects.requireNonNull(list);
        Objects.requireNonNull(str);
        ArrayDeque arrayDeque = new ArrayDeque(list);
        ArrayList arrayList = new ArrayList();
        // An empty input list throws NoSuchElementException here.
        Object removeFirst = arrayDeque.removeFirst();
        removeFirst.getClass();
        arrayList.add(removeFirst);
        boolean z = false;
        // At most 9 extension steps are allowed. A chain that needs more falls through to the "too
        // long" failure.
        loop0: for (int i = 0; i < 9; i++) {
            Object obj = arrayList.get(arrayList.size() - 1);
            obj.getClass();
            X509Certificate x509Certificate = (X509Certificate) obj;
            X509Certificate findByIssuer = this.trustRootFinder.findByIssuer(x509Certificate);
            if (findByIssuer != null) {
                // A first certificate that is itself the trusted issuer is not appended a second
                // time.
                if (arrayList.size() > 1 || !x509Certificate.equals(findByIssuer)) {
                    arrayList.add(findByIssuer);
                }
                // The walk stops only at a self-signed trusted cert whose signature verifies with
                // its own key. Otherwise it continues from that cert.
                if (Checks.areEqual(findByIssuer.getIssuerDN(), findByIssuer.getSubjectDN())) {
                    try {
                        findByIssuer.verify(findByIssuer.getPublicKey());
                        return arrayList;
                    } catch (GeneralSecurityException unused) {
                    }
                }
                // Remembers that a trusted cert was reached. A later dead end then returns the
                // chain instead of failing.
                z = true;
            } else {
                Iterator it = arrayDeque.iterator();
                it.getClass();
                while (it.hasNext()) {
                    Object next = it.next();
                    next.getClass();
                    X509Certificate x509Certificate2 = (X509Certificate) next;
                    if (Checks.areEqual(x509Certificate.getIssuerDN(), x509Certificate2.getSubjectDN())) {
                        try {
                            x509Certificate.verify(x509Certificate2.getPublicKey());
                            // Each input cert can be used at most once, so duplicate or cyclic
                            // input cannot loop.
                            it.remove();
                            arrayList.add(x509Certificate2);
                            // Restarts the outer loop from the cert just appended, which counts as
                            // one of the 9 steps.
                            continue loop0;
                        } catch (GeneralSecurityException unused2) {
                        }
                    }
                }
                // A dead end before any trusted cert is found means no trust anchor exists, so the
                // call fails.
                if (z) {
                    return arrayList;
                }
                throw sneakyThrow(new SSLPeerUnverifiedException("Failed to find a trusted cert that signed ".concat(String.valueOf(x509Certificate))));
            }
        }
        throw sneakyThrow(new SSLPeerUnverifiedException("Certificate chain too long: ".concat(String.valueOf(arrayList))));
    }

    // Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
