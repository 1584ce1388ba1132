/*
 * Test support that runs the service singleton on a free local port and drives it from the test
 * thread with calls to dispatch, as an application's main loop does. open registers listeners and
 * opens the service, stop closes it and clears them, and pump and pumpFor call dispatch until a
 * condition holds or a time runs out. Client is a java.net.http WebSocket client whose
 * blocking-style methods wait by pumping rather than joining, because the service makes progress
 * only while this thread dispatches. It gathers each message into one String or byte[] in arrival
 * order and records how the socket was closed.
 */
package com.calnedor.remoteviz.rendering;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Runs the service on a free port and drives it from the test thread, as an application does. */
final class Harness
{
    /**
     * A single client is shared by WebSocket and HTTP tests.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();

    private Harness()
    {
    }

    /**
     * Port 0 makes the system pick a free port; the socket is closed on leaving the try block so
     * that the service can bind the same port.
     */
    static int freePort()
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    static ServiceSettings settings()
    {
        ServiceSettings settings = new ServiceSettings();
        settings.setPort(freePort());
        return settings;
    }

    /** Opens the service with these listeners on a free port. */
    static ServiceSettings open(ServiceListener... listeners)
    {
        ServiceSettings settings = settings();
        for (ServiceListener l : listeners)
            Service.instance().addListener(l);
        // Fails the test if open returns false.
        assertTrue(Service.instance().open(settings));
        return settings;
    }

    static void stop()
    {
        Service.instance().close();
        Service.instance().removeAllListeners();
    }

    /** Dispatches until the condition holds, failing after five seconds. */
    static void pump(BooleanSupplier until)
    {
        // The condition is checked before each dispatch, so a condition that already holds returns
        // without dispatching; fail throws, which ends the loop after five seconds.
        long end = System.currentTimeMillis() + 5000;
        while (!until.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                fail("condition not reached");
            Service.instance().dispatch();
        }
    }

    static void pumpFor(long millis)
    {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
            Service.instance().dispatch();
    }

    /** A WebSocket client of the service: what it receives, in order, and how it was closed. */
    static final class Client implements WebSocket.Listener
    {
        /**
         * java.net.http calls the listener methods on its own threads while the test thread reads
         * this list, hence the copy-on-write list.
         */
        final List<Object> received = new CopyOnWriteArrayList<>();
        /**
         * -1 means not closed yet; the tests wait for a value of 0 or more.
         */
        volatile int closeCode = -1;
        volatile String closeReason;
        WebSocket socket;
        private StringBuilder text = new StringBuilder();
        private java.io.ByteArrayOutputStream binary = new java.io.ByteArrayOutputStream();

        static Client connect(String pathAndQuery)
        {
            Client c = new Client();
            int port = Service.instance().getSettings().getPort();
            CompletableFuture<WebSocket> f = HTTP.newWebSocketBuilder()
                    .buildAsync(URI.create("ws://127.0.0.1:" + port + pathAndQuery), c);
            // Joining at once would block the only thread that dispatches, and the service could
            // then never answer the handshake.
            pump(f::isDone);
            c.socket = f.join();
            return c;
        }

        void send(String message)
        {
            CompletableFuture<WebSocket> f = socket.sendText(message, true);
            pump(f::isDone);
        }

        void send(byte[] message)
        {
            CompletableFuture<WebSocket> f = socket.sendBinary(ByteBuffer.wrap(message), true);
            pump(f::isDone);
        }

        void close()
        {
            CompletableFuture<WebSocket> f = socket.sendClose(WebSocket.NORMAL_CLOSURE, "bye");
            pump(f::isDone);
        }

        List<String> texts()
        {
            return received.stream().filter(String.class::isInstance).map(String.class::cast).toList();
        }

        List<byte[]> binaries()
        {
            return received.stream().filter(byte[].class::isInstance).map(byte[].class::cast).toList();
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last)
        {
            // A message can arrive in parts; the parts are gathered until last is true and then
            // stored as one string.
            text.append(data);
            if (last)
            {
                received.add(text.toString());
                text = new StringBuilder();
            }
            // java.net.http delivers the next message only after request, so without this call the
            // client would stop receiving after the first message.
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last)
        {
            // Copies the bytes because the buffer may be reused once this method returns.
            byte[] b = new byte[data.remaining()];
            data.get(b);
            binary.writeBytes(b);
            if (last)
            {
                received.add(binary.toByteArray());
                binary = new java.io.ByteArrayOutputStream();
            }
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason)
        {
            // The reason is written before the volatile code, so a thread that sees closeCode of 0
            // or more also sees the reason.
            closeReason = reason;
            closeCode = statusCode;
            return null;
        }
    }
}
