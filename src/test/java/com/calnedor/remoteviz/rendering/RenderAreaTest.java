/*
 * Exercises render areas made by the application and by client connections through the callbacks
 * of RenderAreaListener. AreaRecorder logs each callback as a line that mirrors the text a client
 * sends after "event ", so the heard lines can be compared with the sent ones. Pre- and
 * post-render lines carry the recorder's name, so tests can pick them out or drop them. Clients
 * connect through Harness.Client, whose received texts and binaries are checked. The tests cover
 * hardware copies, area lifetime, listener order in the render cycle, frame content and which
 * connections a message reaches.
 */
package com.calnedor.remoteviz.rendering;

import static org.junit.jupiter.api.Assertions.*;

import com.calnedor.inventor.events.SoKeyboardEvent;
import com.calnedor.inventor.events.SoMouseButtonEvent;
import com.calnedor.inventor.image.SbRasterImage;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 5, 6 and 7: render areas, their listeners, input and messages. */
class RenderAreaTest
{
    /** Records every event of the areas it listens to. */
    static class AreaRecorder extends RenderAreaListener
    {
        /**
         * A concurrent list, so tests can stream the events while callbacks may still be adding to
         * it, without a ConcurrentModificationException.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final String name;

        AreaRecorder(String name)
        {
            this.name = name;
        }

        /**
         * Every input callback goes through here, and its line has the same form as the text sent
         * after "event ", so the sent list and the heard list compare directly.
         */
        boolean input(String event)
        {
            events.add(event);
            return true;
        }

        @Override public void onOpenedConnection(RenderArea a, Connection c, FrameEncoders e) { events.add("opened " + e.getStillEncoder()); }
        @Override public void onInitializedConnection(RenderArea a, Connection c, FrameEncoders e) { events.add("initialized"); }
        @Override public void onRequestedSize(RenderArea a, Connection c, int w, int h)
        {
            events.add("requested " + w + "x" + h);
            // The tests expect each request to be followed by a resize to the same size, so the
            // base handling still runs after the request is recorded.
            super.onRequestedSize(a, c, w, h);
        }
        @Override public void onResize(RenderArea a, int w, int h) { events.add("resize " + w + "x" + h); }
        @Override public void onClosedConnection(RenderArea a, String reason, boolean byClient) { events.add("closed " + reason + " " + byClient); }
        @Override public void onReceivedMessage(RenderArea a, Connection c, String m) { events.add("text " + m); }
        @Override public void onReceivedMessage(RenderArea a, Connection c, java.util.Collection<Byte> m) { events.add("binary " + m); }
        @Override public boolean onMouseDown(RenderArea a, Connection c, int x, int y, SoMouseButtonEvent.Buttons b) { return input("mousedown " + x + " " + y + " " + b); }
        @Override public boolean onMouseUp(RenderArea a, Connection c, int x, int y, SoMouseButtonEvent.Buttons b) { return input("mouseup " + x + " " + y + " " + b); }
        @Override public boolean onMouseDoubleClick(RenderArea a, Connection c, int x, int y, SoMouseButtonEvent.Buttons b) { return input("dblclick " + x + " " + y + " " + b); }
        @Override public boolean onMouseMove(RenderArea a, Connection c, int x, int y) { return input("mousemove " + x + " " + y); }
        @Override public boolean onMouseEnter(RenderArea a, Connection c, int x, int y) { return input("mouseenter " + x + " " + y); }
        @Override public boolean onMouseLeave(RenderArea a, Connection c, int x, int y) { return input("mouseleave " + x + " " + y); }
        @Override public boolean onMouseWheel(RenderArea a, Connection c, int x, int y, int d) { return input("wheel " + x + " " + y + " " + d); }
        @Override public boolean onKeyDown(RenderArea a, Connection c, int x, int y, SoKeyboardEvent.Keys k) { return input("keydown " + x + " " + y + " " + k); }
        @Override public boolean onKeyUp(RenderArea a, Connection c, int x, int y, SoKeyboardEvent.Keys k) { return input("keyup " + x + " " + y + " " + k); }
        @Override public boolean onTouchStart(RenderArea a, Connection c, int x, int y, int id) { return input("touchstart " + x + " " + y + " " + id); }
        @Override public boolean onTouchMove(RenderArea a, Connection c, int x, int y, int id) { return input("touchmove " + x + " " + y + " " + id); }
        @Override public boolean onTouchEnd(RenderArea a, Connection c, int x, int y, int id) { return input("touchend " + x + " " + y + " " + id); }
        /**
         * The base method's result is passed on unchanged, so recording does not alter the render
         * cycle.
         */
        @Override public boolean[] onPreRender(RenderArea a, boolean propagate, boolean takeCare)
        {
            events.add(name + " pre");
            return super.onPreRender(a, propagate, takeCare);
        }
        @Override public void onPostRender(RenderArea a) { events.add(name + " post"); }
    }

