package com.calnedor.remoteviz.rendering;

import com.calnedor.inventor.Inventor;
import com.calnedor.remoteviz.rendering.internal.JarInitializer;

/**
 * The <tt>NetworkPerformance</tt> provides low-level, platform-specific metrics
 * to be retrieved. Note that no sampling ever occurs as long as the user has not requested at least one metric. 
 * <p /> 
 * <tt>NetworkPerformance</tt> is unstable - there are no guarantees that it will still be there in future releases,
 * and the behaviour of some a specific metric can be cross-platform dependant. Be aware of these limitations.
 */

public class NetworkPerformance extends Inventor {
    static {
        JarInitializer.checkInit();
    }

    /**
     * Enables calibration. The calibration will trigger a specific set of operations whenever any
     * of the properties listed in this class are accessed. When the collection is triggered,
     * the library stops sending network packets to the other host, therefore allowing
     * the latency/bandwidth to be measured. Use this method with care as it may affect the responsiveness 
     * of the users.
     * @param calibrate true to enable the calibration on locked properties, false to disable it
     */
    private static native void enableCalibrationImpl(long instance, boolean calibrate); 

    /**
     * Enables calibration. The calibration will trigger a specific set of operations whenever any
     * of the properties listed in this class are accessed. When the collection is triggered,
     * the library stops sending network packets to the other host, therefore allowing
     * the latency/bandwidth to be measured. Use this method with care as it may affect the responsiveness 
     * of the users.
     * @param calibrate true to enable the calibration on locked properties, false to disable it
     */
    public void enableCalibration(boolean calibrate) {
        // Calibration is a per-object native setting. This call only forwards the flag.
        enableCalibrationImpl(getNativeResourceHandle(), calibrate);
    }

    private static native boolean isCalibrationEnabledImpl(long instance); 

    /**
     * Returns true if the calibration is enabled
     * @return true if the calibration is enabled
     */
    public boolean isCalibrationEnabled() {
        return isCalibrationEnabledImpl(getNativeResourceHandle());
    }

    private static native int getLatencyImpl(long instance); 

    /**
     * Returns the latency of the specific platform in microseconds.
     * @return the latency of the specific platform in microseconds.
     */
    public int getLatency() {
        // Units are microseconds. Compare with the millisecond unit of the calibration duration
        // below.
        return getLatencyImpl(getNativeResourceHandle());
    }

    private static native int getMaxCalibrationDurationImpl(long instance); 

    /**
     * Returns the maximum calibration duration; to read the actual time
     * required for successfully calibrating the machine then one has to
     * fetch some properties then wait for them to be available within this duration
     * @return the maximum calibration duration
     */
    public int getMaxCalibrationDuration() {
        // Units are milliseconds, the same as setMaxCalibrationDuration.
        return getMaxCalibrationDurationImpl(getNativeResourceHandle());
    }

    private static native void setMaxCalibrationDurationImpl(long instance, int milliseconds); 

    /**
     * Sets the maximum calibration duration; to read the actual time
     * required for successfully calibrating the machine then one has to
     * fetch some properties then wait for them to be available within this duration
     * @param milliseconds Duration in milliseconds
     */
    public void setMaxCalibrationDuration(int milliseconds) {
        // No range check is made in Java. Zero or negative durations go to native code unchanged.
        setMaxCalibrationDurationImpl(getNativeResourceHandle(), milliseconds);
    }

    private static native int getBandwidthImpl(long instance); 

    /**
     * Returns the current estimated bandwidth in bits per second. This value is considered
     * "publishable", which means that it's OK to answer with 0 until you enable 
     * the calibration and then wait for some period of time to elapse before trying again.
     * @return the current estimated bandwidth in bits per second
     */
    public int getBandwidth() {
        // Bits per second in an int tops out at 2,147,483,647, about 2.1 Gbit/s. A result of 0 may
        // only mean calibration has not yet produced a value.
        return getBandwidthImpl(getNativeResourceHandle());
    }

    /**
     * Per-class handle type. Delete and lookup forward to this class's natives, and loading it
     * runs JniInitializer.checkInit first.
     */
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
     * There is no public constructor. Instances come only from existing native data.
     */
    protected NetworkPerformance(ConstructorCommand cc, long nativeData) {
        super(cc, nativeData);

        initializeFields();
    }
}
