// Stand-in for the renderer's OpenGL context of a render area; the renderer stand-in owns the native object.
package com.calnedor.inventor.devices;

import com.calnedor.inventor.RendererObject;

public class SoGLContext extends RendererObject
{
    protected SoGLContext(ConstructorCommand command, long nativeHandle)
    {
        super(command, nativeHandle);
    }
}
