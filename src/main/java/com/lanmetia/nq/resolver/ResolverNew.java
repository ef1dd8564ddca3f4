/*
 * Resolves host names, domain names and IP addresses into ResolvedObject results and caches each
 * successful result in the shared DnsCache with the time the lookup took. Forward lookups try DNS
 * first, then LLMNR, NetBIOS and the operating system resolver in that order, stopping at the
 * first that yields any address. Domain names are found by SRV queries, and each domain controller
 * found is resolved in turn. DNS queries go through JNDI to a server list built once at class load
 * from configuration and the DNS environment variable, which a valid MountParams dns value
 * replaces per instance.
 */
package com.lanmetia.nq.resolver;

import com.lanmetia.nq.client.MountParams;
import com.lanmetia.nq.common.IpAddressHelper;
import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;
import com.lanmetia.nq.config.Config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

@Corporate
@Standalone
@Iot
@Lite
public class ResolverNew implements ResolverInterface {
  /**
   * Shared by every instance, and returned as is by getDns, so callers share this one list;
   * resolveMSDCS always queries these servers, while forward and reverse lookups use them only
   * when the mount parameters supply no valid override.
   */
  private static final List<String> dnsServers;

  static {
    Set<String> dnsSet    = new LinkedHashSet<>(parseIpList((String) Config.jnq.getNE("DNS")));
    String      systemEnvDns = System.getenv("DNS");

    if (null != systemEnvDns && !systemEnvDns.isEmpty()) {
      dnsSet.addAll(parseIpList(systemEnvDns));
    }

    dnsServers = new ArrayList<>(dnsSet);
  }

  /**
   * Passed as strings because the JNDI DNS provider reads its timeout and retry settings from the
   * string-valued environment built in callJndi.
   */
  private static final String timeout         = String.valueOf(Config.jnq.getNE("DNS_TIMEOUT"));
  private static final String retry           = String.valueOf(Config.jnq.getNE("DNS_RETRY"));

  /**
   * Prefixed to a domain to form the SRV query for its LDAP domain controllers, e.g. "corp.local"
   * becomes "_ldap._tcp.dc._msdcs.corp.local".
   */
  public static final String DC_QUERY_STRING  = "_ldap._tcp.dc._msdcs.";
  private static final String KDC_QUERY_STRING= "_kerberos._udp.";
  private static final String[] SRV           = {"SRV"};
  private static final String[] PTR           = {"PTR"};
  private static final String[] ADDRESS_RECORD_TYPES = {"A", "AAAA"};

  private static final String JNDI_ERROR      = "Unable to resolve using JNDI;";

  /**
   * Only its dns field and valid() are consulted, in getListofDNSs.
   */
  MountParams mountParams;
  
  public ResolverNew() {
    mountParams = new MountParams();
  }

  public ResolverNew(MountParams mountParams) {
    this.mountParams = mountParams;
  }

  @Override
  public ResolvedObject ipToNames(InetAddress inetAddr) {
    return ipToNames(inetAddr.getHostAddress());
  }

  // =============================================================
  // Implementation of Resolver interface functions
  // =============================================================

  // This function does a reverse lookup of the input IP. It returns as much information as it is able.
  // It never throws an exception.
  // If it cannot find the IP then it will give the IP back in its hostname field
  @Override
  public ResolvedObject ipToNames(String ip) {
    // Cached entries are keyed by the IP text exactly as given.
    TraceLog.get().enter(ip, 700);

    ResolvedObject resolvedObject = DnsCache.getInstance().findItemInCache(ip);
    if (null != resolvedObject) {
      TraceLog.get().exit(resolvedObject, 700);
      return resolvedObject;
    }

    resolvedObject  = new ResolvedObject(ip);
    List<String> hosts = new ArrayList<>();
    // Fills hosts with names from a reverse lookup and returns the milliseconds spent, which
    // becomes the cache entry's response time.
    int responseTime = _ipToHost(ip, hosts);

    resolvedObject.setResolveType(ResolveType.LITERAL_IP);

    // Guarantees at least one node record, so an address with no reverse name still comes back
    // with the IP itself as its host name.
    if (hosts.isEmpty()) {
      hosts.add(ip);
    }

    List<String> ipList        = new ArrayList<>();
    List<InetAddress> ipAddressList  = new ArrayList<>();

    ipList.add(ip);

    try {
      ipAddressList.add(InetAddress.getByName(ip));
    } catch (UnknownHostException e) {}

    List<NodeRecord>  nodes    = new ArrayList<>();

    // Each name found becomes its own node record, and all of them share the same single-address
    // lists.
    for (String host : hosts) {
      NodeRecord nodeRecord = new NodeRecord(host, ipList, ipAddressList);
      nodes.add(nodeRecord);
    }

    resolvedObject.setNodes(nodes);
    resolvedObject.setResolveSource(Resolver.ResolveSource.DNS);

    if (!resolvedObject.getResolveType().equals(ResolveType.UNRESOLVED)) {
      DnsCache.getInstance().addToCache(ip, resolvedObject, responseTime);
    }

    TraceLog.get().exit(resolvedObject, 700);
    return resolvedObject;
  }

