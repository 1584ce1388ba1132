/*
 * Java-side view of a native frame encoding policy, always wrapped as a shared-pointer resource.
 * createHandleForNativeResource returns the nested handle for every command; that handle's
 * getNativeObjectHandle resolves the object it points to, and its deleteNativeHandle releases the
 * resource. There is no public constructor, so instances come only through the protected one.
 * update passes a connection's handle to native code, and the two getters read quality and frame
 * rate natively.
 */
package com.calnedor.remoteviz.rendering;

import com.calnedor.internal.AbstractNativeResourceHandle;
import com.calnedor.internal.SharedPointerResourceHandle;
import com.calnedor.inventor.Inventor;
import com.calnedor.remoteviz.rendering.internal.JarInitializer;
import com.calnedor.remoteviz.rendering.internal.JniInitializer;

public class IFrameEncodingPolicy
    extends Inventor
{
    static
    {
        JarInitializer.checkInit();
    }

    //
    // The signature for the static helper native methods that delete native handles.
    //
    private static final class NativeResourceHandle
        extends SharedPointerResourceHandle
    {
        static
        {
            JniInitializer.checkInit();
        }

        private static native void deleteNativeHandleImpl(long nativeResourceHandle);
        private static native long getNativeObjectHandleImpl(long nativeResourceHandle);

        public NativeResourceHandle(Inventor object,
                                    long nativeResourceHandle,
                                    ConstructorCommand command)
        {
            super(object, nativeResourceHandle, command);
        }

        @Override protected void deleteNativeHandle(long nativeResourceHandle)
        {
            deleteNativeHandleImpl(nativeResourceHandle);
        }

        /**
         * Resolves the stored shared-pointer handle, through native code, to the handle of the
         * object it refers to.
         */
        @Override protected long getNativeObjectHandle(long nativeResourceHandle)
        {
            return getNativeObjectHandleImpl(nativeResourceHandle);
        }
    }

    private static native void updateImpl(long nativeResourceHandle,
                                          long connection);

    private static native float getFrameQualityImpl(long nativeResourceHandle);
    private static native int getFramesPerSecondImpl(long nativeResourceHandle);

    /**
     * A null connection is sent as ZeroHandle rather than rejected.
     */
    public void update(Connection connection)
    {
        updateImpl(getNativeResourceHandle(), connection != null ? connection.getNativeResourceHandle() : ZeroHandle);
    }

    public float getFrameQuality()
    {
        return getFrameQualityImpl(getNativeResourceHandle());
    }

    public int getFramesPerSecond()
    {
        return getFramesPerSecondImpl(getNativeResourceHandle());
    }

    protected IFrameEncodingPolicy(ConstructorCommand command, long nativeResourceHandle)
    {
        super(command, nativeResourceHandle);
        initializeFields();
    }

    /**
     * Unlike HTTPResponse, this ignores the command and always picks the shared-pointer handle.
     */
    protected AbstractNativeResourceHandle createHandleForNativeResource(ConstructorCommand command,
                                                                         long nativeResourceHandle)
    {
        return new NativeResourceHandle(this, nativeResourceHandle, command);
    }

}
