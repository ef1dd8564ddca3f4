package com.branevik.job.utils.jms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branevik.job.utils.TaskTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import stubs.Broker;

class JmsClientTest {
    /**
     * One fixed port serves both the broker's acceptor and every client url, so the two always
     * agree.
     */
    static final int PORT = 61626;
    static EmbeddedActiveMQ broker;
    /**
     * Counter that gives each client() call a fresh queue name, such as test1 and then
     * /queue/test2, so one test never reads messages another left behind.
     */
    static int queues = 0;

    @BeforeAll
    static void startBroker() throws Exception {
        broker = Broker.start(PORT);
    }

    @AfterAll
    static void stopBroker() throws Exception {
        broker.stop();
    }

    /** A client of the kind (amqp, stomp or stomp+ws) for a new queue. */
    static CrushFTPJMSClient client(String kind, TaskTools task_tools) throws Exception {
        // AMQP names the queue through the JNDI queue.<name> entry, while STOMP addresses it with
        // the /queue/ prefix that the broker's acceptor maps to anycast.
        String destination = (kind.equals("amqp") ? "test" : "/queue/test") + (++queues);
        Properties context = new Properties();
        if (kind.equals("amqp")) {
            context.put("java.naming.factory.initial", "org.apache.qpid.jms.jndi.JmsInitialContextFactory");
            context.put("connectionfactory.qpidConnectionfactory", "amqp://127.0.0.1:" + PORT);
            context.put("queue." + destination, destination);
        } else {
            context.put("url", kind + "://127.0.0.1:" + PORT + "/");
        }
        Properties config = new Properties();
        config.put("jms_destination", destination);
        // The consumer wait is in milliseconds; the 600 time to live is in seconds, as the expiry
        // check later expects a time more than 590000 ms ahead.
        config.put("jms_consumer_timeout", "3000");
        config.put("jms_persistent_message", "true");
        config.put("jms_message_time_to_live", "600");
        config.put("jms_message_priority", "7");
        return CrushFTPJMSClient.createClient(context, config, task_tools);
    }

    static byte[] consume(CrushFTPJMSConsumer consumer) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        consumer.consumeMessage(out);
        return out.toByteArray();
    }

    @ParameterizedTest
    @ValueSource(strings = { "amqp", "stomp", "stomp+ws" })
    void textAndBytesMessagesGoThroughUnchanged(String kind) throws Exception {
        byte[] bytes = new byte[70000]; // over one WebSocket frame, with 0x00 bytes
        for (int i = 0; i < bytes.length; i++) {
            // i % 7 puts a 0x00 byte at every seventh position, such as bytes[0] and bytes[7].
            bytes[i] = (byte) (i % 7);
        }
        CrushFTPJMSClient client = client(kind, new TaskTools());
        client.connect();
        CrushFTPJMSProducer producer = client.getProducer();
        producer.send("hello ✓");
        producer.sendBytes(bytes);
        producer.sendBytes(new ByteArrayInputStream(bytes), new Properties());
        CrushFTPJMSConsumer consumer = client.getConsumer();
        // The three messages come back in send order: the text first, then the two byte messages.
        Properties info = consumer.loadMessage();
        assertEquals("hello ✓", new String(consume(consumer), "UTF8"));
        assertEquals("7", info.getProperty("message_priority"));
        // Persistent delivery shows as mode 2, and the expiration must be a nonzero number.
        assertTrue(info.getProperty("message_log").matches("Message info: Message id=\\S+ Priority= 7 Delivery Mode=2 Expiration=[1-9]\\d+"), info.toString());
        // AMQP and STOMP report the expiry under different keys. A 600 s time to live, less 10 s
        // of slack for the send, gives the 590000 ms bound.
        assertTrue(Long.parseLong(info.getProperty(kind.equals("amqp") ? "message_expiration" : "message_expires")) > System.currentTimeMillis() + 590000);
        for (int i = 0; i < 2; i++) {
            assertTrue(consumer.loadMessage().getProperty(kind.equals("amqp") ? "message_id" : "message_message-id").length() > 0);
            assertArrayEquals(bytes, consume(consumer));
        }
        consumer.close();
        client.disconnect();
    }

    @ParameterizedTest
    @ValueSource(strings = { "amqp", "stomp", "stomp+ws" })
    void loadMessageReturnsNullOnceTheTimeoutPasses(String kind) throws Exception {
        CrushFTPJMSClient client = client(kind, new TaskTools());
        // Set before connect and getConsumer, so the consumer waits only 500 ms.
        client.config.put("jms_consumer_timeout", "500");
        client.connect();
        CrushFTPJMSConsumer consumer = client.getConsumer();
        long start = System.currentTimeMillis();
        assertNull(consumer.loadMessage());
        // The 50 ms of slack below 500 tolerates clock and timer granularity.
        assertTrue(System.currentTimeMillis() - start >= 450);
        client.disconnect();
    }

    @ParameterizedTest
    @ValueSource(strings = { "amqp", "stomp" })
    void aCancelledJobStopsSendingAStreamAndClosesIt(String kind) throws Exception {
        TaskTools task_tools = new TaskTools();
        CrushFTPJMSClient client = client(kind, task_tools);
        client.connect();
        CrushFTPJMSProducer producer = client.getProducer();
        // A one-element array lets the anonymous subclass set a flag the test reads afterwards,
        // since a plain local boolean cannot be assigned from inside it.
        boolean[] closed = { false };
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[100]) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        Properties item = new Properties();
        item.put("url", "file:/tmp/file");
        // Cancelling before the send must make sendBytes throw, and the stream must still end up
        // closed.
        task_tools.cancelled = true;
        assertThrows(Exception.class, () -> producer.sendBytes(in, item));
        assertTrue(closed[0]);
        client.disconnect();
    }

    @Test
    void connectFailsWithoutAKnownDestinationOrBroker() throws Exception {
        CrushFTPJMSClient amqp = client("amqp", new TaskTools());
        // AMQP fails on a destination the JNDI context has no queue entry for. STOMP fails with no
        // destination at all, and the third client points at port 1, where no broker is expected.
        amqp.config.put("jms_destination", "undefined");
        assertThrows(Exception.class, amqp::connect);
        amqp.disconnect();
        CrushFTPJMSClient stomp = client("stomp", new TaskTools());
        stomp.config.remove("jms_destination");
        assertThrows(Exception.class, stomp::connect);
        CrushFTPJMSClient nowhere = client("stomp", new TaskTools());
        nowhere.context.put("url", "stomp://127.0.0.1:1");
        assertThrows(Exception.class, nowhere::connect);
    }

    @Test
    void createClientListsTheKeysOfAnUnknownContext() {
        Properties context = new Properties();
        context.put("url", "http://host");
        Exception e = assertThrows(Exception.class, () -> CrushFTPJMSClient.createClient(context, new Properties(), new TaskTools()));
        // An http url makes createClient throw, and the message must end by listing the context
        // keys, here only url.
        assertTrue(e.getMessage().endsWith("Settings:[url]"), e.getMessage());
    }
}
