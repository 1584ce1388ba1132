/*
 * JUnit tests of frame delivery, frame encoders, frame-rate and bandwidth limits, keep-alive
 * time-outs, encoding policies and network performance, run against the live service through
 * Harness. Each streaming test connects WebSocket clients, pumps dispatch on the test thread, and
 * inspects what the clients received: every frame arrives as a text line "frame id format width
 * height message" followed by one binary image. drag simulates user input by sending mouse-move
 * events while dispatching, and the tests expect that input to switch a connection from its still
 * encoder (PNG) to its interactive one (JPEG) until the input stops. The policy test derives its
 * expected values from the last frame's size and the bandwidth set on the client.
 */
package com.calnedor.remoteviz.rendering;

import static org.junit.jupiter.api.Assertions.*;

import com.calnedor.remoteviz.rendering.EncodedFrame.EncodingFormats;
import com.calnedor.remoteviz.rendering.FrameEncoders.Encoders;
import com.calnedor.remoteviz.rendering.FrameEncoders.Status;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 9 and 12: frames, encoders, policies and network performance. */
class FramesTest
{
    @AfterEach
    void stop()
    {
        Harness.stop();
    }

    /**
     * ImageIO.read returns null when no installed reader recognizes the bytes, so a frame in an
     * unknown format shows up as a NullPointerException in the caller.
     */
    static BufferedImage decode(byte[] data) throws Exception
    {
        return ImageIO.read(new ByteArrayInputStream(data));
    }

    /** Moves the mouse on every client for a while, as a user dragging would. */
    static void drag(long millis, Harness.Client... clients)
    {
        // Bounded by the wall clock rather than a count, and each send already pumps until the
        // message is written, so the number of events depends on machine speed.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
        {
            for (Harness.Client c : clients)
                c.send("event mousemove 1 1");
            Service.instance().dispatch();
        }
    }

    @Test
    void clientGetsStillPngThenJpegWhileItSendsInput() throws Exception
    {
        Harness.open();
        // Created before any client connects, so a client on "/f" joins this 64x48 area instead of
        // asking for a new one.
        Service.instance().createRenderArea("f", 64, 48, null);
        RenderArea area = Service.instance().getRenderArea("f");
        // A one-element array lets the anonymous listener read a value that the test changes later
        // in the method.
        String[] payload = {"p"};
        area.addListener(new RenderAreaListener()
        {
            @Override
            public String onSendingFrame(RenderArea a, Connection c)
            {
                // The returned string becomes the message field of the frame's text line, for
                // example "frame 1 PNG 64 48 p".
                return payload[0];
            }
        });
        Harness.Client ws = Harness.Client.connect("/f");
        // Frames are counted by their binaries; the text line of a frame arrives before its
        // binary.
        Harness.pump(() -> ws.binaries().size() == 1);
        assertEquals("frame 1 PNG 64 48 p", ws.texts().get(0));
        BufferedImage still = decode(ws.binaries().get(0));
        assertEquals(64, still.getWidth());
        assertEquals(48, still.getHeight());
        Connection connection = area.getConnection(0);
        EncodedFrame frame = connection.getLastEncodedFrame();
        assertEquals(1, frame.getId());
        assertEquals(ws.binaries().get(0).length, frame.getBufferSize());
        assertEquals(EncodingFormats.PNG, frame.getEncodingFormat());
        assertTrue(frame.isLossless());
        assertFalse(frame.isInteractive());
        assertEquals("p", frame.getMessage());

        // Mouse input marks the connection as interacting, so the frames sent meanwhile are
        // expected to be interactive JPEG.
        drag(300, ws);
        String jpegLine = ws.texts().stream().filter(t -> t.contains(" JPEG ")).findFirst().orElseThrow();
        assertTrue(jpegLine.matches("frame \\d+ JPEG 64 48 p"), jpegLine);
        // Each frame sends one text and one binary, so a frame's index among the texts equals its
        // index among the binaries.
        byte[] jpeg = ws.binaries().get(ws.texts().indexOf(jpegLine));
        assertEquals(64, decode(jpeg).getWidth());
        EncodedFrame interactive = connection.getLastEncodedFrame();
        assertTrue(interactive.isInteractive());
        // Both clone and the copy constructor are expected to keep the format and the lossless
        // flag of the frame they copy.
        assertEquals(EncodingFormats.JPEG, ((EncodedFrame) interactive.clone()).getEncodingFormat());
        assertFalse(new EncodedFrame(interactive).isLossless());

        int before = ws.binaries().size();
        // With the listener now returning null, the message set on the area is used instead, and
        // once input stops a still PNG frame is expected again.
        payload[0] = null;
        area.setFrameMessage("from the area");
        // reduce keeps only the last element, so this waits for the newest text line.
        Harness.pump(() -> ws.texts().stream().reduce((first, last) -> last).orElse("").endsWith(" PNG 64 48 from the area"));
        assertTrue(ws.binaries().size() > before);
        assertFalse(connection.getLastEncodedFrame().isInteractive());
    }