    @AfterEach
    void stop()
    {
        Harness.stop();
    }

    /**
     * Frame announcements arrive as texts starting with "frame " among the messages. They are
     * dropped so that only what was sent with sendMessage remains.
     */
    static List<String> messages(Harness.Client client)
    {
        return client.texts().stream().filter(t -> !t.startsWith("frame ")).toList();
    }

    @Test
    void applicationMadeAreaKeepsItsIdSizeAndGpu()
    {
        ClientsTest.Recorder recorder = new ClientsTest.Recorder();
        Harness.open(recorder);
        Service service = Service.instance();
        RenderAreaHardware hardware = new RenderAreaHardware();
        hardware.setGpu("2d");
        // The copy is taken while the GPU is "2d", and the listed entry is read from the native
        // handle at the same point. Both still report "2d" after the change below, while the clone
        // and the assigned value, taken afterwards, report "3d".
        RenderAreaHardware copy = new RenderAreaHardware(hardware);
        RenderAreaHardware listed = RenderAreaHardware.toArray(hardware.getNativeResourceHandle(), 1)[0];
        hardware.setGpu("3d");
        RenderAreaHardware assigned = new RenderAreaHardware();
        assigned.setValue(hardware);
        service.createRenderArea("app", 300, 200, copy);
        service.createRenderArea("cloned", 1, 1, (RenderAreaHardware) hardware.clone());
        service.createRenderArea("assigned", 1, 1, assigned);
        service.createRenderArea("listed", 1, 1, listed);
        // With no hardware, the event has nothing after the size.
        service.createRenderArea("plain", 1, 1, null);
        assertEquals(List.of("instantiated app 300x200 2d", "instantiated cloned 1x1 3d", "instantiated assigned 1x1 3d",
                "instantiated listed 1x1 2d", "instantiated plain 1x1 "), recorder.events);

        RenderArea area = service.getRenderArea("app");
        assertEquals("app", area.getId());
        assertEquals(300, area.getWidth());
        assertEquals(200, area.getHeight());
        assertNotNull(area.getSceneManager());
        assertSame(area.getSceneManager(), area.getSceneManager());
        assertSame(area.getGLContext(), area.getGLContext());
        assertSame(area.getTouchManager(), area.getTouchManager());
        AreaRecorder listener = new AreaRecorder("l");
        area.addListener(listener);
        area.resize(400, 300);
        assertEquals(List.of("resize 400x300"), listener.events);
        assertEquals(400, area.getWidth());

        Harness.Client ws = Harness.Client.connect("/app");
        assertEquals(1, area.getNumConnections());
        // Looking a connection up by its index and by its id gives the same object.
        assertSame(area.getConnection(0), area.getConnection(area.getConnection(0).getId()));
        ws.close();
        // Closing the last client leaves an area made by the application in place. Only
        // closeConnectionsAndDispose below disposes it, removes it from the service and tells
        // listeners that the close was not made by the client.
        Harness.pump(() -> area.getNumConnections() == 0);
        assertFalse(area.isDisposed(), "an application's area stays without connections");
        // A fresh connection gives the dispose one to close.
        Harness.Client.connect("/app");
        area.closeConnectionsAndDispose();
        assertTrue(area.isDisposed());
        assertNull(service.getRenderArea("app"));
        assertTrue(listener.events.contains("closed render area disposed false"));
    }

