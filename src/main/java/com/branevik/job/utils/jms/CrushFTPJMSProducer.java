package com.branevik.job.utils.jms;

import com.branevik.job.utils.TaskTools;

import java.io.InputStream;
import java.util.Properties;

/**
 * Sends messages to the client's JMS destination.
 */
public abstract class CrushFTPJMSProducer {

    public TaskTools task_tools = null;

    public CrushFTPJMSProducer(TaskTools task_tools) {
        this.task_tools = task_tools;
    }

    public abstract void send(String message) throws Exception;

    public abstract void sendBytes(byte[] message) throws Exception;

    /**
     * Sends the stream as one bytes message and closes it; item describes the file it comes from.
     */
    public abstract void sendBytes(InputStream in, Properties item) throws Exception;

    public abstract void close() throws Exception;
}
