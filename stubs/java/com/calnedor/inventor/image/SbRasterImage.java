// Stand-in for the renderer's raster image: holds a frame's RGB pixels; the service owns the native object.
package com.calnedor.inventor.image;

import com.calnedor.inventor.RendererObject;

public class SbRasterImage extends RendererObject
{
    protected SbRasterImage(ConstructorCommand command, long nativeHandle)
    {
        super(command, nativeHandle);
    }

    /** Fills the image: rgb holds width * height pixels, three bytes each, row after row from the top. */
    public void setPixels(int width, int height, byte[] rgb)
    {
        setPixelsImpl(getNativeResourceHandle(), width, height, rgb);
    }

    private static native void setPixelsImpl(long nativeHandle, int width, int height, byte[] rgb);
}
