/*
 * Accumulates one resolution result. Type and source are set after construction, starting as
 * UNRESOLVED and null, and nodes are appended or replaced; the two getAll methods flatten the
 * per-node address lists into one.
 */
package com.lanmetia.nq.resolver;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

// What a name or an address resolved to: its type, where it came from and its nodes.
public class ResolvedObject {
  private final String           name;
  private ResolveType            resolveType   = ResolveType.UNRESOLVED;
  private Resolver.ResolveSource resolveSource = null;
  private List<NodeRecord>       nodes         = new ArrayList<>();

  public ResolvedObject(String name) {
    this.name = name;
  }

  public ResolveType getResolveType() {
    return resolveType;
  }

  public void setResolveType(ResolveType resolveType) {
    this.resolveType = resolveType;
  }

  public Resolver.ResolveSource getResolveSource() {
    return resolveSource;
  }

  public void setResolveSource(Resolver.ResolveSource resolveSource) {
    this.resolveSource = resolveSource;
  }

  public List<NodeRecord> getNodes() {
    return nodes;
  }

  /**
   * Replaces the list itself, so a later addNodeRecord appends to the caller's list.
   */
  public void setNodes(List<NodeRecord> nodes) {
    this.nodes = nodes;
  }

  public void addNodeRecord(NodeRecord nodeRecord) {
    nodes.add(nodeRecord);
  }

  // The addresses of all nodes, in order
  public List<String> getAllIps() {
    List<String> ips = new ArrayList<>();
    for (NodeRecord node : nodes) {
      ips.addAll(node.getIps());
    }
    return ips;
  }

  /**
   * Flattens the InetAddress lists the same way getAllIps flattens the text ones; addresses
   * repeated within or across nodes keep every copy.
   */
  public List<InetAddress> getAllIpAddresses() {
    List<InetAddress> ipAddresses = new ArrayList<>();
    for (NodeRecord node : nodes) {
      ipAddresses.addAll(node.getIpAddresses());
    }
    return ipAddresses;
  }

  @Override
  public String toString() {
    return name + " " + resolveType + " source=" + resolveSource + " nodes=" + nodes;
  }
}