  // This function does a Reverse DNS lookup of the given IP
  public int _ipToHost(String ip, List<String> hosts) {
    TraceLog.get().enter(ip, 700);
    // A null query means the text is neither dotted IPv4 nor colon IPv6, and hosts is left empty
    // so the caller falls back to the IP itself.
    String query = buildReverseQuery(ip);
    if (null == query) {
      return 0;
    }

    int            responseTime;
    List<String>   dnsServerToUse =  getListofDNSs(mountParams);

    if (dnsServerToUse.isEmpty()) {
      // Need to use OS's resolver since DNS is not sent in
      responseTime = ipToHostWithOsDns(ip, hosts);
    } else {
      // PTR answers arrive with their trailing dot removed and in lower case, from the first
      // server that returns any.
      responseTime = callJndi(query, PTR, dnsServerToUse, hosts); //Reverse DNS

      // Nothing found on any of the DNS servers, now use OS's resolver
      if (hosts.isEmpty()) {
        // The OS lookup time replaces, rather than adds to, the time already spent on the JNDI
        // query.
        responseTime = ipToHostWithOsDns(ip, hosts);

        if (hosts.isEmpty()) {
          hosts.add(ip);
        }
      }
    }

    TraceLog.get().exit(Arrays.toString(hosts.toArray()), 700);
    return responseTime;
  }

  private static List<String> getListofDNSs(MountParams mountParams) {
    List<String> dnsServerToUse = dnsServers;

    // A dns value that is present but fails valid() is logged and ignored, so the static list is
    // used as if no override were given.
    if (mountParams.dns != null) {
      if (!mountParams.valid()) {
        TraceLog.get().error("Some parameter in MountParams was invalid; not using it.", 700);
      } else {
        dnsServerToUse = parseIpList(mountParams.dns);
      }
    }
    return dnsServerToUse;
  }

