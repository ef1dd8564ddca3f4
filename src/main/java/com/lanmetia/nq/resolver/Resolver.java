package com.lanmetia.nq.resolver;

public class Resolver {
  // Where a resolved object's addresses came from
  public enum ResolveSource { DNS, DC, LLMNR, NETBIOS }
}
