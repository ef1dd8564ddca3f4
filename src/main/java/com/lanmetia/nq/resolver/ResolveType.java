/*
 * Kinds a resolved name can be; UNRESOLVED is ResolvedObject's starting value.
 */
package com.lanmetia.nq.resolver;

public enum ResolveType { UNRESOLVED, LITERAL_IP, HOST_NAME, DOMAIN_NAME, CLUSTER_NAME }
