// Stand-in for the renderer's touch input manager of a render area; the renderer stand-in owns the native object.
package com.calnedor.inventor.touch;

import com.calnedor.internal.AbstractNativeResourceHandle;
import com.calnedor.internal.NativeResourceHandle;
import com.calnedor.inventor.Inventor;

public class SoTouchManager extends Inventor
{
    protected SoTouchManager(ConstructorCommand command, long nativeHandle)
    {
        super(command, nativeHandle);
    }

    @Override
    protected AbstractNativeResourceHandle createHandleForNativeResource(ConstructorCommand command, long nativeHandle)
    {
        return new NativeResourceHandle(this, nativeHandle, command);
    }
}