  // This function does a forward DNS lookup of the input hostname. It returns all the IPs that hostname may resolve to
  // It never throws an exception. If unable to resolve then it returns null
  @Override
  public ResolvedObject nameToIps(String hostname) {
    TraceLog.get().enter(hostname, 700);
    ResolvedObject returnObject = new ResolvedObject(hostname.toLowerCase());
    long  negativeResponseTime = System.currentTimeMillis(); // In case ResolvedObject not found

    // The cache is checked with the name as passed, while the result built below is keyed by the
    // lower-cased name.
    ResolvedObject resolvedObject = DnsCache.getInstance().findItemInCache(hostname);
    if (null != resolvedObject) {
      TraceLog.get().exit(returnObject, 700);
      return resolvedObject;
    }

    List<InetAddress> ips = new ArrayList<>();
    List<String>      dcs = new ArrayList<>();
    // Any SRV answer for this name makes it a domain. Its DCs are resolved recursively, a DC that
    // resolves by no method is left out (with none left the domain is unresolved), and the domain
    // is cached as DOMAIN_NAME without trying DNS, LLMNR or NetBIOS.
    int  responseTime     = getDCNameByDomain(hostname, dcs); // If this is a domain name, add it

    if (!dcs.isEmpty()) {
      long           startTime = System.currentTimeMillis();
      // Deduplicates controllers case-insensitively, since one controller can be advertised by
      // several SRV records.
      Set<String>    dcsNameSet = new HashSet<>();

      for (String dcsItem : dcs) {
        String   dcsName = dcsItem.toLowerCase();
        if (dcsNameSet.contains(dcsName)) {
          continue;
        }

        dcsNameSet.add(dcsName);
        // Recursive call, so each controller goes through the full cache, DNS, LLMNR, NetBIOS and
        // OS chain; a controller that fails all of them returns null and is skipped.
        ResolvedObject result = nameToIps(dcsName);
        if (null == result) {
          continue;
        }
        NodeRecord     nr     = new NodeRecord(dcsName, result.getAllIps(), result.getAllIpAddresses());
        // The controller's own result is re-labelled as a host found through a domain controller
        // and cached under its name.
        result.setResolveType(ResolveType.HOST_NAME);
        returnObject.addNodeRecord(nr);

        // Measured from before the loop, so each value is the time elapsed so far rather than the
        // time for this controller alone.
        long endTime = System.currentTimeMillis() - startTime;
        responseTime += (int) endTime;

        result.setResolveSource(Resolver.ResolveSource.DC);
        DnsCache.getInstance().addToCache(dcsName, result, (int)endTime);
      }

      if (returnObject.getNodes().isEmpty()) {
        TraceLog.get().exit("Domain " + hostname + " has no DC that could be resolved", 700);
        return null; // Could not be resolved
      }

      returnObject.setResolveType(ResolveType.DOMAIN_NAME);
      returnObject.setResolveSource(Resolver.ResolveSource.DC);
      DnsCache.getInstance().addToCache(hostname, returnObject, responseTime);
      TraceLog.get().exit(returnObject, 700);
      return returnObject;
    }

    List<String> dnsServersToUse = getListofDNSs(mountParams);
    String       domain          = (String) Config.jnq.getNE("DEFAULTDOMAIN");
    long         startTime       = 0;

    // Qualify a short name with the default domain before querying DNS
    String nameUsedInDNS;
    boolean isShortName = isShortName(hostname); // A name is "short" if it has no "." (and is less than 16 chars)

    // Only short names are qualified, and never with WORKGROUP in any case; e.g. "srv1" with
    // DEFAULTDOMAIN "corp.local" is sent to DNS as "srv1.corp.local", while "srv1.lab" is sent
    // unchanged.
    if (isShortName && null != domain && !domain.isEmpty() && domain.compareToIgnoreCase("WORKGROUP") != 0) {
      nameUsedInDNS = hostname + "." + domain;
    } else {
      nameUsedInDNS = hostname;
    }

    // If they don't specify a DNS server, need to use OS's resolver.
    // If they do specify DNS then use it and if failed, use OS's resolver.
    if (dnsServersToUse.isEmpty()) {
      // The OS resolver is given the unqualified name and applies its own search domains.
      responseTime = hostToIpWithOsDns(hostname, ips);
      startTime = System.currentTimeMillis();
    } else {
      List<String> ipsStringList = new ArrayList<>();
      // Both A and AAAA answers are gathered from the same server, so the list can mix IPv4 and
      // IPv6 addresses.
      responseTime += callJndi(nameUsedInDNS, ADDRESS_RECORD_TYPES, dnsServersToUse, ipsStringList);
      startTime = System.currentTimeMillis();

      for (String ip : ipsStringList) {
        try {
          // The answers are literal addresses, so this only parses them and sends no further
          // query.
          ips.add(InetAddress.getByName(ip));
        } catch (UnknownHostException e) {
          TraceLog.get().error("Could not map IP to name", 700);
        }
      }
    }

    if (!ips.isEmpty()) {
      returnObject.setResolveSource(Resolver.ResolveSource.DNS);
    }

    // If DNS failed, then try llmnr+netbios
    if (ips.isEmpty() && !(Boolean)Config.jnq.getNE("DISABLEINTERNALLLMNR")) {
      LLMNRResolver llmnrResolver = new LLMNRResolver();

      try {
        ips = llmnrResolver.hostToIp(hostname);

        if (!ips.isEmpty()) {
          returnObject.setResolveSource(Resolver.ResolveSource.LLMNR);
        }
      } catch (NqException | UnknownHostException e) {
        TraceLog.get().error("Unable to use LLMNR: " + e, 700);
      }
    }

    // If LLMNR failed, then try netbios
    if (ips.isEmpty() && !(Boolean)Config.jnq.getNE("DISABLEINTERNALNETBIOSRESOLVER")) {
      NetbiosResolver netbiosResolver = new NetbiosResolver(true);

      try {
        InetAddress[] inetAddresses = netbiosResolver.hostToIp(hostname);
        if (null != inetAddresses && inetAddresses.length > 0) {
          ips = new ArrayList<>(Arrays.asList(inetAddresses));
          returnObject.setResolveSource(Resolver.ResolveSource.NETBIOS);
        }

        TraceLog.get().message("NETBIOS:" + Arrays.toString(ips.toArray()), 700);
      } catch (NqException e) {
        TraceLog.get().error("Unable to use NETBIOS: " + e, 700);
      }
    }
    
    // Try OS's resolver now
    if (ips.isEmpty()) {
      // Last resort, reached only when every earlier method found nothing or was disabled.
      responseTime = hostToIpWithOsDns(hostname, ips);
    }

    // If we are here it is because it was not in the cache, add it.
    responseTime += (int) (System.currentTimeMillis() - startTime);

    if (ips.size() == 1) {
      populateResolvedObject(hostname, returnObject, ips);
      // Cached under both the name given and its qualified form, so a later lookup by either one
      // hits the cache.
      DnsCache.getInstance().addToCache(hostname, returnObject, responseTime);

      if (!hostname.equals(nameUsedInDNS)) {
        DnsCache.getInstance().addToCache(nameUsedInDNS, returnObject, responseTime);
      }

      TraceLog.get().exit(returnObject, 700);
      return returnObject;
    } else if (ips.size() > 1) {
      // Multiple hits found, could be just 1 system or a cluster. Determine which
      HashMap<String, List<InetAddress>> hostMap = new HashMap<>();

      for (InetAddress addr : ips) {
        List<String> hosts = new ArrayList<>();
        // Reverse-resolves every address to tell a multi-homed host from a cluster; an address
        // with no PTR answer is grouped under its own text.
        responseTime += _ipToHost(addr.getHostAddress(), hosts);

        for (String currName : hosts) {
          hostMap.computeIfAbsent(currName.toLowerCase(), k -> new ArrayList<>()).add(addr);
        }
      }

      // If only a single host, then return that
      if (hostMap.size() == 1) {
        populateResolvedObject(hostname, returnObject, ips);
        DnsCache.getInstance().addToCache(hostname, returnObject, responseTime);

        if (!hostname.equals(nameUsedInDNS)) {
          DnsCache.getInstance().addToCache(nameUsedInDNS, returnObject, responseTime);
        }

        TraceLog.get().exit(returnObject, 700);
        return returnObject;
      }

      List<NodeRecord> nodeRecords = new ArrayList<>();

      // If several nodes, put them all in the return object
      for (Map.Entry<String, List<InetAddress>> currHostAddresses : hostMap.entrySet()) {
        String         currHostName = currHostAddresses.getKey().toLowerCase();
        ResolvedObject result       = new ResolvedObject(currHostName);
        List<String>   stringedIps  = new ArrayList<>();
        for (InetAddress ia : currHostAddresses.getValue()) {
          stringedIps.add(ia.getHostAddress());
        }

        NodeRecord nr = new NodeRecord(currHostName, stringedIps, currHostAddresses.getValue());
        result.addNodeRecord(nr);
        result.setResolveType(ResolveType.HOST_NAME);
        result.setResolveSource(Resolver.ResolveSource.DNS);

        // Each cluster member is cached by itself as a plain host, so it can later be resolved
        // directly.
        DnsCache.getInstance().addToCache(currHostName, result, responseTime);
        nodeRecords.add(nr);
      }

      returnObject.setResolveType(ResolveType.CLUSTER_NAME);
      returnObject.setNodes(nodeRecords);
      DnsCache.getInstance().addToCache(hostname, returnObject, responseTime);
      TraceLog.get().exit(returnObject, 700);
      return returnObject;
    }

    TraceLog.get().exit("Host " + hostname + " could not be resolved. Time spent=" +
    (System.currentTimeMillis() - negativeResponseTime), 700);
    // Failures are not cached, so a later call for the same name repeats the full chain.
    return null; // Could not be resolved
  }


