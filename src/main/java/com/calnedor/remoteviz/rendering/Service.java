/*
 * Wraps the native rendering service that hosts render areas, clients and service listeners. Every
 * method passes this object's native handle to a matching static native method. Lookups that
 * return handles turn them into Java objects through ObjectManager.getManagedObjectFor. A Service
 * is obtained through the static instance(), and its constructor refuses to run on a Mac.
 */
package com.calnedor.remoteviz.rendering;

import com.calnedor.internal.AbstractNativeResourceHandle;
import com.calnedor.internal.DeletableNativeResourceHandle;
import com.calnedor.internal.ObjectManager;
import com.calnedor.inventor.Inventor;
import com.calnedor.remoteviz.rendering.internal.JarInitializer;
import com.calnedor.remoteviz.rendering.internal.JniInitializer;

/**
The rendering service hosts RenderAreas. It is not supported on Mac OS X.
*/
public class Service extends Inventor
{
    /**
     * Only the jar check runs here. The nested handle class triggers JniInitializer through its
     * own static block.
     */
    static
    {
        JarInitializer.checkInit();
    }

    /**
     * Deletable handle, used only for services created with ConstructorCommand.CreateInstance;
     * deletion goes to this class's deleteNativeHandleImpl.
     */
    private static final class NativeResourceHandle extends DeletableNativeResourceHandle
    {
        static
        {
            JniInitializer.checkInit();
        }

        private static native void deleteNativeHandleImpl(long nativeHandle);

        public NativeResourceHandle(Inventor object, long nativeHandle, ConstructorCommand ctorCommand)
        {
            super(object, nativeHandle, ctorCommand);
        }

        @Override
        protected void deleteNativeHandle(long nativeHandle)
        {
            deleteNativeHandleImpl(nativeHandle);
        }
    }

    private static native int getNumRenderAreasImpl(long nativeHandle);

    private static native boolean isRunningImpl(long nativeHandle);

    private static native void removeAllListenersImpl(long nativeHandle);

    private static native void createRenderAreaImpl(long nativeHandle, String key, int width, int height, long hardware);

    private static native void removeListenerImpl(long nativeHandle, long listener);

    private static native long getRenderAreaImpl(long nativeHandle, String key);

    private static native void addListenerImpl(long nativeHandle, long listener);

    private static native long getRenderAreaImpl1(long nativeHandle, int index);

    private static native long getSettingsImpl(long nativeHandle);

    private static native int getNumListenersImpl(long nativeHandle);

    private static native long instanceImpl();

    private static native int getNumClientsImpl(long nativeHandle);

    private static native void dispatchImpl(long nativeHandle);

    private static native long getClientImpl1(long nativeHandle, int index);

    private static native boolean openImpl(long nativeHandle, long settings);

    private static native long getClientImpl(long nativeHandle, String key);

    private static native boolean closeImpl(long nativeHandle);

    protected Service(ConstructorCommand ctorCommand,
            long nativeHandle) {
        super(ctorCommand, nativeHandle);
        // os.name is a standard system property. Any value starting with "Mac", such as "Mac OS
        // X", throws before initializeFields runs, while "Linux" continues. The superclass
        // constructor has already received the handle by then.
        if(System.getProperty("os.name").startsWith("Mac"))
        {
            throw new UnsupportedOperationException("Unsupported platform.");
        }
        this.initializeFields();
    }

    protected AbstractNativeResourceHandle createHandleForNativeResource(
            ConstructorCommand ctorCommand, long nativeHandle) 
    {
        // Only CreateInstance gets the deletable handle below. Any other command gets the generic
        // NativeResourceHandle from com.calnedor.internal, which has the same simple name as the
        // nested class and so must be written with its full package.
        if(ctorCommand != ConstructorCommand.CreateInstance)
        {
            return new com.calnedor.internal.NativeResourceHandle(this, nativeHandle, ctorCommand);
        }
        return new NativeResourceHandle(this, nativeHandle, ctorCommand);
    }


    public int getNumRenderAreas()
    {
        return getNumRenderAreasImpl(getNativeResourceHandle());
    }

    public boolean close()
    {
        return closeImpl(getNativeResourceHandle());
    }

    /**
     * Lookup by index uses getClientImpl1 and lookup by identifier uses getClientImpl. Either way,
     * the returned handle goes through ObjectManager to produce the Java Client.
     */
    public Client getClient(int index)
    {
        return ObjectManager.getManagedObjectFor(Client.class, getClientImpl1(getNativeResourceHandle(), 
                index));
    }

    /**
     * A null settings argument is sent as ZeroHandle, and the boolean returned is the native open
     * result.
     */
    public boolean open(ServiceSettings settings)
    {
        return openImpl(getNativeResourceHandle(), 
                (settings != null ? settings.getNativeResourceHandle() : ZeroHandle));
    }

    public int getNumClients()
    {
        return getNumClientsImpl(getNativeResourceHandle());
    }

    public void dispatch()
    {
        dispatchImpl(getNativeResourceHandle());

    }

    /** Returns the service instance. */
    public static Service instance()
    {
        // Static, so no existing Service is needed; it wraps whatever handle instanceImpl returns
        // through ObjectManager.
        return ObjectManager.getManagedObjectFor(Service.class, instanceImpl());
    }


    public Client getClient(String identifier)
    {
        return ObjectManager.getManagedObjectFor(Client.class, getClientImpl(getNativeResourceHandle(), 
                identifier));
    }

    /**
     * Listeners are passed by native handle, and a null listener becomes ZeroHandle for both add
     * and remove.
     */
    public void addListener(ServiceListener listener)
    {
        addListenerImpl(getNativeResourceHandle(), 
                (listener != null ? listener.getNativeResourceHandle() : ZeroHandle));
    }

    public RenderArea getRenderArea(int index)
    {
        return ObjectManager.getManagedObjectFor(RenderArea.class, getRenderAreaImpl1(getNativeResourceHandle(), 
                index));
    }

    public void removeListener(ServiceListener listener)
    {
        removeListenerImpl(getNativeResourceHandle(), 
                (listener != null ? listener.getNativeResourceHandle() : ZeroHandle));
    }

    public RenderArea getRenderArea(String identifier)
    {
        return ObjectManager.getManagedObjectFor(RenderArea.class, getRenderAreaImpl(getNativeResourceHandle(), 
                identifier));
    }

    public void removeAllListeners()
    {
        removeAllListenersImpl(getNativeResourceHandle());
    }

    /**
     * Nothing is returned. getRenderArea with the same identifier is the lookup this class offers
     * for the new area, and a null hardware argument is sent as ZeroHandle.
     */
    public void createRenderArea(String identifier, int desiredWidth, int desiredHeight, RenderAreaHardware hardware)
    {
        createRenderAreaImpl(getNativeResourceHandle(), 
                identifier, desiredWidth, desiredHeight, 
                (hardware != null ? hardware.getNativeResourceHandle() : ZeroHandle));
    }

    public int getNumListeners()
    {
        return getNumListenersImpl(getNativeResourceHandle());
    }

    public ServiceSettings getSettings()
    {
        return ObjectManager.getManagedObjectFor(ServiceSettings.class, getSettingsImpl(getNativeResourceHandle()));
    }

    public boolean isRunning()
    {
        return isRunningImpl(getNativeResourceHandle());
    }
}
