package com.calnedor.remoteviz.rendering;

import com.calnedor.internal.AbstractNativeResourceHandle;
import com.calnedor.internal.ObjectManager;
import com.calnedor.internal.SharedPointerResourceHandle;
import com.calnedor.inventor.Inventor;

/**
* Class representing a Connection from a Client to the Application.
*/
public class Connection extends Inventor
 {
 /**
 * Class that can provide the live memory address of a Connection object, if that 
 * Connection exists, or else the null handle.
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
 * Library check at class initialization; the nested handle class performs its own JNI check.
 */
static 
{
     com.calnedor.remoteviz.rendering.internal.JarInitializer.checkInit();
}

/**
* Returns the RenderArea used by the Connection.
* @return The RenderArea used by the Connection.
*/
public RenderArea getRenderArea()
{
   return ObjectManager.getManagedObjectFor(RenderArea.class, getRenderAreaImpl(getNativeResourceHandle()));
}
/**
* Returns the client's requested width for the Connection.
* @return The requested width for the Connection.
*/
public int getRequestedWidth()
{
   // The requested size comes from the client, and the container size is the application's render
   // area. They are read separately and need not match.
   return getRequestedWidthImpl(getNativeResourceHandle());
}
/**
* Returns the client's requested height for the Connection.
* @return The requested height for the Connection.
*/
public int getRequestedHeight()
{
   return getRequestedHeightImpl(getNativeResourceHandle());
}
/**
* Returns the width of the application's render area for the Connection.
* @return The width of the application's render area for the Connection.
*/
public int getContainerWidth()
{
   return getContainerWidthImpl(getNativeResourceHandle());
}
/**
* Returns the height of the application's render area for the Connection.
* @return The height of the application's render area for the Connection.
*/
public int getContainerHeight()
{
  return getContainerHeightImpl(getNativeResourceHandle());
}
/**
* Returns the parameters of the Connection.
* @return The parameters of the Connection.
*/
public ConnectionParameters getParameters()
{
   return ObjectManager.getManagedObjectFor(ConnectionParameters.class, getParametersImpl(getNativeResourceHandle()));
}
/**
* Returns the Client that owns this Connection.
* @return The Client that owns this Connection.
*/
public com.calnedor.remoteviz.rendering.Client getClient()
{
   // Together with Client.getConnection this links both ways. The link is held natively, since
   // neither class keeps a Java field for it.
   return ObjectManager.getManagedObjectFor(Client.class, getClientImpl(getNativeResourceHandle()));
}
/**
* Sends a text message to the client.
* @param message The message to send.
* @return true if the connection is ready for sending.
*/
public boolean sendMessage(String message)
{
  // Unlike the binary overload, message is not null-checked here.
  return sendMessageImpl(getNativeResourceHandle(), message);
}

/**
* Sends a binary message to the client.
* Warning: each element of the collection must fit in a byte i.e. must be in the following inclusive range: [-128::127].
* @param buffer The buffer to send.
* @return true if the connection is ready for sending.
*/
public boolean sendMessage(java.util.Collection<Byte> buffer)
{
  byte[] natBuffer;

  if (buffer == null) {
    throw new IllegalArgumentException("buffer cannot be null");
  }
  natBuffer = new byte[buffer.size()];
  int count = 0;
  // Unboxing a null element throws NullPointerException before the send.
  for (byte b : buffer) {
    natBuffer[count++] = b;
  }

  return sendMessageImpl1(getNativeResourceHandle(), natBuffer);
}

/**
* Returns true if the connection with the Client is open.
* @return True if the connection with the Client is open.
*/
public boolean isOpen()
{
  return isOpenImpl(getNativeResourceHandle());
}
/**
* Returns the last encoded frame of the Connection.
* @return The last encoded frame.
*/
public EncodedFrame getLastEncodedFrame()
{
   // Unlike the other accessors, this uses createManagedObject with CreateInstance. EncodedFrame
   // therefore gives the result its deletable handle, and this wrapper releases the returned
   // frame.
   return ObjectManager.createManagedObject(EncodedFrame.class, getLastEncodedFrameImpl(getNativeResourceHandle()), Inventor.ConstructorCommand.CreateInstance);
}
/**
* Returns the Connection settings.
* @return The Connection settings.
*/
public ConnectionSettings getSettings()
{
   return ObjectManager.getManagedObjectFor(ConnectionSettings.class, getSettingsImpl(getNativeResourceHandle()));
}
/**
* Returns the Connection identifier.
* @return The Connection identifier.
*/
public String getId()
{
   return getIdImpl(getNativeResourceHandle());
}
/**
* Closes the Connection.
*/
public void close()
{
   // Acts on this Connection only; Client.disconnect acts on the whole client.
   closeImpl(getNativeResourceHandle());
}

protected Connection(ConstructorCommand ctorCommand, long nativeResourceHandle)
{
  super(ctorCommand, nativeResourceHandle);
  initializeFields();
}

/**
 * Shared-pointer handle for every constructor command.
 */
protected AbstractNativeResourceHandle createHandleForNativeResource(ConstructorCommand ctorCommand, long nativeResourceHandle)
{
  return new NativeResourceHandle(this, nativeResourceHandle, ctorCommand);
}

private static native void closeImpl(long handle);

private static native long getRenderAreaImpl(long handle);
private static native boolean sendMessageImpl(long handle, String message);
private static native boolean sendMessageImpl1(long handle, byte[] buffer);

private static native int getRequestedWidthImpl(long handle);
private static native int getRequestedHeightImpl(long handle);
private static native int getContainerWidthImpl(long handle);
private static native int getContainerHeightImpl(long handle);
private static native long getParametersImpl(long handle);
private static native long getClientImpl(long handle);
private static native boolean isOpenImpl(long handle);
private static native long getLastEncodedFrameImpl(long handle);
private static native long getSettingsImpl(long handle);
private static native String getIdImpl(long handle);
}
