/*
 * Wraps a native render-area listener so Java code can forward connection, rendering and input
 * events to it. Each public on... method turns its Java arguments into native handles and calls
 * the matching static native method, with this object's own handle as the first argument. A null
 * area, connection, encoders or image becomes ZeroHandle. Results come back either as the native
 * return value or through one-element arrays that the native call may fill and the wrapper then
 * unpacks. Construction picks a native constructor by name, and subclasses take a separate path
 * that also hands the Java object to initCustomClass.
 */
package com.calnedor.remoteviz.rendering;

import com.calnedor.internal.AbstractNativeResourceHandle;
import com.calnedor.internal.SharedPointerResourceHandle;
import com.calnedor.inventor.Inventor;
import com.calnedor.inventor.events.SoKeyboardEvent;
import com.calnedor.inventor.events.SoMouseButtonEvent;
import com.calnedor.inventor.image.SbRasterImage;
import com.calnedor.remoteviz.rendering.internal.JarInitializer;
import com.calnedor.remoteviz.rendering.internal.JniInitializer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

/**
* Listener receiving the events related to a RenderArea and its connections.
*/
public class RenderAreaListener extends Inventor 
{
    /**
     * JarInitializer.checkInit runs before nativeDerivedClassInit, so the jar check comes before
     * the first native call this class makes.
     */
    static
    {
        JarInitializer.checkInit();
        nativeDerivedClassInit();
    }

    /**
     * Handle type that createHandleForNativeResource gives every RenderAreaListener; deletion and
     * object lookup both go to this nested class's own native methods, keyed by the raw handle.
     */
    private static final class NativeResourceHandle extends SharedPointerResourceHandle
    {
        /**
         * Runs once, when this nested class is first initialized, which is before any of its
         * static native methods can be reached.
         */
        static
        {
            JniInitializer.checkInit();
        }

        private static native void deleteNativeHandleImpl(long nativeHandle);
        private static native long getNativeObjectHandleImpl(long nativeHandle);
        
        public NativeResourceHandle(Inventor object, long nativeHandle, ConstructorCommand ctorCommand)
        {
            super(object, nativeHandle, ctorCommand);
        }

        @Override
        protected void deleteNativeHandle(long nativeHandle)
        {
            deleteNativeHandleImpl(nativeHandle);
        }

        @Override
        protected long getNativeObjectHandle(long nativeHandle)
        {
            return getNativeObjectHandleImpl(nativeHandle);
        }
    }

    private static native void onOpenedConnectionImpl(long nativeHandle, long area, long connection, long encoders);

    /**
     * The propagate and render-pass flags travel in both directions: the Java side seeds each
     * one-element array and reads it back after the call.
     */
    private static native boolean onPreRenderImpl(long nativeHandle, long area, boolean[] propagateByValue, boolean[] takeCareOfRenderPassByValue);

    private static native boolean onKeyDownImpl(long nativeHandle, long area, long connection, int position0, int position1, int key);

    private static native void onPostRenderImpl(long nativeHandle, long area);

    private static native boolean onKeyUpImpl(long nativeHandle, long area, long connection, int position0, int position1, int key);

    private static native void onResizeImpl(long nativeHandle, long area, int width, int height);

    private static native boolean onMouseWheelImpl(long nativeHandle, long area, long connection, int position0, int position1, int delta);

    private static native boolean onTouchStartImpl(long nativeHandle, long area, long connection, int position0, int position1, int id);

    private static native void onInitializedConnectionImpl(long nativeHandle, long area, long connection, long encoders);

    private static native void onClosedConnectionImpl(long nativeHandle, long area, String reason, boolean calledByClient);

    private static native boolean onTouchEndImpl(long nativeHandle, long area, long connection, int position0, int position1, int id);

    private static native void onReceivedMessageImpl(long nativeHandle, long area, long connection, String content);

    private static native boolean onTouchMoveImpl(long nativeHandle, long area, long connection, int position0, int position1, int id);

    /**
     * Binary counterpart of onReceivedMessageImpl; the suffix only separates the byte[] overload
     * from the String one.
     */
    private static native void onReceivedMessageImpl1(long nativeHandle, long area, long connection, byte[] content);

