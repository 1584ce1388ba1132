/*
 * JUnit tests that run the service through Harness with real WebSocket clients and check, through
 * a Recorder listener, which service events occur and in what order as clients connect, ask for
 * render areas, share them, are refused and leave. Each test opens the Service singleton, and the
 * AfterEach method closes it and removes its listeners so that the next test starts with no
 * clients, areas or listeners. Recorder's public fields steer its answers: refuseCreate and
 * refuseShare make the pending callbacks return false, and newSize and gpu rewrite the requested
 * size and hardware before the area is built.
 */
package com.calnedor.remoteviz.rendering;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 3, 4 and 8: clients connect, ask for render areas, and leave. */
class ClientsTest
{
    /** Records the service events; refuses creation or sharing when asked to, and may resize. */
    static class Recorder extends ServiceListener
    {
        /**
         * One line per callback, in arrival order; the tests compare it with exact lists, so
         * adding a line to any callback changes their expected values.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        boolean refuseCreate, refuseShare;
        /**
         * When non-null, its first two values replace the width and height a client asked for.
         */
        int[] newSize;
        String gpu;
        NetworkPerformance performance;

        @Override
        public void onConnectedClient(String userId, NetworkPerformance performance)
        {
            events.add("connected '" + userId + "'");
            // Kept so that onInitializedClient can check by identity that the same performance
            // object is passed again; that check is the "true" in the initialized line.
            this.performance = performance;
        }

        @Override
        public void onInitializedClient(Client client, NetworkPerformance performance)
        {
            events.add("initialized " + client.getId() + " " + (performance == this.performance));
        }

        @Override
        public void onDisconnectedClient(String userId)
        {
            events.add("disconnected");
        }

        @Override
        public void onMissingLicense(String userId, ConnectionParameters parameters)
        {
            // With "/a?width=7" as the path, this records "missing licence 7".
            events.add("missing licence " + parameters.getValue("width"));
        }

        @Override
        public boolean onPendingCreateRenderArea(String userId, int[] size, RenderAreaHardware hardware, Client client,
                ConnectionParameters parameters)
        {
            // size is an in/out array, so it is logged before it is overwritten; a missing
            // applicationName is logged as "null" because getValue returns null for an absent key.
            events.add("create " + size[0] + "x" + size[1] + " " + parameters.getValue("applicationName"));
            if (newSize != null)
                System.arraycopy(newSize, 0, size, 0, 2);
            if (gpu != null)
                hardware.setGpu(gpu);
            // Returning false refuses the area; the refusal test expects the socket to be closed
            // with 1008 and "render area creation refused".
            return !refuseCreate;
        }

        @Override
        public void onInstantiatedRenderArea(RenderArea area)
        {
            // An area whose GPU was not set reports an empty string, hence the trailing space in
            // "instantiated a 10x20 ".
            events.add("instantiated " + area.getId() + " " + area.getWidth() + "x" + area.getHeight() + " " + area.getGpu());
        }

        @Override
        public boolean onPendingShareRenderArea(RenderArea area, Client client, ConnectionParameters parameters)
        {
            events.add("share " + area.getId() + " " + parameters.getValue("applicationName"));
            // Returning false refuses the join; the refusal test expects the socket to be closed
            // with "render area sharing refused".
            return !refuseShare;
        }

        @Override
        public void onDisposingRenderArea(RenderArea area)
        {
            events.add("disposing " + area.getId());
        }

        @Override
        public void onDisposedRenderArea(String userId)
        {
            events.add("disposed");
        }
    }

    /**
     * JUnit 5 creates a new test instance for each method by default, so each test gets a fresh
     * Recorder with empty events.
     */
    final Recorder recorder = new Recorder();

    @AfterEach
    void stop()
    {
        // Closing alone would leave this test's listeners registered on the singleton, and they
        // would record the events of the next test.
        Harness.stop();
    }

