/*
 * Exposes one shared instance of this Conscrypt hostname verifier through INSTANCE.
 */
package com.cyvevel.sync.core;

import org.conscrypt.ConscryptHostnameVerifier;

public final class DefaultHostnameVerifier implements ConscryptHostnameVerifier {

    public static final DefaultHostnameVerifier INSTANCE = new DefaultHostnameVerifier();
}
