package com.calnedor.remoteviz.rendering;

import com.calnedor.internal.AbstractNativeResourceHandle;
import com.calnedor.internal.ObjectManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * Server events listener class.<br>
 * It is possible to customize some events and react correctly to them so that the remote viz server works in a custom well suited way.<br>
 *
 */
public class ServiceListener extends com.calnedor.inventor.Inventor {
    /**
     * Owns the native shared pointer behind a ServiceListener and releases it through the native
     * delete call when the Java owner lets go of it.
     */
    private static final class NativeResourceHandle
            extends com.calnedor.internal.SharedPointerResourceHandle {
        static {
            // The nested class is initialized separately from the outer class, so it loads the JNI
            // library itself before any of its native methods can run.
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
        }

        public NativeResourceHandle(com.calnedor.inventor.Inventor owner, long objectHandle, com.calnedor.inventor.Inventor.ConstructorCommand constructorCommand) {
            super(owner, objectHandle, constructorCommand);
        }

        @Override
        protected void deleteNativeHandle(long resourceHandle) {
            deleteNativeHandleImpl(resourceHandle);
        }

        private static native void deleteNativeHandleImpl(long objectHandle);

        @Override
        protected long getNativeObjectHandle(long resourceHandle) {
            return getNativeObjectHandleImpl(resourceHandle);
        }

        private static native long getNativeObjectHandleImpl(long objectHandle);
    }

    /**
     * The "Custom" variants are used only when a subclass is being built. createNativeObject picks
     * one by adding "Custom" to the method name.
     */
    private static native long ctorImplCustom();
    private static native void nativeDerivedClassInitCustom();
    /**
     * Gives the native object a reference to this Java receiver, so callbacks from the native side
     * can reach methods a subclass overrides.
     */
    private static native void initCustomClass(long nativeResourceHandle, com.calnedor.inventor.Inventor receiver);

/**
 * Called when a renderArea creation is pending.<br>
 * Return true to allow/propose renderArea creation, refuse false otherwise.
 * @param userId : The TVA user identifier.
 * @param size : Renderarea dimension (in width and height).
 * @param renderAreaHardware : graphic hardware associated with the client's renderarea.
 * @param client : client requesting the renderarea.
 * @param parameters : Client parameters information.
 * @return proceed : True to accept the renderarea creation, False otherwise.
 * @exclude
 */
    public boolean onPendingCreateRenderArea(String userId
        , int[] size
        , RenderAreaHardware renderAreaHardware
        , Client client
        , ConnectionParameters parameters){    
        // The native side reads width and height from size, so size must be non-null and hold at
        // least two elements. Any extra elements are passed along unchanged.
        if(null == size) {
            throw new IllegalArgumentException("size must be a non null argument");
        } 
        if(size.length < 2) {
            throw new IllegalArgumentException("incorrect size for size argument");
        }
        // Absent optional objects are sent as ZeroHandle instead of null. The native side then
        // sees 0 for that argument.
        return onPendingCreateRenderAreaImpl(getNativeResourceHandle() , userId
        , size
        , (renderAreaHardware != null) ? renderAreaHardware.getNativeResourceHandle() : com.calnedor.inventor.Inventor.ZeroHandle
        , (client != null) ? client.getNativeResourceHandle() : com.calnedor.inventor.Inventor.ZeroHandle
        , (parameters != null) ? parameters.getNativeResourceHandle() : com.calnedor.inventor.Inventor.ZeroHandle);
    }
    
    private static native boolean onPendingCreateRenderAreaImpl(long objectHandle,String userId
        ,int[] size
        , long renderAreaHardwareHandle        , long clientHandle        , long parametersHandle  );

/**
 * Called when an HTTP request is received.<br>
 * @param request HTTP request to handle.
 * @return The response to send back to the user.
 * @exclude
 */
    public HTTPResponse onHTTPRequest(HTTPRequest request){
    	// The response is created on the Java side before the native call so the native code can
    	// fill it through its handle. A response is returned even when request is null.
    	HTTPResponse rv = new HTTPResponse();
        onHTTPRequestImpl(getNativeResourceHandle() , request != null ? request.getNativeResourceHandle() : com.calnedor.inventor.Inventor.ZeroHandle  ,  rv.getNativeResourceHandle());
        return rv;
    }
    
    private static native  void onHTTPRequestImpl(long objectHandle,long requestHandle  ,  long response  );


    /**
     * Holds strong references so render areas held by the native side are not garbage collected.
     * Being a set, it keeps each area once, so a single unref removes it no matter how many refs
     * came before.
     */
    private Set<RenderArea> m_renderAreaList = new HashSet<RenderArea>();    