  // =============================================================
  // Helper functions
  // =============================================================
  
  //
  // An unqualified name is "short" if it consists of less than 16 chars and has no "." in it
  //

  private boolean isShortName(String name) {
    int indx = name.indexOf('.');
    // For example "fileserver" is short, while "fs.corp" and any name of 16 or more characters are
    // not.
    return -1 == indx && name.length() < 16;
  }

  // Marks the object as a host name and adds one node record holding all the given IPs.
  private static void populateResolvedObject(String hostname, ResolvedObject returnObject, List<InetAddress> ips) {
    returnObject.setResolveType(ResolveType.HOST_NAME);
    List<String> ipStrings = new ArrayList<>();

    for (InetAddress ia : ips) {
      ipStrings.add(ia.getHostAddress());
    }
    
    NodeRecord nodeRecord = new NodeRecord(hostname.toLowerCase(), ipStrings, ips);
    returnObject.addNodeRecord(nodeRecord);
  }

  /**
   * Tries the servers in list order and stops at the first that yields any answer; an empty server
   * list queries nothing and returns about zero. The result is the total milliseconds spent across
   * every server tried.
   */
  private static int callJndi(String query, String[] recordTypes, List<String> dnsList, List<String> itemsFound) {
    TraceLog.get().enter(query, 700);
    Hashtable<String, String> env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
    env.put(Context.SECURITY_AUTHENTICATION, "GSSAPI");
    env.put("javax.security.sasl.server.authentication", "true");
    env.put("com.sun.jndi.dns.timeout.initial", timeout);
    env.put("com.sun.jndi.dns.timeout.retries", retry);

    long startTime = System.currentTimeMillis();

    for (String dns : dnsList) {
      // The same environment table is reused, so only the provider URL changes from one server to
      // the next.
      env.put(Context.PROVIDER_URL, "dns://" + dns);
      InitialDirContext dnsContext;

      try {
        dnsContext = new InitialDirContext(env);
      } catch (NamingException e) {
        TraceLog.get().error(JNDI_ERROR + query, e, 10);
        TraceLog.get().enter(700);
        continue;
      }

      for (String recordType : recordTypes) {
        // The status returned by performQuery is not checked; a failed query simply adds nothing
        // to itemsFound.
        performQuery(query, itemsFound, recordType, dnsContext);
      }

      try {
        dnsContext.close();
      } catch (NamingException ignored) { /* ignored */ }

      if (!itemsFound.isEmpty()) {
        break;
      }
    }

    TraceLog.get().exit(700);
    return (int) (System.currentTimeMillis() - startTime);
  }
  
