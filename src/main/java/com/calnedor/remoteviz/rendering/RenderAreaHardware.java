package com.calnedor.remoteviz.rendering;

import com.calnedor.inventor.Inventor;
import com.calnedor.remoteviz.rendering.internal.JarInitializer;

/**
 * The <tt>RenderAreaHardware</tt> describes the hardware properties assigned
 * to a render area.
 */

public class RenderAreaHardware extends Inventor implements Cloneable {
    static {
        JarInitializer.checkInit();
    }
    private static native long ctorImpl(); 

    /**
     * Convenience constructor.
     */
    public RenderAreaHardware() {
        this(ConstructorCommand.CreateInstance, ctorImpl());
    }

    private static native long ctorImpl1(long other); 

    /**
     * Copy constructor. Creates a shallow copy of the specified RenderAreaHardware.
     * @param other The RenderAreaHardware to copy
     */
    public RenderAreaHardware(RenderAreaHardware other) {
        // A null source is passed as ZeroHandle rather than being rejected in Java.
        this(ConstructorCommand.CreateInstance, ctorImpl1(((other == null) ? Inventor.ZeroHandle : other.getNativeResourceHandle())));
    }

    private static native void setValueImpl(long instance, long other); 

    /**
     * Assign an existing RenderAreaHardware object to this one; after this, the programmer can change
     * any field of this specific object without worrying that the change will be propagated to
     * the original element.
     * @param other The other object to assign.
     */
    public void setValue(RenderAreaHardware other) {
        // Unlike the copy constructor, a null other throws a NullPointerException here.
        setValueImpl(getNativeResourceHandle(), other.getNativeResourceHandle());
    }

    /**
     * Creates a shallow copy of this object. 
     * 
     * Note that it does not copy all the underlying data.
     * @return A copy of this object
     */
    @Override
    public Object clone() {
        // Goes through the copy constructor, so clone is as shallow as that constructor's native
        // copy.
        return new RenderAreaHardware(this);
    }

    private static native void setGpuImpl(long instance, String gpu); 

    /**
     * Defines the GPU identifier that is currently being used to perform rendering operations 
     * for this render area. 
     * The string is of the form ".d", where "." is a number, "d" a string (reserved 
     * for future usage). Negative numbers can be also used.
     * @param gpu The GPU identifier
     */
    public void setGpu(String gpu) {
        setGpuImpl(getNativeResourceHandle(), gpu);
    }

    private static native void toArrayImpl(long srcData, long[] dstData); 

    /**
     * Converts an array of handles into an array of objects.
     * <p /> 
     * Each time that a method of this class has to return more than one object it will instead
     * return an handle to a vector of objects, and this method will do the process of
     * binding an handle to a real list of objects.
     * <p /> Be aware that the handles of the objects received via this method might be reused
     * from other bindings.
     * @param nativeList The native list
     * @param numElems The number of elements of the list
     * @return The resulting populated collection of objects
     */
    public static RenderAreaHardware[] toArray(long nativeList, long numElems) {
        // numElems is narrowed to int, keeping only the low 32 bits. For example, 4294967297
        // becomes 1, and a negative result throws NegativeArraySizeException.
        RenderAreaHardware[] ret = new RenderAreaHardware[(int)numElems];
        long[] handles = new long[(int)numElems];
        for(int i = 0; i < numElems; ++i) {
            // Each slot first gets its own new native object, so toArrayImpl has a distinct target
            // handle for every element.
            ret[i] = new RenderAreaHardware();
            handles[i] = ret[i].getNativeResourceHandle();
        }

        // The native list is written into the objects created above. The returned array holds
        // exactly those instances.
        toArrayImpl(nativeList, handles);
        return ret;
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

    protected com.calnedor.internal.AbstractNativeResourceHandle createHandleForNativeResource(ConstructorCommand cc, long data) {
        return new NativeResourceHandle(this, data, cc);
    }

    /**
     * There is no public path here. Callers use the public constructors or toArray, which wrap
     * newly created native objects.
     */
    protected RenderAreaHardware(ConstructorCommand cc, long nativeData) {
        super(cc, nativeData);

        initializeFields();
    }
}
