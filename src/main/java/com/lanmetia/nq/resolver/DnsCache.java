package com.lanmetia.nq.resolver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The resolver's cache of what names and addresses resolved to, shared by all threads.
public class DnsCache {
  private static final DnsCache instance = new DnsCache();

  private final Map<String, ResolvedObject> cache = new ConcurrentHashMap<>();

  public static DnsCache getInstance() {
    return instance;
  }

  // Returns what was stored under this exact key, or null
  public ResolvedObject findItemInCache(String key) {
    return cache.get(key);
  }

  public void addToCache(String key, ResolvedObject object, int responseTime) {
    cache.put(key, object);
  }
}
