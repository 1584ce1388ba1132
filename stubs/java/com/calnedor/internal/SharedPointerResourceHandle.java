// Stand-in for the runtime's handle owning one reference to a shared native object.
package com.calnedor.internal;

import com.calnedor.inventor.Inventor;

public abstract class SharedPointerResourceHandle extends DeletableNativeResourceHandle
{
    protected SharedPointerResourceHandle(Inventor owner, long nativeResourceHandle, Inventor.ConstructorCommand command)
    {
        super(owner, nativeResourceHandle, command);
    }

    protected abstract long getNativeObjectHandle(long nativeResourceHandle);

    @Override
    long objectAddress()
    {
        return getNativeResourceHandle() == 0 ? 0 : getNativeObjectHandle(getNativeResourceHandle());
    }
}
