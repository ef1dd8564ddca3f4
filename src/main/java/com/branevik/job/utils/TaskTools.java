package com.branevik.job.utils;

/**
 * The job's log and status, as handed to the JMS clients.
 */
public class TaskTools {

    /**
     * Set by the code that runs the job to cancel it.
     */
    public volatile boolean cancelled = false;

    /**
     * Writes one line to the job's log.
     */
    public void msg(String s) {
        System.out.println(s);
    }

    public void msg(Exception e) {
        e.printStackTrace(System.out);
    }

    /**
     * Throws once the job has been cancelled.
     */
    public void checkJobStatus() throws Exception {
        if (cancelled) {
            throw new Exception("Error: Job was cancelled.");
        }
    }
}
