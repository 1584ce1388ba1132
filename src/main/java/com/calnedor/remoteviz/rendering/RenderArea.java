package com.calnedor.remoteviz.rendering;

import com.calnedor.internal.ObjectManager;
import com.calnedor.inventor.Inventor;
import com.calnedor.inventor.SoSceneManager;
import com.calnedor.inventor.devices.SoGLContext;
import com.calnedor.inventor.touch.SoTouchManager;
import com.calnedor.remoteviz.rendering.internal.JarInitializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A <tt>RenderArea</tt> is a set of connections that use the API to
 * share the same rendered frame.
 * Technically speaking, it is found that having a RenderArea with
 * multiple connections causes only one frame to be encoded and
 * reused.
 * <p />
 * Also note that each RenderArea has it's properties such as width and height
 * which are taken as reference for all the attached connections.
 */

public class RenderArea extends Inventor {
    static {
        JarInitializer.checkInit();
    }

    /**
     * Java-side mirror of the registered listeners. It keeps each one reachable from this
     * RenderArea until it is removed. Every access locks on the set itself.
     */
    private Set<RenderAreaListener> m_listenerList = new HashSet<RenderAreaListener>();

    private void onAddListener(RenderAreaListener listener) {
        // A null listener is not stored here, but addListener still forwards it to native code as
        // ZeroHandle.
        if (listener != null) {
            synchronized (m_listenerList) {
                // A duplicate add leaves the set unchanged, although the native add is still
                // called again.
                m_listenerList.add(listener);
            }
        }
    }

    private void onRemoveListener(RenderAreaListener listener) {
        if (listener != null) {
            synchronized (m_listenerList) {
                m_listenerList.remove(listener);
            }
        }
    }

    private void onRemoveAllListeners() {
        // Clears under the same lock as add and remove, so a concurrent add lands either before or
        // after the clear.
        synchronized (m_listenerList) {
            m_listenerList.clear();
        }
    }

    /**
     * Returns the number of attached connections.
     * @return the number of attached connections.
     */
    private static native int getNumConnectionsImpl(long instance); 

    /**
     * Returns the number of attached connections.
     * @return the number of attached connections.
     */
    public int getNumConnections() {
        return getNumConnectionsImpl(getNativeResourceHandle());
    }

    private static native long getConnectionImpl(long instance, String peerName); 

    /**
     * Returns a specific connection for the given peer.
     * @param peerName The given peer
     * @return a remoting connection
     */
    public Connection getConnection(String peerName) {
        // The Connection object comes from ObjectManager for the returned native handle, not from
        // a new wrapper built here.
        return ObjectManager.getManagedObjectFor(Connection.class, getConnectionImpl(getNativeResourceHandle(), peerName));
    }

    private static native long getConnectionImpl1(long instance, int idx); 

    /**
     * Returns a specific connection 
     * @param idx the idx of the connection in the [0, number_of_connection) interval
     * @return a remoting connection
     */
    public Connection getConnection(int idx) {
        // idx is expected in [0, getNumConnections()). No bounds check is made in Java.
        return ObjectManager.getManagedObjectFor(Connection.class, getConnectionImpl1(getNativeResourceHandle(), idx));
    }

    private static native String getIdImpl(long instance); 

    /**
     * Returns the unique identifier of the render area
     * @return the unique identifier of the render area
     */
    public String getId() {
        return getIdImpl(getNativeResourceHandle());
    }

    private static native boolean isDisposedImpl(long instance); 

    /**
     * Returns true if this RenderArea has been deleted or is currently being deleted.
     * @return true if this RenderArea has been deleted or is currently being deleted
     */
    public boolean isDisposed() {
        return isDisposedImpl(getNativeResourceHandle());
    }

    private static native int getNumListenersImpl(long instance); 

    /**
     * Returns the number of listeners added to this render area.
     * @return the number of listeners added to this render area.
     */
    public int getNumListeners() {
        return getNumListenersImpl(getNativeResourceHandle());
    }

    private static native long getTouchManagerImpl(long instance); 

    /**
     * Returns a class that can be used to deliver input events to the application through the right connection.
     * @return A input events delivery object
     */
    public SoTouchManager getTouchManager() {
        return ObjectManager.getManagedObjectFor(SoTouchManager.class, getTouchManagerImpl(getNativeResourceHandle()));
    }

    private static native boolean sendMessageImpl(long instance, String msg, long[] excluded); 

