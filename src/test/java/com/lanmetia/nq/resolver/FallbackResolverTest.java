/*
 * Starts the UDP name responder once with one LLMNR name and one NetBIOS name. It then checks that
 * ResolverNew falls back to each protocol and labels the result with that source.
 */
package com.lanmetia.nq.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.NameResponder;

// LLMNR and NetBIOS answer names that DNS does not know; the pom points both at 127.0.0.1.
class FallbackResolverTest {
  @BeforeAll
  static void startResponder() throws Exception {
    // The LLMNR table is keyed in lower case and the NetBIOS one in upper case; nameToIps("pc7")
    // still finds PC7 because NetbiosResolver upper-cases the name before encoding it.
    NameResponder.start(Map.of("ws1", "127.0.30.1"), Map.of("PC7", "127.0.30.2"));
  }

  @Test
  void llmnrAnswersAName() {
    ResolvedObject ws1 = new ResolverNew().nameToIps("ws1");
    assertEquals(Resolver.ResolveSource.LLMNR, ws1.getResolveSource());
    assertEquals("[127.0.30.1]", ws1.getAllIps().toString());
  }

  @Test
  void netbiosAnswersANameUnlessDisabled() {
    System.setProperty("jnq.DISABLEINTERNALNETBIOSRESOLVER", "true");
    try {
      assertNull(new ResolverNew().nameToIps("pc7"));
    } finally {
      System.clearProperty("jnq.DISABLEINTERNALNETBIOSRESOLVER");
    }
    ResolvedObject pc7 = new ResolverNew().nameToIps("pc7");
    assertEquals(Resolver.ResolveSource.NETBIOS, pc7.getResolveSource());
    assertEquals("[127.0.30.2]", pc7.getAllIps().toString());
  }
}