    @Test
    void encodersReportWhatTheServiceAndTheClientSupport()
    {
        // A default FrameEncoders uses PNG for stills and JPEG while interacting.
        FrameEncoders encoders = new FrameEncoders();
        assertEquals(Encoders.PNG, encoders.getStillEncoder());
        assertEquals(Encoders.JPEG, encoders.getInteractiveEncoder());
        assertEquals(Status.SUPPORTED, encoders.getStillEncoderStatus());
        FrameEncoders copy = new FrameEncoders(encoders);
        encoders.setInteractiveEncoder(Encoders.VP9_VPX);
        encoders.setStillEncoder(Encoders.H264_OPENH264);
        // The status reports whether the service can use an encoder; both encoders chosen here are
        // expected to be UNSUPPORTED.
        assertEquals(Status.UNSUPPORTED, encoders.getInteractiveEncoderStatus());
        assertEquals(Status.UNSUPPORTED, encoders.getStillEncoderStatus());
        assertEquals(Encoders.JPEG, ((FrameEncoders) copy.clone()).getInteractiveEncoder());

        Harness.open(new ServiceListener()
        {
            @Override
            public void onInstantiatedRenderArea(RenderArea area)
            {
                area.addListener(new RenderAreaListener()
                {
                    @Override
                    public void onOpenedConnection(RenderArea a, Connection c, FrameEncoders e)
                    {
                        // The client announced only PNG, so the default JPEG interactive encoder
                        // is CLIENT_UNSUPPORTED, and the listener switches it to PNG before the
                        // connection starts.
                        assertEquals(Status.CLIENT_UNSUPPORTED, e.getInteractiveEncoderStatus());
                        e.setInteractiveEncoder(Encoders.PNG);
                    }
                });
            }
        });
        Harness.Client.connect("/png?encoders=PNG");
        ConnectionSettings settings = Service.instance().getRenderArea("png").getConnection(0).getSettings();
        assertEquals(Encoders.PNG, settings.getFrameEncoders().getInteractiveEncoder());
        // A default FrameEncoders still names JPEG, which this client cannot decode; null is
        // expected to be rejected too.
        assertFalse(settings.isSupportedEncoders(new FrameEncoders()));
        assertTrue(settings.isSupportedEncoders(settings.getFrameEncoders()));
        assertFalse(settings.isSupportedEncoders(null));
    }

    @Test
    void encodersTheServiceCannotUseAreRefused()
    {
        List<String> events = new CopyOnWriteArrayList<>();
        Harness.open();
        Service.instance().createRenderArea("v", 8, 8, null);
        Service.instance().getRenderArea("v").addListener(new RenderAreaListener()
        {
            @Override
            public void onOpenedConnection(RenderArea a, Connection c, FrameEncoders e)
            {
                // Choosing an encoder the service cannot use is expected to call onRefusedEncoder,
                // skip onInitializedConnection, close the socket with "refused encoder" and send
                // no frame.
                e.setStillEncoder(Encoders.H264_NVENC);
            }

            @Override
            public void onRefusedEncoder(RenderArea a, Connection c, FrameEncoders e)
            {
                events.add("refused " + e.getStillEncoder() + " " + e.getStillEncoderStatus());
            }

            @Override
            public void onInitializedConnection(RenderArea a, Connection c, FrameEncoders e)
            {
                events.add("initialized");
            }
        });
        Harness.Client ws = Harness.Client.connect("/v");
        Harness.pump(() -> ws.closeCode >= 0);
        assertEquals(List.of("refused H264_NVENC UNSUPPORTED"), events);
        assertEquals("refused encoder", ws.closeReason);
        assertEquals(0, ws.binaries().size());
    }

