package com.lanmetia.nq.config;

import java.util.Map;

// The library's settings. Each default is overridden by the Java system property jnq.NAME, read as
// the default's type.
public class Config {
  public static final Config jnq = new Config();

  private static final Map<String, Object> defaults = Map.of(
      "DNS", "",                              // ';'-separated DNS servers
      "DNS_TIMEOUT", 1000,                    // JNDI's initial timeout in ms
      "DNS_RETRY", 4,
      "DEFAULTDOMAIN", "",
      "DISABLEINTERNALLLMNR", false,
      "DISABLEINTERNALNETBIOSRESOLVER", false,
      "LLMNRADDRESS", "224.0.0.252",          // where LLMNR queries go
      "NETBIOSADDRESS", "255.255.255.255");   // where NetBIOS name queries go

  // Returns the value of a setting, or null for an unknown name. Never throws.
  public Object getNE(String name) {
    Object value    = defaults.get(name);
    String property = System.getProperty("jnq." + name);

    if (null == value || null == property) {
      return value;
    }

    if (value instanceof Integer) {
      try {
        return Integer.valueOf(property.trim());
      } catch (NumberFormatException e) {
        return value;
      }
    }

    return value instanceof Boolean ? Boolean.valueOf(property.trim()) : property;
  }
}
