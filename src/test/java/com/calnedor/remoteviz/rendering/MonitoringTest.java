/*
 * Checks that the Monitoring object held by a service's settings reports only the enabled metrics
 * to its listeners, in the order that clients, areas and connections come and go. Listeners are
 * added before Service.instance().open, and Harness.pump waits until a recorded event shows up.
 * MetricsRecorder turns each callback into a short string so that whole sequences can be compared,
 * while two SlowTimings listeners check that every listener hears the same measured time. Each
 * test stops the service afterwards.
 */
package com.calnedor.remoteviz.rendering;

import static org.junit.jupiter.api.Assertions.*;

import com.calnedor.remoteviz.rendering.Monitoring.MetricTypes;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 11: monitoring metrics. */
class MonitoringTest
{
    /**
     * Each callback becomes a string keyed by a count or an area id, so a run compares with a
     * fixed list whatever the measured times were. The concurrent list lets the test stream the
     * events while callbacks may still add to it.
     */
    static class MetricsRecorder extends MetricsListener
    {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override public void onChangedNumClients(int n) { events.add("clients " + n); }
        @Override public void onChangedNumConnections(int n) { events.add("connections " + n); }
        @Override public void onChangedNumRenderAreas(int n) { events.add("areas " + n); }
        @Override public void onMeasuredRenderingTime(int ms, RenderArea area) { events.add("rendering " + area.getId()); }
        @Override public void onMeasuredEncodingTime(int us, Connection c) { events.add("encoding " + c.getRenderArea().getId()); }
        @Override public void onMeasuredDecodingTime(int us, Connection c) { events.add("decoding " + us + " " + c.getRenderArea().getId()); }
        /**
         * Only the sign of the latency is kept, because the measured value differs from run to
         * run.
         */
        @Override public void onMeasuredNetworkLatency(int us, Client client) { events.add("latency " + (us > 0)); }
    }

    /** Records the times it hears and takes 2 ms over each, so that a listener after it would read a later clock. */
    static class SlowTimings extends MetricsListener
    {
        final List<Integer> times = new CopyOnWriteArrayList<>();

        void hear(int time)
        {
            times.add(time);
            try
            {
                // The pause makes any clock read after this listener returns later than one read
                // before it, so equal lists in two SlowTimings show the time was measured once for
                // all listeners.
                Thread.sleep(2);
            }
            catch (InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
        }

        @Override public void onMeasuredRenderingTime(int ms, RenderArea area) { hear(ms); }
        @Override public void onMeasuredEncodingTime(int us, Connection c) { hear(us); }
    }

    @AfterEach
    void stop()
    {
        Harness.stop();
    }

    @Test
    void listenersHearTheEnabledMetricsAsThingsComeAndGo()
    {
        ServiceSettings settings = Harness.settings();
        Monitoring monitoring = settings.getMonitoring();
        // Rendering time and network latency stay off, so any such event would break the exact
        // lists asserted below.
        monitoring.enableMetrics(EnumSet.of(MetricTypes.NUM_CLIENTS, MetricTypes.NUM_CONNECTIONS, MetricTypes.NUM_RENDERAREAS,
                MetricTypes.ENCODING_TIME, MetricTypes.DECODING_TIME));
        MetricsRecorder recorder = new MetricsRecorder();
        SlowTimings slow = new SlowTimings(), after = new SlowTimings();
        monitoring.addListener(recorder);
        monitoring.addListener(slow);
        monitoring.addListener(after);
        assertTrue(Service.instance().open(settings));

        Harness.Client one = Harness.Client.connect("/a");
        Harness.Client two = Harness.Client.connect("/a");
        // Encoding lines are filtered out of the checks below because their count depends on how
        // many frames went out.
        Harness.pump(() -> recorder.events.contains("encoding a"));
        two.send("event decoded 1234");
        Harness.pump(() -> recorder.events.contains("decoding 1234 a"));
        // The first connection to /a creates area a, so the area count rises between the first
        // client and its connection. The decoding line carries the 1234 and the area id from the
        // event sent by the second client.
        assertEquals(List.of("clients 1", "areas 1", "connections 1", "clients 2", "connections 2", "decoding 1234 a"),
                recorder.events.stream().filter(e -> !e.startsWith("encoding")).toList());
        assertEquals(slow.times, after.times, "every listener hears the same encoding time");
        // With the list cleared, the wait for "clients 1" can only match the event raised by
        // closing the first client.
        recorder.events.clear();
        one.close();
        Harness.pump(() -> recorder.events.contains("clients 1"));
        two.close();
        Harness.pump(() -> recorder.events.contains("areas 0"));
        assertEquals(List.of("connections 1", "clients 1", "connections 0", "clients 0", "areas 0"),
                recorder.events.stream().filter(e -> !e.startsWith("encoding")).toList());
    }

    @Test
    void disabledMetricsAndRemovedListenersStaySilent()
    {
        ServiceSettings settings = Harness.settings();
        Monitoring monitoring = settings.getMonitoring();
        // A fresh Monitoring reports NONE as enabled. enableMetrics replaces the set rather than
        // adding to it, which is why NUM_CLIENTS and ALL read as off after the second call.
        assertTrue(monitoring.isMetricEnabled(MetricTypes.NONE));
        monitoring.enableMetrics(EnumSet.of(MetricTypes.ALL));
        assertTrue(monitoring.isMetricEnabled(MetricTypes.RENDERING_TIME));
        monitoring.enableMetrics(EnumSet.of(MetricTypes.RENDERING_TIME, MetricTypes.NETWORK_LATENCY));
        assertFalse(monitoring.isMetricEnabled(MetricTypes.NUM_CLIENTS));
        assertFalse(monitoring.isMetricEnabled(MetricTypes.ALL));
        MetricsRecorder heard = new MetricsRecorder(), removed = new MetricsRecorder();
        monitoring.addListener(heard);
        monitoring.addListener(removed);
        SlowTimings slow = new SlowTimings(), after = new SlowTimings();
        monitoring.addListener(slow);
        monitoring.addListener(after);
        assertEquals(4, monitoring.getNumListeners());
        monitoring.removeListener(removed);
        assertEquals(3, monitoring.getNumListeners());
        assertTrue(Service.instance().open(settings));

        Harness.Client ws = Harness.Client.connect("/s");
        Harness.pump(() -> heard.events.contains("rendering s") && heard.events.contains("latency true"));
        ws.send("event decoded 5");
        ws.close();
        Harness.pump(() -> Service.instance().getNumClients() == 0);
        // The decoded event and the client count changes still happen, but with only rendering
        // time and latency enabled, none of them may reach a listener.
        assertTrue(heard.events.stream().allMatch(e -> e.startsWith("rendering") || e.startsWith("latency")), heard.events.toString());
        assertEquals(List.of(), removed.events);
        assertEquals(slow.times, after.times, "every listener hears the same rendering time");
    }
}
