/*
 * Holds one node of a resolution: a name with two parallel address lists, as text and as
 * InetAddress. Both lists are stored as passed, without copying, so later changes to them show
 * through the getters.
 */
package com.lanmetia.nq.resolver;

import java.net.InetAddress;
import java.util.List;

// One node of a resolved name: its host name and its addresses.
public class NodeRecord {
  private final String            name;
  private final List<String>      ips;
  private final List<InetAddress> ipAddresses;

  public NodeRecord(String name, List<String> ips, List<InetAddress> ipAddresses) {
    this.name        = name;
    this.ips         = ips;
    this.ipAddresses = ipAddresses;
  }

  public String getName() {
    return name;
  }

  public List<String> getIps() {
    return ips;
  }

  public List<InetAddress> getIpAddresses() {
    return ipAddresses;
  }

  @Override
  public String toString() {
    return name + "=" + ips;
  }
}
