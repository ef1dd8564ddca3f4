package com.branevik.job.utils.jms;

import com.branevik.job.utils.TaskTools;

import java.io.OutputStream;
import java.util.Properties;

/**
 * Receives messages from the client's JMS destination.
 */
public abstract class CrushFTPJMSConsumer {

    public TaskTools task_tools = null;

    public CrushFTPJMSConsumer(TaskTools task_tools) {
        this.task_tools = task_tools;
    }

    /**
     * Waits for the next message and returns its info, or null when none came in time.
     */
    public abstract Properties loadMessage() throws Exception;

    /**
     * Writes the body of the message that the latest loadMessage returned.
     */
    public abstract void consumeMessage(OutputStream out) throws Exception;

    public abstract void close() throws Exception;
}
