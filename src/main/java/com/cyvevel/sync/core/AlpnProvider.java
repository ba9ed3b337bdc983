/*
 * Interface for ALPN handling on an SSLSocket: it reports whether ALPN is supported, configures
 * the protocols offered for a host, and reads back which protocol was selected.
 */
package com.cyvevel.sync.core;

import java.io.IOException;
import java.util.List;

import javax.net.ssl.SSLSocket;

/**
 * ALPN 提供接口。
 */
public interface AlpnProvider {

  String selectProtocol(SSLSocket sslSocket) throws NoSuchMethodException;

  boolean isAlpnSupported(SSLSocket socket);

  boolean isSupported();

  void configureAlpn(SSLSocket sslSocket, String hostname, List supportedProtocols)
      throws IOException, NoSuchMethodException;
}