    /**
     * Sends a message though the connections that have not been specified in the argument.
     * Note that the method will fail if the socket was disconnecting or being initialized. In order to remove this
     * kind of complexity use the same method from a connection.
     * @return true if the message was sent. A false value means that the socket has not been properly created
     * or that it is not active anymore.
     */
    public boolean sendMessage(String msg) {
        // The excluded list is empty, so no connection is excluded.
        return this.sendMessage(msg, new ArrayList<Connection>());
    }

    /**
     * Sends a message though the connections that have not been specified in the argument.
     * Note that the method will fail if the socket was disconnecting or being initialized. In order to remove this
     * kind of complexity use the same method from a connection.
     * @param excludedConnections A list of connections that WON'T receive the message.
     * @return true if the message was sent. A false value means that the socket has not been properly created
     * or that it is not active anymore.
     */
    public boolean sendMessage(String msg, Collection<Connection> excludedConnections) {

        // A null collection is rejected, while null entries inside it are accepted as ZeroHandle.
        if (excludedConnections == null) {
            throw new IllegalArgumentException("excludedConnections cannot be null");
        } 

        // The array is sized from size() before iterating. The collection must not change size
        // while this method runs.
        final long[] handles = new long[excludedConnections.size()];

        int i = 0;
        for (Connection c : excludedConnections) {
            handles[i++] = (c == null) ? Inventor.ZeroHandle : c.getNativeResourceHandle();
        }
        return sendMessageImpl(getNativeResourceHandle(), msg, handles);
    }

    private static native boolean sendMessageImpl1(long instance, byte[] msg, long[] excluded); 

    /**
     * Sends a message though the connections that have not been specified in the argument.
     * Note that the method will fail if the socket was disconnecting or being initialized.
     * return true if the message was sent. A false value means that the socket has not been properly created
     * or that it is not active anymore
     */
    public boolean sendMessage(Collection<Byte> msg) {
        return this.sendMessage(msg, new ArrayList<Connection>());
    }

    /**
     * Sends a message though the connections that have not been specified in the argument.
     * Note that the method will fail if the socket was disconnecting or being initialized. In order to remove this
     * kind of complexity use the same method from a connection.
     * @param excludedConnections A list of connections that WON'T receive the message.
     * @return true if the message was sent. A false value means that the socket has not been properly created
     * or that it is not active anymore.
     */
    public boolean sendMessage(Collection<Byte> msg, Collection<Connection> excludedConnections) {
        // msg is checked before excludedConnections. If both are null, the message is "buffer
        // cannot be null".
        if (msg == null) {
            throw new IllegalArgumentException("buffer cannot be null");
        } 
        byte[] buffer = new byte[msg.size()];
        int i = 0;
        // Each Byte is unboxed, so a null element throws a NullPointerException here.
        for (byte b : msg) {
            buffer[i++] = b;
        }

        if (excludedConnections == null) {
            throw new IllegalArgumentException("excludedConnections cannot be null");
        } 

        final long[] handles = new long[excludedConnections.size()];
        i = 0;
        for (Connection c : excludedConnections) {
            handles[i++] = (c == null) ? Inventor.ZeroHandle : c.getNativeResourceHandle();
        }
        return sendMessageImpl1(getNativeResourceHandle(), buffer, handles);
    }

    private static native void addListenerImpl(long instance, long listener); 

    /**
     * Adds a callback to be invoked when some given events have been observed.
     * @param listener A pre-constructed instance of the <code>RenderAreaListener</code> class.
     */
    public void addListener(RenderAreaListener listener) {
        // The Java set is updated before the native registration. If the native call fails, the
        // listener stays in the set.
        onAddListener(listener);
        addListenerImpl(getNativeResourceHandle(), ((listener == null) ? Inventor.ZeroHandle : listener.getNativeResourceHandle()));
    }

    private static native void removeListenerImpl(long instance, long listener); 

    /**
     * Removes a callback previously added via #addListener
     * @param listener A pre-constructed instance of the <code>RenderAreaListener</code> class
     * already added via #addListener.
     */
    public void removeListener(RenderAreaListener listener) {
        // The Java mirror is updated first, matching addListener.
        onRemoveListener(listener);
        removeListenerImpl(getNativeResourceHandle(), ((listener == null) ? Inventor.ZeroHandle : listener.getNativeResourceHandle()));
    }

    private static native void removeAllListenersImpl(long instance); 

