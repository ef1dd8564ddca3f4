package examples;

import com.lanmetia.nq.resolver.ResolverNew;

// Resolves each argument, ipToNames for an IP address and nameToIps for a name, and prints the
// result. Settings are given as -Djnq.NAME=value.
public class ResolveExample {
  public static void main(String[] args) {
    ResolverNew resolver = new ResolverNew();

    for (String arg : args) {
      System.out.println(arg + ": " + (arg.matches("[0-9.]+|.*:.*") ? resolver.ipToNames(arg) : resolver.nameToIps(arg)));
    }
  }
}
