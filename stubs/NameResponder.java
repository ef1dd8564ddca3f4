package stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

// Stand-in for the LLMNR and NetBIOS responders of other hosts, which no package serves: on
// 127.0.0.1 it answers LLMNR queries for A records (UDP 5355) and NetBIOS name queries (UDP 137)
// from the name tables it is given, and stays silent for other names.
// Run: NameResponder llmnr:NAME=IP ... netbios:NAME=IP ...
public class NameResponder {
  public static void start(Map<String, String> llmnr, Map<String, String> netbios) throws Exception {
    serve(new DatagramSocket(5355, InetAddress.getLoopbackAddress()), llmnr, false);
    serve(new DatagramSocket(137, InetAddress.getLoopbackAddress()), netbios, true);
  }

  private static void serve(DatagramSocket socket, Map<String, String> names, boolean netbios) {
    Thread thread = new Thread(() -> {
      try {
        while (true) {
          DatagramPacket query = new DatagramPacket(new byte[512], 512);
          socket.receive(query);
          byte[] reply = answer(ByteBuffer.wrap(query.getData(), 0, query.getLength()), names, netbios);

          if (null != reply) {
            socket.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
    thread.setDaemon(true);
    thread.start();
  }

  // The answer to a query with one question, or null when the table does not hold its name
  static byte[] answer(ByteBuffer query, Map<String, String> names, boolean netbios) throws Exception {
    if ((query.getShort(2) & 0x8000) != 0 || query.getShort(4) != 1) {
      return null;
    }

    StringBuilder name = new StringBuilder();
    query.position(12);

    for (int length = query.get(); length != 0; length = query.get()) {
      byte[] label = new byte[length];
      query.get(label);
      name.append(name.length() == 0 ? "" : ".").append(new String(label, StandardCharsets.US_ASCII));
    }

    byte[] question = Arrays.copyOfRange(query.array(), 12, query.position() + 4);
    int    type     = query.getShort();
    String ip       = names.get(netbios ? decode(name.toString()) : name.toString().toLowerCase());

    if (null == ip || type != (netbios ? 0x20 : 1)) {
      return null;
    }

    byte[]     address = InetAddress.getByName(ip).getAddress();
    ByteBuffer reply   = ByteBuffer.allocate(512);
    // An LLMNR response repeats the question (RFC 4795); a NetBIOS one has none (RFC 1002)
    reply.putShort(query.getShort(0)).putShort((short) (netbios ? 0x8500 : 0x8000));
    reply.putShort((short) (netbios ? 0 : 1)).putShort((short) 1).putInt(0);

    if (!netbios) {
      reply.put(question);
    }

    reply.put(question).putInt(300).putShort((short) (address.length + (netbios ? 2 : 0)));

    if (netbios) {
      reply.putShort((short) 0); // NB_FLAGS: a unique B-node name
    }

    reply.put(address);
    return Arrays.copyOf(reply.array(), reply.position());
  }

  // First-level decoding: two letters a character, then the suffix dropped and the padding trimmed
  private static String decode(String encoded) {
    StringBuilder name = new StringBuilder();

    for (int i = 0; i + 1 < encoded.length(); i += 2) {
      name.append((char) ((encoded.charAt(i) - 'A') << 4 | (encoded.charAt(i + 1) - 'A')));
    }

    return name.substring(0, Math.max(0, name.length() - 1)).trim();
  }

  public static void main(String[] args) throws Exception {
    Map<String, String> llmnr   = new HashMap<>();
    Map<String, String> netbios = new HashMap<>();

    for (String arg : args) {
      String[] entry = arg.split("[:=]");
      (entry[0].equals("llmnr") ? llmnr : netbios).put(entry[0].equals("llmnr") ? entry[1].toLowerCase() : entry[1].toUpperCase(), entry[2]);
    }

    start(llmnr, netbios);
    System.out.println("NameResponder: answering on 127.0.0.1 " + llmnr + " " + netbios);
    Thread.currentThread().join();
  }
}
