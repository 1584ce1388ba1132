package com.calnedor.remoteviz.rendering;

import com.calnedor.internal.AbstractNativeResourceHandle;
import com.calnedor.internal.DeletableNativeResourceHandle;
import com.calnedor.inventor.IntegerValuedEnum;
import com.calnedor.inventor.IntegerValuedEnumHelper;
import com.calnedor.inventor.Inventor;

/**
 * Encoded frame, which may carry a message.
 */
public class EncodedFrame extends Inventor
 implements Cloneable
 {
 /**
 * Frame encoding formats.
 */
public enum EncodingFormats implements IntegerValuedEnum
     {
 /**
 * JPEG encoding
 */
    JPEG(getJPEG()),
 /**
 * PNG encoding
 */
    PNG(getPNG()),
 /**
 * H264 encoding
 */
    H264(getH264()),
 /**
 * VP9 encoding
 */
    VP9(getVP9());

private int value;

EncodingFormats(int value)
{
  this.value = value;
}

private static int getJPEG()
{
  // Enum constants are built during the enum's own class initialization, which can happen before
  // EncodedFrame's static block. Each getter therefore checks JNI setup before its native call.
  com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
  return getJPEGNative();
}

private static native int getJPEGNative();

private static  int getPNG()
{
  com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
  return getPNGNative();
}

private static native int getPNGNative();

private static  int getH264()
{
  com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
  return getH264Native();
}

private static native int getH264Native();

private static  int getVP9()
{
  com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
  return getVP9Native();
}

private static native int getVP9Native();

public int getValue() { return value; }

/**
 * Maps a native int back to its constant by value. getEncodingFormat converts the same way.
 */
public static EncodingFormats valueOf(int intValue)
{
  return IntegerValuedEnumHelper.fromIntValue(com.calnedor.remoteviz.rendering.EncodedFrame.EncodingFormats.class, intValue);
}
}

/**
 * Class that can provide the live memory address of a EncodedFrame object, if that 
 * EncodedFrame exists, or else the null handle.
 */
private static final class NativeResourceHandle extends DeletableNativeResourceHandle
 {
 static {com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit(); }

 public NativeResourceHandle(Inventor owningInventor, long nativeResourceHandle, 
    ConstructorCommand ctorCommand)
 {
   super(owningInventor, nativeResourceHandle, ctorCommand);
 }

 /**
  * Reached only for frames created with CreateInstance, since only they get this handle type.
  */
 protected void deleteNativeHandle(long nativeResourceHandle)
 {
   deleteNativeHandleImpl(nativeResourceHandle);
 }

 private static native void deleteNativeHandleImpl(long nativeResourceHandle);
   
 }


static 
{
     com.calnedor.remoteviz.rendering.internal.JarInitializer.checkInit();
}

/**
 * Constructs an encoded frame.
 */
public EncodedFrame()
{
  // Creates a new native frame. CreateInstance makes createHandleForNativeResource choose the
  // deletable handle, so this wrapper frees it.
  this(Inventor.ConstructorCommand.CreateInstance, ctorImpl());
}

/**
 * Copy constructor.
 * @param source The source EncodedFrame.
 */
public EncodedFrame(EncodedFrame source)
{
	// A null source is not rejected here; ZeroHandle is passed to the native copy.
	this(Inventor.ConstructorCommand.CreateInstance, ctorImpl1(source != null ? source.getNativeResourceHandle().longValue() : ZeroHandle));
}

/**
 * Gets the encoded buffer size.
 * @return The encoded buffer size.
 */
public long getBufferSize()
{
   return getBufferSizeImpl(getNativeResourceHandle());
}
/**
 * Gets the frame ID.
 * @return The frame ID.
 */
public long getId()
{
   return getIdImpl(getNativeResourceHandle());
}
/**
 * Returns true if this frame is lossless.
 * @return true if this frame is lossless.
 */
public boolean isLossless()
{
   return isLosslessImpl(getNativeResourceHandle());
}
/**
 * Returns true if this frame is interactive.
 * @return true if this frame is interactive.
 */
public boolean isInteractive()
{
   return isInteractiveImpl(getNativeResourceHandle());
}
/**
 * Gets the frame encoding format.
 * @return The frame encoding format.
 */
public EncodingFormats getEncodingFormat()
{
   return IntegerValuedEnumHelper.fromIntValue(com.calnedor.remoteviz.rendering.EncodedFrame.EncodingFormats.class, getEncodingFormatImpl(getNativeResourceHandle()));
}
/**
*  Returns the message, if any, carried by this frame.
* @return The message.
*/
public String getMessage()
{
  return getMessageImpl(getNativeResourceHandle());
}

/**
 * Builds a new frame through the copy constructor instead of Object.clone, which would copy fields
 * and share this frame's handle. The clone wraps whatever ctorImpl1 returns.
 */
@Override
public Object clone() {
  return new EncodedFrame(this);
}
protected EncodedFrame(ConstructorCommand ctorCommand, long nativeResourceHandle)
{
  super(ctorCommand, nativeResourceHandle);
  initializeFields();
}

protected AbstractNativeResourceHandle createHandleForNativeResource(ConstructorCommand ctorCommand, long nativeResourceHandle)
{
  // Only CreateInstance frames own their native data and get the deletable handle. Frames wrapped
  // under any other command use the generic handle and never reach this class's
  // deleteNativeHandleImpl.
  if (ctorCommand != Inventor.ConstructorCommand.CreateInstance) {
    return new com.calnedor.internal.NativeResourceHandle(this, nativeResourceHandle, ctorCommand);
  }
  else {
    return new NativeResourceHandle(this, nativeResourceHandle, ctorCommand);
  }
}

private static native long ctorImpl();

private static native long ctorImpl1(long source);

private static native long getBufferSizeImpl(long handle);
private static native boolean isLosslessImpl(long handle);
private static native boolean isInteractiveImpl(long handle);
private static native int getEncodingFormatImpl(long handle);
private static native long getIdImpl(long handle);
private static native String getMessageImpl(long handle);
}