  /**
   * Appends each answer, lower-cased and without a trailing dot, to itemsFound; returns -1 when
   * the query throws and 0 otherwise, including when no record of the type exists.
   */
  private static int performQuery(String query, List<String> itemsFound, String recordType, InitialDirContext dnsContext) {
    try {
      Attributes attrs = dnsContext.getAttributes(query, new String[] {recordType});
      Attribute  attr  = attrs.get(recordType);

      if (attr != null) {
        for (int i = 0; i < attr.size(); i++) {
          String item = (String) attr.get(i);

          // An SRV answer reads "priority weight port target", so "0 100 389 dc1.corp.local."
          // yields "dc1.corp.local".
          if (recordType.equals("SRV")) {
            // Extract out the real host from the SRV record's response
            String[] parts = item.split("\\s+");
            String dcName  = parts[3].endsWith(".") ? parts[3].substring(0, parts[3].length()-1) : parts[3];
            itemsFound.add(dcName.toLowerCase());
          } else {
            if (item.endsWith(".")) {
              item = item.substring(0, item.length()-1);
            }

            itemsFound.add(item.toLowerCase());
          }
          // For SRV records this logs the whole raw answer rather than the extracted host name.
          TraceLog.get().message("DNS response: " + recordType + "; ip=" + item, 700);
        }
      } else {
        TraceLog.get().message("No " + recordType + " records found for " + query, 700);
      }
    } catch (NamingException e) {
      TraceLog.get().error(JNDI_ERROR + query, e, 10);
      return -1;
    }

    return 0;
  }

  // Find the DC-name for the given domain.
  @Override
  public int getDCNameByDomain(String domain, List<String> dcNames) {
    String query = DC_QUERY_STRING + domain;
    return resolveMSDCS(query, dcNames);
  }

  // Find the KDC-name for the given domain.
  @Override
  public int getKDCByDomain(String domain, List<String> kdcNames) {
    // For example "corp.local" becomes "_kerberos._udp.corp.local".
    String query = KDC_QUERY_STRING + domain;
    return resolveMSDCS(query, kdcNames);
  }
  
