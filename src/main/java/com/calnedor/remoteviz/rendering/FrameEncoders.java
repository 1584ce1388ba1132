/*
 * Wraps a native frame-encoder settings object that holds two encoder choices, one for still
 * frames and one for interactive frames, each with a status that can be read back. Each accessor
 * passes the handle from getNativeResourceHandle to a static native method and converts between
 * the Java enums and their integer codes. Those codes come from native code when the enum classes
 * initialize. Instances come from the native ctorImpl or ctorImpl1 calls through the protected
 * constructor, and the nested shared-pointer handle releases the native object through
 * deleteNativeHandleImpl.
 */
package com.calnedor.remoteviz.rendering;

import com.calnedor.inventor.IntegerValuedEnumHelper;

public class FrameEncoders extends com.calnedor.inventor.Inventor implements Cloneable
{
	/**
	 * Encoder kinds whose integer codes are not fixed in Java: each constant's value is fetched
	 * from native code while the enum class initializes, and those codes are what
	 * setStillEncoderImpl and setInteractiveEncoderImpl receive.
	 */
	public enum Encoders implements com.calnedor.inventor.IntegerValuedEnum
	{
		NONE(getNONE()),
		JPEG(getJPEG()),
		PNG(getPNG()),
		H264_NVENC(getH264NVENC()),
		H264_OPENH264(getH264OPENH264()),
		VP9_VPX(getVP9VPX()),
		;
		
		
		private int value;
		Encoders(int value)
		{ this.value = value; }
		public int getValue()
		{ return this.value; }
		/**
		 * Maps an integer code from native code back to its constant through
		 * IntegerValuedEnumHelper; this int overload sits beside the built-in valueOf(String).
		 */
		public static Encoders valueOf(int value)
		{ return IntegerValuedEnumHelper.fromIntValue(Encoders.class, value); }

		
		private static native int getNONENative();
		private static native int getJPEGNative();
		private static native int getPNGNative();
		private static native int getH264NVENCNative();
		private static native int getH264OPENH264Native();
		private static native int getVP9VPXNative();
		
		/**
		 * checkInit comes before each native getter in both enums because these getters run while
		 * the constants are being built, during enum class initialization.
		 */
		private static int getNONE()
		{
			com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
			return getNONENative();
		}

		private static int getJPEG()
		{
			com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
			return getJPEGNative();
		}

		private static int getPNG()
		{
			com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
			return getPNGNative();
		}

		private static int getH264NVENC()
		{
			com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
			return getH264NVENCNative();
		}

		private static int getH264OPENH264()
		{
			com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
			return getH264OPENH264Native();
		}

		private static int getVP9VPX()
		{
			com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
			return getVP9VPXNative();
		}

	}
	
	/**
	 * Outcome reported for an encoder choice by getStillEncoderStatus and
	 * getInteractiveEncoderStatus; its codes are fetched from native code in the same way as those
	 * of Encoders.
	 */
	public enum Status implements com.calnedor.inventor.IntegerValuedEnum
	{
		SUPPORTED(getSUPPORTED()),
		UNSUPPORTED(getUNSUPPORTED()),
		INCOMPATIBLE(getINCOMPATIBLE()),
		CLIENT_UNSUPPORTED(getCLIENTUNSUPPORTED()),
		;
		
		
		private int value;
		Status(int value)
		{ this.value = value; }
		public int getValue()
		{ return this.value; }
		public static Status valueOf(int value)
		{ return IntegerValuedEnumHelper.fromIntValue(Status.class, value); }

		
		private static native int getSUPPORTEDNative();
		private static native int getUNSUPPORTEDNative();
		private static native int getINCOMPATIBLENative();
		private static native int getCLIENTUNSUPPORTEDNative();
		
		private static int getSUPPORTED()
		{
			com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
			return getSUPPORTEDNative();
		}

		private static int getUNSUPPORTED()
		{
			com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
			return getUNSUPPORTEDNative();
		}

		private static int getINCOMPATIBLE()
		{
			com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
			return getINCOMPATIBLENative();
		}

		private static int getCLIENTUNSUPPORTED()
		{
			com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
			return getCLIENTUNSUPPORTEDNative();
		}

	}
	
	static {
		// Runs when FrameEncoders initializes, so JarInitializer.checkInit has run before any of
		// the native methods below are called.
		com.calnedor.remoteviz.rendering.internal.JarInitializer.checkInit();
	}