    private static native void onRequestedSizeImpl(long nativeHandle, long area, long connection, int width, int height);

    private static native long ctorImpl();

    private static native boolean onMouseDownImpl(long nativeHandle, long area, long connection, int position0, int position1, int button);

    /**
     * Passes the Java subclass instance to the native object; it is private and called only from
     * createNativeObject, for custom classes.
     */
    private static native void initCustomClass(long nativeHandle, Inventor object);

    private static native boolean onMouseUpImpl(long nativeHandle, long area, long connection, int position0, int position1, int button);

    private static native void nativeDerivedClassInit();

    private static native long ctorImplCustom();

    private static native boolean onMouseDoubleClickImpl(long nativeHandle, long area, long connection, int position0, int position1, int button);

    private static native boolean onMouseLeaveImpl(long nativeHandle, long area, long connection, int position0, int position1);

    private static native void onRefusedEncoderImpl(long nativeHandle, long area, long connection, long encoders);

    private static native boolean onMouseEnterImpl(long nativeHandle, long area, long connection, int position0, int position1);

    /**
     * takeCareOfFrameGrabbingByValue is an out parameter: onRequestedFrame reads its single slot
     * after this call.
     */
    private static native void onRequestedFrameImpl(long nativeHandle, long area, long connection, long image, boolean[] takeCareOfFrameGrabbingByValue);

    private static native boolean onMouseMoveImpl(long nativeHandle, long area, long connection, int position0, int position1);

    private static native void onSendingFrameImpl(long nativeHandle, long area, long connection, String[] payload);

    // Finds the native constructor by name; subclasses use its "Custom" variant.
    protected long createNativeObject(String ctor, Object... args) 
    {
        // For RenderAreaListener itself, isAssignableFrom is true, so this is false. For any
        // subclass S, S.class.isAssignableFrom(RenderAreaListener.class) is false, which makes it
        // custom, so "ctorImpl" becomes "ctorImplCustom".
        boolean isCustomClass = !(this.getClass().isAssignableFrom(RenderAreaListener.class));
        if (isCustomClass) ctor += "Custom";
        try 
        {
            long nativeHandle = ZeroHandle;
            // Scans only the methods declared on RenderAreaListener, not on the subclass, and uses
            // the first one whose name matches. Because invoke is called with a null target, the
            // matched method must be static, as both ctorImpl variants are.
            for (Method m : RenderAreaListener.class.getDeclaredMethods())
            {
                if (ctor.equals(m.getName()))
                {
                    // The native result is unboxed from Long. The ctor methods shown take no
                    // parameters, so a non-empty args array makes invoke throw
                    // IllegalArgumentException.
                    nativeHandle = (Long) m.invoke(null, args);
                    break;
                }
            }
            // ZeroHandle counts as failure: a name with no match, or a native constructor that
            // returned ZeroHandle, both end in the exception below.
            if (nativeHandle != ZeroHandle) 
            {
                // initCustomClass runs only once a non-zero handle exists, so the native object it
                // is given is real.
                if(isCustomClass) {
                    initCustomClass(nativeHandle, this);
                }
                return nativeHandle;
            }
        }
        catch (IllegalArgumentException e) { e.printStackTrace(); } 
        catch (SecurityException e) { e.printStackTrace(); } 
        catch (IllegalAccessException e) { e.printStackTrace(); } 
        catch (InvocationTargetException e) { e.printStackTrace(); }
        // Also reached after any caught reflection exception, whose stack trace is printed first.
        // Callers therefore see IllegalArgumentException whether the name was missing or the call
        // failed.
        throw new IllegalArgumentException("Cannot create native object! Specified method not found: " + ctor);
    }

    /**
     * Both constructors call initializeFields only after the superclass constructor has returned.
     */
    protected RenderAreaListener(ConstructorCommand ctorCommand, String ctor,
            Object... args) {
        super(ctorCommand, ctor, args);
        this.initializeFields();
    }
    protected RenderAreaListener(ConstructorCommand ctorCommand,
            long nativeHandle) {
        super(ctorCommand, nativeHandle);
        this.initializeFields();
    }

