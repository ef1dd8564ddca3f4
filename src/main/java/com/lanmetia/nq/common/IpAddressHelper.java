package com.lanmetia.nq.common;

import java.net.InetAddress;
import java.util.List;
import java.util.stream.Collectors;

public class IpAddressHelper {
  // The host addresses joined with ';', the separator that ResolverNew.parseIpList reads.
  public static String convertInetAddressesToString(List<InetAddress> addresses) {
    return addresses.stream().map(InetAddress::getHostAddress).collect(Collectors.joining(";"));
  }
}
