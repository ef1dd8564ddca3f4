package com.lanmetia.nq.resolver;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.config.Config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// NetBIOS name queries (RFC 1002) to UDP port 137.
public class NetbiosResolver {
  private static final int NETBIOS_PORT = 137;
  private static final int TYPE_NB      = 0x20;

  private final boolean broadcast;

  public NetbiosResolver(boolean broadcast) {
    this.broadcast = broadcast;
  }

  // Returns the addresses of the first positive answer within a second, or null
  public InetAddress[] hostToIp(String hostname) throws NqException {
    TraceLog.get().enter(hostname, 700);
    // The name upper-cased and padded to 15 characters, then the suffix 0x20, first-level encoded
    String        name    = String.format("%-15.15s", hostname.toUpperCase()) + (char) 0x20;
    StringBuilder encoded = new StringBuilder();

    for (char c : name.toCharArray()) {
      encoded.append((char) ('A' + (c >> 4 & 0xF))).append((char) ('A' + (c & 0xF)));
    }

    List<InetAddress> ips   = new ArrayList<>();
    int               flags = broadcast ? 0x0110 : 0x0100; // RD, and B when broadcast

    try {
      for (byte[] rdata : LLMNRResolver.query((String) Config.jnq.getNE("NETBIOSADDRESS"), NETBIOS_PORT, flags,
          LLMNRResolver.encodeName(encoded.toString()), TYPE_NB, true)) {
        // Each entry: NB_FLAGS (2 bytes), then the IPv4 address
        for (int i = 0; i + 6 <= rdata.length; i += 6) {
          ips.add(InetAddress.getByAddress(Arrays.copyOfRange(rdata, i + 2, i + 6)));
        }
      }
    } catch (UnknownHostException e) {
      throw new NqException("Unable to query NetBIOS: " + e);
    }

    TraceLog.get().exit(ips, 700);
    return ips.isEmpty() ? null : ips.toArray(new InetAddress[0]);
  }
}
