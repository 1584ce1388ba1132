package com.calnedor.remoteviz.rendering;

import com.calnedor.internal.AbstractNativeResourceHandle;
import com.calnedor.internal.ObjectManager;
import com.calnedor.internal.SharedPointerResourceHandle;
import com.calnedor.inventor.Inventor;

import java.util.ArrayList;
import java.util.Collection;

/**
* Class representing a Client connected to the Application.
*/
public class Client extends Inventor
 {
 /**
 * Class that can provide the live memory address of a Client object, if that 
 * Client exists, or else the null handle.
 */
private static final class NativeResourceHandle extends SharedPointerResourceHandle
 {
 static {com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit(); }

 /**
  * Each wrapper gets its own handle object. The constructor command is passed to the base handle
  * class unchanged.
  */
 public NativeResourceHandle(Inventor owningInventor, long nativeResourceHandle, 
    ConstructorCommand ctorCommand)
 {
   super(owningInventor, nativeResourceHandle, ctorCommand);
 }

 /**
  * Receives the stored resource value, not the object address that getNativeObjectHandle resolves.
  */
 protected void deleteNativeHandle(long nativeResourceHandle)
 {
   deleteNativeHandleImpl(nativeResourceHandle);
 }

 private static native void deleteNativeHandleImpl(long nativeResourceHandle);
   
 /**
  * The stored handle is not used as the object address directly. This native call resolves one
  * from the other.
  */
 protected long getNativeObjectHandle(long nativeResourceHandle)
 {
   return getNativeObjectHandleImpl(nativeResourceHandle);
 }

 private static native long getNativeObjectHandleImpl(long nativeResourceHandle);
 }


/**
 * Runs on first use of Client, so the library check comes before any native method below. The
 * nested handle class is initialized separately and runs its own check.
 */
static 
{
     com.calnedor.remoteviz.rendering.internal.JarInitializer.checkInit();
}

/**
* Returns the Client settings.
* @return The Client settings.
*/
public ClientSettings getSettings()
{
   // The native settings pointer is wrapped through ObjectManager. ClientSettings is never
   // constructed here because its constructor is protected.
   return ObjectManager.getManagedObjectFor(ClientSettings.class, getSettingsImpl(getNativeResourceHandle()));
}
/**
* Sends a text message to the client.
* @param message The message to send.
* @return true if a Connection with this Client is available and ready for sending.
*/
public boolean sendMessage(String message)
{
  // A fresh empty list means no connection is skipped.
  return sendMessage(message, new ArrayList<Connection>());
}

/**
* Sends a text message to the client.
* @param message The message to send.
* @param excludedConnections Available connections on which the message must not be sent.
* @return true if a Connection with this Client is available and ready for sending.
*/
public boolean sendMessage(String message, Collection<com.calnedor.remoteviz.rendering.Connection> excludedConnections)
{
  long[] natConnections;

  // Checked before size() is called, so a null collection fails with this message rather than a
  // NullPointerException.
  if (excludedConnections == null) {
    throw new IllegalArgumentException("excludedConnections cannot be null");
  }
  // The array is sized from size() and then filled in iteration order, so the collection must not
  // change during the call.
  natConnections = new long[excludedConnections.size()];
  int count = 0;
  for (com.calnedor.remoteviz.rendering.Connection excludedConnection : excludedConnections) {
    // A null entry becomes ZeroHandle instead of throwing, and is passed on with the other
    // handles.
    natConnections[count++] = (excludedConnection != null) ? excludedConnection.getNativeResourceHandle().longValue() : ZeroHandle;
  }

  // The Java side does not check message for null; it goes to native code as given.
  return sendMessageImpl(getNativeResourceHandle(), message, natConnections);
}

/**
* Sends a binary message to the client.
* Warning: each element of the collection must fit in a byte i.e. must be in the following inclusive range: [-128::127].
* @param buffer The buffer to send.
* @return true if a Connection with this Client is available and ready for sending.
*/
public boolean sendMessage(java.util.Collection<Byte> buffer)
{
  return sendMessage(buffer, new ArrayList<Connection>());
}

/**
* Sends a binary message to the client.
* @param buffer The buffer to send.
* @param excludedConnections Available connections on which the message must not be sent.
* @return true if a Connection with this Client is available and ready for sending.
*/
public boolean sendMessage(java.util.Collection<Byte> buffer, Collection<com.calnedor.remoteviz.rendering.Connection> excludedConnections)
{
  byte[] natBuffer;
  long[] natConnections;

  // The buffer is checked and copied before excludedConnections is checked, so passing null for
  // both reports the buffer.
  if (buffer == null) {
    throw new IllegalArgumentException("buffer cannot be null");
  }

  natBuffer = new byte[buffer.size()];
  int count = 0;
  // Each Byte is unboxed here, so a null element throws NullPointerException before anything is
  // sent.
  for (byte b : buffer) {
    natBuffer[count++] = b;
  }

  if (excludedConnections == null) {
    throw new IllegalArgumentException("excludedConnections cannot be null");
  }
  natConnections = new long[excludedConnections.size()];
  count = 0;
  for (com.calnedor.remoteviz.rendering.Connection excludedConnection : excludedConnections) {
    natConnections[count++] = (excludedConnection != null) ? excludedConnection.getNativeResourceHandle().longValue() : ZeroHandle;
  }

  // Text and binary sends use separate native entry points; sendMessageImpl1 is the byte-array
  // one.
  return sendMessageImpl1(getNativeResourceHandle(), natBuffer, natConnections);
}

/**
* Returns the number of connections available for this client.
* @return The number of connections available for this client.
*/
public int getNumConnections()
{
   return getNumConnectionsImpl(getNativeResourceHandle());
}
/**
* Disconnects the client.
*/
public void disconnect()
{
  disconnectImpl(getNativeResourceHandle());
}
/**
* Returns true if there is at least one connection available and ready for displaying an image stream.
* @return true if there is at least one connection available and ready for displaying an image stream.
*/
public boolean isImageStreamingSupported()
{
   return isImageStreamingSupportedImpl(getNativeResourceHandle());
}
/**
* Returns true if there is at least one connection available and ready for displaying a video stream.
* @return true if there is at least one connection available and ready for displaying a video stream.
*/
public boolean isVideoStreamingSupported()
{
   return isVideoStreamingSupportedImpl(getNativeResourceHandle());
}
/**
* Returns the Connection for the ith connection cached by this Client.
* @param i The connection to fetch.
* @return The connection to fetch.
*/
public Connection getConnection(int i)
{
   // getConnectionImpl1 takes an index and getConnectionImpl takes an id. Keep each suffix paired
   // with the right argument type.
   return ObjectManager.getManagedObjectFor(Connection.class, getConnectionImpl1(getNativeResourceHandle(), i));
}
/**
* Returns a specific connection.
* @param id id of the requested connection.
* @return The connection or null if a connection with this id is not found. 
*/
public Connection getConnection(String id)
{
   return ObjectManager.getManagedObjectFor(Connection.class, getConnectionImpl(getNativeResourceHandle(), id));
}
/**
* Returns the id of this Client.
* @return The id of this Client.
*/
public String getId()
{
   return getIdImpl(getNativeResourceHandle());
}
/**
* Returns true if client is connected to application
* @return True if client is connected to application
*/
public boolean isConnected()
{
  return isConnectedImpl(getNativeResourceHandle());
}
/**
* Returns a client environment.
* @return A client environment.
*/
public String getEnvironment()
{
   return getEnvironmentImpl(getNativeResourceHandle());
}

/**
* Returns a client application's name.
* @return A client application's name.
*/
public String getApplicationName()
{
   return getApplicationNameImpl(getNativeResourceHandle());
}

/**
 * Not public: instances come from accessors such as Connection.getClient. initializeFields must
 * follow super, which receives the handle.
 */
protected Client(ConstructorCommand ctorCommand, long nativeResourceHandle)
{
  super(ctorCommand, nativeResourceHandle);
  initializeFields();
}

/**
 * Client always uses the shared-pointer handle, whatever the command. EncodedFrame instead picks
 * its handle type by command.
 */
protected AbstractNativeResourceHandle createHandleForNativeResource(ConstructorCommand ctorCommand, long nativeResourceHandle)
{
  return new NativeResourceHandle(this, nativeResourceHandle, ctorCommand);
}

private static native void disconnectImpl(long handle);

private static native long getSettingsImpl(long handle);
private static native boolean sendMessageImpl(long handle, String message, long[] excludedConnections);
private static native boolean sendMessageImpl1(long handle, byte[] buffer, long[] excludedConnections);

private static native int getNumConnectionsImpl(long handle);
private static native long getConnectionImpl1(long handle, int i);
private static native long getConnectionImpl(long handle, String id);
private static native String getIdImpl(long handle);
private static native boolean isConnectedImpl(long handle);
private static native boolean isImageStreamingSupportedImpl(long handle);
private static native boolean isVideoStreamingSupportedImpl(long handle);
private static native String getEnvironmentImpl(long handle);
private static native String getApplicationNameImpl(long handle);
}
