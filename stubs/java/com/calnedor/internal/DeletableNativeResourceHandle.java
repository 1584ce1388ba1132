// Stand-in for the runtime's owning handle: deletes the native object once its Java owner is unreachable.
package com.calnedor.internal;

import java.lang.ref.Cleaner;

import com.calnedor.inventor.Inventor;

public abstract class DeletableNativeResourceHandle extends AbstractNativeResourceHandle
{
    private static final Cleaner CLEANER = Cleaner.create();

    private final Cleaner.Cleanable cleanable;

    protected DeletableNativeResourceHandle(Inventor owner, long nativeResourceHandle, Inventor.ConstructorCommand command)
    {
        super(owner, nativeResourceHandle, command);
        // The action holds this handle, never the owner, so the owner can become unreachable.
        cleanable = nativeResourceHandle == 0 ? null : CLEANER.register(owner, () -> deleteNativeHandle(nativeResourceHandle));
    }

    protected abstract void deleteNativeHandle(long nativeResourceHandle);

    @Override
    void release()
    {
        if (cleanable != null)
            cleanable.clean();
    }
}
