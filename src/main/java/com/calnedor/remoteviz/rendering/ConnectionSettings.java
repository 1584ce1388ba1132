package com.calnedor.remoteviz.rendering;

import com.calnedor.internal.AbstractNativeResourceHandle;
import com.calnedor.internal.ObjectManager;
import com.calnedor.internal.SharedPointerResourceHandle;
import com.calnedor.inventor.Inventor;

/**
* Sets frame encoding settings of a connection.
*/
public class ConnectionSettings extends Inventor
 {

 /**
 * Class that can provide the live memory address of a ConnectionSettings object, if that 
 * ConnectionSettings exists, or else the null handle.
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


static 
{
     com.calnedor.remoteviz.rendering.internal.JarInitializer.checkInit();
}

/**
* Sets the number of frames per second.
*
* @param maxFPS The number of frames per second.
*/
@Deprecated(since="9.9.0.0")
public void setMaxFPS(int maxFPS)
{
  // Deprecated, but the value is still forwarded to native code unchanged.
  setMaxFPSImpl(getNativeResourceHandle(), maxFPS);
}

/**
* Returns the number of frames per second.
*
* @return The number of frames per second.
*/
@Deprecated(since="9.9.0.0")
public int getMaxFPS()
{
   return getMaxFPSImpl(getNativeResourceHandle());
}
/**
* Gets the number of seconds before a connection is closed due to a lack of communication.
* @return The number of seconds before a connection is closed due to a lack of communication.
*/
public int getKeepAliveTimeOut()
{
   // Units are seconds, the same as setKeepAliveTimeOut.
   return getKeepAliveTimeOutImpl(getNativeResourceHandle());
}
/**
* Gets the frame encoding settings of a connection.
* @return The frame encoding settings of a connection.
*/
public FrameEncoders getFrameEncoders()
{
   // Obtained through ObjectManager like the other sub-objects, not constructed here.
   return ObjectManager.getManagedObjectFor(FrameEncoders.class, getFrameEncodersImpl(getNativeResourceHandle()));
}
/**
* Sets the number of seconds before a connection is closed due to a lack of communication.
* @param timeOut The number of seconds before a connection is closed due to a lack of communication.
*/
public void setKeepAliveTimeOut(int timeOut)
{
  // No range check: zero or negative timeouts reach native code as given.
  setKeepAliveTimeOutImpl(getNativeResourceHandle(), timeOut);
}
/**
* Determines whether the provided encoders is a subset of supported encoders. 
* @param encoders Encoders to evaluate.
* @return true only if this is a subset of the sorted supported encoders.
*/
public boolean isSupportedEncoders(FrameEncoders encoders)
{
  // A null encoders argument is sent as ZeroHandle rather than throwing, so the native side
  // decides the answer.
  return isSupportedEncodersImpl(getNativeResourceHandle(), encoders != null ? encoders.getNativeResourceHandle().longValue() : ZeroHandle);
}

/**
* Set the frame encoding policy. When null, the default policy is used. 
 * @param policy Either null, or an object implementing IFrameEncodingPolicy
*/
public void setFrameEncodingPolicy(IFrameEncodingPolicy policy)
{
  // Null maps to ZeroHandle, which selects the default policy. A non-null policy must supply a
  // native handle through getNativeResourceHandle.
  setFrameEncodingPolicyImpl(getNativeResourceHandle(), policy != null ? policy.getNativeResourceHandle().longValue() : ZeroHandle);
}

protected ConnectionSettings(ConstructorCommand ctorCommand, long nativeResourceHandle)
{
  super(ctorCommand, nativeResourceHandle);
  initializeFields();
}

protected AbstractNativeResourceHandle createHandleForNativeResource(ConstructorCommand ctorCommand, long nativeResourceHandle)
{
  // Shared-pointer handle for every constructor command.
  return new NativeResourceHandle(this, nativeResourceHandle, ctorCommand);
}

private static native void setMaxFPSImpl(long handle, int maxFPS);
private static native int getMaxFPSImpl(long handle);

private static native int getKeepAliveTimeOutImpl(long handle);

private static native long getFrameEncodersImpl(long handle);
private static native void setKeepAliveTimeOutImpl(long handle, int keepAliveTimeOut);
private static native boolean isSupportedEncodersImpl(long handle, long encoders);
private static native void setFrameEncodingPolicyImpl(long handle, long policy);
}
