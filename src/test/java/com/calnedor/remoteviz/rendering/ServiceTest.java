/*
 * Checks the service's lifecycle: opening, answering HTTP, closing and reopening. It also checks
 * that open fails while the service runs, on a port in use, or on an unknown host. Another test
 * runs the example program in a child JVM and connects to the port it announces. The service is
 * stopped after each test.
 */
package com.calnedor.remoteviz.rendering;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 2: run the service. */
class ServiceTest
{
    @AfterEach
    void stop()
    {
        Harness.stop();
    }

    @Test
    void serviceOpensDispatchesAndCloses() throws Exception
    {
        Service service = Service.instance();
        assertNull(service.getSettings());
        ServiceSettings settings = Harness.open();
        assertTrue(service.isRunning());
        assertSame(settings, service.getSettings());
        try (Socket socket = new Socket("127.0.0.1", settings.getPort()))
        {
            socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
            long start = System.nanoTime();
            // dispatch must return within a second even with a request waiting. pumpFor then gives
            // the service time to answer, and the unknown path gets a 404.
            service.dispatch();
            assertTrue(System.nanoTime() - start < 1_000_000_000L);
            Harness.pumpFor(50);
            assertTrue(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine().contains("404"));
        }
        assertTrue(service.close());
        assertFalse(service.isRunning());
        assertNull(service.getSettings());
        // A second close reports false, and the same settings then open the service again.
        assertFalse(service.close());
        assertTrue(service.open(settings));
    }

    @Test
    void openFailsWhenRunningOrOnAnAddressInUse() throws Exception
    {
        Harness.open();
        assertFalse(Service.instance().open(Harness.settings()));
        Harness.stop();
        // Port 0 lets the system pick a free port, which this socket holds so that the service
        // cannot bind it.
        try (ServerSocket busy = new ServerSocket(0))
        {
            ServiceSettings settings = new ServiceSettings();
            settings.setPort(busy.getLocalPort());
            assertFalse(Service.instance().open(settings));
            assertFalse(Service.instance().isRunning());
        }
        ServiceSettings unknownHost = Harness.settings();
        // Names under .invalid are reserved and never resolve.
        unknownHost.setIP("no.such.host.invalid");
        assertFalse(Service.instance().open(unknownHost));
    }

    @Test
    void exampleProgramAcceptsConnections() throws Exception
    {
        int port = Harness.freePort();
        // The child gets this JVM's library path and class path. Because stderr is merged into
        // stdout, the first line read must be the announcement, with nothing printed before it.
        Process example = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=" + System.getProperty("java.library.path"), "-cp", System.getProperty("java.class.path"),
                "com.calnedor.remoteviz.rendering.example.ServiceExample", "127.0.0.1", String.valueOf(port))
                .redirectErrorStream(true).start();
        try
        {
            BufferedReader out = new BufferedReader(new InputStreamReader(example.getInputStream()));
            assertEquals("service running on 127.0.0.1:" + port, out.readLine());
            try (Socket socket = new Socket("127.0.0.1", port))
            {
                assertTrue(socket.isConnected());
            }
        }
        finally
        {
            // The child is destroyed in finally, so it does not outlive a failing assertion.
            example.destroy();
        }
    }
}
