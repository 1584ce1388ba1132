// Stand-in for the runtime's handle of a native object that native code owns: it never deletes.
package com.calnedor.internal;

import com.calnedor.inventor.Inventor;

public class NativeResourceHandle extends AbstractNativeResourceHandle
{
    public NativeResourceHandle(Inventor owner, long nativeResourceHandle, Inventor.ConstructorCommand command)
    {
        super(owner, nativeResourceHandle, command);
    }
}
