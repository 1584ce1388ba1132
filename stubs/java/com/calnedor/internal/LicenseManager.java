// Stand-in for the licence server: it grants no licence, so every check refuses.
package com.calnedor.internal;

public final class LicenseManager
{
    private LicenseManager()
    {
    }

    public static void checkMVizXLMLP()
    {
        throw new IllegalStateException("No MESHVIZXLM licence is available");
    }
}