    @Test
    void listenersHearConnectionEventsMessagesAndInput()
    {
        Harness.open();
        Service.instance().createRenderArea("r", 100, 100, null);
        RenderArea area = Service.instance().getRenderArea("r");
        AreaRecorder recorder = new AreaRecorder("r");
        RenderAreaListener other = new RenderAreaListener();
        area.addListener(recorder);
        area.addListener(other);
        area.addListener(new RenderAreaListener());
        // The counts go 3, 2, 0 as listeners are removed one at a time and then all at once. The
        // recorder is added back alone, so it is the only listener for the rest of the test.
        assertEquals(3, area.getNumListeners());
        area.removeListener(other);
        assertEquals(2, area.getNumListeners());
        area.removeAllListeners();
        assertEquals(0, area.getNumListeners());
        area.addListener(recorder);

        Harness.Client ws = Harness.Client.connect("/r?width=120&height=90");
        // The size in the query string reaches listeners as a request followed by a resize. Before
        // that come the opened event, which names PNG as the still encoder, and the initialized
        // event.
        assertEquals(List.of("opened PNG", "initialized", "requested 120x90", "resize 120x90"), recorder.events.subList(0, 4));
        recorder.events.clear();
        ws.send("hello");
        ws.send(new byte[] {1, 2, 3});
        List<String> lines = List.of("mousedown 1 2 BUTTON1", "mouseup 3 4 BUTTON2", "dblclick 5 6 BUTTON3", "mousemove 7 8",
                "mouseenter 0 0", "mouseleave 99 99", "wheel 9 10 -120", "keydown 11 12 A", "keyup 13 14 RETURN",
                "touchstart 15 16 1", "touchmove 17 18 1", "touchend 19 20 1");
        // A line with an unknown button yields no callback: the heard lines from index 2 must
        // equal the valid lines exactly.
        ws.send("event mousedown 0 0 NO_SUCH_BUTTON");
        for (String line : lines)
            ws.send("event " + line);
        // A resize event goes through onRequestedSize, like the query string. The test waits for
        // its resize line and relies on it coming after the lines sent earlier.
        ws.send("event resize 200 150");
        Harness.pump(() -> recorder.events.contains("resize 200x150"));
        // Lines starting with "r " are this recorder's render-cycle events, which interleave with
        // the input ones.
        List<String> heard = recorder.events.stream().filter(e -> !e.startsWith("r ")).toList();
        assertEquals("text hello", heard.get(0));
        assertEquals("binary [1, 2, 3]", heard.get(1));
        assertEquals(lines, heard.subList(2, 14));
        assertEquals(List.of("requested 200x150", "resize 200x150"), heard.subList(14, 16));
        assertEquals(200, area.getWidth());
        ws.close();
        // Closing from the client side gives the reason "bye", with byClient true.
        Harness.pump(() -> recorder.events.contains("closed bye true"));
    }

    @Test
    void renderCycleRunsThroughTheListenersInOrder() throws Exception
    {
        Harness.open();
        Service.instance().createRenderArea("c", 10, 10, null);
        RenderArea area = Service.instance().getRenderArea("c");
        AreaRecorder first = new AreaRecorder("first")
        {
            @Override
            public boolean[] onPreRender(RenderArea a, boolean propagate, boolean takeCare)
            {
                events.add("first pre");
                // With this pair returned, the expected events show no pre-render call for the
                // second recorder, while both recorders still get post-render.
                return new boolean[] {false, false};
            }

            @Override
            public boolean onRequestedFrame(RenderArea a, Connection c, SbRasterImage image)
            {
                // 4 by 2 pixels at 3 bytes each gives 24 bytes. Setting every third byte from
                // index 0 fills the first byte of each pixel, so each pixel reads back as opaque
                // red, 0xffff0000.
                byte[] red = new byte[4 * 2 * 3];
                for (int i = 0; i < red.length; i += 3)
                    red[i] = (byte) 255;
                image.setPixels(4, 2, red);
                // Returning true makes the service send this image: the frame text reports 4 by 2
                // rather than the area's 10 by 10.
                return true;
            }

            @Override
            public String onSendingFrame(RenderArea a, Connection c)
            {
                // This string is appended to the frame announcement, as in "frame 1 PNG 4 2
                // payload".
                return "payload";
            }
        };
        AreaRecorder second = new AreaRecorder("second");
        area.addListener(first);
        area.addListener(second);
        Harness.Client ws = Harness.Client.connect("/c");
        // One binary means the first frame has gone out, after which each listener's part in the
        // render cycle is checked.
        Harness.pump(() -> ws.binaries().size() == 1);
        assertEquals(List.of("first pre", "first post"), first.events.stream().filter(e -> e.startsWith("first")).toList());
        assertEquals(List.of("second post"), second.events.stream().filter(e -> e.startsWith("second")).toList());
        assertEquals("frame 1 PNG 4 2 payload", ws.texts().get(0));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(ws.binaries().get(0)));
        assertEquals(4, image.getWidth());
        assertEquals(0xffff0000, image.getRGB(3, 1));

