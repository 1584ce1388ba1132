// Stand-in for the renderer's scene manager of a render area; the renderer stand-in owns the native object.
package com.calnedor.inventor;

public class SoSceneManager extends RendererObject
{
    protected SoSceneManager(ConstructorCommand command, long nativeHandle)
    {
        super(command, nativeHandle);
    }
}