    @Test
    void clientsComeAndGo()
    {
        Harness.open(recorder);
        // The path gives the render area id ("a") and the query gives the requested size, 10 by
        // 20.
        Harness.Client ws = Harness.Client.connect("/a?width=10&height=20");
        Service service = Service.instance();
        assertEquals(1, service.getNumClients());
        Client client = service.getClient(0);
        assertSame(client, service.getClient(client.getId()));
        assertNull(service.getClient("nobody"));
        // The expected order is connect with an empty user id, initialize with the same
        // performance object, then create and instantiate the area; no pump is needed because
        // connect already dispatched until the handshake finished.
        assertEquals(List.of("connected ''", "initialized " + client.getId() + " true", "create 10x20 null",
                "instantiated a 10x20 "), recorder.events);
        ws.close();
        // The close frame is handled only while dispatching, so the test pumps until the last
        // teardown event is recorded.
        Harness.pump(() -> recorder.events.contains("disposed"));
        // Indexes 4 to 6 are the three events that follow the four connection events checked
        // above.
        assertEquals(List.of("disconnected", "disposing a", "disposed"), recorder.events.subList(4, 7));
        assertEquals(0, service.getNumClients());
    }

    @Test
    void servicesUsingExtensionsReportTheMissingLicence()
    {
        ServiceSettings settings = Harness.settings();
        // A service that declares an extension is expected to report the missing licence when a
        // client connects; the test builds its settings itself because the extension set has to be
        // chosen before open.
        settings.setOivUsedExtensions(java.util.EnumSet.of(ServiceSettings.Extensions.VOLUMEVIZ));
        Service.instance().addListener(recorder);
        assertTrue(Service.instance().open(settings));
        Harness.Client.connect("/a?width=7");
        assertTrue(recorder.events.contains("missing licence 7"));
    }

    @Test
    void areasAreCreatedSharedAndDisposedAsClientsAsk()
    {
        Harness.open(recorder);
        recorder.newSize = new int[] {300, 100};
        recorder.gpu = "1d";
        Harness.Client first = Harness.Client.connect("/shared?width=50&height=60&applicationName=one");
        // A second connection to the same path with no size joins the existing area, so a share
        // event is recorded instead of a create.
        Harness.Client second = Harness.Client.connect("/shared?applicationName=two");
        assertEquals(List.of("create 50x60 one", "instantiated shared 300x100 1d", "share shared two"),
                recorder.events.stream().filter(e -> e.startsWith("create") || e.startsWith("inst") || e.startsWith("share")).toList());
        Service service = Service.instance();
        assertEquals(1, service.getNumRenderAreas());
        RenderArea area = service.getRenderArea("shared");
        assertSame(area, service.getRenderArea(0));
        assertEquals(2, area.getNumConnections());
        assertEquals(2, service.getNumClients());

        first.close();
        // The area stays alive while one connection remains.
        Harness.pump(() -> area.getNumConnections() == 1);
        assertFalse(area.isDisposed());
        Client secondClient = service.getClient(0);
        // A server-side disconnect disposes the area at once, since the next assertions run
        // without pumping.
        secondClient.disconnect();
        assertTrue(area.isDisposed());
        assertEquals(0, service.getNumRenderAreas());
        assertNull(service.getRenderArea("shared"));
        // The second client's socket is expected to be closed once the close has been dispatched.
        Harness.pump(() -> second.closeCode >= 0);
    }

