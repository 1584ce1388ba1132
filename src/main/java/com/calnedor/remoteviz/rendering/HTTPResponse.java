/*
 * Wraps a native HTTP response behind a Java class. Each public constructor calls one of the
 * native ctorImpl variants, which returns a long handle, and passes that handle to the protected
 * constructor; that constructor gives it to the Inventor base and then runs initializeFields.
 * Every accessor reads through getNativeResourceHandle, so the Java object keeps no copy of
 * status, body or headers and only forwards calls to native code. The nested HTTPStatus enum gets
 * its integer codes from native getters when the enum class is initialized, and getStatusCode maps
 * the native int back to one of those constants. Handles made with CreateInstance are wrapped in a
 * type whose deleteNativeHandle frees them natively.
 */
package com.calnedor.remoteviz.rendering;

import com.calnedor.internal.AbstractNativeResourceHandle;
import com.calnedor.internal.DeletableNativeResourceHandle;
import com.calnedor.internal.ObjectManager;
import com.calnedor.inventor.IntegerValuedEnum;
import com.calnedor.inventor.IntegerValuedEnumHelper;
import com.calnedor.inventor.Inventor;
import com.calnedor.remoteviz.rendering.internal.JarInitializer;
import com.calnedor.remoteviz.rendering.internal.JniInitializer;

/**
 * Cloneable is met by building a copy through the copy constructor rather than through
 * Object.clone; see clone below.
 */
