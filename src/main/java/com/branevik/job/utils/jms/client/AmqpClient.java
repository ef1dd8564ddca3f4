/*
 * Implements the JMS client for AMQP brokers by driving the Qpid JNDI context and the Jakarta JMS
 * API entirely through reflection, so no JMS type appears in the compiled signatures. connect()
 * builds a JNDI context from the context properties, looks up the connection factory, opens a
 * connection and a non-transacted auto-acknowledge session, and resolves the configured
 * destination as a topic or queue. getConsumer() and getProducer() return local wrapper classes
 * that reuse the session, connection and destination fields, so connect() must succeed before
 * either is called. disconnect() closes the session and then the connection.
 */
package com.branevik.job.utils.jms.client;

import com.branevik.client.VRL;
import com.branevik.job.utils.ReflectionHelper;
import com.branevik.job.utils.TaskTools;
import com.branevik.job.utils.jms.CrushFTPJMSClient;
import com.branevik.job.utils.jms.CrushFTPJMSConsumer;
import com.branevik.job.utils.jms.CrushFTPJMSProducer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * This class implements CrushFTPJMSClient for AMQP JMS client. This
 * implementation uses the Jakarta JMS API, accessed through reflection.
 */

public class AmqpClient extends CrushFTPJMSClient {
    /**
     * Shared by every consumer and producer wrapper; null until connect() runs.
     */
    private Object session = null;
    /**
     * Opened in connect() but started only when a consumer wrapper is built.
     */
    private Object connection = null;
    /**
     * Topic or queue resolved in connect(); staying null makes connect() throw.
     */
    private Object dest = null;

    private static final String CONNECTION_FACTORY_CLASS = "org.apache.qpid.jms.JmsConnectionFactory";
    private static final String CONNECTION_CLASS = "jakarta.jms.Connection";
    /**
     * Jakarta JMS names resolved at run time through ReflectionHelper, both to build exact
     * parameter-type arrays for method lookup and to read constant fields such as AUTO_ACKNOWLEDGE
     * and PERSISTENT.
     */
    private static final String SESSION_CLASS = "jakarta.jms.Session";
    private static final String DESTINATION_CLASS = "jakarta.jms.Destination";
    private static final String MESSAGE_CLASS = "jakarta.jms.Message";
    private static final String MESSAGE_CONSUMER_CLASS = "jakarta.jms.MessageConsumer";
    private static final String MESSAGE_PRODUCER_CLASS = "jakarta.jms.MessageProducer";
    private static final String TEXT_MESSAGE_CLASS = "jakarta.jms.TextMessage";
    private static final String BYTES_MESSAGE_CLASS = "jakarta.jms.BytesMessage";
    private static final String DELIVERY_MODE_CLASS = "jakarta.jms.DeliveryMode";

    /**
     * Only stores the settings; no broker contact happens until connect().
     */
    public AmqpClient(Properties context, Properties config, TaskTools task_tools) throws Exception {
        super(context, config, task_tools);
    }

