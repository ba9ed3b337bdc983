/*
 * Provides TLS through Conscrypt: each instance creates its own Conscrypt provider, from which
 * createSslContext builds TLS contexts and createSocketFactory builds socket factories that trust
 * one given X509TrustManager. defaultTrustManager loads the platform's default trust store and
 * attaches a hostname verifier to it. On Conscrypt sockets, configureProtocols sets up the
 * application protocols and selectedProtocol reads back the one negotiated. The static
 * conscryptAvailable flag is computed once, when the class is initialized.
 */
package com.cyvevel.sync.core;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.conscrypt.Conscrypt;
import org.conscrypt.ConscryptHostnameVerifier;

/**
 * Platform that uses Conscrypt as the TLS provider.
 */
public final class ConscryptPlatform extends Platform
{
    /**
     * Created once per instance by the constructor and used for every SSLContext this instance
     * makes.
     */
    public final Provider provider;
    /**
     * True only when the Conscrypt classes load and both Conscrypt.isAvailable and
     * ConscryptSupport.hasMinimumVersion pass.
     */
    public static final boolean conscryptAvailable;

    /**
     * Does nothing for sockets Conscrypt does not own. Otherwise every element of protocols must
     * be an HttpProtocol, or the cast throws ClassCastException. HTTP_1_0 entries are dropped and
     * the remaining protocolName strings are advertised in list order, so [HTTP_1_0, HTTP_1_1]
     * advertises only HTTP_1_1's name.
     */
    @Override
    public final void configureProtocols(final SSLSocket sslSocket, String domain, final List protocols) {
        if (Conscrypt.isConscrypt(sslSocket)) {
            Conscrypt.setUseSessionTickets(sslSocket, true);
            final List<Object> list = new ArrayList<Object>();
            final Iterator<?> iterator = protocols.iterator();
            while (iterator.hasNext()) {
                final Object o = iterator.next();
                if ((HttpProtocol) o != HttpProtocol.HTTP_1_0) {
                    list.add(o);
                }
            }
            final ArrayList<String> names = new ArrayList<String>(CollectionCopies.sizeHint(list));
            final Iterator<Object> iterator2 = list.iterator();
            while (iterator2.hasNext()) {
                names.add(((HttpProtocol) iterator2.next()).protocolName);
            }
            Conscrypt.setApplicationProtocols(sslSocket, names.toArray(new String[0]));
        }
    }

    /**
     * Returns null for sockets Conscrypt does not own.
     */
    @Override
    public final String selectedProtocol(final SSLSocket sslSocket) {
        return Conscrypt.isConscrypt(sslSocket) ? Conscrypt.getApplicationProtocol(sslSocket) : null;
    }

    /**
     * Each call returns a new, uninitialized TLS context bound to this instance's provider, so the
     * caller must init it before use.
     */
    @Override
    public final SSLContext createSslContext() throws NoSuchAlgorithmException {
        final SSLContext instance = SSLContext.getInstance("TLS", this.provider);
        return instance;
    }

    @Override
    public final SSLSocketFactory createSocketFactory(final X509TrustManager x509TrustManager) {
        try {
            final SSLContext sslContext = this.createSslContext();
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // lets the context choose its default source.
            sslContext.init(null, new TrustManager[] { x509TrustManager }, null);
            final SSLSocketFactory socketFactory = sslContext.getSocketFactory();
            return socketFactory;
        }
        catch (Throwable thrown) {
            // NoSuchAlgorithmException from createSslContext and KeyManagementException from init
            // both leave here as unchecked throws.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final X509TrustManager defaultTrustManager() {
        try {
            final TrustManagerFactory instance = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            instance.init((KeyStore)null);
            final TrustManager[] trustManagers = instance.getTrustManagers();
            // Anything other than exactly one X509TrustManager gets an IllegalStateException that
            // names the managers found, and the catch below rethrows it unchanged.
            if (trustManagers.length == 1) {
                final TrustManager trustManager = trustManagers[0];
                if (trustManager instanceof X509TrustManager) {
                    final X509TrustManager x509TrustManager = (X509TrustManager)trustManager;
                    // The verifier is attached to the returned manager itself, changing that
                    // object before it is handed out.
                    Conscrypt.setHostnameVerifier(x509TrustManager, (ConscryptHostnameVerifier)TrustManagerHostnameVerifier.INSTANCE);
                    return x509TrustManager;
                }
            }
            final String string = Arrays.toString(trustManagers);
            throw new IllegalStateException("Unexpected default trust managers: ".concat(string));
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    static {
        boolean available = false;
        // Loading the nested Version class with initialize set to false only checks that it can be
        // found. A missing class lands in the catch and leaves available false.
        try {
            // Conscrypt may be missing from the classpath entirely
            Class.forName("org.conscrypt.Conscrypt$Version", false, ConscryptSupport.class.getClassLoader());
            if (Conscrypt.isAvailable() && ConscryptSupport.hasMinimumVersion()) {
                available = true;
            }
        }
        catch (NoClassDefFoundError | ClassNotFoundException ignored) {}
        conscryptAvailable = available;
    }

    /**
     * Needs the Conscrypt classes to be present, and conscryptAvailable reports whether they are.
     */
    public ConscryptPlatform() {
        final Provider provider = Conscrypt.newProvider();
        this.provider = provider;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site and the cast is erased, so a checked
        // exception passes through undeclared. The return type only lets callers write throw, so
        // the compiler sees that path end.
        throw (T) thrown;
    }
}
