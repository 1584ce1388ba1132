package com.calnedor.remoteviz.rendering;

import com.calnedor.internal.AbstractNativeResourceHandle;
import com.calnedor.internal.SharedPointerResourceHandle;
import com.calnedor.inventor.Inventor;

/**
 * Class assembling connection parameters.
 */
public class ConnectionParameters extends Inventor
 {
 /**
 * Class that can provide the live memory address of a ConnectionParameters object, if that 
 * ConnectionParameters exists, or else the null handle.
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
* Returns a parameter.
* @param key the key (parameter name)
* @return the value or null if the key is not found.
*/
public String getValue(String key)
{
  // The key lookup calls getValueImpl1 and the index lookup calls getValueImpl. Keep the suffixes
  // paired with the argument types.
  return getValueImpl1(getNativeResourceHandle(), key);
}

/**
* Returns a parameter.
* @param index the index
* @return the value or null if the index is invalid.
*/
public String getValue(int index)
{
  return getValueImpl(getNativeResourceHandle(), index);
}

/**
* Returns the index of a parameter.
* @param key the key (parameter name)
* @return the index or -1 if the key is not found.
*/
public int getIndex(String key)
{
  // Returns -1 for an unknown key. Check the result before passing it to getValue(int) or
  // getKey(int), which return null for an invalid index.
  return getIndexImpl(getNativeResourceHandle(), key);
}

/**
* Returns the key of a parameter.
* @param index the index
* @return the key (parameter name) or null if the index is invalid.
*/
public String getKey(int index)
{
  return getKeyImpl(getNativeResourceHandle(), index);
}

/**
* Returns the number of parameters.
* @return The number of parameters.
*/
public int getNumParameters()
{
   // Use this count as the bound when walking keys and values by index, reading getKey and
   // getValue at the same index.
   return getNumParametersImpl(getNativeResourceHandle());
}

protected ConnectionParameters(ConstructorCommand ctorCommand, long nativeResourceHandle)
{
  super(ctorCommand, nativeResourceHandle);
  initializeFields();
}

/**
 * Shared-pointer handle, whatever the constructor command.
 */
protected AbstractNativeResourceHandle createHandleForNativeResource(ConstructorCommand ctorCommand, long nativeResourceHandle)
{
  return new NativeResourceHandle(this, nativeResourceHandle, ctorCommand);
}

private static native String getValueImpl1(long handle, String key);
private static native String getValueImpl(long handle, int index);

private static native int getIndexImpl(long handle, String key);

private static native String getKeyImpl(long handle, int index);

private static native int getNumParametersImpl(long handle);
}
