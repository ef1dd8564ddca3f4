package examples;

import com.branevik.job.utils.TaskTools;
import com.branevik.job.utils.jms.CrushFTPJMSClient;
import com.branevik.job.utils.jms.CrushFTPJMSConsumer;
import com.branevik.job.utils.jms.CrushFTPJMSProducer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Tests the connection, sends a file, or receives one message into a file.
 * Run: JmsExample CONTEXT.properties CONFIG.properties test|send FILE|receive FILE
 */
public class JmsExample {

    public static void main(String[] args) throws Exception {
        Properties context = load(args[0]);
        Properties config = load(args[1]);
        CrushFTPJMSClient client = CrushFTPJMSClient.createClient(context, config, new TaskTools());
        if (args[2].equals("test")) {
            client.testConnection();
            System.out.println("Connection OK");
            return;
        }
        File file = new File(args[3]);
        client.connect();
        try {
            if (args[2].equals("send")) {
                Properties item = new Properties();
                item.put("url", file.toURI().toString());
                CrushFTPJMSProducer producer = client.getProducer();
                producer.sendBytes(new FileInputStream(file), item);
                producer.close();
            } else {
                CrushFTPJMSConsumer consumer = client.getConsumer();
                Properties info = consumer.loadMessage();
                System.out.println(info == null ? "No message" : info.toString());
                if (info != null) {
                    try (OutputStream out = new FileOutputStream(file)) {
                        consumer.consumeMessage(out);
                    }
                }
                consumer.close();
            }
        } finally {
            client.disconnect();
        }
    }

    static Properties load(String path) throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(path)) {
            p.load(in);
        }
        return p;
    }
}