  //
  // Query the SRV records for the given name
  //
  public int resolveMSDCS(String query, List<String> dcList) {
    TraceLog.get().enter("query=", query, 700);
    // This sets the system property for the whole JVM, not just for this query, and it is never
    // cleared.
    System.setProperty("com.sun.jndi.dns.trace", "true");

    // Always uses the static server list, so mount-parameter DNS overrides do not apply to domain
    // controller or KDC lookups.
    int responseTime = callJndi(query, SRV, dnsServers, dcList);

    TraceLog.get().exit(dcList, 700);
    return responseTime;
  }

  private static int hostToIpWithOsDns(String hostname, List<InetAddress> ips) {
    TraceLog.get().enter("host = ", hostname, 300);
    long startTime = System.currentTimeMillis();

    InetAddress[] addresses = null;

    try {
      // Any failure is caught and logged, leaving ips unchanged and returning only the elapsed
      // time.
      addresses = InetAddress.getAllByName(hostname);
    } catch (Exception ex) {
      TraceLog.get().exit("Caught exception = ", ex, 2000);
    }

    if (null != addresses) {
      ips.addAll(Arrays.asList(addresses));
    }

    TraceLog.get().exit("addresses resolved: " + IpAddressHelper.convertInetAddressesToString(ips), 300);
    return (int) (System.currentTimeMillis() - startTime);
  }

  private static int ipToHostWithOsDns(String ip, List<String> hosts) {
    TraceLog.get().enter(ip, 300);
    InetAddress hostByOsDns = null;
    long        startTime   = System.currentTimeMillis();

    try {
      // For a literal IP this only parses the text; the reverse lookup happens in getHostName
      // below, which falls back to the IP text when no name is found.
      hostByOsDns = InetAddress.getByName(ip);
    } catch (UnknownHostException e) {
      TraceLog.get().message("getByAddress failed with " + ip, 2000);
    }

    if (null != hostByOsDns) {
      hosts.add(hostByOsDns.getHostName());
    }

    TraceLog.get().exit(hostByOsDns, 300);
    return (int) (System.currentTimeMillis() - startTime);
  }

  private static String buildReverseQuery(String ipAddress) {
    try {
      if (ipAddress.contains(".")) {  // IPv4
        String[] octets = ipAddress.split("\\.");
        if (octets.length != 4) {
          return null;
        }
        return String.format("%s.%s.%s.%s.in-addr.arpa", octets[3], octets[2], octets[1], octets[0]);
      } else if (ipAddress.contains(":")) { // IPv6
        InetAddress inetAddress = InetAddress.getByName(ipAddress);
        byte[]      bytes       = inetAddress.getAddress();
        StringBuilder sb        = new StringBuilder();

        // Walks the 16 bytes from last to first, writing the low nibble before the high one; a
        // final byte 0x2a adds "a.2.", and "::1" starts "1.0." followed by 15 pairs of "0.0.".
        for (int i = bytes.length - 1; i >= 0; i--) {
          String hex = String.format("%02x", bytes[i] & 0xFF);
          sb.append(hex.charAt(1)).append(".").append(hex.charAt(0)).append(".");
        }

        sb.append("ip6.arpa");
        return sb.toString();
      } else {
        return null; // Invalid format
      }
    } catch (Exception e) {
      TraceLog.get().error("Unable to create reverse IP string from " + ipAddress + "; " + e);
    }

    return null;
  }

  public static List<String> parseIpList(String ipListStr) {
    List<String> ips = new ArrayList<>();

    if (null == ipListStr) {
      return ips;
    }

    // Splits on ";": "a;b" gives "a" and "b", a trailing ";" adds nothing, and an empty segment
    // between two semicolons adds an empty string. Setting startIdx to the separator lets the loop
    // increment step past it.
    for (int  startIdx = 0; startIdx < ipListStr.length(); startIdx++) {
      int endIdx = ipListStr.indexOf(";", startIdx);
      if (-1 == endIdx) {
        endIdx = ipListStr.length();
      }

      String nextIp = ipListStr.substring(startIdx, endIdx);
      ips.add(nextIp);
      startIdx = endIdx;
    }

    return ips;
  }
  public static List<String> getDns() {
    return dnsServers;
  }
}