    @Test
    void refusedCreationOrSharingClosesTheWebSocket()
    {
        Harness.open(recorder);
        recorder.refuseCreate = true;
        Harness.Client refused = Harness.Client.connect("/a");
        Harness.pump(() -> refused.closeCode >= 0);
        // 1008 is the WebSocket "policy violation" close code from RFC 6455.
        assertEquals(1008, refused.closeCode);
        assertEquals("render area creation refused", refused.closeReason);
        assertEquals(0, Service.instance().getNumRenderAreas());
        assertEquals(0, Service.instance().getNumClients());

        recorder.refuseCreate = false;
        recorder.refuseShare = true;
        Harness.Client owner = Harness.Client.connect("/a");
        Harness.Client other = Harness.Client.connect("/a");
        Harness.pump(() -> other.closeCode >= 0);
        assertEquals("render area sharing refused", other.closeReason);
        assertEquals(1, Service.instance().getRenderArea("a").getNumConnections());
        String ownerId = Service.instance().getClient(0).getId();
        // Connecting again with an existing clientId is expected to add a connection to that
        // client, and not to be refused, although refuseShare is still set: the area gets two
        // connections while the client count stays at one.
        Harness.Client sameClient = Harness.Client.connect("/a?clientId=" + ownerId);
        assertEquals(2, Service.instance().getRenderArea("a").getNumConnections());
        assertEquals(1, Service.instance().getNumClients());
        assertEquals(-1, owner.closeCode);
        assertEquals(-1, sameClient.closeCode);
    }

    @Test
    void clientsAndConnectionsAnswerWhatTheClientSent()
    {
        Harness.open(recorder);
        List<String> closed = new CopyOnWriteArrayList<>();
        // %20 decodes to a space, and "x=" is a key with an empty value.
        Harness.Client ws = Harness.Client.connect(
                "/view?width=320&height=240&environment=web%20browser&applicationName=viewer&encoders=JPEG,PNG,H264_NVENC&x=");
        Client client = Service.instance().getClient(0);
        RenderArea area = Service.instance().getRenderArea("view");
        area.addListener(new RenderAreaListener()
        {
            @Override
            public void onClosedConnection(RenderArea a, String reason, boolean calledByClient)
            {
                closed.add(reason + " " + calledByClient);
            }
        });
        assertTrue(client.isConnected());
        assertEquals("web browser", client.getEnvironment());
        assertEquals("viewer", client.getApplicationName());
        assertTrue(client.isImageStreamingSupported());
        assertTrue(client.isVideoStreamingSupported());
        // A client's bandwidth starts at 0 until it is set.
        assertEquals(0, client.getSettings().getBandwidth());
        client.getSettings().setBandwidth(5_000_000);
        assertEquals(5_000_000, client.getSettings().getBandwidth());
        assertEquals(1, client.getNumConnections());

        Connection connection = client.getConnection(0);
        assertSame(connection, client.getConnection(connection.getId()));
        assertSame(connection, area.getConnection(connection.getId()));
        // The client has one connection, so index 1 is out of range and yields null.
        assertNull(client.getConnection(1));
        assertTrue(connection.isOpen());
        assertSame(client, connection.getClient());
        assertSame(area, connection.getRenderArea());
        assertEquals(320, connection.getRequestedWidth());
        assertEquals(240, connection.getRequestedHeight());
        assertEquals(320, connection.getContainerWidth());
        assertEquals(240, connection.getContainerHeight());
        ConnectionParameters parameters = connection.getParameters();
        // Parameters keep query order: width 0, height 1, environment 2, applicationName 3,
        // encoders 4, x 5, which gives six entries.
        assertEquals(6, parameters.getNumParameters());
        assertEquals("web browser", parameters.getValue("environment"));
        assertEquals("applicationName", parameters.getKey(3));
        assertEquals("viewer", parameters.getValue(3));
        assertEquals(5, parameters.getIndex("x"));
        // "x=" yields an empty value while an absent key yields null, so the two cases can be told
        // apart.
        assertEquals("", parameters.getValue("x"));
        assertEquals(-1, parameters.getIndex("clientId"));
        assertNull(parameters.getValue("clientId"));
        assertNull(parameters.getKey(6));
        assertNull(parameters.getValue(-1));

        // A close from the server side reaches the area listener with calledByClient false,
        // disconnects the client whose only connection it was, and gives the socket the
        // normal-closure code 1000.
        connection.close();
        assertFalse(connection.isOpen());
        assertEquals(List.of("connection closed false"), closed);
        assertFalse(client.isConnected());
        assertTrue(recorder.events.contains("disconnected"));
        Harness.pump(() -> ws.closeCode >= 0);
        assertEquals(1000, ws.closeCode);
    }
}