    static {
        // The JNI library must be loaded before the first native call in this block. The custom
        // init runs before the plain derived-class init.
        com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
        nativeDerivedClassInitCustom();
        com.calnedor.remoteviz.rendering.internal.JarInitializer.checkInit();
        nativeDerivedClassInit();
    }

    // Keeps render areas referenced by the native side reachable from Java.
    private void refRenderArea(long renderAreaHandle) {
        // When no RenderArea is returned for the handle, nothing is recorded. The lock guards the
        // set against concurrent ref and unref calls.
        RenderArea renderArea = ObjectManager.getManagedObjectFor(RenderArea.class, renderAreaHandle);
        if(renderArea != null) {
            synchronized (m_renderAreaList) {
                m_renderAreaList.add(renderArea);
            }
        }
    }

    /**
     * The opposite of refRenderArea. An unknown handle or an area not in the set leaves the set
     * unchanged.
     */
    private void unrefRenderArea(long renderAreaHandle) {
        RenderArea renderArea = ObjectManager.getManagedObjectFor(RenderArea.class, renderAreaHandle);
        if(renderArea != null) {
            synchronized (m_renderAreaList) {
                m_renderAreaList.remove(renderArea);
            }
        }
    }

    /**
     * Builds the native object by reflection from methodName, then initializes fields.
     */
    protected ServiceListener(com.calnedor.inventor.Inventor.ConstructorCommand constructorCommand, String methodName, Object... params) {
        super(constructorCommand, methodName, params);
        initializeFields();
    }

    /**
     * Wraps an existing native object instead of creating a new one.
     */
    protected ServiceListener(com.calnedor.inventor.Inventor.ConstructorCommand constructorCommand, long nativeResourceHandle) {
        super(constructorCommand, nativeResourceHandle);
        initializeFields();
    }