    @Override
    public void connect() throws Exception {
        // The JNDI environment is the user's context properties, so the factory lookup name and
        // the topic./queue. entries checked below must all be defined there.
        Context jndi_context = new InitialContext(context);
        Object connectionFactory = jndi_context.lookup("qpidConnectionfactory");
        String username = context.getProperty("username", "");
        String password = context.getProperty("password", "");
        Class<?>[] createConnectionTypes;
        Object[] createConnectionArgs;
        // Credentials are used only when both keys exist; an empty value still counts as present,
        // while a lone username falls back to the no-argument createConnection.
        if (context.containsKey("username") && context.containsKey("password")) {
            createConnectionTypes = new Class<?>[] { String.class, String.class };
            createConnectionArgs = new Object[] { username, password };
        } else {
            createConnectionTypes = new Class<?>[0];
            createConnectionArgs = new Object[0];
        }
        // Methods are found by name and exact parameter types, so the type array must match the
        // argument array one for one.
        connection = ReflectionHelper.invoke(connectionFactory, "createConnection", createConnectionTypes, createConnectionArgs);
        ReflectionHelper.getClass(CONNECTION_CLASS);
        // The first argument false makes the session non-transacted, and the mode is read from the
        // Session AUTO_ACKNOWLEDGE constant rather than hard-coded.
        session = ReflectionHelper.invoke(connection, "createSession", new Class<?>[] { boolean.class, int.class }, new Object[] { Boolean.valueOf(false), ReflectionHelper.getStaticField(SESSION_CLASS, "AUTO_ACKNOWLEDGE") }); // not transacted
        // create destination
        String destName = config.getProperty("jms_destination", "");
        // The destination kind comes from which JNDI key exists; for jms_destination "orders", a
        // key "topic.orders" gives a topic named "orders". The topic check runs first, so it wins
        // if both keys exist.
        if (context.containsKey("topic." + destName)) {
            // createTopic
            dest = ReflectionHelper.invoke(session, "createTopic", new Class<?>[] { String.class }, new Object[] { destName });
        } else if (context.containsKey("queue." + destName)) {
            // createQueue
            dest = ReflectionHelper.invoke(session, "createQueue", new Class<?>[] { String.class }, new Object[] { destName });
        }
        // Reached when neither "topic." nor "queue." key matches the configured name, including an
        // empty name with no such key.
        if (this.dest == null) {
            throw new Exception("Error: Could not find destination!");
        }
    }