    /**
     * Every listener gets the shared-pointer handle type defined above, whatever the ctorCommand
     * is.
     */
    protected AbstractNativeResourceHandle createHandleForNativeResource(
            ConstructorCommand ctorCommand, long nativeHandle) 
    {
        return new NativeResourceHandle(this, nativeHandle, ctorCommand);
    }


    /**
     * The payload comes back through a one-element String array. If the native call leaves the
     * slot unset, the result is null.
     */
    public String onSendingFrame(RenderArea area, Connection connection)
    {
        String[] payloadByValue = new String[1];
        onSendingFrameImpl(getNativeResourceHandle(), 
                (area != null ? area.getNativeResourceHandle() : ZeroHandle), 
                (connection != null ? connection.getNativeResourceHandle() : ZeroHandle), 
                payloadByValue);
        return payloadByValue[0];
    }

    public boolean onMouseEnter(RenderArea area, Connection connection, int position0, int position1)
    {
        return onMouseEnterImpl(getNativeResourceHandle(), 
                (area != null ? area.getNativeResourceHandle() : ZeroHandle), 
                (connection != null ? connection.getNativeResourceHandle() : ZeroHandle), 
                position0, position1);
    }

    /**
     * Returns the flag the native call stored. A boolean array slot starts as false, so if it is
     * never written the answer is false.
     */
    public boolean onRequestedFrame(RenderArea area, Connection connection, SbRasterImage image)
    {
        boolean[] takeCareOfFrameGrabbingByValue = new boolean[1];
        onRequestedFrameImpl(getNativeResourceHandle(), 
                (area != null ? area.getNativeResourceHandle() : ZeroHandle), 
                (connection != null ? connection.getNativeResourceHandle() : ZeroHandle), 
                (image != null ? image.getNativeResourceHandle() : ZeroHandle), 
                takeCareOfFrameGrabbingByValue);
        return takeCareOfFrameGrabbingByValue[0];
    }

    /**
     * Unlike the per-connection events, no Connection is passed here, only the closing description
     * and whether the client started the close.
     */
    public void onClosedConnection(RenderArea area, String description, boolean calledByClient)
    {
        onClosedConnectionImpl(getNativeResourceHandle(), 
                (area != null ? area.getNativeResourceHandle() : ZeroHandle), 
                description, calledByClient);

    }

    public boolean onMouseLeave(RenderArea area, Connection connection, int position0, int position1)
    {
        return onMouseLeaveImpl(getNativeResourceHandle(), 
                (area != null ? area.getNativeResourceHandle() : ZeroHandle), 
                (connection != null ? connection.getNativeResourceHandle() : ZeroHandle), 
                position0, position1);
    }

    public boolean onMouseMove(RenderArea area, Connection connection, int position0, int position1)
    {
        return onMouseMoveImpl(getNativeResourceHandle(), 
                (area != null ? area.getNativeResourceHandle() : ZeroHandle), 
                (connection != null ? connection.getNativeResourceHandle() : ZeroHandle), 
                position0, position1);
    }

    /**
     * Names ctorImpl as the native constructor. If this name reaches createNativeObject, a
     * subclass instance is built from ctorImplCustom instead.
     */
    public RenderAreaListener() {
        this(ConstructorCommand.CreateInstance, "ctorImpl");
    }

    /**
     * button.getValue() supplies the int that the native method takes. A null button throws
     * NullPointerException before the native call, whereas a null area or connection only becomes
     * ZeroHandle.
     */
    public boolean onMouseDoubleClick(RenderArea area, Connection connection, int position0, int position1, SoMouseButtonEvent.Buttons button)
    {
        return onMouseDoubleClickImpl(getNativeResourceHandle(), 
                (area != null ? area.getNativeResourceHandle() : ZeroHandle), 
                (connection != null ? connection.getNativeResourceHandle() : ZeroHandle), 
                position0, position1, button.getValue());
    }

