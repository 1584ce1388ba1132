// Stand-in for the runtime base class of every wrapped native object; only what the library calls.
package com.calnedor.inventor;

import com.calnedor.internal.AbstractNativeResourceHandle;

public abstract class Inventor
{
    /** How a Java object gets its native object: a new one, or one that already exists. */
    public enum ConstructorCommand { CreateInstance, WrapExisting }

    public static final long ZeroHandle = 0;

    private final AbstractNativeResourceHandle nativeResource;

    protected Inventor(ConstructorCommand command, long nativeHandle)
    {
        nativeResource = createHandleForNativeResource(command, nativeHandle);
    }

    protected Inventor(ConstructorCommand command, String methodName, Object... args)
    {
        nativeResource = createHandleForNativeResource(command, createNativeObject(methodName, args));
    }

    protected long createNativeObject(String methodName, Object... args)
    {
        throw new IllegalArgumentException("Cannot create native object! Specified method not found: " + methodName);
    }

    protected abstract AbstractNativeResourceHandle createHandleForNativeResource(ConstructorCommand command, long nativeHandle);

    protected void initializeFields()
    {
    }

    public Long getNativeResourceHandle()
    {
        return nativeResource.getNativeResourceHandle();
    }
}
