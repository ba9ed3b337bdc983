/*
 * Supplies TLS to the Platform contract through the OpenJSSE provider, giving a TLS 1.3 context
 * and the provider's default X.509 trust manager. The protocol hooks do nothing, so
 * getSelectedProtocol always reports null. hasOpenJsse records whether the provider class can be
 * loaded.
 */
package com.cyvevel.sync.core;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.openjsse.net.ssl.OpenJSSE;

public final class OpenJsseSslProvider extends Platform {
  public static final boolean hasOpenJsse;
  /**
   * This is created with each instance, so the OpenJSSE class must be present before construction;
   * hasOpenJsse lets that be checked first.
   */
  public final Provider provider = new OpenJSSE();

  static {
    boolean found = false;
    try {
      // Passing false loads the class without running its static initializer.
      Class.forName("org.openjsse.net.ssl.OpenJSSE", false, AccessibilityHelper.class.getClassLoader());
      found = true;
    } catch (ClassNotFoundException e) {
      // OpenJSSE is not on the class path.
    }
    hasOpenJsse = found;
  }

  @Override public void setProtocols(SSLSocket sslSocket, String hostname, List protocols) {
  }

  @Override public String getSelectedProtocol(SSLSocket sslSocket) {
    return null;
  }

  @Override public SSLContext createSSLContext() throws NoSuchAlgorithmException {
    return SSLContext.getInstance("TLSv1.3", provider);
  }

  @Override public X509TrustManager platformTrustManager() {
    try {
      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
          TrustManagerFactory.getDefaultAlgorithm(), provider);
      // A null KeyStore makes the factory use the provider's default trust material.
      trustManagerFactory.init((KeyStore) null);
      TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

      if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
        throw new IllegalStateException("Unexpected default trust managers: "
            + Arrays.toString(trustManagers));
      }

      return (X509TrustManager) trustManagers[0];
    } catch (GeneralSecurityException e) {
      // sneakyThrow never returns; the throw keyword only satisfies the compiler, and the checked
      // exception propagates unchanged.
      throw sneakyThrow(e);
    }
  }

  // Rethrows a checked exception unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
