/*
 * Wraps a native HTTP request, exposing method, host, version, content type, content length,
 * headers and URI through getters that forward the native handle to static native methods.
 * Requests come from the no-argument, host/path/version or copy constructors, or in bulk from
 * toArray, which fills freshly created requests from a native array handle. setValue overwrites
 * this request from another one. Headers and URI are returned as Java objects that ObjectManager
 * builds from the native handles the getters return.
 */
package com.calnedor.remoteviz.rendering;

public class HTTPRequest extends com.calnedor.inventor.Inventor implements Cloneable
{
	
	static {
		com.calnedor.remoteviz.rendering.internal.JarInitializer.checkInit();
	}

	private native static void toArrayImpl(long handleArr, long[] values);
	private native static String getVersionImpl(long objectHandle);
	private native static int getVersionMinorImpl(long objectHandle);
	private native static String getContentTypeImpl(long objectHandle);
	private native static long ctorImpl3(long objectHandle);
	private native static String getHostImpl(long objectHandle);
	private native static long getContentLengthImpl(long objectHandle);
	private native static long getURIImpl(long objectHandle);
	private native static long ctorImpl2(String host, String path, int versionMajor, int versionMinor, long headers);
	private native static String getMethodImpl(long objectHandle);
	private native static void setValueImpl(long objectHandle, long value);
	private native static long getHeadersImpl(long objectHandle);
	private native static int getVersionMajorImpl(long objectHandle);
	private native static long ctorImpl1(String host, String path, int versionMajor, int versionMinor);
	private native static long ctorImpl();

	@Override
	protected com.calnedor.internal.AbstractNativeResourceHandle createHandleForNativeResource(com.calnedor.inventor.Inventor.ConstructorCommand cmd, long objectHandle)
	{
		return new HTTPRequest.NativeResourceHandle(this, objectHandle, cmd);
	}
	
	protected HTTPRequest(com.calnedor.inventor.Inventor.ConstructorCommand cmd, long objectHandle)
	{
		super(cmd, objectHandle);
		initializeFields();
	}

	@Override
	public Object clone()
	{
		return new HTTPRequest(this);
	}

	public HTTPRequest(String host, String path, int versionMajor, int versionMinor, HTTPHeaders headers)
	{
		// A null headers argument passes ZeroHandle rather than throwing, while the four-argument
		// constructor passes no headers at all.
		this(ConstructorCommand.CreateInstance, HTTPRequest.ctorImpl2(host, path, versionMajor, versionMinor, (null != headers ? headers.getNativeResourceHandle() : ZeroHandle)));
	}

	public String getMethod()
	{
		return HTTPRequest.getMethodImpl(getNativeResourceHandle());
	}
	
	public String getVersion()
	{
		return HTTPRequest.getVersionImpl(getNativeResourceHandle());
	}
	
	public String getContentType()
	{
		return HTTPRequest.getContentTypeImpl(getNativeResourceHandle());
	}
	
	public void setValue(HTTPRequest value)
	{
		// value must be non-null: unlike the copy constructor, there is no ZeroHandle fallback
		// here, and a null value throws NullPointerException.
		HTTPRequest.setValueImpl(getNativeResourceHandle(), value.getNativeResourceHandle());
	}

	public HTTPRequest()
	{
		this(ConstructorCommand.CreateInstance, HTTPRequest.ctorImpl());
	}

	/**
	 * Creates numElements Java requests, each with its own native object from ctorImpl, and
	 * collects their handles in order before toArrayImpl fills them from handleArr. For
	 * numElements 3, three requests are built and a three-slot handle array is passed.
	 */
	public static HTTPRequest[] toArray(long handleArr, long numElements)
	{
		HTTPRequest[] values = new HTTPRequest[(int)numElements];
		long[] handles = new long[(int)numElements];
		for (int i = 0;i < numElements; ++i) {
			values[i] = new HTTPRequest();
			handles[i] = values[i].getNativeResourceHandle();
		}

		// Runs only after every handle is collected, so native code receives one target handle for
		// each element.
		HTTPRequest.toArrayImpl(handleArr, handles);
		return values;
	}
	
	public String getHost()
	{
		return HTTPRequest.getHostImpl(getNativeResourceHandle());
	}
	
	public long getContentLength()
	{
		return HTTPRequest.getContentLengthImpl(getNativeResourceHandle());
	}
	
	public HTTPHeaders getHeaders()
	{
		// The native getter returns a handle, and ObjectManager turns it into an HTTPHeaders Java
		// object.
		return com.calnedor.internal.ObjectManager.getManagedObjectFor(HTTPHeaders.class, HTTPRequest.getHeadersImpl(getNativeResourceHandle()));
	}

	public int getVersionMajor()
	{
		return HTTPRequest.getVersionMajorImpl(getNativeResourceHandle());
	}
	
	public int getVersionMinor()
	{
		return HTTPRequest.getVersionMinorImpl(getNativeResourceHandle());
	}
	
	public HTTPRequest(String host, String path, int versionMajor, int versionMinor)
	{
		this(ConstructorCommand.CreateInstance, HTTPRequest.ctorImpl1(host, path, versionMajor, versionMinor));
	}

	public Uri getURI()
	{
		// The same pattern as getHeaders: ObjectManager wraps the native handle the getter returns
		// as a Uri.
		return com.calnedor.internal.ObjectManager.getManagedObjectFor(Uri.class, HTTPRequest.getURIImpl(getNativeResourceHandle()));
	}

	public HTTPRequest(HTTPRequest value)
	{
		// A null source passes ZeroHandle to ctorImpl3 instead of throwing.
		this(ConstructorCommand.CreateInstance, HTTPRequest.ctorImpl3((null != value ? value.getNativeResourceHandle() : ZeroHandle)));
	}
	
	/**
	 * Resolves the underlying request from the shared-pointer handle, and frees it through
	 * deleteNativeHandleImpl.
	 */
	private final static class NativeResourceHandle extends com.calnedor.internal.SharedPointerResourceHandle
	{
		private native static void deleteNativeHandleImpl(long objectHandle);
		private native static long getNativeObjectHandleImpl(long objectHandle);

		static {
			// Runs a separate JNI check, since this nested class initializes apart from
			// HTTPRequest.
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
