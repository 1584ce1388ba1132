package com.calnedor.remoteviz.rendering;

import com.calnedor.internal.AbstractNativeResourceHandle;
import com.calnedor.internal.SharedPointerResourceHandle;
import com.calnedor.inventor.Inventor;

/**
* Sets Client settings such as bandwidth.
*/
public class ClientSettings extends Inventor
 {
 /**
 * Class that can provide the live memory address of a ClientSettings object, if that 
 * ClientSettings exists, or else the null handle.
 */
private static final class NativeResourceHandle extends SharedPointerResourceHandle
 {
 static {com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit(); }

 public NativeResourceHandle(Inventor owningInventor, long nativeResourceHandle, 
    ConstructorCommand ctorCommand)
 {
   super(owningInventor, nativeResourceHandle, ctorCommand);
 }

 protected void deleteNativeHandle(long nativeResourceHandle)
 {
   deleteNativeHandleImpl(nativeResourceHandle);
 }

 private static native void deleteNativeHandleImpl(long nativeResourceHandle);
   
 protected long getNativeObjectHandle(long nativeResourceHandle)
 {
   return getNativeObjectHandleImpl(nativeResourceHandle);
 }

 private static native long getNativeObjectHandleImpl(long nativeResourceHandle);
 }


/**
 * Makes sure the library is initialized before setBandwidth or getBandwidth reach native code.
 */
static 
{
     com.calnedor.remoteviz.rendering.internal.JarInitializer.checkInit();
}

/**
* Sets the maximum bandwidth used by communications to the Client.
* @param bandwidth The maximum Client bandwidth. 
*/
public void setBandwidth(int bandwidth)
{
   // No range check is done here; zero or negative values reach native code as given.
   setBandwidthImpl(getNativeResourceHandle(), bandwidth);
}
/**
* Gets the maximum bandwidth used by communications to the Client.
* @return The maximum Client bandwidth.
*/
public int getBandwidth()
{
   return getBandwidthImpl(getNativeResourceHandle());
}

protected ClientSettings(ConstructorCommand ctorCommand, long nativeResourceHandle)
{
  super(ctorCommand, nativeResourceHandle);
  initializeFields();
}

/**
 * Shared-pointer handle for every constructor command, as in the other settings and connection
 * classes.
 */
protected AbstractNativeResourceHandle createHandleForNativeResource(ConstructorCommand ctorCommand, long nativeResourceHandle)
{
  return new NativeResourceHandle(this, nativeResourceHandle, ctorCommand);
}

private static native void setBandwidthImpl(long handle, int bandwidth);

private static native int getBandwidthImpl(long handle);

}