    public boolean onMouseDown(RenderArea area, Connection connection, int position0, int position1, SoMouseButtonEvent.Buttons button)
    {
        return onMouseDownImpl(getNativeResourceHandle(), 
                (area != null ? area.getNativeResourceHandle() : ZeroHandle), 
                (connection != null ? connection.getNativeResourceHandle() : ZeroHandle), 
                position0, position1, button.getValue());
    }

    public boolean onMouseUp(RenderArea area, Connection connection, int position0, int position1, SoMouseButtonEvent.Buttons button)
    {
        return onMouseUpImpl(getNativeResourceHandle(), 
                (area != null ? area.getNativeResourceHandle() : ZeroHandle), 
                (connection != null ? connection.getNativeResourceHandle() : ZeroHandle), 
                position0, position1, button.getValue());
    }

    /**
     * onOpenedConnection, onInitializedConnection and onRefusedEncoder share one shape: each sends
     * the area, connection and FrameEncoders handles, with ZeroHandle for any null.
     */
    public void onInitializedConnection(RenderArea area, Connection connection, FrameEncoders encoders)
    {
        onInitializedConnectionImpl(getNativeResourceHandle(), 
                (area != null ? area.getNativeResourceHandle() : ZeroHandle), 
                (connection != null ? connection.getNativeResourceHandle() : ZeroHandle), 
                (encoders != null ? encoders.getNativeResourceHandle() : ZeroHandle));
    }

    public void onRefusedEncoder(RenderArea area, Connection connection, FrameEncoders encoders)
    {
        onRefusedEncoderImpl(getNativeResourceHandle(), 
                (area != null ? area.getNativeResourceHandle() : ZeroHandle), 
                (connection != null ? connection.getNativeResourceHandle() : ZeroHandle), 
                (encoders != null ? encoders.getNativeResourceHandle() : ZeroHandle));
    }

    public void onReceivedMessage(RenderArea area, Connection connection, String message)
    {
        onReceivedMessageImpl(getNativeResourceHandle(), 
                (area != null ? area.getNativeResourceHandle() : ZeroHandle), 
                (connection != null ? connection.getNativeResourceHandle() : ZeroHandle), 
                message);
    }

    /**
     * The touch id is passed through unchanged, so start, move and end events for one touch carry
     * the same id the caller supplied.
     */
    public boolean onTouchEnd(RenderArea area, Connection connection, int position0, int position1, int id)
    {
        return onTouchEndImpl(getNativeResourceHandle(), 
                (area != null ? area.getNativeResourceHandle() : ZeroHandle), 
                (connection != null ? connection.getNativeResourceHandle() : ZeroHandle), 
                position0, position1, id);
    }

    public void onReceivedMessage(RenderArea area, Connection connection, Collection<Byte> binaryBuffer)
    {
        // The null check comes first because the size() call and the loop below would otherwise
        // fail with a NullPointerException instead of this message.
        if(binaryBuffer == null) throw new IllegalArgumentException("buffer cannot be null");
        // Copies the boxed bytes into a primitive array in iteration order, so a list [1, 2, 3]
        // yields byte[]{1, 2, 3}. A null element throws NullPointerException when it is unboxed.
        byte[] buffer = new byte[binaryBuffer.size()];
        int index = 0;
        for (byte b : binaryBuffer) 
        {
            buffer[index++] = b;
        }
        // The byte[] overload of the native message handler; the String overload is used by the
        // other onReceivedMessage.
        onReceivedMessageImpl1(getNativeResourceHandle(), 
                (area != null ? area.getNativeResourceHandle() : ZeroHandle), 
                (connection != null ? connection.getNativeResourceHandle() : ZeroHandle), 
                buffer);
    }

    public boolean onTouchMove(RenderArea area, Connection connection, int position0, int position1, int id)
    {
        return onTouchMoveImpl(getNativeResourceHandle(), 
                (area != null ? area.getNativeResourceHandle() : ZeroHandle), 
                (connection != null ? connection.getNativeResourceHandle() : ZeroHandle), 
                position0, position1, id);
    }

