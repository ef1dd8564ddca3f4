/*
 * Checks ResolverNew's results against fixed DNS records: host, cluster and domain names, reverse
 * lookups, the cache, default-domain qualification and per-mount DNS lists. names() turns a result
 * into one comparable string of type, source and sorted nodes.
 */
package com.lanmetia.nq.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.lanmetia.nq.client.MountParams;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

// Needs dnsmasq serving stubs/dnsmasq.conf on 127.0.0.1, and jnq.DNS=127.0.0.1 (set by the pom).
class ResolverNewTest {
  private final ResolverNew resolver = new ResolverNew();

  private static String names(ResolvedObject object) {
    List<String> names = new ArrayList<>();
    for (NodeRecord node : object.getNodes()) {
      names.add(node.getName() + "=" + node.getIps());
    }
    // Sorting keeps the string independent of the order in which DNS returns records, so node1
    // always precedes node2.
    names.sort(null);
    return object.getResolveType() + " " + object.getResolveSource() + " " + names;
  }

  @Test
  void hostIsResolvedByDnsThenFromTheCache() {
    ResolvedObject web = resolver.nameToIps("web.lan.test");
    assertEquals("HOST_NAME DNS [web.lan.test=[127.0.10.1]]", names(web));
    // assertSame rather than assertEquals, because the second call must return the cached object
    // itself.
    assertSame(web, resolver.nameToIps("web.lan.test"));
    assertNull(resolver.nameToIps("nobody.lan.test"));
  }

  @Test
  void shortNameIsQualifiedWithTheDefaultDomain() {
    System.setProperty("jnq.DEFAULTDOMAIN", "lan.test");
    try {
      ResolvedObject fs1 = resolver.nameToIps("fs1");
      assertEquals("HOST_NAME DNS [fs1=[127.0.10.2]]", names(fs1));
      // The cache key is the qualified name, while the node keeps the short name fs1.
      assertSame(fs1, DnsCache.getInstance().findItemInCache("fs1.lan.test"));
    } finally {
      System.clearProperty("jnq.DEFAULTDOMAIN");
    }
  }

  @Test
  void clusterNameHasANodePerPtrName() {
    assertEquals("CLUSTER_NAME DNS [node1.lan.test=[127.0.10.11], node2.lan.test=[127.0.10.12]]",
        names(resolver.nameToIps("cluster.lan.test")));
  }

  @Test
  void domainHasANodePerResolvableDomainController() {
    assertEquals("DOMAIN_NAME DC [dc1.corp.test=[127.0.20.1], dc2.corp.test=[127.0.20.2]]", names(resolver.nameToIps("corp.test")));
    // Only resolvable controllers become nodes: half.test yields dc1 alone, and gone.test yields
    // none, hence null.
    assertEquals("DOMAIN_NAME DC [dc1.corp.test=[127.0.20.1]]", names(resolver.nameToIps("half.test")));
    assertNull(resolver.nameToIps("gone.test"));
    List<String> dcs  = new ArrayList<>();
    List<String> kdcs = new ArrayList<>();
    resolver.getDCNameByDomain("corp.test", dcs);
    resolver.getKDCByDomain("corp.test", kdcs);
    dcs.sort(null);
    // Only dcs is sorted; the KDC list is expected to hold the single name dc1.
    assertEquals("[dc1.corp.test, dc2.corp.test] [dc1.corp.test]", dcs + " " + kdcs);
  }

  @Test
  void addressIsResolvedToItsPtrNameOrItself() {
    assertEquals("LITERAL_IP DNS [web.lan.test=[127.0.10.1]]", names(resolver.ipToNames("127.0.10.1")));
    // An address with no PTR record becomes a node named by the address itself.
    assertEquals("LITERAL_IP DNS [127.0.99.99=[127.0.99.99]]", names(resolver.ipToNames("127.0.99.99")));
  }

  @Test
  void validMountDnsReplacesTheGlobalListAndAnInvalidOneIsIgnored() {
    MountParams invalid = new MountParams();
    // The entry after the semicolon is a name, not an address, so the whole list is ignored and
    // the global DNS still resolves 127.0.20.1.
    invalid.dns = "127.0.0.1;dns.lan.test";
    assertEquals("LITERAL_IP DNS [dc1.corp.test=[127.0.20.1]]", names(new ResolverNew(invalid).ipToNames("127.0.20.1")));
    MountParams nowhere = new MountParams();
    nowhere.dns = "127.0.0.9"; // no DNS server there
    // A valid list replaces the global one even when no server answers there, so the reverse
    // lookup fails and the address names itself.
    assertEquals("LITERAL_IP DNS [127.0.20.2=[127.0.20.2]]", names(new ResolverNew(nowhere).ipToNames("127.0.20.2")));
  }

  @Test
  void dnsListIsParsedFromTheSetting() {
    assertEquals(List.of("127.0.0.1", "::1", "10.0.0.1"), ResolverNew.parseIpList("127.0.0.1;::1;10.0.0.1"));
    assertEquals(List.of("127.0.0.1"), ResolverNew.getDns());
  }
}
