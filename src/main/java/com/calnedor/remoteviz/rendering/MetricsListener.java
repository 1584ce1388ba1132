package com.calnedor.remoteviz.rendering;

import com.calnedor.inventor.Inventor;
import com.calnedor.remoteviz.rendering.internal.JarInitializer;

/**
 * A <tt>MetricsListener</tt> is a class that accepts a set of callbacks that are invoked whenever
 * a given metric value is ready. In order to expose metrics to the client, one can install
 * as many metric listeners as needed to the Monitoring interface.
 */

public class MetricsListener extends Inventor {
    static {
        JarInitializer.checkInit();
        // Runs once, right after checkInit, so it precedes the creation of any MetricsListener or
        // subclass instance.
        nativeDerivedClassInit();
    }
    private static native long ctorImpl(); 

    /**
     * Convenience constructor.
     */
    public MetricsListener() {
        // Goes through the name-based constructor so createNativeObject can pick "ctorImpl" for
        // this class or "ctorImplCustom" for a subclass.
        this(ConstructorCommand.CreateInstance, "ctorImpl", new Object[0]);
    }

    private static native void onMeasuredNetworkLatencyImpl(long instance, int microseconds, long client); 

    /**
     * Called when the network latency has been measured for a given client.
     * @param microseconds Network latency expressed in microseconds
     * @param client Client that has been sampled by the collector
     */
    public void onMeasuredNetworkLatency(int microseconds, Client client) {
        // A null client is passed as Inventor.ZeroHandle instead of being dereferenced. The same
        // holds for every nullable argument in this class.
        onMeasuredNetworkLatencyImpl(getNativeResourceHandle(), microseconds, ((client == null) ? Inventor.ZeroHandle : client.getNativeResourceHandle()));
    }

    private static native void onMeasuredDecodingTimeImpl(long instance, int value, long connection); 

    /**
     * Called when the decoding time has been measured for a given connection
     * @param value The amount of microseconds that the client has taken to decode a frame
     * @param connection The connection
     */
    public void onMeasuredDecodingTime(int value, Connection connection) {
        onMeasuredDecodingTimeImpl(getNativeResourceHandle(), value, ((connection == null) ? Inventor.ZeroHandle : connection.getNativeResourceHandle()));
    }

    private static native void onMeasuredRenderingTimeImpl(long instance, int milliseconds, long rendererArea); 

    /**
     * Called when the rendering time has been measured for a given renderer area
     * @param milliseconds Rendering time expressed in milliseconds
     * @param rendererArea Renderer area that has been sampled by the collector
     */
    public void onMeasuredRenderingTime(int milliseconds, RenderArea rendererArea) {
        onMeasuredRenderingTimeImpl(getNativeResourceHandle(), milliseconds, ((rendererArea == null) ? Inventor.ZeroHandle : rendererArea.getNativeResourceHandle()));
    }

    private static native void onChangedNumRenderAreasImpl(long instance, int numRenderAreas); 

    /**
     * Notifies the user that the number of renderer areas in the application has changed
     * @param numRenderAreas The new number of renderer areas in the application
     */
    public void onChangedNumRenderAreas(int numRenderAreas) {
        onChangedNumRenderAreasImpl(getNativeResourceHandle(), numRenderAreas);
    }

    private static native void onMeasuredEncodingTimeImpl(long instance, int value, long connection); 

    /**
     * Called when the encoding time has been measured for a given connection
     * @param value The amount of microseconds that the server has taken to encode a frame
     * @param connection The connection
     */
    public void onMeasuredEncodingTime(int value, Connection connection) {
        onMeasuredEncodingTimeImpl(getNativeResourceHandle(), value, ((connection == null) ? Inventor.ZeroHandle : connection.getNativeResourceHandle()));
    }

    private static native void onChangedNumConnectionsImpl(long instance, int numConnections); 

    /**
     * Notifies the user that the number of connections in the application has changed
     * @param numConnections The new number of connections in the application
     */
    public void onChangedNumConnections(int numConnections) {
        onChangedNumConnectionsImpl(getNativeResourceHandle(), numConnections);
    }

    private static native void onChangedNumClientsImpl(long instance, int numClients); 

    /**
     * Notifies the user that the number of clients in the application has changed
     * @param numClients The new number of clients in the application.
     */
    public void onChangedNumClients(int numClients) {
        onChangedNumClientsImpl(getNativeResourceHandle(), numClients);
    }

    /**
     * Per-class handle type. Delete and lookup forward to this class's own natives, and loading it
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

    private static native void initCustomClass(long instance, Inventor classInstance);

    private static native long ctorImplCustom();
    private static native void nativeDerivedClassInit();
    /**
     * Creates the native object by invoking the static method of this class with the given name.
     * For subclasses the "Custom" variant of the method is used and the native object is
     * bound to this instance so that the callbacks are delivered to it.
     * @param methodName The name of the desired method to call
     * @param args Zero or more objects representing the arguments for the selected method
     * @return the handle of the created native object
     * @throws IllegalArgumentException if no native object could be created
     */
    protected long createNativeObject(String methodName, Object ... args) {
        // True for every subclass. For a subclass Foo,
        // Foo.class.isAssignableFrom(MetricsListener.class) is false, so isDerived is true and
        // "ctorImpl" becomes "ctorImplCustom".
        boolean isDerived = !(this.getClass().isAssignableFrom(MetricsListener.class));
        if(isDerived)
            methodName += "Custom";

        try {
            long nativeObj = Inventor.ZeroHandle;
            // The match is by name only, over methods declared in MetricsListener itself.
            // Parameter types are not compared, and the first method with that name is invoked
            // with args as given.
            for(java.lang.reflect.Method method : MetricsListener.class.getDeclaredMethods()) {
                if(methodName.equals(method.getName())) {
                    // The target is static, so the receiver is null. The boxed Long result is
                    // unboxed here.
                    nativeObj = (Long)method.invoke(null, args);
                    break;
                }
            }

            // A zero handle and a name with no match both fall through to the exception at the
            // end.
            if(nativeObj != Inventor.ZeroHandle) {
                // Only subclass instances are bound to the native object.
                if(isDerived)
                    initCustomClass(nativeObj, this);

                return nativeObj;
            }
        }
        catch(IllegalArgumentException ex) {
            // Reflection failures are printed only. Every path that does not return a non-zero
            // handle ends in the IllegalArgumentException below.
            ex.printStackTrace();
        }
        catch(java.lang.SecurityException ex) {
            ex.printStackTrace();
        }
        catch(java.lang.IllegalAccessException ex) {
            ex.printStackTrace();
        }
        catch(java.lang.reflect.InvocationTargetException ex) {
            ex.printStackTrace();
        }

        throw new java.lang.IllegalArgumentException("Cannot create native object! Specified method not found: " + methodName);

    }

    protected MetricsListener(ConstructorCommand cc, String methodName, Object ... args) {
        super(cc, methodName, args);

        // initializeFields runs after the superclass constructor, whichever way the native object
        // was obtained.
        initializeFields();
    }

    protected com.calnedor.internal.AbstractNativeResourceHandle createHandleForNativeResource(ConstructorCommand cc, long data) {
        // Native data for this instance is wrapped in this class's own NativeResourceHandle, so
        // deletion goes through its deleteNativeHandleImpl.
        return new NativeResourceHandle(this, data, cc);
    }

    protected MetricsListener(ConstructorCommand cc, long nativeData) {
        super(cc, nativeData);

        initializeFields();
    }
}
