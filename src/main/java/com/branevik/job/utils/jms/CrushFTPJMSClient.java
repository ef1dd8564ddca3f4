package com.branevik.job.utils.jms;

import com.branevik.job.utils.TaskTools;
import com.branevik.job.utils.jms.client.AmqpClient;
import com.branevik.job.utils.jms.client.StompClient;
import com.branevik.job.utils.jms.client.StompWssClient;

import java.util.Properties;

/**
 * This class defines interface for creating connection to JMS server (BROKER)
 * and creates consumers or producer for JMS messaging.
 * 
 * JMS specifies 2 types of messaging models - Queues (P2P) and Topics (PUB/SUB)
 * :
 * <li>Queues have specified destination:<br/>
 * <li>Topics requires subscription list (client list or topic destinations).<br/>
 */
public class CrushFTPJMSClient {

    public Properties context = null;
    public Properties config = null;
    public TaskTools task_tools = null;

    /**
     * Creates the client.
     * 
     * @param context
     *            configuration from JNDI repository
     * @param config
     *            configuration from JOB jms_destination configuration
     * @param task_tools
     *            task_tools instance used for logging and job status checks
     */
    public CrushFTPJMSClient(Properties context, Properties config, TaskTools task_tools) {
        // These are stored as references, not copies, so later changes to the caller's Properties
        // are seen by this client.
        this.context = context;
        this.config = config;
        this.task_tools = task_tools;
    }

    /**
     * Initial connection to JMS broker and client creation.
     * 
     * @throws Exception
     */
    public void connect() throws Exception {

    }

    /**
     * Method returns instance of CrushFTPJMSConsumer for JMS destination
     * 
     * @return
     * @throws Exception
     * @see com.branevik.job.utils.jms.CrushFTPJMSConsumer
     */
    public CrushFTPJMSConsumer getConsumer() throws Exception {
        // The base returns null; subclasses return a working consumer.
        return null;
    }

    /**
     * Method returns CrushFTPJMSProducer for JMS destination
     * 
     * @return
     * @throws Exception
     * @see com.branevik.job.utils.jms.CrushFTPJMSProducer
     */
    public CrushFTPJMSProducer getProducer() throws Exception {
        return null;
    }

    /**
     * Initial connection to JMS broker and client creation for testing
     * connection and closes client.
     * 
     * @throws Exception
     * @see com.branevik.job.utils.jms.CrushFTPJMSClient#connect()
     * @see com.branevik.job.utils.jms.CrushFTPJMSClient#disconnect()
     */
    public void testConnection() throws Exception {
        // If connect throws, disconnect is skipped and the exception propagates to the caller.
        connect();
        disconnect();
    }

    /**
     * Terminate connection and closes client
     * 
     * @throws Exception
     */
    public void disconnect() throws Exception {

    }

    /**
     * task_tools must be non-null before any logging call.
     */
    public void msg(String s) {
        task_tools.msg(s);
    }

    public void msg(Exception e) {
        task_tools.msg(e);
    }

    /**
     * Method provide instance of specific JMS client (AMQP, or STOMP) and
     * throws an Exception when proper client cannot be created.
     * 
     * @param context
     *            URL and other params defined by user
     * @param settings
     *            Other config properties defined by user
     * @param t
     *            task_tools instance
     * @return CrushFTPJMSClient
     * @throws Exception
     */
    public static CrushFTPJMSClient createClient(Properties context, Properties settings, TaskTools t) throws Exception {
        CrushFTPJMSClient jms = null;
        // AMQP is chosen only by an exact, case-sensitive match on the JNDI initial context
        // factory name. It is tested before the URL, so a context that names the Qpid factory
        // always gets AmqpClient even if its url starts with stomp. Missing keys read as "" and
        // match nothing.
        if (context.getProperty("java.naming.factory.initial", "").equals("org.apache.qpid.jms.jndi.JmsInitialContextFactory")) {
            jms = new AmqpClient(context, settings, t);
        } else if (context.getProperty("url", "").toLowerCase().startsWith("stomp+ssl://") || context.getProperty("url", "").toLowerCase().startsWith("stomp://")) {
            jms = new StompClient(context, settings, t);
        } else if (context.getProperty("url", "").toLowerCase().startsWith("stomp+ws://") || context.getProperty("url", "").toLowerCase().startsWith("stomp+wss://")) {
            jms = new StompWssClient(context, settings, t);
        } else {
            // Only the key names of context are listed, never their values.
            throw new Exception("Error: Invalid JNDI config! Could not create JMS client. AMQP = false ContextFactory: " + context.getProperty("java.naming.factory.initial", "") + " STOMP = false URL: " + context.getProperty("url", "") + " Settings:" + context.keySet());
        }
        return (jms);
    }
}
