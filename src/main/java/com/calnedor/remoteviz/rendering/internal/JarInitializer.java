package com.calnedor.remoteviz.rendering.internal;

/**
 * Initializes the library for its classes; the native library is loaded too, since some classes
 * call a native method right after this check.
 */
public final class JarInitializer
{
    private JarInitializer()
    {
    }

    public static void checkInit()
    {
        JniInitializer.checkInit();
    }
}