    @Override
    public CrushFTPJMSConsumer getConsumer() throws Exception {
        // Local class that reads the enclosing client's connection, session, dest and config, so
        // it depends on connect() having filled them.
        class ConsumerWrapper extends CrushFTPJMSConsumer {
            private Object mc = null;
            private Object message = null;

            /**
             * The connection is started before the consumer is created because a JMS connection
             * delivers no messages until started; each getConsumer() call starts it again.
             */
            public ConsumerWrapper(TaskTools task_tools) throws Exception {
                super(task_tools);
                // start connection
                ReflectionHelper.invoke(connection, "start", new Class<?>[0], new Object[0]);
                Class<?> destinationClass = ReflectionHelper.getClass(DESTINATION_CLASS);
                mc = ReflectionHelper.invoke(session, "createConsumer", new Class<?>[] { destinationClass }, new Object[] { dest });
            }

            @Override
            public Properties loadMessage() throws Exception {
                // Timeout is in milliseconds, default 1000, and is re-read on every call; a
                // non-numeric value throws NumberFormatException before any receive.
                long timeout = Long.parseLong(AmqpClient.this.config.getProperty("jms_consumer_timeout", "1000"));
                message = ReflectionHelper.invoke(mc, "receive", new Class<?>[] { long.class }, new Object[] { Long.valueOf(timeout) });
                // A null receive means the timeout elapsed; the message field is also left null,
                // so a following consumeMessage() writes nothing.
                if (message == null) {
                    return (null);
                }
                // Log message: Message infos
                String message_id = (String) ReflectionHelper.invoke(message, "getJMSMessageID", new Class<?>[0], new Object[0]);
                if (message_id == null) {
                    message_id = "";
                }
                // The casts assume the reflective getters return boxed Integer and Long values.
                int priority = ((Integer) ReflectionHelper.invoke(message, "getJMSPriority", new Class<?>[0], new Object[0])).intValue();
                int deliveryMode = ((Integer) ReflectionHelper.invoke(message, "getJMSDeliveryMode", new Class<?>[0], new Object[0])).intValue();
                long expiration = ((Long) ReflectionHelper.invoke(message, "getJMSExpiration", new Class<?>[0], new Object[0])).longValue();
                Properties m_info = getMessageInfo(message);
                // message_log is added after getMessageInfo, so it replaces any user property that
                // maps to the same key.
                m_info.put("message_log", "Message info: Message id=" + message_id + " Priority= " + priority + " Delivery Mode=" + deliveryMode + " Expiration=" + expiration);
                return (m_info);
            }

            @Override
            public void consumeMessage(OutputStream out) throws Exception {
                // Guards calls made before loadMessage() or after an empty receive.
                if (message == null) {
                    return;
                }
                String messageClassName = message.getClass().getName();
                // The body type is picked by checking whether the runtime class name contains
                // "BytesMessage", then "TextMessage"; any other message type writes nothing to
                // out.
                if (messageClassName.contains(BYTES_MESSAGE_CLASS.substring(BYTES_MESSAGE_CLASS.lastIndexOf('.') + 1))) {
                    // Check message size
                    long message_length = ((Long) ReflectionHelper.invoke(message, "getBodyLength", new Class<?>[0], new Object[0])).longValue();
                    // The limit is 10,485,760 bytes; a body of exactly that size is still
                    // accepted.
                    if (message_length > (1024 * 1024 * 10)) {
                        // more than 10 MB for queue message is usually big value...
                        throw new Exception("Error: Message processing failed: Size limit exceeded 10 MB. Actual message size: " + message_length + " bytes.");
                    }
                    // Copies in 32768-byte chunks until readBytes returns -1; a 70000-byte body is
                    // written as 32768, 32768 and 4464 bytes.
                    byte[] buffer = new byte[32768]; // read 32Kb
                    // Get readBytes method
                    Class<?> bytesMessageClass = ReflectionHelper.getClass(BYTES_MESSAGE_CLASS);
                    Method readBytesMethod = bytesMessageClass.getMethod("readBytes", new Class<?>[] { byte[].class });
                    // Read bytes from the message
                    int n = ((Integer) readBytesMethod.invoke(message, new Object[] { buffer })).intValue();
                    while (n != -1) {
                        // Runs once per chunk, before that chunk is written to out.
                        task_tools.checkJobStatus();
                        out.write(buffer, 0, n);
                        n = ((Integer) readBytesMethod.invoke(message, new Object[] { buffer })).intValue();
                    }
                } else if (messageClassName.contains(TEXT_MESSAGE_CLASS.substring(TEXT_MESSAGE_CLASS.lastIndexOf('.') + 1))) {
                    // Read text message.
                    String messageText = (String) ReflectionHelper.invoke(message, "getText", new Class<?>[0], new Object[0]);
                    if (messageText != null) {
                        // Text is encoded as UTF-8; a null body writes nothing.
                        out.write(messageText.getBytes("UTF8"));
                    }
                }
            }

            /**
             * This method returns properties from JMS message object
             * 
             * @param m
             *            JMS message object
             * @return Properties.class
             * @throws Exception
             */
            Properties getMessageInfo(Object m) throws Exception {
                // Every key is prefixed "message_"; a user property "filename" becomes
                // "message_filename".
                Properties p = new Properties();
                // Add standard JMS message properties (not user-defined)
                p.put("message_priority", "" + ReflectionHelper.invoke(m, "getJMSPriority", new Class<?>[0], new Object[0]));
                p.put("message_timestamp", "" + ReflectionHelper.invoke(m, "getJMSTimestamp", new Class<?>[0], new Object[0]));
                p.put("message_expiration", "" + ReflectionHelper.invoke(m, "getJMSExpiration", new Class<?>[0], new Object[0]));
                // Get JMS standard properties if available
                String jmsType = (String) ReflectionHelper.invoke(m, "getJMSType", new Class<?>[0], new Object[0]);
                // Optional header values are stored only when non-null, since Properties rejects
                // null values.
                if (jmsType != null) {
                    p.put("message_type", jmsType);
                }
                String jmsMessageId = (String) ReflectionHelper.invoke(m, "getJMSMessageID", new Class<?>[0], new Object[0]);
                if (jmsMessageId != null) {
                    p.put("message_id", jmsMessageId);
                }
                String jmsCorrelationId = (String) ReflectionHelper.invoke(m, "getJMSCorrelationID", new Class<?>[0], new Object[0]);
                if (jmsCorrelationId != null) {
                    p.put("message_correlation_id", jmsCorrelationId);
                }
                Object replyToDest = ReflectionHelper.invoke(m, "getJMSReplyTo", new Class<?>[0], new Object[0]);
                if (replyToDest != null) {
                    p.put("message_reply_to", replyToDest.toString());
                }
                // Get properties...
                Enumeration<?> keys = (Enumeration<?>) ReflectionHelper.invoke(m, "getPropertyNames", new Class<?>[0], new Object[0]);
                // User properties are added after the standard ones, so a property named "id"
                // overwrites message_id.
                if (keys != null) {
                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        Object propValue = ReflectionHelper.invoke(m, "getObjectProperty", new Class<?>[] { String.class }, new Object[] { key });
                        if (propValue != null) {
                            p.put("message_" + key, propValue.toString());
                        }
                    }
                }
                return p;
            }

            @Override
            public void close() throws Exception {
                // Closes only this consumer; the session and connection stay open until
                // disconnect().
                if (mc != null) {
                    ReflectionHelper.invoke(mc, "close", new Class<?>[0], new Object[0]);
                }
            }
        }