    /**
     * Removes all the callbacks that have been added using #addListener.
     */
    public void removeAllListeners() {
        // The Java mirror is cleared before the native call, matching the order in addListener and
        // removeListener.
        onRemoveAllListeners();
        removeAllListenersImpl(getNativeResourceHandle());
    }

    private SoSceneManager m_SceneManager;
    private static native long getSceneManagerImpl(long instance); 

    /**
     * Gets the underlying SceneManager assigned to this RenderArea. 
     * For more details about this class, please refer to the SoSceneManager page.
     * @return The underlying SceneManager
     */
    public SoSceneManager getSceneManager() {
        // The field caches only the most recent result and is overwritten on every call.
        m_SceneManager = ObjectManager.getManagedObjectFor(SoSceneManager.class, getSceneManagerImpl(getNativeResourceHandle()));
        return m_SceneManager;
    }

    private static native long getGLContextImpl(long instance); 

    /**
     * Gets the underlying OpenGL context. This can be used in order to make sure
     * that the right OpenGL context is set for drawing operations.
     * Note that all the Inventor-related objects created in the scope of this <tt>RenderArea</tt>
     * will share the same GL context, so it implicitly means that you don't have to make
     * the context current before manipulating objects.
     * @return The OpenGL context of this <tt>RenderArea</tt>
     */
    public SoGLContext getGLContext() {
        return ObjectManager.getManagedObjectFor(SoGLContext.class, getGLContextImpl(getNativeResourceHandle()));
    }

    private static native String getGpuImpl(long instance); 

    /**
     * Returns the GPU identifier that is currently being used to perform 
     * rendering operations. This string is of the form ".d" where the <tt>.</tt> represents a 
     * numeric value and the letter represents a literal string. Note that the letter part is 
     * required but not used at the current time - it might assume specific values in future releases.
     * @return A string identifying the GPU currently being used for rendering.
     */
    public String getGpu() {
        return getGpuImpl(getNativeResourceHandle());
    }

    private static native void resizeImpl(long instance, int width, int height); 

    /**
     *
     * Sets the current width and height of the viewport associated to this <code>RenderArea</code>. 
     * This method shall be used whenever a resizing operation has occurred in the application
     * or when something that affects the resolution of the images has been changed.
     * 
     * @param width The desired width expressed in pixels
     * @param height The desired height expressed in pixels
     */
    public void resize(int width, int height) {
        // Width and height are forwarded unchecked. Frame sizes shown to clients may still differ
        // when fixed by the URL query.
        resizeImpl(getNativeResourceHandle(), width, height);
    }

    private static native void setFrameMessageImpl(long instance, String msg); 

    /**
     * Defines a text message to be drawn on the client and depend on this <tt>RenderArea</tt>.
     * @param msg The message to be written. If set to the 0-length string, the message
     * is effectively disabled.
     */
    public void setFrameMessage(String msg) {
        // An empty string disables the message, as the doc above states.
        setFrameMessageImpl(getNativeResourceHandle(), msg);
    }

    private static native int getWidthImpl(long instance); 

    /**
     *
     * Returns the current <b>desired</b> width of drawn frames. Note that
     * if the URL query string is set to a certain fixed size then this will be ignored.
     * @return The currently set width
     */
    public int getWidth() {
        return getWidthImpl(getNativeResourceHandle());
    }

    private static native int getHeightImpl(long instance); 

    /**
     *
     * Returns the current <b>desired</b> height of drawn frames. Note that
     * if the URL query string is set to a certain fixed size then this will be ignored.
     * @return The currently set height
     */
    public int getHeight() {
        return getHeightImpl(getNativeResourceHandle());
    }

    private static native void closeConnectionsAndDisposeImpl(long instance); 

    /**
     * This is an internal method shared between the Connection and RenderArea - when you call
     * this method on a RenderArea, all of the connections are closed. After this method has been
     * called, also the RenderArea is disposed - this object is not reusable anymore and you should
     * never call any method of this class.
     */
    public void closeConnectionsAndDispose() {
        // After this call, no method of this object may be used.
        closeConnectionsAndDisposeImpl(getNativeResourceHandle());
    }

    /**
     * Do not use or manually create this class
     */
    protected RenderArea(ConstructorCommand cc, long nativeData) {
        // There is no public constructor. Instances come only from existing native data.
        super(cc, nativeData);

        initializeFields();
    }

    protected com.calnedor.internal.AbstractNativeResourceHandle createHandleForNativeResource(ConstructorCommand cc, long data) {
        return new NativeResourceHandle(this, data, cc);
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

}
