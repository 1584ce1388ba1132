/*
 * Wraps a native collection of HTTP header name/value pairs, and every operation forwards the
 * native handle and its arguments to a static native method. Entries can be walked by pairing
 * count with getNameAt, then getValue for each name. Only objects built with the CreateInstance
 * command get the nested handle, whose deleteNativeHandle calls the native delete.
 */
package com.calnedor.remoteviz.rendering;

public class HTTPHeaders extends com.calnedor.inventor.Inventor implements Cloneable
{
	
	static {
		com.calnedor.remoteviz.rendering.internal.JarInitializer.checkInit();
	}

	private native static void removeImpl(long objectHandle, String name);
	private native static long countImpl(long objectHandle);
	private native static void addImpl(long objectHandle, String name, String value);
	private native static long ctorImpl1(long objectHandle);
	private native static void clearImpl(long objectHandle);
	private native static long ctorImpl();
	private native static boolean existsImpl(long objectHandle, String name);
	private native static String getValueImpl(long objectHandle, String name);
	private native static String getNameAtImpl(long objectHandle, long idx);
	
	@Override
	protected com.calnedor.internal.AbstractNativeResourceHandle createHandleForNativeResource(com.calnedor.inventor.Inventor.ConstructorCommand cmd, long objectHandle)
	{
		// Any command other than CreateInstance gets the package's generic handle, so this class's
		// deleteNativeHandleImpl is wired only for headers it created itself.
		if (cmd != ConstructorCommand.CreateInstance) {
			return new com.calnedor.internal.NativeResourceHandle(this, objectHandle, cmd);
		} else {
			return new HTTPHeaders.NativeResourceHandle(this, objectHandle, cmd);
		}
	}
	
	protected HTTPHeaders(com.calnedor.inventor.Inventor.ConstructorCommand cmd, long objectHandle)
	{
		super(cmd, objectHandle);
		initializeFields();
	}

	@Override
	public Object clone()
	{
		// Goes through the copy constructor, so the clone holds whatever handle ctorImpl1 returns
		// for this object's handle.
		return new HTTPHeaders(this);
	}

	public HTTPHeaders()
	{
		this(ConstructorCommand.CreateInstance, HTTPHeaders.ctorImpl());
	}

	public String getNameAt(long idx)
	{
		// The index is passed unchanged to native code, with no range check in Java.
		return HTTPHeaders.getNameAtImpl(getNativeResourceHandle(), idx);
	}
	
	public String getValue(String name)
	{
		return HTTPHeaders.getValueImpl(getNativeResourceHandle(), name);
	}

	public HTTPHeaders(HTTPHeaders value)
	{
		// A null source passes ZeroHandle to ctorImpl1 instead of throwing.
		this(ConstructorCommand.CreateInstance, HTTPHeaders.ctorImpl1((null != value ? value.getNativeResourceHandle() : ZeroHandle)));
	}

	public void remove(String name)
	{
		HTTPHeaders.removeImpl(getNativeResourceHandle(), name);
	}

	public long count()
	{
		return HTTPHeaders.countImpl(getNativeResourceHandle());
	}

	public void clear()
	{
		HTTPHeaders.clearImpl(getNativeResourceHandle());
	}

	public void add(String name, String value)
	{
		HTTPHeaders.addImpl(getNativeResourceHandle(), name, value);
	}

	public boolean exists(String name)
	{
		return HTTPHeaders.existsImpl(getNativeResourceHandle(), name);
	}
	
	/**
	 * Handle attached only to CreateInstance objects; deleting it forwards to the native delete
	 * routine.
	 */
	private static final class NativeResourceHandle extends com.calnedor.internal.DeletableNativeResourceHandle
	{
		private native static void deleteNativeHandleImpl(long objectHandle);

		static {
			// Runs a separate JNI check, since this nested class initializes apart from
			// HTTPHeaders.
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
		
	}
	
}
