package stubs;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;

/**
 * Stand-in message broker for runs and tests: an embedded Apache ActiveMQ
 * Artemis on 127.0.0.1, one acceptor that speaks AMQP, STOMP and STOMP over
 * WebSocket, persistence and security off. Run: Broker [PORT], 61616 by default.
 */
public class Broker {

    public static EmbeddedActiveMQ start(int port) throws Exception {
        ConfigurationImpl config = new ConfigurationImpl();
        config.setPersistenceEnabled(false).setSecurityEnabled(false);
        config.addAcceptorConfiguration("all", "tcp://127.0.0.1:" + port + "?protocols=AMQP,STOMP;anycastPrefix=/queue/;multicastPrefix=/topic/");
        return new EmbeddedActiveMQ().setConfiguration(config).start();
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args.length > 0 ? args[0] : "61616"));
        System.out.println("Broker: listening on 127.0.0.1");
        Thread.currentThread().join();
    }
}
