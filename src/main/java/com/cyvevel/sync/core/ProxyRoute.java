/*
 * Value object for one connection route: a server address, the proxy used and the resolved socket
 * address. equals and hashCode both use all three fields, so routes differing only in the socket
 * address are distinct. toString shows only the socket address.
 */
package com.cyvevel.sync.core;

import java.net.InetSocketAddress;
import java.net.Proxy;

public final class ProxyRoute {
  public final ServerAddress address;
  public final Proxy proxy;
  public final InetSocketAddress socketAddress;

  public ProxyRoute(ServerAddress address, Proxy proxy, InetSocketAddress socketAddress) {
    super();
    this.address = address;
    this.proxy = proxy;
    this.socketAddress = socketAddress;
  }

  @Override
  public final boolean equals(Object other) {
    if (other instanceof ProxyRoute) {
      final ProxyRoute route = (ProxyRoute) other;
      if (route.address.equals(this.address) && route.proxy.equals(this.proxy)
          && Checks.areEqual(route.socketAddress, this.socketAddress)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public final int hashCode() {
    // 527 is 17 × 31, which folds the usual seed of 17 into the first step. Each further field is
    // combined by multiplying by 31.
    return ((this.address.hashCode() + 527) * 31 + this.proxy.hashCode()) * 31 + this.socketAddress.hashCode();
  }

  @Override
  public final String toString() {
    return "Route{" + this.socketAddress + '}';
  }
}
