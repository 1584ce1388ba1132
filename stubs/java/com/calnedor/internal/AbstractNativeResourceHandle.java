// Stand-in for the runtime's native handle base: holds the handle of a Java object's native object.
package com.calnedor.internal;

import com.calnedor.inventor.Inventor;

public abstract class AbstractNativeResourceHandle
{
    private final long nativeResourceHandle;

    protected AbstractNativeResourceHandle(Inventor owner, long nativeResourceHandle, Inventor.ConstructorCommand command)
    {
        this.nativeResourceHandle = nativeResourceHandle;
        ObjectManager.register(owner, this);
    }

    public long getNativeResourceHandle()
    {
        return nativeResourceHandle;
    }

    /** Address of the native object, which tells the one live Java wrapper apart. */
    long objectAddress()
    {
        return nativeResourceHandle;
    }

    /** Gives the native object up now; nothing by default. */
    void release()
    {
    }
}