    /**
     * Creates the native object by calling the static method of this class named methodName. A
     * subclass gets the "Custom" variant; for example, "ctorImpl" becomes "ctorImplCustom".
     */
    protected long createNativeObject(String methodName, Object... params) {
        // The test is true only when the runtime class is exactly ServiceListener. Any subclass
        // makes inheritedCreation true.
        boolean inheritedCreation = !this.getClass().isAssignableFrom(ServiceListener.class);
        if(inheritedCreation) {
            methodName += "Custom";
        }

        try {
            long nativeResourceHandle = com.calnedor.inventor.Inventor.ZeroHandle;
            // Only the name is matched, and the first declared method with that name is used.
            // Overloads are not told apart, and params must fit that method's signature.
            for(Method method: ServiceListener.class.getDeclaredMethods()) {
                if(methodName.equals(method.getName())) {
                    // The static method is invoked with no instance. Its long result comes back
                    // boxed and is unboxed here.
                    nativeResourceHandle = (Long) method.invoke(null, params);
                    break;
                }
            }

            // A zero handle counts as failure and ends in the exception below. Only a subclass has
            // the native object tied back to this Java instance.
            if(nativeResourceHandle != com.calnedor.inventor.Inventor.ZeroHandle) {
                if(inheritedCreation) {
                    initCustomClass(nativeResourceHandle, this);
                }
                return nativeResourceHandle;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // Also reached when the method was found but failed or returned 0. In those cases the
        // stack trace printed above shows the cause.
        throw new IllegalArgumentException("Cannot create native object! Specified method not found: " + methodName);
    }

    /**
     * Every native object of this class is wrapped in the shared-pointer handle defined above.
     */
    protected AbstractNativeResourceHandle createHandleForNativeResource(com.calnedor.inventor.Inventor.ConstructorCommand constructorCommand, long nativeResourceHandle) {
        return new NativeResourceHandle(this, nativeResourceHandle, constructorCommand);
    }
    private static native  void nativeDerivedClassInit();

    private static native long ctorImpl();

    public ServiceListener() {
        // "ctorImpl" is looked up by name at runtime. Renaming ctorImpl or ctorImplCustom breaks
        // construction only when the program runs, not when it compiles.
        this(com.calnedor.inventor.Inventor.ConstructorCommand.CreateInstance, "ctorImpl" );
    }

/**
 * Called when a client has successfully connected to a running service.<br>
 * @param userId : The current authenticated TVA user identifier.(empty if TVA is disabled).
 * @param performance : Network performance information.
 * @exclude
 */
    public void onConnectedClient(String userId
        , NetworkPerformance performance){    
        // A null performance argument is passed as ZeroHandle. userId is passed as given,
        // including empty or null.
        onConnectedClientImpl(getNativeResourceHandle() , userId       , performance != null ? performance.getNativeResourceHandle() : com.calnedor.inventor.Inventor.ZeroHandle);
    }
    
    private static native void onConnectedClientImpl(long objectHandle,String userId     , long performance);
/**
 * Called when a client has successfully disconnected from a running service.<br>
 * @param userId : The current authenticated TVA user identifier.(empty if TVA is disabled).
 * @exclude
 */
    public void onDisconnectedClient(String userId){    
        onDisconnectedClientImpl(getNativeResourceHandle() , userId);
    }
    
    private static native void onDisconnectedClientImpl(long objectHandle,String userId);
/**
 * Called after a renderArea object has been disposed.<br>
 * @param userId : The TVA user identifier.
 * @exclude
 */
    public void onDisposedRenderArea(String userId){    
        onDisposedRenderAreaImpl(getNativeResourceHandle() , userId);
    }
    
    private static native void onDisposedRenderAreaImpl(long objectHandle,String userId);
/**
 * Called when the current connected client tries to use an extension without a corresponding license key.<br>
 * @param userId : The current authenticated TVA user identifier.(empty if TVA is disabled).
 * @param connectionParameters : Client parameters information.
 * @exclude
 */
    @Deprecated(since = "10.9.0.0")
    public void onMissingLicense(String userId
        , ConnectionParameters connectionParameters){    
        onMissingLicenseImpl(getNativeResourceHandle() , userId       , connectionParameters != null ? connectionParameters.getNativeResourceHandle() : com.calnedor.inventor.Inventor.ZeroHandle);
    }
    
    private static native void onMissingLicenseImpl(long objectHandle,String userId     , long connectionParameters);
/**
 * Called when a renderArea object is in the process of disposition.<br>
 * @param renderArea : render area object used.
 * @exclude
 */
    public void onDisposingRenderArea(RenderArea renderArea){    
        onDisposingRenderAreaImpl(getNativeResourceHandle() , renderArea != null ? renderArea.getNativeResourceHandle() : com.calnedor.inventor.Inventor.ZeroHandle);
    }
    
    private static native void onDisposingRenderAreaImpl(long objectHandle,long renderArea);
/**
 * Called when the server requires the passphrase needed to decrypt the SSL private key file.<br>
 * @return The user defined passphrase.
 * @exclude
 */
    public String onRequestedPrivateKeyPassphrase(){
        // The passphrase string comes straight from the native side without any change.
        return onRequestedPrivateKeyPassphraseImpl(getNativeResourceHandle() );
    }
    
    private static native  String onRequestedPrivateKeyPassphraseImpl(long objectHandle );
/**
 * Called when a renderArea object has been instantiated.<br>
 * @param renderArea : render area object used.
 * @exclude
 */
    public void onInstantiatedRenderArea(RenderArea renderArea){    
        onInstantiatedRenderAreaImpl(getNativeResourceHandle() , renderArea != null ? renderArea.getNativeResourceHandle() : com.calnedor.inventor.Inventor.ZeroHandle);
    }
    
    private static native void onInstantiatedRenderAreaImpl(long objectHandle,long renderArea);
/**
 * Called when a client initialization has completed.<br>
 * @param client : client object connected.
 * @param performance : Data compression/serialization performance information.
 * @exclude
 */
    public void onInitializedClient(Client client
        , NetworkPerformance performance){    
        onInitializedClientImpl(getNativeResourceHandle() , (client != null) ? client.getNativeResourceHandle() : com.calnedor.inventor.Inventor.ZeroHandle
        , (performance != null) ? performance.getNativeResourceHandle() : com.calnedor.inventor.Inventor.ZeroHandle);
    }
    
    private static native void onInitializedClientImpl(long objectHandle
        ,long client        , long performance  );

/**
 * Called when a renderArea is requesting to be shared by another user.<br>
 * @param renderArea : owned render area object.
 * @param client : client requesting to share the renderArea.
 * @param peerParameters : shared user connection parameters information.
 * @return Returns true to allow the sharing, false otherwise.
 * @exclude
 */
    public boolean onPendingShareRenderArea(RenderArea renderArea
        , Client client
        , ConnectionParameters peerParameters){    
        return onPendingShareRenderAreaImpl(getNativeResourceHandle()
        , (renderArea != null) ? renderArea.getNativeResourceHandle() : com.calnedor.inventor.Inventor.ZeroHandle
        , (client != null) ? client.getNativeResourceHandle() : com.calnedor.inventor.Inventor.ZeroHandle
        , (peerParameters != null) ? peerParameters.getNativeResourceHandle() : com.calnedor.inventor.Inventor.ZeroHandle);
    }
    
    private static native boolean onPendingShareRenderAreaImpl(long objectHandle
        ,long renderArea        , long client        , long peerParameters  );
}
