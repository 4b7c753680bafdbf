// Stand-in for the speech-recognition service, engine v2 (WebSocket); the class comment below tells what it does.
package stubs;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the speech-recognition service, engine v2 (WebSocket at /asr?apikey=..&ts=..&lang=..
 * &continuous_decoding=..). Nothing here recognises speech: on the text "EOF" it answers
 * {"nbest":[{"result":"语音<N>字节，平均幅度<E>"}]} ("" when N is 0), N = bytes received in binary
 * frames, E = mean |sample| of them read as 16-bit little-endian samples (integer part, odd last
 * byte ignored), the same text the v1 stand-in (stubs/asr-v1/server.js) gives.
 */
public class AsrV2Server extends WebSocketServer {
    private static AsrV2Server server;
    private final CountDownLatch ready = new CountDownLatch(1);
    private boolean started;

    /** Bytes received, sum of |sample| and a pending low byte (-1: none) of one connection. */
    private static class Audio {
        long n, sum;
        int low = -1;
    }

    private AsrV2Server() {
        super(new InetSocketAddress("0.0.0.0", 8081));
        setReuseAddr(true);
    }

    public static synchronized void startServer() throws InterruptedException {
        if (server != null) {
            return;
        }
        AsrV2Server s = new AsrV2Server();
        s.start();
        s.ready.await();
        if (!s.started) {
            throw new IllegalStateException("asr-v2 could not listen on 8081");
        }
        server = s;
        System.out.println("asr-v2 listening on 8081");
    }

    @Override
    public void onStart() {
        started = true;
        ready.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Audio());
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer bytes) {
        Audio a = conn.getAttachment();
        a.n += bytes.remaining();
        while (bytes.hasRemaining()) {
            int b = bytes.get() & 0xff;
            if (a.low < 0) {
                a.low = b;
            } else {
                a.sum += Math.abs((short) (a.low | b << 8));
                a.low = -1;
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        if (!"EOF".equals(message)) {
            return;
        }
        Audio a = conn.getAttachment();
        String text = a.n == 0 ? "" : "语音" + a.n + "字节，平均幅度" + (a.n < 2 ? 0 : a.sum / (a.n / 2));
        System.out.println("asr-v2: " + a.n + " bytes -> " + text);
        conn.send("{\"nbest\":[{\"result\":\"" + text + "\"}]}");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
        if (conn == null) {
            ready.countDown();
        }
    }
}