    @Test
    void frameRateAndBandwidthLimitTheFramesSent()
    {
        Harness.open();
        Harness.Client fast = Harness.Client.connect("/fast?width=320&height=240");
        Harness.Client slow = Harness.Client.connect("/slow?width=320&height=240");
        Harness.Client thin = Harness.Client.connect("/thin?width=320&height=240");
        for (String id : new String[] {"fast", "slow", "thin"})
            Service.instance().getRenderArea(id).addListener(new RenderAreaListener());
        Connection slowConnection = Service.instance().getRenderArea("slow").getConnection(0);
        // Connections start at 30 frames a second; slow is capped at 3 and thin is limited through
        // its client's bandwidth, which the policy test treats as bits per second, so 8000 is 1000
        // bytes a second.
        assertEquals(30, slowConnection.getSettings().getMaxFPS());
        slowConnection.getSettings().setMaxFPS(3);
        Service.instance().getRenderArea("thin").getConnection(0).getClient().getSettings().setBandwidth(8000);
        // Lets the first still frames go out before counting, so that only frames sent during the
        // drag are measured.
        Harness.pumpFor(1000);
        int[] before = {fast.binaries().size(), slow.binaries().size(), thin.binaries().size()};
        drag(1000, fast, slow, thin);
        int fastFrames = fast.binaries().size() - before[0];
        int slowFrames = slow.binaries().size() - before[1];
        int thinFrames = thin.binaries().size() - before[2];
        // Over one second of input, at least 10 frames are expected when uncapped, and at most 5
        // for the capped and the thin connection, which leaves some slack above the cap of 3.
        assertTrue(fastFrames >= 10, "fast " + fastFrames);
        assertTrue(slowFrames <= 5, "slow " + slowFrames);
        assertTrue(thinFrames <= 5, "thin " + thinFrames);
    }

    @Test
    void silentConnectionClosesAfterItsKeepAliveTimeOut()
    {
        Harness.open();
        Harness.Client ws = Harness.Client.connect("/k");
        Connection connection = Service.instance().getRenderArea("k").getConnection(0);
        // The time-out is in seconds: set to 1, the connection is still open after 700 ms and is
        // expected to close soon after with "keep-alive time-out".
        assertEquals(30, connection.getSettings().getKeepAliveTimeOut());
        connection.getSettings().setKeepAliveTimeOut(1);
        Harness.pumpFor(700);
        assertTrue(connection.isOpen());
        Harness.pump(() -> ws.closeCode >= 0);
        assertEquals("keep-alive time-out", ws.closeReason);
        assertFalse(connection.isOpen());
    }

