package com.branevik.job.utils.jms.client;

import com.branevik.client.VRL;
import com.branevik.job.utils.TaskTools;
import com.branevik.job.utils.jms.CrushFTPJMSClient;
import com.branevik.job.utils.jms.CrushFTPJMSConsumer;
import com.branevik.job.utils.jms.CrushFTPJMSProducer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

/**
 * This class implements CrushFTPJMSClient for STOMP 1.2 over TCP, or over TLS
 * for stomp+ssl:// urls. It reads the same context and config keys as
 * AmqpClient; jms_destination is the STOMP destination, e.g. /queue/orders.
 */
public class StompClient extends CrushFTPJMSClient {
    private Socket socket = null;
    private InputStream in = null;
    private OutputStream out = null;
    private boolean connected = false;
    private String destination = null;
    private int receipts = 0;
    // Messages that came while another frame was awaited
    private final List<Frame> pending = new ArrayList<>();

    private static final long RECEIPT_TIMEOUT = 30000;

    /**
     * One STOMP frame.
     */
    static class Frame {
        String command = "";
        Properties headers = new Properties();
        byte[] body = null;
    }

    public StompClient(Properties context, Properties config, TaskTools task_tools) throws Exception {
        super(context, config, task_tools);
    }

    @Override
    public void connect() throws Exception {
        destination = config.getProperty("jms_destination", "");
        if (destination.equals("")) {
            throw new Exception("Error: Could not find destination!");
        }
        URI url = new URI(context.getProperty("url", ""));
        Properties headers = new Properties();
        headers.put("accept-version", "1.2");
        headers.put("host", url.getHost());
        // Credentials are passed only when both keys exist, as in AmqpClient.
        if (context.containsKey("username") && context.containsKey("password")) {
            headers.put("login", context.getProperty("username"));
            headers.put("passcode", context.getProperty("password"));
        }
        open(url);
        try {
            write(frame("CONNECT", headers, null));
            Frame connected_frame = expect("CONNECTED", null);
            msg("Connected: " + connected_frame.headers.getProperty("server", "") + ", destination: " + destination);
        } catch (Exception e) {
            closeTransport();
            throw e;
        }
        connected = true;
    }