    /**
     * Seeds both one-element arrays with the caller's values so that the native call can read them
     * and overwrite them.
     */
    public boolean[] onPreRender(RenderArea area, boolean propagate, boolean takeCareOfRenderPass)
    {
        boolean[] propagateByValue = new boolean[1]; propagateByValue[0] = propagate;
        boolean[] takeCareOfRenderPassByValue = new boolean[1]; takeCareOfRenderPassByValue[0] = takeCareOfRenderPass;
        // When the native call returns true, the result is {propagate, takeCareOfRenderPass} as
        // left in the arrays, for example {false, true}. When it returns false, the method returns
        // null and any values written to the arrays are dropped.
        if(onPreRenderImpl(getNativeResourceHandle(), 
                (area != null ? area.getNativeResourceHandle() : ZeroHandle), 
                propagateByValue, 
                takeCareOfRenderPassByValue))
        {
            boolean[] result = new boolean[2];
            result[0] = propagateByValue[0];
            result[1] = takeCareOfRenderPassByValue[0];
            return result;
        }
        return null;
    }

    public boolean onTouchStart(RenderArea area, Connection connection, int position0, int position1, int id)
    {
        return onTouchStartImpl(getNativeResourceHandle(), 
                (area != null ? area.getNativeResourceHandle() : ZeroHandle), 
                (connection != null ? connection.getNativeResourceHandle() : ZeroHandle), 
                position0, position1, id);
    }

    /**
     * Unlike the button events, the wheel's delta is a plain int and is passed through without
     * conversion.
     */
    public boolean onMouseWheel(RenderArea area, Connection connection, int position0, int position1, int delta)
    {
        return onMouseWheelImpl(getNativeResourceHandle(), 
                (area != null ? area.getNativeResourceHandle() : ZeroHandle), 
                (connection != null ? connection.getNativeResourceHandle() : ZeroHandle), 
                position0, position1, delta);
    }

    /**
     * The desired width and height are forwarded as given, with no range check on the Java side.
     */
    public void onRequestedSize(RenderArea area, Connection connection, int desiredWidth, int desiredHeight)
    {
        onRequestedSizeImpl(getNativeResourceHandle(), 
                (area != null ? area.getNativeResourceHandle() : ZeroHandle), 
                (connection != null ? connection.getNativeResourceHandle() : ZeroHandle), 
                desiredWidth, desiredHeight);
    }

    public void onOpenedConnection(RenderArea area, Connection connection, FrameEncoders encoders)
    {
        onOpenedConnectionImpl(getNativeResourceHandle(), 
                (area != null ? area.getNativeResourceHandle() : ZeroHandle), 
                (connection != null ? connection.getNativeResourceHandle() : ZeroHandle), 
                (encoders != null ? encoders.getNativeResourceHandle() : ZeroHandle));
    }

    /**
     * Takes no connection: a resize is reported for the area alone, with width and height
     * forwarded unchanged.
     */
    public void onResize(RenderArea area, int width, int height)
    {
        onResizeImpl(getNativeResourceHandle(), 
                (area != null ? area.getNativeResourceHandle() : ZeroHandle), 
                width, height);
    }

    /**
     * key.getValue() turns the enum into the native int. A null key throws NullPointerException,
     * unlike a null area or connection.
     */
    public boolean onKeyDown(RenderArea area, Connection connection, int position0, int position1, SoKeyboardEvent.Keys key)
    {
        return onKeyDownImpl(getNativeResourceHandle(), 
                (area != null ? area.getNativeResourceHandle() : ZeroHandle), 
                (connection != null ? connection.getNativeResourceHandle() : ZeroHandle), 
                position0, position1, key.getValue());
    }

    /**
     * Takes only the area and returns nothing, whereas onPreRender can hand back updated flags.
     */
    public void onPostRender(RenderArea area)
    {
        onPostRenderImpl(getNativeResourceHandle(), 
                (area != null ? area.getNativeResourceHandle() : ZeroHandle));
    }

    public boolean onKeyUp(RenderArea area, Connection connection, int position0, int position1, SoKeyboardEvent.Keys key)
    {
        return onKeyUpImpl(getNativeResourceHandle(), 
                (area != null ? area.getNativeResourceHandle() : ZeroHandle), 
                (connection != null ? connection.getNativeResourceHandle() : ZeroHandle), 
                position0, position1, key.getValue());
    }
}
