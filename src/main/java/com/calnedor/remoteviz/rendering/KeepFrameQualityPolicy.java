package com.calnedor.remoteviz.rendering;

import com.calnedor.remoteviz.rendering.internal.JarInitializer;

/**
 * A quality-preserving policy for frame delivery purposes.
 * This policy attempts to deliver a constant frame quality, varying the frame rate in order to achieve that.
 */

public class KeepFrameQualityPolicy extends IFrameEncodingPolicy {
    static {
        // The class initializer runs before any constructor here, so JarInitializer.checkInit
        // always precedes the native ctorImpl calls below.
        JarInitializer.checkInit();
    }

    private static native long ctorImpl(); 

    /**
     * Create the standard policy object.
     */
    public KeepFrameQualityPolicy() {
        // The native policy object is created first; only its handle is passed on to
        // IFrameEncodingPolicy.
        this(ConstructorCommand.CreateInstance, ctorImpl());
    }

    private static native long ctorImpl1(float quality, int minimumWidth, int minimumHeight); 

    /**
     * Create a custom policy object. To know some details on the different arguments that
     * can be supplied for the customization, please refer to the default constructor documentation.
     * @param quality The quality of the frames which will be delivered
     * @param minimumWidth The minimum allowed frame width (in pixel)
     * @param minimumHeight The minimum allowed frame height (in pixel)
     */
    public KeepFrameQualityPolicy(float quality, int minimumWidth, int minimumHeight) {
        // Argument checks on quality and the minimum sizes are left to the native side. Java
        // passes them through unchanged.
        this(ConstructorCommand.CreateInstance, ctorImpl1(quality, minimumWidth, minimumHeight));
    }

    protected KeepFrameQualityPolicy(ConstructorCommand cc, long constructData) {
        super(cc, constructData);
        // initializeFields runs only after the superclass constructor has received the native
        // handle.
        initializeFields();
    }
}
