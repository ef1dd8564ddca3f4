package com.branevik.job.utils.jms.client;

import com.branevik.job.utils.TaskTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * This class implements CrushFTPJMSClient for STOMP 1.2 over a WebSocket
 * (stomp+ws:// and stomp+wss:// urls, subprotocol v12.stomp). Only the
 * transport differs from StompClient.
 */
public class StompWssClient extends StompClient {
    private WebSocket web_socket = null;
    // One frame a WebSocket message; an empty one marks the end of the connection.
    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();

    public StompWssClient(Properties context, Properties config, TaskTools task_tools) throws Exception {
        super(context, config, task_tools);
    }

    @Override
    protected void open(URI url) throws Exception {
        // stomp+ws://host:port/path is ws://host:port/path
        URI ws_url = new URI(url.toString().substring("stomp+".length()));
        web_socket = HttpClient.newHttpClient().newWebSocketBuilder().subprotocols("v12.stomp").buildAsync(ws_url, new WebSocket.Listener() {
            private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

            @Override
            public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                return onBinary(ws, StandardCharsets.UTF_8.encode(CharBuffer.wrap(data)), last);
            }

            @Override
            public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
                byte[] part = new byte[data.remaining()];
                data.get(part);
                frame.write(part, 0, part.length);
                if (last) {
                    frames.add(frame.toByteArray());
                    frame.reset();
                }
                ws.request(1);
                return null;
            }

            @Override
            public CompletionStage<?> onClose(WebSocket ws, int status, String reason) {
                frames.add(new byte[0]);
                return null;
            }

            @Override
            public void onError(WebSocket ws, Throwable error) {
                frames.add(new byte[0]);
            }
        }).join();
    }

    @Override
    protected void write(byte[] frame) throws Exception {
        // In parts of 32 KB: brokers limit the size of one WebSocket frame.
        for (int i = 0; i < frame.length; i += 32768) {
            web_socket.sendBinary(ByteBuffer.wrap(frame, i, Math.min(32768, frame.length - i)), i + 32768 >= frame.length).join();
        }
    }

    @Override
    protected InputStream nextFrame(long timeout) throws Exception {
        byte[] frame = timeout == 0 ? frames.take() : frames.poll(timeout, TimeUnit.MILLISECONDS);
        return frame == null ? null : new ByteArrayInputStream(frame);
    }

    @Override
    protected void closeTransport() throws Exception {
        web_socket.abort();
    }
}