	private native static int getStillEncoderImpl(long objectHandle);
	private native static int getInteractiveEncoderImpl(long objectHandle);
	private native static void setStillEncoderImpl(long objectHandle, int encoder);
	private native static long ctorImpl();
	private native static long ctorImpl1(long objectHandle);
	private native static void setInteractiveEncoderImpl(long objectHandle, int encoder);
	private native static int getInteractiveEncoderStatusImpl(long objectHandle);
	private native static int getStillEncoderStatusImpl(long objectHandle);

	/**
	 * Every FrameEncoders gets the shared-pointer handle below, whatever the constructor command.
	 */
	@Override
	protected com.calnedor.internal.AbstractNativeResourceHandle createHandleForNativeResource(com.calnedor.inventor.Inventor.ConstructorCommand cmd, long objectHandle)
	{
		return new FrameEncoders.NativeResourceHandle(this, objectHandle, cmd);
	}
	
	/**
	 * All public constructors funnel here with a native handle, and initializeFields runs only
	 * after the base constructor has received that handle.
	 */
	protected FrameEncoders(com.calnedor.inventor.Inventor.ConstructorCommand cmd, long objectHandle)
	{
		super(cmd, objectHandle);
		initializeFields();
	}

	@Override
	public Object clone()
	{
		// Goes through the copy constructor, so the clone holds whatever handle ctorImpl1 returns
		// for this object's handle.
		return new FrameEncoders(this);
	}

	public FrameEncoders.Status getStillEncoderStatus()
	{
		// The native status integer is converted to a Status constant through
		// IntegerValuedEnumHelper.
		return IntegerValuedEnumHelper.fromIntValue(FrameEncoders.Status.class, FrameEncoders.getStillEncoderStatusImpl(getNativeResourceHandle()));
	}

	public FrameEncoders()
	{
		this(ConstructorCommand.CreateInstance, FrameEncoders.ctorImpl());
	}
	
	public FrameEncoders.Status getInteractiveEncoderStatus()
	{
		return IntegerValuedEnumHelper.fromIntValue(FrameEncoders.Status.class, FrameEncoders.getInteractiveEncoderStatusImpl(getNativeResourceHandle()));
	}

	public FrameEncoders(FrameEncoders value)
	{
		// A null source passes ZeroHandle to ctorImpl1 instead of throwing.
		this(ConstructorCommand.CreateInstance, FrameEncoders.ctorImpl1((null != value ? value.getNativeResourceHandle() : ZeroHandle)));
	}
	
	public FrameEncoders.Encoders getStillEncoder()
	{
		return IntegerValuedEnumHelper.fromIntValue(FrameEncoders.Encoders.class, FrameEncoders.getStillEncoderImpl(getNativeResourceHandle()));
	}

	public void setStillEncoder(FrameEncoders.Encoders encoder)
	{
		// The encoder must be non-null, because getValue is called on it directly. The integer
		// sent is the code that native code reported when the enum initialized.
		FrameEncoders.setStillEncoderImpl(getNativeResourceHandle(), encoder.getValue());
	}

	public void setInteractiveEncoder(FrameEncoders.Encoders encoder)
	{
		// Same contract as setStillEncoder, but it targets the interactive encoder slot.
		FrameEncoders.setInteractiveEncoderImpl(getNativeResourceHandle(), encoder.getValue());
	}

	public FrameEncoders.Encoders getInteractiveEncoder()
	{
		return IntegerValuedEnumHelper.fromIntValue(FrameEncoders.Encoders.class, FrameEncoders.getInteractiveEncoderImpl(getNativeResourceHandle()));
	}

	/**
	 * Resolves the underlying object from the shared-pointer handle through
	 * getNativeObjectHandleImpl, and frees it through deleteNativeHandleImpl.
	 */
	private final static class NativeResourceHandle extends com.calnedor.internal.SharedPointerResourceHandle
	{
		private native static void deleteNativeHandleImpl(long objectHandle);
		private native static long getNativeObjectHandleImpl(long objectHandle);

		static {
			// A nested class initializes separately from its outer class, so it runs its own JNI
			// check before its native methods can be used.
			com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
		}
		
		public NativeResourceHandle(com.calnedor.inventor.Inventor obj, long handle, ConstructorCommand cmd)
		{
			super(obj, handle, cmd);
		}
		
		@Override
		protected void deleteNativeHandle(long objectHandle)
		{
			NativeResourceHandle.deleteNativeHandleImpl(objectHandle);
		}
		
		@Override
		protected long getNativeObjectHandle(long sharedPtrHandle)
		{
			return NativeResourceHandle.getNativeObjectHandleImpl(sharedPtrHandle);
		}
		
	}
	
}
