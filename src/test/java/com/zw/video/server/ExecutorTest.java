/*
 * Runs the Netty server and client wrappers with an initializer that adds no handlers. The server
 * must accept connections until it is shut down and refuse them afterwards. The client must
 * connect again after the server drops it.
 */
package com.zw.video.server;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExecutorTest {

    /**
     * Adds no handlers, so connections are accepted and nothing is read or written.
     */
    private static final ChannelInitializer<SocketChannel> NOTHING = new ChannelInitializer<SocketChannel>() {
        @Override
        protected void initChannel(SocketChannel channel) {
        }
    };

    @Test
    void serverStartsAndShutsDown() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // start returns the same executor, so started() can be checked on it.
        TCPServerExecutor server = new TCPServerExecutor().start(port, 64, 64, NOTHING);
        assertTrue(server.started());
        new Socket("127.0.0.1", port).close();
        server.shutdownServer();
        assertFalse(server.started());
        // After shutdown nothing listens on the port, so the connect is refused.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port));
    }

    @Test
    void clientReconnectsTenSecondsAfterItsServerDropsIt() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(20000);
            // Threads alive before the client starts, so the threads created by the first
            // connection attempt can be picked out afterwards.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            TCPClientExecutor client = new TCPClientExecutor();
            client.start("127.0.0.1", server.getLocalPort(), NOTHING);
            server.accept().close();
            Set<Thread> firstAttempt = new HashSet<>(Thread.getAllStackTraces().keySet());
            firstAttempt.removeAll(before);
            long dropped = System.currentTimeMillis();
            server.accept().close();
            // The second connection comes at least 9 s after the drop, which leaves slack around a
            // ten-second delay.
            assertTrue(System.currentTimeMillis() - dropped >= 9000);
            // the first attempt's threads end; they do not pile up with each reconnect
            for (Thread thread : firstAttempt) {
                thread.join(3000);
                assertFalse(thread.isAlive(), thread.getName());
            }
            // Stops further reconnects before the server socket closes.
            client.setActive(false);
        }
    }
}
