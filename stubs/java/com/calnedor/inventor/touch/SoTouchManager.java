// Stand-in for the renderer's touch input manager of a render area; the renderer stand-in owns the native object.
package com.calnedor.inventor.touch;

import com.calnedor.inventor.RendererObject;

public class SoTouchManager extends RendererObject
{
    protected SoTouchManager(ConstructorCommand command, long nativeHandle)
    {
        super(command, nativeHandle);
    }
}