    @Test
    void policiesFollowTheConnectionsBandwidth()
    {
        // fps keeps 10 frames a second with quality between 0.1 and 0.8, and quality keeps 0.5;
        // the policies start at their target values.
        KeepFramesPerSecondPolicy fps = new KeepFramesPerSecondPolicy(10, 0.1f, 0.8f);
        KeepFrameQualityPolicy quality = new KeepFrameQualityPolicy(0.5f, 16, 16);
        assertEquals(10, fps.getFramesPerSecond());
        assertEquals(0.8f, fps.getFrameQuality());
        assertEquals(0.5f, quality.getFrameQuality());
        assertEquals(30, new KeepFramesPerSecondPolicy().getFramesPerSecond());
        assertTrue(new KeepFrameQualityPolicy().getFrameQuality() > 0);
        // An update with no connection leaves the quality unchanged.
        fps.update(null);
        assertEquals(0.8f, fps.getFrameQuality());

        Harness.open();
        Harness.Client.connect("/p?width=200&height=200");
        Connection connection = Service.instance().getRenderArea("p").getConnection(0);
        Harness.pump(() -> connection.getLastEncodedFrame() != null);
        // The bandwidth is still 0, so this update is expected to leave the quality at 0.5.
        quality.update(connection);
        assertEquals(0.5f, quality.getFrameQuality());
        connection.getClient().getSettings().setBandwidth(80_000);
        long size = connection.getLastEncodedFrame().getBufferSize();
        quality.update(connection);
        // Frames per second = bandwidth / 8 / frame size, clamped to 1..60: 80,000 bits is 10,000
        // bytes, so a 2,000-byte frame gives 5.
        assertEquals(Math.max(1, Math.min(60, (int) (10_000.0 / size))), quality.getFramesPerSecond());
        fps.update(connection);
        // Quality = max quality × bytes a second / target fps / frame size, clamped to 0.1..0.8:
        // for a 2,000-byte frame, 0.8 × 10,000 / 10 / 2,000 = 0.4.
        assertEquals(Math.max(0.1f, Math.min(0.8f, (float) (0.8f * 10_000.0 / 10 / size))), fps.getFrameQuality(), 1e-4);
        assertEquals(10, fps.getFramesPerSecond());
        KeepFramesPerSecondPolicy capped = new KeepFramesPerSecondPolicy(30, 0.1f, 0.9f);
        connection.getSettings().setMaxFPS(2);
        // The bandwidth carries exactly two frames a second; because the connection's maxFPS is 2,
        // the policy is expected to measure against 2 instead of its target 30 and keep its top
        // quality: 0.9 × 1 = 0.9.
        connection.getClient().getSettings().setBandwidth((int) (size * 8 * 2));
        capped.update(connection);
        assertEquals(0.9f, capped.getFrameQuality(), 1e-4, "a link that carries maxFPS frames a second keeps the best quality");
        // Only checks that a policy can be set and then cleared with null without an exception.
        connection.getSettings().setFrameEncodingPolicy(quality);
        connection.getSettings().setFrameEncodingPolicy(null);
    }

    @Test
    void networkPerformanceMeasuresLatencyAndBandwidth()
    {
        NetworkPerformance[] performance = new NetworkPerformance[1];
        int[] latencies = new int[1];
        ServiceSettings settings = Harness.open(new ServiceListener()
        {
            @Override
            public void onInitializedClient(Client client, NetworkPerformance p)
            {
                performance[0] = p;
            }
        });
        // Metrics are enabled through the monitoring of the settings returned by open, after the
        // service has started.
        settings.getMonitoring().enableMetrics(java.util.EnumSet.of(Monitoring.MetricTypes.NETWORK_LATENCY));
        settings.getMonitoring().addListener(new MetricsListener()
        {
            @Override
            public void onMeasuredNetworkLatency(int microseconds, Client client)
            {
                latencies[0]++;
            }
        });
        Harness.Client ws = Harness.Client.connect("/n?width=300&height=300");
        NetworkPerformance p = performance[0];
        // The first latency measurement is expected to arrive after the connection, with exactly
        // one metric callback.
        Harness.pump(() -> p.getLatency() > 0);
        assertEquals(1, latencies[0]);
        assertFalse(p.isCalibrationEnabled());
        // Calibration is off by default and its maximum duration starts at 1000; with it set to
        // 100 and calibration turned on, at least four latency measurements are expected within
        // 550 ms.
        assertEquals(1000, p.getMaxCalibrationDuration());
        p.setMaxCalibrationDuration(100);
        p.enableCalibration(true);
        assertTrue(p.isCalibrationEnabled());
        Harness.pumpFor(550);
        assertTrue(latencies[0] >= 4, "pings " + latencies[0]);
        p.enableCalibration(false);
        // Frames sent during the drag give the service data from which to measure a bandwidth
        // above 0.
        drag(300, ws);
        Harness.pump(() -> p.getBandwidth() > 0);
    }
}