        area.removeListener(first);
        area.addListener(new RenderAreaListener()
        {
            @Override
            public boolean onRequestedFrame(RenderArea a, Connection c, SbRasterImage image)
            {
                image.setPixels(1, 1, new byte[] {(byte) 255, (byte) 255, (byte) 255});
                // A false result discards the pixels set here. The assertions below expect the
                // next frame at the area's width of 10 and black.
                return false;
            }
        });
        area.setFrameMessage("declined");
        Harness.pump(() -> ws.binaries().size() == 2);
        image = ImageIO.read(new ByteArrayInputStream(ws.binaries().get(1)));
        assertEquals(10, image.getWidth());
        assertEquals(0xff000000, image.getRGB(0, 0), "a frame its listener declined is the black image");
        area.addListener(new RenderAreaListener()
        {
            @Override
            public boolean[] onPreRender(RenderArea a, boolean propagate, boolean takeCare)
            {
                // A null result skips the frame, so no third binary arrives within the 200 ms the
                // test waits.
                return null;
            }
        });
        area.setFrameMessage("skipped");
        Harness.pumpFor(200);
        assertEquals(2, ws.binaries().size(), "a null pre-render result skips the frame");
        // A null exclusion list is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> area.sendMessage("x", null));
    }

    @Test
    void messagesReachTheOpenConnectionsThatAreNotExcluded()
    {
        Harness.open();
        Harness.Client one = Harness.Client.connect("/m");
        Harness.Client two = Harness.Client.connect("/m");
        RenderArea area = Service.instance().getRenderArea("m");
        // The results below show that first belongs to client one and second to client two.
        Connection first = area.getConnection(0), second = area.getConnection(1);
        Client firstClient = first.getClient();
        // Each send returns whether it addressed any open connection. The client's message that
        // excludes its only connection has no target and returns false.
        assertTrue(area.sendMessage("all"));
        assertTrue(area.sendMessage("not one", List.of(first)));
        assertTrue(area.sendMessage(List.of((byte) 7)));
        assertTrue(firstClient.sendMessage("client"));
        assertTrue(firstClient.sendMessage(List.of((byte) 8, (byte) 9)));
        assertFalse(firstClient.sendMessage("excluded", List.of(first)));
        assertTrue(second.sendMessage("connection"));
        assertTrue(second.sendMessage(List.of((byte) 6)));
        // One needs "all" and "client", and two needs "all", "not one" and "connection". Waiting
        // for at least two binaries on one covers the byte sent to the area and the pair sent to
        // its client, since frames also land among the binaries.
        Harness.pump(() -> messages(one).size() == 2 && messages(two).size() == 3 && one.binaries().size() >= 2);
        assertEquals(List.of("all", "client"), messages(one));
        assertEquals(List.of("all", "not one", "connection"), messages(two));
        // Because frames share this list, the byte message is searched for rather than read by
        // position.
        assertTrue(one.binaries().stream().anyMatch(b -> Arrays.equals(b, new byte[] {8, 9})));
        assertTrue(two.binaries().stream().anyMatch(b -> Arrays.equals(b, new byte[] {6})));

        // Once first is closed, sends through it or its client return false, and an area message
        // that excludes second finds no open connection left.
        first.close();
        assertFalse(first.sendMessage("closed"));
        assertFalse(firstClient.sendMessage(List.of((byte) 1)));
        assertFalse(area.sendMessage("none open", List.of(second)));
    }
}