    /**
     * Opens the transport to the broker of the url.
     */
    protected void open(URI url) throws Exception {
        int port = url.getPort() == -1 ? 61613 : url.getPort();
        socket = url.getScheme().equalsIgnoreCase("stomp+ssl") ? SSLSocketFactory.getDefault().createSocket(url.getHost(), port) : new Socket(url.getHost(), port);
        in = new BufferedInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    protected void write(byte[] frame) throws Exception {
        out.write(frame);
        out.flush();
    }

    /**
     * The stream that the next frame is read from, waiting up to timeout ms (0
     * waits without end), or null when nothing came.
     */
    protected InputStream nextFrame(long timeout) throws Exception {
        socket.setSoTimeout((int) timeout);
        return in;
    }

    protected void closeTransport() throws Exception {
        socket.close();
    }

    static byte[] frame(String command, Properties headers, byte[] body) throws Exception {
        StringBuilder head = new StringBuilder(command).append('\n');
        for (String key : headers.stringPropertyNames()) {
            head.append(escape(command, key)).append(':').append(escape(command, headers.getProperty(key))).append('\n');
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(head.append('\n').toString().getBytes("UTF8"));
        if (body != null) {
            frame.write(body);
        }
        frame.write(0);
        return frame.toByteArray();
    }

    private static String escape(String command, String s) {
        // STOMP 1.2 escapes headers of every frame but CONNECT and CONNECTED.
        return command.equals("CONNECT") ? s : s.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace(":", "\\c");
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && ++i < s.length()) {
                c = s.charAt(i);
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == 'c' ? ':' : c;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static String readLine(InputStream s) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = s.read(); b != '\n'; b = s.read()) {
            if (b == -1) {
                throw new Exception("Error: The broker closed the connection.");
            }
            line.write(b);
        }
        String text = line.toString("UTF8");
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    /**
     * Reads the next frame, or returns null when none came within the timeout.
     */
    Frame readFrame(long timeout) throws Exception {
        Frame f = new Frame();
        InputStream s = nextFrame(timeout);
        try {
            // End of lines may stand between frames.
            while (s != null && f.command.isEmpty()) {
                f.command = readLine(s);
            }
        } catch (SocketTimeoutException e) {
            s = null;
        }
        if (s == null) {
            return null;
        }
        for (String h = readLine(s); !h.isEmpty(); h = readLine(s)) {
            // A repeated header keeps its first value.
            f.headers.putIfAbsent(unescape(h.substring(0, h.indexOf(':'))), unescape(h.substring(h.indexOf(':') + 1)));
        }
        String length = f.headers.getProperty("content-length");
        if (length != null) {
            f.body = s.readNBytes(Integer.parseInt(length));
            s.read(); // the NULL that ends the frame
        } else {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b = s.read(); b != 0; b = s.read()) {
                if (b == -1) {
                    throw new Exception("Error: The broker closed the connection.");
                }
                body.write(b);
            }
            f.body = body.toByteArray();
        }
        return f;
    }

    /**
     * Reads frames until one of this command (and receipt id) comes, keeping
     * the messages that come before it, and returns it, or null when none came
     * within the timeout. An ERROR frame throws.
     */
    Frame await(String command, String receipt, long timeout) throws Exception {
        while (true) {
            Frame f = command.equals("MESSAGE") && !pending.isEmpty() ? pending.remove(0) : readFrame(timeout);
            if (f == null || (f.command.equals(command) && (receipt == null || receipt.equals(f.headers.getProperty("receipt-id"))))) {
                return f;
            } else if (f.command.equals("ERROR")) {
                throw new Exception("Error: " + f.headers.getProperty("message", "") + " " + new String(f.body, "UTF8"));
            } else if (f.command.equals("MESSAGE")) {
                pending.add(f);
            }
        }
    }

    private Frame expect(String command, String receipt) throws Exception {
        Frame f = await(command, receipt, RECEIPT_TIMEOUT);
        if (f == null) {
            throw new Exception("Error: No " + command + " from the broker.");
        }
        return f;
    }

    /**
     * Sends a frame and waits for the broker's RECEIPT of it.
     */
    void request(String command, Properties headers, byte[] body) throws Exception {
        String receipt = "" + (++receipts);
        headers.put("receipt", receipt);
        write(frame(command, headers, body));
        expect("RECEIPT", receipt);
    }

    @Override
    public CrushFTPJMSConsumer getConsumer() throws Exception {
        class ConsumerWrapper extends CrushFTPJMSConsumer {
            private String id = "" + (++receipts);
            private Frame message = null;

            public ConsumerWrapper(TaskTools task_tools) throws Exception {
                super(task_tools);
                Properties headers = new Properties();
                headers.put("id", id);
                headers.put("destination", destination);
                // A message is acknowledged once loadMessage returns it, so those never loaded
                // stay with the broker.
                headers.put("ack", "client-individual");
                request("SUBSCRIBE", headers, null);
            }

            @Override
            public Properties loadMessage() throws Exception {
                // In milliseconds, 1000 by default; 0 waits until a message arrives.
                long timeout = Long.parseLong(StompClient.this.config.getProperty("jms_consumer_timeout", "1000"));
                message = await("MESSAGE", null, timeout);
                if (message == null) {
                    return (null);
                }
                Properties ack = new Properties();
                ack.put("id", message.headers.getProperty("ack", ""));
                write(frame("ACK", ack, null));
                Properties m_info = new Properties();
                for (String key : message.headers.stringPropertyNames()) {
                    m_info.put("message_" + key, message.headers.getProperty(key));
                }
                // Delivery mode as JMS numbers it: 2 persistent, 1 not.
                int deliveryMode = message.headers.getProperty("persistent", "").equals("true") ? 2 : 1;
                m_info.put("message_log", "Message info: Message id=" + message.headers.getProperty("message-id", "") + " Priority= " + message.headers.getProperty("priority", "4") + " Delivery Mode=" + deliveryMode + " Expiration=" + message.headers.getProperty("expires", "0"));
                return (m_info);
            }

            @Override
            public void consumeMessage(OutputStream out) throws Exception {
                if (message == null) {
                    return;
                }
                if (message.body.length > (1024 * 1024 * 10)) {
                    throw new Exception("Error: Message processing failed: Size limit exceeded 10 MB. Actual message size: " + message.body.length + " bytes.");
                }
                for (int i = 0; i < message.body.length; i += 32768) {
                    task_tools.checkJobStatus();
                    out.write(message.body, i, Math.min(32768, message.body.length - i));
                }
            }

            @Override
            public void close() throws Exception {
                Properties headers = new Properties();
                headers.put("id", id);
                request("UNSUBSCRIBE", headers, null);
            }
        }

        return new ConsumerWrapper(task_tools);
    }

    @Override
    public CrushFTPJMSProducer getProducer() throws Exception {
        class ProducerWrapper extends CrushFTPJMSProducer {

            public ProducerWrapper(TaskTools task_tools) throws Exception {
                super(task_tools);
            }

            private void send(Properties headers, byte[] body) throws Exception {
                Properties config = StompClient.this.config;
                headers.put("destination", destination);
                // Only the exact string "true" makes the message persistent.
                if (config.getProperty("jms_persistent_message", "false").equals("true")) {
                    headers.put("persistent", "true");
                }
                // The setting is in seconds; the expires header is the time of expiry in ms.
                String ttlStr = config.getProperty("jms_message_time_to_live", "0");
                if (!"0".equals(ttlStr) && !"".equals(ttlStr)) {
                    headers.put("expires", "" + (System.currentTimeMillis() + Long.parseLong(ttlStr) * 1000L));
                }
                String priorityStr = config.getProperty("jms_message_priority", "");
                if (!"".equals(priorityStr)) {
                    headers.put("priority", "" + Integer.parseInt(priorityStr));
                }
                request("SEND", headers, body);
                StompClient.this.msg("Sent: " + body.length + " bytes, destination: " + destination + ", persistent: " + headers.getProperty("persistent", "false"));
            }

            @Override
            public void send(String message) throws Exception {
                // Without content-length the broker takes the message as text.
                Properties headers = new Properties();
                headers.put("content-type", "text/plain;charset=utf-8");
                send(headers, message.getBytes("UTF8"));
            }

            @Override
            public void sendBytes(byte[] message) throws Exception {
                Properties headers = new Properties();
                headers.put("content-length", "" + message.length);
                send(headers, message);
            }

            @Override
            public void sendBytes(InputStream in, Properties item) throws Exception {
                try {
                    ByteArrayOutputStream message = new ByteArrayOutputStream();
                    byte[] b = new byte[65535];
                    int read_b = 0;
                    while ((read_b = in.read(b)) > 0) {
                        task_tools.checkJobStatus();
                        message.write(b, 0, read_b);
                    }
                    in.close();
                    sendBytes(message.toByteArray());
                } catch (Exception e) {
                    StompClient.this.msg(e + " File: " + VRL.safe(item));
                    throw e;
                } finally {
                    in.close();
                }
            }

            @Override
            public void close() throws Exception {
                // A producer holds nothing of its own on the broker.
            }
        }
        return new ProducerWrapper(task_tools);
    }

    @Override
    public void disconnect() throws Exception {
        if (connected) {
            connected = false;
            try {
                request("DISCONNECT", new Properties(), null);
            } finally {
                closeTransport();
            }
        }
    }

    @Override
    public void msg(String s) {
        super.msg("STOMP: " + s);
    }
}
