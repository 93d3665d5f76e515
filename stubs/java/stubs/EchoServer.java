package stubs;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/** Stand-in for the live socket server, on 127.0.0.1:PORT: sends back every frame it gets, text and binary. */
public final class EchoServer extends WebSocketServer {
    public static final int PORT = 8765;

    EchoServer() { super(new InetSocketAddress("127.0.0.1", PORT)); }

    @Override public void onMessage(WebSocket socket, String text) { socket.send(text); }

    @Override public void onMessage(WebSocket socket, ByteBuffer bytes) { socket.send(bytes); }

    @Override public void onOpen(WebSocket socket, ClientHandshake handshake) {}

    @Override public void onClose(WebSocket socket, int code, String reason, boolean remote) {}

    @Override public void onError(WebSocket socket, Exception error) {}

    @Override public void onStart() {}
}
