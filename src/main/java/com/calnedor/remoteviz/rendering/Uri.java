/*
 * Wraps a native URI object, built from a string or copied from another Uri, and reads its scheme,
 * authority, port, path, query and absoluteness by passing the stored native handle to static
 * native functions. Every public constructor first gets a native address, then hands it with a
 * constructor command to the base class, whose handle comes from createHandleForNativeResource.
 */
package com.calnedor.remoteviz.rendering;

import com.calnedor.internal.AbstractNativeResourceHandle;
import com.calnedor.internal.DeletableNativeResourceHandle;
import com.calnedor.inventor.Inventor;
import com.calnedor.remoteviz.rendering.internal.JarInitializer;
import com.calnedor.remoteviz.rendering.internal.JniInitializer;

public class Uri extends com.calnedor.inventor.Inventor implements Cloneable {
    static {
        // Runs before any native method of this class can be called.
        JarInitializer.checkInit();
    }

    private static native String getAuthorityImpl(long nativeHandle);
    private static native String getSchemeImpl(long nativeHandle);
    private static native String getPortImpl(long nativeHandle);
    private static native String getPathImpl(long nativeHandle);
    private static native String getQueryImpl(long nativeHandle);
    private static native long ctorImpl1(long sourceHandle);
    private static native String getPathAndQueryImpl(long nativeHandle);
    private static native long ctorImpl(String uri);
    private static native boolean isAbsoluteImpl(long nativeHandle);

    private static final class NativeResourceHandle extends DeletableNativeResourceHandle {
        static {
            // Checked when the handle class loads, before it can call deleteNativeHandleImpl.
            JniInitializer.checkInit();
        }

        public NativeResourceHandle(Inventor javaObject, long nativeAddr, ConstructorCommand ctorCommand) {
            super(javaObject, nativeAddr, ctorCommand);
        }

        private static native void deleteNativeHandleImpl(long nativeHandle);

        @Override
        protected void deleteNativeHandle(long nativeHandle) {
            deleteNativeHandleImpl(nativeHandle);
        }
    }

    /**
     * Both public constructors end here, passing CreateInstance; initializeFields runs only after
     * the base class has taken the address.
     */
    protected Uri(ConstructorCommand ctorCommand, long nativeAddr) {
        super(ctorCommand, nativeAddr);
        initializeFields();
    }

    // Only instances created from Java own their native object and delete it.
    @Override
    protected AbstractNativeResourceHandle createHandleForNativeResource(ConstructorCommand ctorCommand, long nativeHandle) {
        // A command other than CreateInstance gives the base handle type instead of the one that
        // calls deleteNativeHandleImpl.
        return (ctorCommand == ConstructorCommand.CreateInstance)
                ? new NativeResourceHandle(this, nativeHandle, ctorCommand)
                : new com.calnedor.internal.NativeResourceHandle(this, nativeHandle, ctorCommand);
    }

    @Override
    public Object clone() {
        // Uses the copy constructor rather than Object.clone, so the clone gets its own native
        // object made with CreateInstance.
        return new Uri(this);
    }

    public Uri(final String uri) {
        this(ConstructorCommand.CreateInstance, Uri.ctorImpl(uri));
    }

    public boolean isAbsolute() {
        return Uri.isAbsoluteImpl(this.getNativeResourceHandle());
    }

    public Uri(final Uri source) {
        // A null source sends ZeroHandle to the native copy function instead of dereferencing null
        // in Java.
        this(ConstructorCommand.CreateInstance, Uri.ctorImpl1((source!=null)?(source.getNativeResourceHandle()):(ZeroHandle)));
    }

    /**
     * Like every getter here, nothing is cached: each call crosses into native code with the
     * current handle.
     */
    public String getPathAndQuery() {
        return Uri.getPathAndQueryImpl(this.getNativeResourceHandle());
    }

    public String getPort() {
        return Uri.getPortImpl(this.getNativeResourceHandle());
    }

    public String getAuthority() {
        return Uri.getAuthorityImpl(this.getNativeResourceHandle());
    }

    public String getPath() {
        return Uri.getPathImpl(this.getNativeResourceHandle());
    }

    public String getScheme() {
        return Uri.getSchemeImpl(this.getNativeResourceHandle());
    }

    public String getQuery() {
        return Uri.getQueryImpl(this.getNativeResourceHandle());
    }
}
