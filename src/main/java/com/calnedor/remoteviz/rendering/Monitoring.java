package com.calnedor.remoteviz.rendering;

import com.calnedor.inventor.IntegerValuedEnum;
import com.calnedor.inventor.IntegerValuedEnumHelper;
import com.calnedor.inventor.Inventor;
import com.calnedor.remoteviz.rendering.internal.JarInitializer;
import com.calnedor.remoteviz.rendering.internal.JniInitializer;

import java.util.EnumSet;

/**
 * The <tt>Monitoring</tt> class exposes the basic structure for enabling the
 * collection of metrics in DC. By using the enableMetrics() method it is possible
 * to enable as many metrics as needed - the result will be a collection
 * of events that are delivered to client-defined callbacks using the 
 * MetricsListener class interface.
 */

public class Monitoring extends Inventor {
    static {
        JarInitializer.checkInit();
    }

    /**
     * The different kinds of metrics that can be collected inside DC.
     */
    public enum MetricTypes implements IntegerValuedEnum {
        /**
         * No metrics are enabled
         */
        NONE(getNONE()),
        /**
         * Network latency for each client
         */
        NETWORK_LATENCY(getNETWORKLATENCY()),
        /**
         * Decoding time for each client
         */
        DECODING_TIME(getDECODINGTIME()),
        /**
         * Rendering time for each rendering area 
         */
        RENDERING_TIME(getRENDERINGTIME()),
        /**
         * Encoding time for each connection
         */
        ENCODING_TIME(getENCODINGTIME()),
        /**
         * Event triggered when the number of clients has changed
         */
        NUM_CLIENTS(getNUMCLIENTS()),
        /**
         * Event triggered when the number of connections has changed
         */
        NUM_CONNECTIONS(getNUMCONNECTIONS()),
        /**
         * Event triggered when the number of renderer areas has changed
         */
        NUM_RENDERAREAS(getNUMRENDERAREAS()),
        /**
         * All the metric types above
         */
        ALL(getALL()),
        ;


        /**
         * Set once in the constructor from the native value. Two constants with equal native
         * values cannot be told apart by getValue.
         */
        private int value;
        private static native int getNONENative(); 
        private static int getNONE() {
            // Initializing this nested enum does not initialize Monitoring, so its static block
            // may not have run yet. Each getter therefore calls JniInitializer.checkInit before
            // its native read.
            JniInitializer.checkInit();
            return getNONENative();
        }
        private static native int getNETWORKLATENCYNative(); 
        private static int getNETWORKLATENCY() {
            JniInitializer.checkInit();
            return getNETWORKLATENCYNative();
        }
        private static native int getDECODINGTIMENative(); 
        private static int getDECODINGTIME() {
            JniInitializer.checkInit();
            return getDECODINGTIMENative();
        }
        private static native int getRENDERINGTIMENative(); 
        private static int getRENDERINGTIME() {
            JniInitializer.checkInit();
            return getRENDERINGTIMENative();
        }
        private static native int getENCODINGTIMENative(); 
        private static int getENCODINGTIME() {
            JniInitializer.checkInit();
            return getENCODINGTIMENative();
        }
        private static native int getNUMCLIENTSNative(); 
        private static int getNUMCLIENTS() {
            JniInitializer.checkInit();
            return getNUMCLIENTSNative();
        }
        private static native int getNUMCONNECTIONSNative(); 
        private static int getNUMCONNECTIONS() {
            JniInitializer.checkInit();
            return getNUMCONNECTIONSNative();
        }
        private static native int getNUMRENDERAREASNative(); 
        private static int getNUMRENDERAREAS() {
            JniInitializer.checkInit();
            return getNUMRENDERAREASNative();
        }
        private static native int getALLNative(); 
        private static int getALL() {
            JniInitializer.checkInit();
            return getALLNative();
        }


        private MetricTypes(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }

        /**
         * Reverse lookup from a native integer. What happens for a value no constant carries is
         * decided by IntegerValuedEnumHelper.
         */
        public static MetricTypes valueOf(int value) {
            return IntegerValuedEnumHelper.fromIntValue(MetricTypes.class, value);
        }
    }

    private static native boolean isMetricEnabledImpl(long instance, int type); 

    /**
     * Returns true if the given metric is enabled
     * @param type The type of metric to check
     * @return true if the given metric is currently enabled
     */
    public boolean isMetricEnabled(MetricTypes type) {
        // A null type fails at getValue with a NullPointerException before any native call.
        return isMetricEnabledImpl(getNativeResourceHandle(), type.getValue());
    }

    private static native void addListenerImpl(long instance, long listener); 

    /**
     * Adds a listener
     * @param listener The listener to add
     */
    public void addListener(MetricsListener listener) {
        // A null listener is passed as Inventor.ZeroHandle. What that means for the listener count
        // is up to native code.
        addListenerImpl(getNativeResourceHandle(), ((listener == null) ? Inventor.ZeroHandle : listener.getNativeResourceHandle()));
    }

    private static native void removeListenerImpl(long instance, long listener); 

    /**
     * Removes a listener previously added using addListener
     * @param listener The listener to remove
     */
    public void removeListener(MetricsListener listener) {
        removeListenerImpl(getNativeResourceHandle(), ((listener == null) ? Inventor.ZeroHandle : listener.getNativeResourceHandle()));
    }

    private static native int getNumListenersImpl(long instance); 

    /**
     * Returns the number of listeners that were previously added
     * @return the number of listeners that were previously added
     */
    public int getNumListeners() {
        return getNumListenersImpl(getNativeResourceHandle());
    }

    private static native void enableMetricsImpl(long instance, int type); 

    /**
     * Enables some metrics for collection purposes
     * @param metrics The metrics to be enabled
     */
    public void enableMetrics(EnumSet<MetricTypes> metrics) {
        // The whole set is packed into one int by IntegerValuedEnumHelper, so there is a single
        // native call per enableMetrics, not one per metric.
        enableMetricsImpl(getNativeResourceHandle(), IntegerValuedEnumHelper.valueOf(metrics));
    }

    private static final class NativeResourceHandle extends com.calnedor.internal.SharedPointerResourceHandle {
        static {
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
        }

        public NativeResourceHandle(Inventor owner, long pointer, Inventor.ConstructorCommand cc) {
            super(owner, pointer, cc);
        }

      @Override protected void deleteNativeHandle(long handle) {
            deleteNativeHandleImpl(handle);
        }

        private static native void deleteNativeHandleImpl(long handle);

        @Override protected long getNativeObjectHandle(long handle) {
            return getNativeObjectHandleImpl(handle);
        }

        private static native long getNativeObjectHandleImpl(long handle);

    }

    protected com.calnedor.internal.AbstractNativeResourceHandle createHandleForNativeResource(ConstructorCommand cc, long data) {
        return new NativeResourceHandle(this, data, cc);
    }

    /**
     * There is no public constructor. Instances come only from existing native data wrapped
     * through ConstructorCommand.
     */
    protected Monitoring(ConstructorCommand cc, long nativeData) {
        super(cc, nativeData);

        initializeFields();
    }
}
