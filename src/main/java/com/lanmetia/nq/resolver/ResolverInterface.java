/*
 * Lookups between names and addresses, plus domain controller and KDC lookups that fill the
 * caller's list.
 */
package com.lanmetia.nq.resolver;

import java.net.InetAddress;
import java.util.List;

public interface ResolverInterface {
  ResolvedObject ipToNames(InetAddress inetAddr);

  ResolvedObject ipToNames(String ip);

  ResolvedObject nameToIps(String hostname);

  int getDCNameByDomain(String domain, List<String> dcNames);

  int getKDCByDomain(String domain, List<String> kdcNames);
}
