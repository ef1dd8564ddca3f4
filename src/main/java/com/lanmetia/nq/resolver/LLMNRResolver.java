package com.lanmetia.nq.resolver;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.config.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

// Link-Local Multicast Name Resolution (RFC 4795): DNS messages over UDP port 5355.
public class LLMNRResolver {
  private static final int LLMNR_PORT = 5355;
  private static final int TYPE_A     = 1;
  private static final int WAIT_MS    = 1000;

  // Returns the A answers to a query for the name that arrive within a second, empty when none
  public List<InetAddress> hostToIp(String hostname) throws NqException, UnknownHostException {
    TraceLog.get().enter(hostname, 700);
    List<InetAddress> ips = new ArrayList<>();

    for (byte[] rdata : query((String) Config.jnq.getNE("LLMNRADDRESS"), LLMNR_PORT, 0, encodeName(hostname), TYPE_A, false)) {
      if (rdata.length == 4) {
        ips.add(InetAddress.getByAddress(rdata));
      }
    }

    TraceLog.get().exit(ips, 700);
    return ips;
  }

  // A name in DNS wire format: each label behind its length, then a zero byte
  static byte[] encodeName(String name) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (String label : name.split("\\.")) {
      byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
      out.write(bytes.length);
      out.write(bytes, 0, bytes.length);
    }
    out.write(0);
    return out.toByteArray();
  }

  // Sends a DNS-format query (one question of the given type, class IN) to the address and port, and
  // returns the rdata of each answer of that type that arrives within a second. With firstOnly it
  // returns once a message has brought one.
  static List<byte[]> query(String address, int port, int flags, byte[] name, int type, boolean firstOnly)
      throws NqException, UnknownHostException {
    InetAddress target = InetAddress.getByName(address);
    short       id     = (short) ThreadLocalRandom.current().nextInt(0x10000);
    ByteBuffer  query  = ByteBuffer.allocate(16 + name.length);
    query.putShort(id).putShort((short) flags).putShort((short) 1).putShort((short) 0).putInt(0);
    query.put(name).putShort((short) type).putShort((short) 1);

    List<byte[]> answers = new ArrayList<>();

    try (DatagramSocket socket = new DatagramSocket()) {
      socket.setBroadcast(true);
      socket.send(new DatagramPacket(query.array(), query.position(), target, port));
      long deadline = System.currentTimeMillis() + WAIT_MS;

      for (long left = WAIT_MS; left > 0 && !(firstOnly && !answers.isEmpty()); left = deadline - System.currentTimeMillis()) {
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        socket.setSoTimeout((int) left);

        try {
          socket.receive(packet);
        } catch (SocketTimeoutException e) {
          break;
        }

        ByteBuffer reply = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
        int replyFlags   = reply.getShort(2);

        // Only a response (QR set, RCODE 0) to this query counts
        if (reply.getShort(0) != id || (replyFlags & 0x8000) == 0 || (replyFlags & 0xF) != 0) {
          continue;
        }

        int questions = reply.getShort(4);
        int records   = reply.getShort(6);
        reply.position(12);

        for (int i = 0; i < questions; i++) {
          skipName(reply);
          reply.position(reply.position() + 4);
        }

        for (int i = 0; i < records; i++) {
          skipName(reply);
          int    recordType = reply.getShort();
          byte[] rdata      = new byte[reply.position(reply.position() + 6).getShort() & 0xFFFF];
          reply.get(rdata);

          if (recordType == type) {
            answers.add(rdata);
          }
        }
      }
    } catch (IOException | RuntimeException e) {
      throw new NqException("Query to " + address + ":" + port + " failed: " + e);
    }

    return answers;
  }

  private static void skipName(ByteBuffer message) {
    for (int length = message.get() & 0xFF; length != 0; length = message.get() & 0xFF) {
      if ((length & 0xC0) == 0xC0) { // compressed: a pointer ends the name
        message.get();
        return;
      }
      message.position(message.position() + length);
    }
  }
}
