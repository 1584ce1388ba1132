package com.calnedor.remoteviz.rendering;

import com.calnedor.remoteviz.rendering.internal.JarInitializer;

/**
 * A time-preserving policy for frame delivery purposes.
 * This policy attempts to deliver a constant frame rate, varying the frame quality in order to achieve that.
 */

public class KeepFramesPerSecondPolicy extends IFrameEncodingPolicy {
    static {
        // The class initializer runs before any constructor here, so JarInitializer.checkInit
        // always precedes the native ctorImpl calls below.
        JarInitializer.checkInit();
    }

    private static native long ctorImpl(); 

    /**
     * Create the standard policy object. 
     */
    public KeepFramesPerSecondPolicy() {
        // The native policy object is created first; only its handle is passed on to
        // IFrameEncodingPolicy.
        this(ConstructorCommand.CreateInstance, ctorImpl());
    }

    private static native long ctorImpl1(int framesPerSecond, float minimumQuality, float maximumQuality); 

    /**
     * Create a custom policy object. To know some details on the different arguments that
     * can be supplied for the customization, please refer to the default constructor documentation.
     * @param framesPerSecond The target number of frames per second
     * @param minimumQuality The minimum allowed frame quality
     * @param maximumQuality The maximum allowed frame quality
     */
    public KeepFramesPerSecondPolicy(int framesPerSecond, float minimumQuality, float maximumQuality) {
        // No range check is made in Java on the frame rate or on minimumQuality against
        // maximumQuality; the values go straight to native code.
        this(ConstructorCommand.CreateInstance, ctorImpl1(framesPerSecond, minimumQuality, maximumQuality));
    }

    protected KeepFramesPerSecondPolicy(ConstructorCommand cc, long constructData) {
        super(cc, constructData);
        // initializeFields runs only after the superclass constructor has received the native
        // handle.
        initializeFields();
    }
}
