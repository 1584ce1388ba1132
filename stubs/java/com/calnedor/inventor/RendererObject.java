// Stand-in base of the renderer's objects that a render area or the service owns: its handle never deletes.
package com.calnedor.inventor;

import com.calnedor.internal.AbstractNativeResourceHandle;
import com.calnedor.internal.NativeResourceHandle;

public abstract class RendererObject extends Inventor
{
    protected RendererObject(ConstructorCommand command, long nativeHandle)
    {
        super(command, nativeHandle);
    }

    @Override
    protected AbstractNativeResourceHandle createHandleForNativeResource(ConstructorCommand command, long nativeHandle)
    {
        return new NativeResourceHandle(this, nativeHandle, command);
    }
}