public class HTTPResponse
    extends Inventor
    implements Cloneable
{
    /**
     * The integer codes for these constants are not written in Java. Each constant's argument is a
     * static getter that asks native code for the number, so the link between names and codes
     * lives on the native side and is fixed once, when the enum class is first initialized.
     */
    public enum HTTPStatus
        implements IntegerValuedEnum
    {
        /**
         * Constants are created in declaration order during class initialization, so the native
         * getters below all run at that moment. If any getter throws then, enum initialization
         * fails and every later use of HTTPStatus fails as well.
         */
        UNKNOWN(getUNKNOWN()),
        CONTINUE(getCONTINUE()),
        SWITCHING_PROTOCOLS(getSWITCHINGPROTOCOLS()),
        PROCESSING(getPROCESSING()),
        EARLY_HINTS(getEARLYHINTS()),
        OK(getOK()),
        CREATED(getCREATED()),
        ACCEPTED(getACCEPTED()),
        NON_AUTHORITATIVE_INFORMATION(getNONAUTHORITATIVEINFORMATION()),
        NO_CONTENT(getNOCONTENT()),
        RESET_CONTENT(getRESETCONTENT()),
        PARTIAL_CONTENT(getPARTIALCONTENT()),
        MULTI_STATUS(getMULTISTATUS()),
        ALREADY_REPORTED(getALREADYREPORTED()),
        IM_USED(getIMUSED()),
        MULTIPLE_CHOICES(getMULTIPLECHOICES()),
        MOVED_PERMANENTLY(getMOVEDPERMANENTLY()),
        FOUND(getFOUND()),
        SEE_OTHER(getSEEOTHER()),
        NOT_MODIFIED(getNOTMODIFIED()),
        USE_PROXY(getUSEPROXY()),
        TEMPORARY_REDIRECT(getTEMPORARYREDIRECT()),
        PERMANENT_REDIRECT(getPERMANENTREDIRECT()),
        BAD_REQUEST(getBADREQUEST()),
        UNAUTHORIZED(getUNAUTHORIZED()),
        PAYMENT_REQUIRED(getPAYMENTREQUIRED()),
        FORBIDDEN(getFORBIDDEN()),
        NOT_FOUND(getNOTFOUND()),
        METHOD_NOT_ALLOWED(getMETHODNOTALLOWED()),
        NOT_ACCEPTABLE(getNOTACCEPTABLE()),
        PROXY_AUTHENTICATION_REQUIRED(getPROXYAUTHENTICATIONREQUIRED()),
        REQUEST_TIMEOUT(getREQUESTTIMEOUT()),
        CONFLICT(getCONFLICT()),
        GONE(getGONE()),
        LENGTH_REQUIRED(getLENGTHREQUIRED()),
        PRECONDITION_FAILED(getPRECONDITIONFAILED()),
        PAYLOAD_TOO_LARGE(getPAYLOADTOOLARGE()),
        URI_TOO_LONG(getURITOOLONG()),
        UNSUPPORTED_MEDIA_TYPE(getUNSUPPORTEDMEDIATYPE()),
        RANGE_NOT_SATISFIABLE(getRANGENOTSATISFIABLE()),
        EXPECTATION_FAILED(getEXPECTATIONFAILED()),
        MISDIRECTED_REQUEST(getMISDIRECTEDREQUEST()),
        UNPROCESSABLE_ENTITY(getUNPROCESSABLEENTITY()),
        LOCKED(getLOCKED()),
        FAILED_DEPENDENCY(getFAILEDDEPENDENCY()),
        UPGRADE_REQUIRED(getUPGRADEREQUIRED()),
        PRECONDITION_REQUIRED(getPRECONDITIONREQUIRED()),
        TOO_MANY_REQUESTS(getTOOMANYREQUESTS()),
        REQUEST_HEADER_FIELDS_TOO_LARGE(getREQUESTHEADERFIELDSTOOLARGE()),
        CONNECTION_CLOSED_WITHOUT_RESPONSE(getCONNECTIONCLOSEDWITHOUTRESPONSE()),
        UNAVAILABLE_FOR_LEGAL_REASONS(getUNAVAILABLEFORLEGALREASONS()),
        CLIENT_CLOSED_REQUEST(getCLIENTCLOSEDREQUEST()),
        INTERNAL_SERVER_ERROR(getINTERNALSERVERERROR()),
        NOT_IMPLEMENTED(getNOTIMPLEMENTED()),
        BAD_GATEWAY(getBADGATEWAY()),
        SERVICE_UNAVAILABLE(getSERVICEUNAVAILABLE()),
        GATEWAY_TIMEOUT(getGATEWAYTIMEOUT()),
        HTTP_VERSION_NOT_SUPPORTED(getHTTPVERSIONNOTSUPPORTED()),
        VARIANT_ALSO_NEGOTIATES(getVARIANTALSONEGOTIATES()),
        INSUFFICIENT_STORAGE(getINSUFFICIENTSTORAGE()),
        LOOP_DETECTED(getLOOPDETECTED()),
        NOT_EXTENDED(getNOTEXTENDED()),
        NETWORK_AUTHENTICATION_REQUIRED(getNETWORKAUTHENTICATIONREQUIRED()),
        NETWORK_CONNECT_TIMEOUT_ERROR(getNETWORKCONNECTTIMEOUTERROR());

        /**
         * Code for this constant as reported by native code. Only the constructor writes it, so it
         * never changes after the constant is created.
         */
        private int value;

        /**
         * Calls JniInitializer.checkInit before the native method, so that check has run before
         * any native entry point is touched. Every getter in this enum follows the same two-step
         * pattern.
         */
        private static int getUNKNOWN()
        {
            JniInitializer.checkInit();
            return getUNKNOWNNative();
        }

        private static native int getUNKNOWNNative();

        private static int getCONTINUE()
        {
            JniInitializer.checkInit();
            return getCONTINUENative();
        }

        private static native int getCONTINUENative();

        private static int getSWITCHINGPROTOCOLS()
        {
            JniInitializer.checkInit();
            return getSWITCHINGPROTOCOLSNative();
        }

        private static native int getSWITCHINGPROTOCOLSNative();

        private static int getPROCESSING()
        {
            JniInitializer.checkInit();
            return getPROCESSINGNative();
        }

        private static native int getPROCESSINGNative();

        private static int getEARLYHINTS()
        {
            JniInitializer.checkInit();
            return getEARLYHINTSNative();
        }

        private static native int getEARLYHINTSNative();

        private static int getOK()
        {
            JniInitializer.checkInit();
            return getOKNative();
        }

        private static native int getOKNative();

        private static int getCREATED()
        {
            JniInitializer.checkInit();
            return getCREATEDNative();
        }

        private static native int getCREATEDNative();

        private static int getACCEPTED()
        {
            JniInitializer.checkInit();
            return getACCEPTEDNative();
        }

        private static native int getACCEPTEDNative();

        private static int getNONAUTHORITATIVEINFORMATION()
        {
            JniInitializer.checkInit();
            return getNONAUTHORITATIVEINFORMATIONNative();
        }

        private static native int getNONAUTHORITATIVEINFORMATIONNative();

        private static int getNOCONTENT()
        {
            JniInitializer.checkInit();
            return getNOCONTENTNative();
        }

        private static native int getNOCONTENTNative();

        private static int getRESETCONTENT()
        {
            JniInitializer.checkInit();
            return getRESETCONTENTNative();
        }

        private static native int getRESETCONTENTNative();

        private static int getPARTIALCONTENT()
        {
            JniInitializer.checkInit();
            return getPARTIALCONTENTNative();
        }

        private static native int getPARTIALCONTENTNative();

        private static int getMULTISTATUS()
        {
            JniInitializer.checkInit();
            return getMULTISTATUSNative();
        }

        private static native int getMULTISTATUSNative();

        private static int getALREADYREPORTED()
        {
            JniInitializer.checkInit();
            return getALREADYREPORTEDNative();
        }

        private static native int getALREADYREPORTEDNative();

        private static int getIMUSED()
        {
            JniInitializer.checkInit();
            return getIMUSEDNative();
        }

        private static native int getIMUSEDNative();

        private static int getMULTIPLECHOICES()
        {
            JniInitializer.checkInit();
            return getMULTIPLECHOICESNative();
        }

        private static native int getMULTIPLECHOICESNative();

        private static int getMOVEDPERMANENTLY()
        {
            JniInitializer.checkInit();
            return getMOVEDPERMANENTLYNative();
        }

        private static native int getMOVEDPERMANENTLYNative();

        private static int getFOUND()
        {
            JniInitializer.checkInit();
            return getFOUNDNative();
        }

        private static native int getFOUNDNative();

        private static int getSEEOTHER()
        {
            JniInitializer.checkInit();
            return getSEEOTHERNative();
        }

        private static native int getSEEOTHERNative();

        private static int getNOTMODIFIED()
        {
            JniInitializer.checkInit();
            return getNOTMODIFIEDNative();
        }

        private static native int getNOTMODIFIEDNative();

        private static int getUSEPROXY()
        {
            JniInitializer.checkInit();
            return getUSEPROXYNative();
        }

        private static native int getUSEPROXYNative();

        private static int getTEMPORARYREDIRECT()
        {
            JniInitializer.checkInit();
            return getTEMPORARYREDIRECTNative();
        }

        private static native int getTEMPORARYREDIRECTNative();

        private static int getPERMANENTREDIRECT()
        {
            JniInitializer.checkInit();
            return getPERMANENTREDIRECTNative();
        }

        private static native int getPERMANENTREDIRECTNative();

        private static int getBADREQUEST()
        {
            JniInitializer.checkInit();
            return getBADREQUESTNative();
        }

        private static native int getBADREQUESTNative();

        private static int getUNAUTHORIZED()
        {
            JniInitializer.checkInit();
            return getUNAUTHORIZEDNative();
        }

        private static native int getUNAUTHORIZEDNative();

        private static int getPAYMENTREQUIRED()
        {
            JniInitializer.checkInit();
            return getPAYMENTREQUIREDNative();
        }

        private static native int getPAYMENTREQUIREDNative();

        private static int getFORBIDDEN()
        {
            JniInitializer.checkInit();
            return getFORBIDDENNative();
        }

        private static native int getFORBIDDENNative();

        private static int getNOTFOUND()
        {
            JniInitializer.checkInit();
            return getNOTFOUNDNative();
        }

        private static native int getNOTFOUNDNative();

        private static int getMETHODNOTALLOWED()
        {
            JniInitializer.checkInit();
            return getMETHODNOTALLOWEDNative();
        }

        private static native int getMETHODNOTALLOWEDNative();

        private static int getNOTACCEPTABLE()
        {
            JniInitializer.checkInit();
            return getNOTACCEPTABLENative();
        }

        private static native int getNOTACCEPTABLENative();

        private static int getPROXYAUTHENTICATIONREQUIRED()
        {
            JniInitializer.checkInit();
            return getPROXYAUTHENTICATIONREQUIREDNative();
        }

        private static native int getPROXYAUTHENTICATIONREQUIREDNative();

        private static int getREQUESTTIMEOUT()
        {
            JniInitializer.checkInit();
            return getREQUESTTIMEOUTNative();
        }

        private static native int getREQUESTTIMEOUTNative();

        private static int getCONFLICT()
        {
            JniInitializer.checkInit();
            return getCONFLICTNative();
        }

        private static native int getCONFLICTNative();

        private static int getGONE()
        {
            JniInitializer.checkInit();
            return getGONENative();
        }

        private static native int getGONENative();

        private static int getLENGTHREQUIRED()
        {
            JniInitializer.checkInit();
            return getLENGTHREQUIREDNative();
        }

        private static native int getLENGTHREQUIREDNative();

        private static int getPRECONDITIONFAILED()
        {
            JniInitializer.checkInit();
            return getPRECONDITIONFAILEDNative();
        }

        private static native int getPRECONDITIONFAILEDNative();

        private static int getPAYLOADTOOLARGE()
        {
            JniInitializer.checkInit();
            return getPAYLOADTOOLARGENative();
        }

        private static native int getPAYLOADTOOLARGENative();

        private static int getURITOOLONG()
        {
            JniInitializer.checkInit();
            return getURITOOLONGNative();
        }

        private static native int getURITOOLONGNative();

        private static int getUNSUPPORTEDMEDIATYPE()
        {
            JniInitializer.checkInit();
            return getUNSUPPORTEDMEDIATYPENative();
        }

        private static native int getUNSUPPORTEDMEDIATYPENative();

        private static int getRANGENOTSATISFIABLE()
        {
            JniInitializer.checkInit();
            return getRANGENOTSATISFIABLENative();
        }

        private static native int getRANGENOTSATISFIABLENative();

        private static int getEXPECTATIONFAILED()
        {
            JniInitializer.checkInit();
            return getEXPECTATIONFAILEDNative();
        }

        private static native int getEXPECTATIONFAILEDNative();

        private static int getMISDIRECTEDREQUEST()
        {
            JniInitializer.checkInit();
            return getMISDIRECTEDREQUESTNative();
        }

        private static native int getMISDIRECTEDREQUESTNative();

        private static int getUNPROCESSABLEENTITY()
        {
            JniInitializer.checkInit();
            return getUNPROCESSABLEENTITYNative();
        }

        private static native int getUNPROCESSABLEENTITYNative();

        private static int getLOCKED()
        {
            JniInitializer.checkInit();
            return getLOCKEDNative();
        }

        private static native int getLOCKEDNative();

        private static int getFAILEDDEPENDENCY()
        {
            JniInitializer.checkInit();
            return getFAILEDDEPENDENCYNative();
        }

        private static native int getFAILEDDEPENDENCYNative();

        private static int getUPGRADEREQUIRED()
        {
            JniInitializer.checkInit();
            return getUPGRADEREQUIREDNative();
        }

        private static native int getUPGRADEREQUIREDNative();

        private static int getPRECONDITIONREQUIRED()
        {
            JniInitializer.checkInit();
            return getPRECONDITIONREQUIREDNative();
        }

        private static native int getPRECONDITIONREQUIREDNative();

        private static int getTOOMANYREQUESTS()
        {
            JniInitializer.checkInit();
            return getTOOMANYREQUESTSNative();
        }

        private static native int getTOOMANYREQUESTSNative();

        private static int getREQUESTHEADERFIELDSTOOLARGE()
        {
            JniInitializer.checkInit();
            return getREQUESTHEADERFIELDSTOOLARGENative();
        }

        private static native int getREQUESTHEADERFIELDSTOOLARGENative();

        private static int getCONNECTIONCLOSEDWITHOUTRESPONSE()
        {
            JniInitializer.checkInit();
            return getCONNECTIONCLOSEDWITHOUTRESPONSENative();
        }

        private static native int getCONNECTIONCLOSEDWITHOUTRESPONSENative();

        private static int getUNAVAILABLEFORLEGALREASONS()
        {
            JniInitializer.checkInit();
            return getUNAVAILABLEFORLEGALREASONSNative();
        }

        private static native int getUNAVAILABLEFORLEGALREASONSNative();

        private static int getCLIENTCLOSEDREQUEST()
        {
            JniInitializer.checkInit();
            return getCLIENTCLOSEDREQUESTNative();
        }

        private static native int getCLIENTCLOSEDREQUESTNative();

        private static int getINTERNALSERVERERROR()
        {
            JniInitializer.checkInit();
            return getINTERNALSERVERERRORNative();
        }

        private static native int getINTERNALSERVERERRORNative();

        private static int getNOTIMPLEMENTED()
        {
            JniInitializer.checkInit();
            return getNOTIMPLEMENTEDNative();
        }

        private static native int getNOTIMPLEMENTEDNative();

        private static int getBADGATEWAY()
        {
            JniInitializer.checkInit();
            return getBADGATEWAYNative();
        }

        private static native int getBADGATEWAYNative();

        private static int getSERVICEUNAVAILABLE()
        {
            JniInitializer.checkInit();
            return getSERVICEUNAVAILABLENative();
        }

        private static native int getSERVICEUNAVAILABLENative();

        private static int getGATEWAYTIMEOUT()
        {
            JniInitializer.checkInit();
            return getGATEWAYTIMEOUTNative();
        }

        private static native int getGATEWAYTIMEOUTNative();

        private static int getHTTPVERSIONNOTSUPPORTED()
        {
            JniInitializer.checkInit();
            return getHTTPVERSIONNOTSUPPORTEDNative();
        }

        private static native int getHTTPVERSIONNOTSUPPORTEDNative();

        private static int getVARIANTALSONEGOTIATES()
        {
            JniInitializer.checkInit();
            return getVARIANTALSONEGOTIATESNative();
        }

        private static native int getVARIANTALSONEGOTIATESNative();

        private static int getINSUFFICIENTSTORAGE()
        {
            JniInitializer.checkInit();
            return getINSUFFICIENTSTORAGENative();
        }

        private static native int getINSUFFICIENTSTORAGENative();

        private static int getLOOPDETECTED()
        {
            JniInitializer.checkInit();
            return getLOOPDETECTEDNative();
        }

        private static native int getLOOPDETECTEDNative();

        private static int getNOTEXTENDED()
        {
            JniInitializer.checkInit();
            return getNOTEXTENDEDNative();
        }

        private static native int getNOTEXTENDEDNative();

        private static int getNETWORKAUTHENTICATIONREQUIRED()
        {
            JniInitializer.checkInit();
            return getNETWORKAUTHENTICATIONREQUIREDNative();
        }

        private static native int getNETWORKAUTHENTICATIONREQUIREDNative();

        private static int getNETWORKCONNECTTIMEOUTERROR()
        {
            JniInitializer.checkInit();
            return getNETWORKCONNECTTIMEOUTERRORNative();
        }

        private static native int getNETWORKCONNECTTIMEOUTERRORNative();

        /**
         * Enum constructors are implicitly private; this one only records the code supplied by the
         * matching native getter.
         */
        private HTTPStatus(int value_)
        {
            value = value_;
        }

        /**
         * Gives the int that native calls expect. The HTTPResponse constructors pass this value,
         * not the ordinal, to ctorImpl1 through ctorImpl4.
         */
        @Override public int getValue()
        {
            return value;
        }

        /**
         * Overloads the compiler-generated valueOf(String), which matches by name. This one
         * matches by code through IntegerValuedEnumHelper, the same lookup that getStatusCode
         * uses.
         */
        public static HTTPStatus valueOf(int value_)
        {
            return IntegerValuedEnumHelper.fromIntValue(HTTPStatus.class, value_);
        }
    }

    /**
     * Runs when HTTPResponse is first initialized, before any constructor or static method such as
     * getReasonPhrase executes.
     */
    static
    {
        JarInitializer.checkInit();
    }

    //
    // The signature for the static helper native methods that delete native handles.
    //
    private static final class NativeResourceHandle
        extends DeletableNativeResourceHandle
    {
        /**
         * Runs JniInitializer.checkInit when this handle class is first initialized. That happens
         * no later than the first construction of a handle of this type, so deleteNativeHandleImpl
         * is never reached before the check.
         */
        static
        {
            JniInitializer.checkInit();
        }

        /**
         * Native deleter for a response handle; within this class it is reached only through
         * deleteNativeHandle.
         */
        private static native void deleteNativeHandleImpl(long nativeResourceHandle);

        public NativeResourceHandle(Inventor object,
                                    long nativeResourceHandle,
                                    ConstructorCommand command)
        {
            super(object, nativeResourceHandle, command);
        }

        /**
         * Routes the base class's delete hook to the native deleter. This subclass exists to bind
         * that hook for HTTPResponse handles.
         */
        @Override protected void deleteNativeHandle(long nativeResourceHandle)
        {
            deleteNativeHandleImpl(nativeResourceHandle);
        }

    }

    /**
     * Each native constructor returns a long handle that the public constructors wrap. ctorImpl
     * takes no arguments, ctorImpl1 to ctorImpl4 take more and more response fields, and ctorImpl5
     * takes the handle of a source response.
     */
    private static native long ctorImpl();
    private static native long ctorImpl1(int statusCode);
    private static native long ctorImpl2(int statusCode, String reason);
    private static native long ctorImpl3(int statusCode, String body, String contentType);
    /**
     * Headers arrive as a native handle rather than a Java object. The caller's HTTPHeaders is
     * reduced to its handle before this call, or to ZeroHandle when it is absent.
     */
    private static native long ctorImpl4(int statusCode, String body, String contentType,
                                         int versionMajor, int versionMinor, long headers);
    private static native long ctorImpl5(long source);

    /**
     * Accessors take the response's own handle as their first argument.
     */
    private static native int getVersionMinorImpl(long nativeResourceHandle);
    private static native long getContentLengthImpl(long nativeResourceHandle);
    private static native int getVersionMajorImpl(long nativeResourceHandle);
    private static native long getHeadersImpl(long nativeResourceHandle);

    /**
     * Nothing is cached on the Java side; each call goes to native code.
     */
    public int getVersionMinor()
    {
        return getVersionMinorImpl(getNativeResourceHandle());
    }

    /**
     * Returned as a long to match the native getter; how this length relates to getBody is decided
     * natively.
     */
    public long getContentLength()
    {
        return getContentLengthImpl(getNativeResourceHandle());
    }

    public int getVersionMajor()
    {
        return getVersionMajorImpl(getNativeResourceHandle());
    }

    /**
     * Turns the raw headers handle into a Java HTTPHeaders through
     * ObjectManager.getManagedObjectFor rather than building a wrapper here.
     */
    public HTTPHeaders getHeaders()
    {
        return ObjectManager.getManagedObjectFor(HTTPHeaders.class, getHeadersImpl(getNativeResourceHandle()));
    }

    private static native int getStatusCodeImpl(long nativeResourceHandle);
    private static native String getReasonImpl(long nativeResourceHandle);
    private static native String getVersionImpl(long nativeResourceHandle);
    private static native String getBodyImpl(long nativeResourceHandle);

    /**
     * Maps the native int back to a constant through IntegerValuedEnumHelper, the same lookup as
     * HTTPStatus.valueOf(int). For example, if native code reports the code that getOKNative
     * returned, the result is OK.
     */
    public HTTPStatus getStatusCode()
    {
        return IntegerValuedEnumHelper.fromIntValue(HTTPStatus.class, getStatusCodeImpl(getNativeResourceHandle()));
    }

    /**
     * Of the constructors here, only the two-argument one passes a reason to native code.
     */
    public String getReason()
    {
        return getReasonImpl(getNativeResourceHandle());
    }

    /**
     * Version as text; getVersionMajor and getVersionMinor return its parts as ints.
     */
    public String getVersion()
    {
        return getVersionImpl(getNativeResourceHandle());
    }

    /**
     * Only the three- and six-argument constructors pass a body to native code.
     */
    public String getBody()
    {
        return getBodyImpl(getNativeResourceHandle());
    }

    private static native String getReasonPhraseImpl(int httpStatus);

    /**
     * Static, so it needs no response instance, only an HTTPStatus. A null status throws
     * NullPointerException from getValue before any native call.
     */
    public static String getReasonPhrase(final HTTPStatus httpStatus)
    {
        return getReasonPhraseImpl(httpStatus.getValue());
    }

    /**
     * Each public constructor converts its HTTPStatus with getValue, so passing null for
     * statusCode throws NullPointerException before native code runs. The resulting handle is then
     * tagged with CreateInstance.
     */
    public HTTPResponse(final HTTPStatus statusCode)
    {
        this(ConstructorCommand.CreateInstance, ctorImpl1(statusCode.getValue()));
    }

    /**
     * reason goes straight to ctorImpl2 with no null check in Java.
     */
    public HTTPResponse(final HTTPStatus statusCode, final String reason)
    {
        this(ConstructorCommand.CreateInstance, ctorImpl2(statusCode.getValue(), reason));
    }

    /**
     * contentType goes with the body here; the Java side passes both unchanged.
     */
    public HTTPResponse(final HTTPStatus statusCode, final String body, final String contentType)
    {
        this(ConstructorCommand.CreateInstance, ctorImpl3(statusCode.getValue(), body, contentType));
    }

    /**
     * The only constructor that sets the protocol version and headers. A null headers argument
     * becomes ZeroHandle instead of throwing.
     */
    public HTTPResponse(final HTTPStatus statusCode, final String body, final String contentType, final int versionMajor,
                   final int versionMinor, final HTTPHeaders headers)
    {
        this(ConstructorCommand.CreateInstance,
                ctorImpl4(statusCode.getValue(), body, contentType, versionMajor, versionMinor,
                          headers != null ? headers.getNativeResourceHandle() : ZeroHandle));
    }

    /**
     * Copy constructor, also used by clone. A null source is not rejected in Java; it becomes
     * ZeroHandle, so the outcome then depends on ctorImpl5.
     */
    public HTTPResponse(final HTTPResponse source)
    {
        this(ConstructorCommand.CreateInstance,
                ctorImpl5(source != null ? source.getNativeResourceHandle() : ZeroHandle));
    }

    /**
     * No-argument form, which leaves every field to whatever ctorImpl sets.
     */
    public HTTPResponse()
    {
        this(ConstructorCommand.CreateInstance, ctorImpl());
    }

    /**
     * Shared by all public constructors and open to subclasses or wrapper code that pass other
     * commands. initializeFields runs only after the Inventor base has received the handle.
     */
    protected HTTPResponse(ConstructorCommand command, long nativeResourceHandle)
    {
        super(command, nativeResourceHandle);
        initializeFields();
    }

    /**
     * Chooses the handle wrapper by command. CreateInstance gets the nested NativeResourceHandle,
     * whose deleteNativeHandle calls deleteNativeHandleImpl. Any other command gets the generic
     * com.calnedor.internal.NativeResourceHandle, which cannot reach that private deleter.
     */
    protected AbstractNativeResourceHandle createHandleForNativeResource(ConstructorCommand command,
                                                                         long nativeResourceHandle)
    {
        if (command == ConstructorCommand.CreateInstance)
        {
            return new NativeResourceHandle(this, nativeResourceHandle, command);
        }

        // Fully qualified because the nested class with the same simple name would otherwise
        // shadow it.
        return new com.calnedor.internal.NativeResourceHandle(this, nativeResourceHandle, command);
    }

    /**
     * Builds a separate response through the copy constructor rather than Object.clone, so no
     * CloneNotSupportedException path exists. The copy holds the handle returned by ctorImpl5, not
     * the source's handle.
     */
    public Object clone()
    {
        return new HTTPResponse(this);
    }

}