        return new ConsumerWrapper(task_tools);
    }

    @Override
    public CrushFTPJMSProducer getProducer() throws Exception {
        // Delivery mode, time to live and priority are applied once, when the producer is built,
        // and hold for every later send.
        class ProducerWrapper extends CrushFTPJMSProducer {
            private Object mp = null;

            public ProducerWrapper(TaskTools task_tools) throws Exception {
                super(task_tools);
                Class<?> destinationClass = ReflectionHelper.getClass(DESTINATION_CLASS);
                mp = ReflectionHelper.invoke(session, "createProducer", new Class<?>[] { destinationClass }, new Object[] { dest });
                // Set DeliveryMode
                String persistent = AmqpClient.this.config.getProperty("jms_persistent_message", "false");
                // Only the exact string "true" selects PERSISTENT; "TRUE" or "yes" give
                // NON_PERSISTENT.
                Object deliveryMode = ReflectionHelper.getStaticField(DELIVERY_MODE_CLASS, persistent.equals("true") ? "PERSISTENT" : "NON_PERSISTENT");
                ReflectionHelper.invoke(mp, "setDeliveryMode", new Class<?>[] { int.class }, new Object[] { deliveryMode });
                // Set Time to Live
                String ttlStr = AmqpClient.this.config.getProperty("jms_message_time_to_live", "0");
                long ttl = 0L; // 0 = unlimited
                // The setting is in seconds, so "30" becomes 30000 ms; "0" or empty skips
                // setTimeToLive and leaves the producer default.
                if (!"0".equals(ttlStr) && !"".equals(ttlStr)) {
                    ttl = Long.parseLong(ttlStr) * 1000L; // seconds to ms
                    ReflectionHelper.invoke(mp, "setTimeToLive", new Class<?>[] { long.class }, new Object[] { Long.valueOf(ttl) });
                }
                // Set Priority
                String priorityStr = AmqpClient.this.config.getProperty("jms_message_priority", "4");
                int priority = 4; // default
                // "4" or empty skips setPriority; any other value such as "7" is parsed and set,
                // and a non-numeric value throws.
                if (!"4".equals(priorityStr) && !"".equals(priorityStr)) {
                    priority = Integer.parseInt(priorityStr);
                    ReflectionHelper.invoke(mp, "setPriority", new Class<?>[] { int.class }, new Object[] { Integer.valueOf(priority) });
                }
            }

            @Override
            public void send(String message) throws Exception {
                // Each call creates a new TextMessage on the shared session.
                Object tm = ReflectionHelper.invoke(session, "createTextMessage", new Class<?>[0], new Object[0]);
                ReflectionHelper.invoke(tm, "setText", new Class<?>[] { String.class }, new Object[] { message });
                ReflectionHelper.invoke(mp, "send", new Class<?>[] { ReflectionHelper.getClass(MESSAGE_CLASS) }, new Object[] { tm });
                // Log published message info
                String msgId = (String) ReflectionHelper.invoke(tm, "getJMSMessageID", new Class<?>[0], new Object[0]);
                Object destObj = ReflectionHelper.invoke(tm, "getJMSDestination", new Class<?>[0], new Object[0]);
                int deliveryMode = ((Integer) ReflectionHelper.invoke(tm, "getJMSDeliveryMode", new Class<?>[0], new Object[0])).intValue();
                // Goes through the overridden msg(), so the line is logged with the "AMQP: "
                // prefix.
                AmqpClient.this.msg("JMS: Sent: Id=" + msgId + ", topic: " + destObj + ", DeliveryMode: " + deliveryMode);
            }

            @Override
            public void sendBytes(byte[] message) throws Exception {
                // Sends the whole array as one message, without the log line the other send
                // methods write.
                Object bm = ReflectionHelper.invoke(session, "createBytesMessage", new Class<?>[0], new Object[0]);
                ReflectionHelper.invoke(bm, "writeBytes", new Class<?>[] { byte[].class }, new Object[] { message });
                ReflectionHelper.invoke(mp, "send", new Class<?>[] { ReflectionHelper.getClass(MESSAGE_CLASS) }, new Object[] { bm });
            }

            @Override
            public void sendBytes(InputStream in, Properties item) throws Exception {
                Object bm = null;
                try {
                    // The whole stream is accumulated into one BytesMessage before a single send;
                    // each read is appended with writeBytes(b, 0, n), so only the filled part of
                    // the 65535-byte buffer is used.
                    byte[] b = new byte[65535];
                    int read_b = 0;
                    // Create the BytesMessage object
                    bm = ReflectionHelper.invoke(session, "createBytesMessage", new Class<?>[0], new Object[0]);
                    // Get writeBytes method
                    Class<?> bytesMessageClass = ReflectionHelper.getClass(BYTES_MESSAGE_CLASS);
                    Method writeBytesMethod = bytesMessageClass.getMethod("writeBytes", new Class<?>[] { byte[].class, int.class, int.class });
                    // Write bytes to the message
                    while ((read_b = in.read(b)) > 0) {
                        task_tools.checkJobStatus();
                        writeBytesMethod.invoke(bm, new Object[] { b, Integer.valueOf(0), Integer.valueOf(read_b) });
                    }
                    // The stream is closed here after the last read, and again in finally on every
                    // path.
                    in.close();
                    ReflectionHelper.invoke(mp, "send", new Class<?>[] { ReflectionHelper.getClass(MESSAGE_CLASS) }, new Object[] { bm });
                    // Log published message info
                    String msgId = (String) ReflectionHelper.invoke(bm, "getJMSMessageID", new Class<?>[0], new Object[0]);
                    Object destObj = ReflectionHelper.invoke(bm, "getJMSDestination", new Class<?>[0], new Object[0]);
                    int deliveryMode = ((Integer) ReflectionHelper.invoke(bm, "getJMSDeliveryMode", new Class<?>[0], new Object[0])).intValue();
                    AmqpClient.this.msg("JMS: Sent: Id=" + msgId + ", topic: " + destObj + ", DeliveryMode: " + deliveryMode);
                } catch (Exception e) {
                    // Logs the exception with the item passed through VRL.safe, then rethrows so
                    // the caller still sees the failure.
                    AmqpClient.this.msg(e + " File: " + VRL.safe(item));
                    throw e;
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }

            @Override
            public void close() throws Exception {
                // Closes only this producer; the session and connection remain open.
                if (mp != null) {
                    ReflectionHelper.invoke(mp, "close", new Class<?>[0], new Object[0]);
                }
            }

        }
        return new ProducerWrapper(task_tools);
    }

    @Override
    public void disconnect() throws Exception {
        // The session is closed before its connection, and each close is null-checked, so calling
        // disconnect() before connect() does nothing.
        if (session != null) {
            ReflectionHelper.invoke(session, "close", new Class<?>[0], new Object[0]);
        }
        if (connection != null) {
            ReflectionHelper.invoke(connection, "close", new Class<?>[0], new Object[0]);
        }
    }

    @Override
    public void msg(String s) {
        // Prefixes every log line from this client and its wrappers before handing it to the base
        // logger.
        s = "AMQP: " + s;
        super.msg(s);
    }
}
