package com.calnedor.remoteviz.rendering.internal;

/**
 * Loads the native library of the rendering service once, before the first native call.
 */
public final class JniInitializer
{
    private static boolean loaded;

    private JniInitializer()
    {
    }

    public static synchronized void checkInit()
    {
        if (!loaded)
        {
            System.loadLibrary("remotevizrendering");
            loaded = true;
        }
    }
}
