package com.branevik.client;

import java.util.Properties;

/**
 * An item's location.
 */
public class VRL {

    /**
     * The item's url as text that is safe to log: a password in the user info is masked.
     */
    public static String safe(Properties item) {
        return item.getProperty("url", "").replaceFirst("^([^:/]+://[^:/@]*):[^/@]*@", "$1:********@");
    }
}
