package com.calnedor.remoteviz.rendering;

import com.calnedor.internal.AbstractNativeResourceHandle;

/**
 * Define some settings for a connecting client.<br>
 *  The settings is a combination of the used network address as well as the authorized extensions.<br>
 * 
 */
public class ServiceSettings extends com.calnedor.inventor.Inventor implements Cloneable {
    static {
        // Runs before any native call in this class. The nested handle class and the enums load
        // the JNI library separately.
        com.calnedor.remoteviz.rendering.internal.JarInitializer.checkInit();
    }

    /**
     * Owns the native shared pointer behind ServiceSettings and releases it through the native
     * delete call.
     */
    private static final class NativeResourceHandle
            extends com.calnedor.internal.SharedPointerResourceHandle {
        static {
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
        }

        public NativeResourceHandle(com.calnedor.inventor.Inventor owner, long objectHandle, com.calnedor.inventor.Inventor.ConstructorCommand constructorCommand) {
            super(owner, objectHandle, constructorCommand);
        }

        @Override
        protected void deleteNativeHandle(long resourceHandle) {
            deleteNativeHandleImpl(resourceHandle);
        }

        private static native void deleteNativeHandleImpl(long objectHandle);

        @Override
        protected long getNativeObjectHandle(long resourceHandle) {
            return getNativeObjectHandleImpl(resourceHandle);
        }

        private static native long getNativeObjectHandleImpl(long objectHandle);
    }

    /**
     * Each constant's int comes from the native library when the enum is initialized. Its getter
     * loads JNI first because the enum can be initialized before ServiceSettings.
     */
    public enum SecurityProtocols implements com.calnedor.inventor.IntegerValuedEnum {
/**
 * SSL v2
 * @exclude
 */
        SSLv2(getSSLv2() ),
/**
 * SSL v3
 * @exclude
 */
        SSLv3(getSSLv3() ),
/**
 * TLS v1.0
 * @exclude
 */
        TLSv1(getTLSv1() ),
/**
 * TLS v1.1
 * @exclude
 */
        TLSv1_1(getTLSv11() ),
/**
 * TLS v1.2
 * @exclude
 */
        TLSv1_2(getTLSv12() ),
/**
 * TLS v1.3
 * @exclude
 */
        TLSv1_3(getTLSv13() );

        /**
         * Must load JNI before the native call, because these getters run while the enum constants
         * are being built.
         */
        private static int getSSLv2(){
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
            return getSSLv2Native();
        }        
        private static native  int getSSLv2Native();

        private static int getSSLv3(){
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
            return getSSLv3Native();
        }        
        private static native  int getSSLv3Native();

        private static int getTLSv1(){
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
            return getTLSv1Native();
        }        
        private static native  int getTLSv1Native();

        private static int getTLSv11(){
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
            return getTLSv11Native();
        }        
        private static native  int getTLSv11Native();

        private static int getTLSv12(){
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
            return getTLSv12Native();
        }        
        private static native  int getTLSv12Native();

        private static int getTLSv13(){
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
            return getTLSv13Native();
        }        
        private static native  int getTLSv13Native();

        private int value;

        SecurityProtocols(int v) {
            value = v;
        }

        @Override
        public int getValue() {
            return value;
        }

        /**
         * Overloads the enum's built-in valueOf(String) and maps a native int back to a constant.
         */
        public static SecurityProtocols valueOf(int v) {
            return com.calnedor.inventor.IntegerValuedEnumHelper.fromIntValue(SecurityProtocols.class, v);
        }
    }

    /**
     * Values are read from the native side at initialization. Sets of these constants are folded
     * into one int when passed to the native setters.
     */
    public enum Extensions implements com.calnedor.inventor.IntegerValuedEnum {
/**
 * Enables VolumeViz rendering support on 3D textures.
 * @exclude
 */
        VOLUMEVIZ(getVOLUMEVIZ() ),
/**
 * Enables VolumeViz LDM rendering support.
 * @exclude
 */
        VOLUMEVIZLDM(getVOLUMEVIZLDM() ),
/**
 * Enables MeshViz rendering support for basic geometries.
 * @exclude
 */
        MESHVIZ(getMESHVIZ() ),
/**
 * Enables MeshViz XLM rendering support for large datasets.
 * @exclude
 */
        MESHVIZXLM(getMESHVIZXLM() ),
/**
 * Enables HardCopy ("Capture viewport" using off-screen rendering).
 * @exclude
 */
        HARDCOPY(getHARDCOPY() ),
/**
 * Enables CATIA V5 format support.
 * @exclude
 */
        CATIA5READER(getCATIA5READER() ),
/**
 * Enables CATIA V6 format support.
 * @exclude
 */
        CATIA6READER(getCATIA6READER() ),
/**
 * Enables DWG format support.
 * @exclude
 */
        DWGREADER(getDWGREADER() ),
/**
 * Enables IGES format support.
 * @exclude
 */
        IGESREADER(getIGESREADER() ),
/**
 * Enables JT format support.
 * @exclude
 */
        JTREADER(getJTREADER() ),
/**
 * Enables Pro/E format support.
 * @exclude
 */
        PROEREADER(getPROEREADER() ),
/**
 * Enables Solid Edge format support.
 * @exclude
 */
        SOLIDEDGEREADER(getSOLIDEDGEREADER() ),
/**
 * Enables STEP format support.
 * @exclude
 */
        STEPREADER(getSTEPREADER() ),
/**
 * Enables SolidWorks format support.
 * @exclude
 */
        SOLIDWORKSREADER(getSOLIDWORKSREADER() ),
/**
 * Enables UG-Parasolid format support.
 * @exclude
 */
        UGREADER(getUGREADER() ),
/**
 * Enables VDA-FS format support.
 * @exclude
 */
        VDAREADER(getVDAREADER() ),
/**
 * Enables XMT format support.
 * @exclude
 */
        XMTREADER(getXMTREADER() );

        /**
         * Loads JNI first for the same reason as the protocol getters.
         */
        private static int getVOLUMEVIZ(){
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
            return getVOLUMEVIZNative();
        }        
        private static native  int getVOLUMEVIZNative();

        private static int getVOLUMEVIZLDM(){
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
            return getVOLUMEVIZLDMNative();
        }        
        private static native  int getVOLUMEVIZLDMNative();

        private static int getMESHVIZ(){
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
            return getMESHVIZNative();
        }        
        private static native  int getMESHVIZNative();

        private static int getMESHVIZXLM(){
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
            return getMESHVIZXLMNative();
        }        
        private static native  int getMESHVIZXLMNative();

        private static int getHARDCOPY(){
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
            return getHARDCOPYNative();
        }        
        private static native  int getHARDCOPYNative();

        private static int getCATIA5READER(){
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
            return getCATIA5READERNative();
        }        
        private static native  int getCATIA5READERNative();

        private static int getCATIA6READER(){
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
            return getCATIA6READERNative();
        }        
        private static native  int getCATIA6READERNative();

        private static int getDWGREADER(){
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
            return getDWGREADERNative();
        }        
        private static native  int getDWGREADERNative();

        private static int getIGESREADER(){
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
            return getIGESREADERNative();
        }        
        private static native  int getIGESREADERNative();

        private static int getJTREADER(){
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
            return getJTREADERNative();
        }        
        private static native  int getJTREADERNative();

        private static int getPROEREADER(){
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
            return getPROEREADERNative();
        }        
        private static native  int getPROEREADERNative();

        private static int getSOLIDEDGEREADER(){
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
            return getSOLIDEDGEREADERNative();
        }        
        private static native  int getSOLIDEDGEREADERNative();

        private static int getSTEPREADER(){
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
            return getSTEPREADERNative();
        }        
        private static native  int getSTEPREADERNative();

        private static int getSOLIDWORKSREADER(){
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
            return getSOLIDWORKSREADERNative();
        }        
        private static native  int getSOLIDWORKSREADERNative();

        private static int getUGREADER(){
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
            return getUGREADERNative();
        }        
        private static native  int getUGREADERNative();

        private static int getVDAREADER(){
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
            return getVDAREADERNative();
        }        
        private static native  int getVDAREADERNative();

        private static int getXMTREADER(){
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
            return getXMTREADERNative();
        }        
        private static native  int getXMTREADERNative();

        private int value;

        Extensions(int v) {
            value = v;
        }

        @Override
        public int getValue() {
            return value;
        }

        public static Extensions valueOf(int v) {
            return com.calnedor.inventor.IntegerValuedEnumHelper.fromIntValue(Extensions.class, v);
        }
    }

    /**
     * Each run-mode value is read from the native library when the enum is initialized.
     */
    public enum RunModes implements com.calnedor.inventor.IntegerValuedEnum {
/**
 * The service is run standalone.
 * @exclude
 */
        INVENTOR_SERVICE(getINVENTORSERVICE() ),
/**
 * The service is run within an Inventor application.
 * @exclude
 */
        INVENTOR_APPLICATION(getINVENTORAPPLICATION() ),
/**
 * The service is run standalone and cannot be ended by the client.
 * @exclude
 */
        INDEPENDENT_SERVICE(getINDEPENDENTSERVICE() );

        private static int getINVENTORSERVICE(){
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
            return getINVENTORSERVICENative();
        }        
        private static native  int getINVENTORSERVICENative();

        private static int getINVENTORAPPLICATION(){
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
            return getINVENTORAPPLICATIONNative();
        }        
        private static native  int getINVENTORAPPLICATIONNative();

        private static int getINDEPENDENTSERVICE(){
            com.calnedor.remoteviz.rendering.internal.JniInitializer.checkInit();
            return getINDEPENDENTSERVICENative();
        }        
        private static native  int getINDEPENDENTSERVICENative();

        private int value;

        RunModes(int v) {
            value = v;
        }

        @Override
        public int getValue() {
            return value;
        }

        public static RunModes valueOf(int v) {
            return com.calnedor.inventor.IntegerValuedEnumHelper.fromIntValue(RunModes.class, v);
        }
    }


    /**
     * Only MESHVIZXLM triggers a license check. It runs before the native setter, and a null set
     * fails here on contains.
     */
    private void checkExtensions(java.util.EnumSet<Extensions> extensions) {
    	if(extensions.contains(Extensions.MESHVIZXLM)) {
    		com.calnedor.internal.LicenseManager.checkMVizXLMLP();
    	}
    }

    protected ServiceSettings(com.calnedor.inventor.Inventor.ConstructorCommand constructorCommand, long nativeResourceHandle) {
        super(constructorCommand, nativeResourceHandle);
        initializeFields();
    }

    protected AbstractNativeResourceHandle createHandleForNativeResource(com.calnedor.inventor.Inventor.ConstructorCommand constructorCommand, long nativeResourceHandle) {
        return new NativeResourceHandle(this, nativeResourceHandle, constructorCommand);
    }

/**
 * Gets the private SSL key file path.<br>
 * @return the private SSL key file path.
 * @exclude
 */
    public String getPrivateKeyFile(){
        return getPrivateKeyFileImpl(getNativeResourceHandle() );
    }
    
    private static native  String getPrivateKeyFileImpl(long objectHandle );

/**
 * Gets the public SSL certificate file path.<br>
 * @return the public SSL certificate file path.
 * @exclude
 */
    public String getPublicCertificateFile(){
        return getPublicCertificateFileImpl(getNativeResourceHandle() );
    }
    
    private static native  String getPublicCertificateFileImpl(long objectHandle );

/**
 * Gets current set of enabled security protocols.<br>
 * @return SSL protocols.
 * @exclude
 */
    public java.util.EnumSet<SecurityProtocols> getEnabledSecurityProtocols(){
        // Expands the native int into a set of constants.
        return com.calnedor.inventor.IntegerValuedEnumHelper.enumSetOf(SecurityProtocols.class,
        getEnabledSecurityProtocolsImpl(getNativeResourceHandle() ));
    }
    
    private static native  int getEnabledSecurityProtocolsImpl(long objectHandle );

/**
 * Returns  the current settings IP or hostname.<br>
 * @return the host ip address.
 * @exclude
 */
    public String getIP(){
        return getIPImpl(getNativeResourceHandle() );
    }
    
    private static native  String getIPImpl(long objectHandle );

/**
 * Returns the current settings hostname.<br>
 * @return the host ip address.
 * @removed[9.8.0] use getIP instead.
 * @exclude
 */
    @Deprecated(since = "9.8.0")
    public String getHostname(){
        return getHostnameImpl(getNativeResourceHandle() );
    }
    
    private static native  String getHostnameImpl(long objectHandle );

/**
 * Returns true if the communication is using SSL.<br>
 * @return true if the service is using SSL, false otherwise.
 * @exclude
 */
    public boolean isSecureConnection(){
        return isSecureConnectionImpl(getNativeResourceHandle() );
    }
    
    private static native  boolean isSecureConnectionImpl(long objectHandle );

/**
 * Returns the current settings port number.<br>
 * @return the host port number.
 * @exclude
 */
    public int getPort(){
        return getPortImpl(getNativeResourceHandle() );
    }
    
    private static native  int getPortImpl(long objectHandle );

/**
 * Return the current used extension corresponding to the client.<br>
 * @return the current used extension.
 * @exclude
 */
    @Deprecated(since = "9.8.0")
    public Extensions getUsedExtensions(){
        // Reads the same native value as getOivUsedExtensions but maps it to a single constant
        // instead of a set.
        return com.calnedor.inventor.IntegerValuedEnumHelper.fromIntValue(Extensions.class,
        getOivUsedExtensionsImpl(getNativeResourceHandle() ));
    }

/**
 * Gets the run mode.<br>
 * @return the run mode.
 * @exclude
 */
    public RunModes getRunMode(){
        // The native int is mapped back to a RunModes constant.
        return com.calnedor.inventor.IntegerValuedEnumHelper.fromIntValue(RunModes.class,
        getRunModeImpl(getNativeResourceHandle() ));
    }
    
    private static native  int getRunModeImpl(long objectHandle );

/**
 * Gets the extensions used for a given settings object.<br>
 * @return the extensions bitmask.
 * @exclude
 */
    public java.util.EnumSet<Extensions> getOivUsedExtensions(){
        // Expands the native int into a set of constants.
        return com.calnedor.inventor.IntegerValuedEnumHelper.enumSetOf(Extensions.class,
        getOivUsedExtensionsImpl(getNativeResourceHandle() ));
    }
    
    private static native  int getOivUsedExtensionsImpl(long objectHandle );

/**
 * Gets the object used to store monitoring of last run.<br>
 * @return the monitoring object used.
 * @exclude
 */
    public Monitoring getMonitoring(){
        // Returns the managed Java object registered for the native monitoring handle.
        return com.calnedor.internal.ObjectManager
            .getManagedObjectFor(Monitoring.class,
            getMonitoringImpl(getNativeResourceHandle() ));
    }
    
    private static native  long getMonitoringImpl(long objectHandle );

/**
 * Copy constructor.<br>
 * @param source the service settings to copy.
 * @exclude
 */
    public ServiceSettings(ServiceSettings source){    
        // A null source is passed to the native copy constructor as ZeroHandle.
        this(com.calnedor.inventor.Inventor.ConstructorCommand.CreateInstance, ctorImpl1(source != null ? source.getNativeResourceHandle() : com.calnedor.inventor.Inventor.ZeroHandle));
    }
    
    private static native long ctorImpl1(long source);

/**
 * Constructor.<br>
 * @exclude
 */
    public ServiceSettings() {
        // The native constructor is called directly here, not found by name through reflection.
        this(com.calnedor.inventor.Inventor.ConstructorCommand.CreateInstance, ctorImpl());
    }

    private static native long ctorImpl();

/**
 * Sets the port number.<br>
 * @param port the port number.
 * @exclude
 */
    public void setPort(int port){    
        setPortImpl(getNativeResourceHandle() ,port);
    }
    
    private static native void setPortImpl(long objectHandle,int port);

/**
 * Sets the run mode.<br>
 * @param runMode the run mode used.
 * @exclude
 */
    public void setRunMode(RunModes runMode){    
        // A null runMode throws before any native call is made.
        setRunModeImpl(getNativeResourceHandle() ,runMode.getValue());
    }
    
    private static native void setRunModeImpl(long objectHandle,int runMode);

/**
 * Sets the extension used.<br>
 * @param ext the extension.
 * @exclude
 */
    @Deprecated(since = "9.8.0")
    public void setUsedExtensions(Extensions ext){    
        // EnumSet.of rejects null, so a null ext throws before the license check and before the
        // native call.
        checkExtensions(java.util.EnumSet.of(ext));
        setOivUsedExtensionsImpl(getNativeResourceHandle() ,ext.getValue());
    }
    

/**
 * Set the extensions for the given settings object.<br>
 * @param ext the extensions set.
 * @exclude
 */
    public void setOivUsedExtensions(java.util.EnumSet<Extensions> ext){    
        checkExtensions(ext);
        // Folds the set into the single int the native setter takes.
        setOivUsedExtensionsImpl(getNativeResourceHandle() ,com.calnedor.inventor.IntegerValuedEnumHelper.valueOf(ext));
    }
    
    private static native  void setOivUsedExtensionsImpl(long objectHandle,int extensions);

/**
 * Sets the used internet protocol address.<br>
 * @param ip the IP address.
 * @exclude
 */
    public void setIP(String ip){    
        setIPImpl(getNativeResourceHandle() ,ip);
    }
    
    private static native  void setIPImpl(long objectHandle,String ip);

/**
 * Secure connection setter.<br>
 * @param privateKeyFile path to the private key file.
 * @param publicCertificateFile path to the public certificate file.
 * @param proto the protocol version.
 * @removed[9.7.2] Use the other version of this method instead.
 * @exclude
 */
    @Deprecated(since = "9.7.2")
    public void enableSecureConnection(String privateKeyFile,String publicCertificateFile,SecurityProtocols proto){    
        // Only this one protocol's value is passed to the older native entry point.
        enableSecureConnectionImpl2(getNativeResourceHandle() ,privateKeyFile,publicCertificateFile,proto.getValue());
    }
    
    private static native  void enableSecureConnectionImpl2(long objectHandle,String privateKeyFile,String publicCertificateFile,int proto);

/**
 * Enable Ssl communication.<br>
 * @param privateKeyFile the private key file path.
 * @param publicCertificateFile the public key file path.
 * @param proto the protocol version value.
 * @removed[9.8.0] Do not use.
 * @exclude
 */
    @Deprecated(since = "9.8.0")
    public void enableSecureConnection(String privateKeyFile,String publicCertificateFile,int proto){    
        // The int is passed on without checking it against SecurityProtocols.
        enableSecureConnectionImpl2(getNativeResourceHandle() ,privateKeyFile,publicCertificateFile,proto);
    }
    

/**
 * Get a copy of the object.<br>
 * @return the copy object.
 * @exclude
 */
    @Override
    public Object clone(){
        // Copies through the native copy constructor instead of Object.clone, so the clone has its
        // own native object.
        return new ServiceSettings(this);
    }

/**
* Converts an array of handles type to java array.
* @param handles array of handle.
* @param size of the handles arrays.
* @return array of java type.
* @exclude
*/
    public static ServiceSettings[] toArray(long handles, long size) {
        // size is cast to int, so a negative size throws NegativeArraySizeException. A size of
        // zero gives an empty array.
        ServiceSettings[] objs = new ServiceSettings[(int) size];
        long[] nativeResourceHandles = new long[(int) size];
        // Each element must already own a native object, because toArrayImpl writes into those
        // handles.
        for(int i = 0; i < size; i ++) {
            objs[i] = new ServiceSettings();
            nativeResourceHandles[i] = objs[i].getNativeResourceHandle();
        }
        toArrayImpl(handles, nativeResourceHandles);
        return objs;
    }

    private static native void toArrayImpl(long handles, long[] nativeResourceHandles);

/**
 * Copies the given settings into this object.<br>
 * @param val the settings to copy.
 * @exclude
 */
    public void setValue(ServiceSettings val){    
        // A null val throws before any native call is made.
        setValueImpl(getNativeResourceHandle() ,val.getNativeResourceHandle());
    }
    
    private static native  void setValueImpl(long objectHandle,long val);

/**
 * Secure connection setter.<br>
 * @param privateKeyFile path to the private key file.
 * @param publicCertificateFile path to the public certificate file.
 * @exclude
 */
    public void enableSecureConnection(String privateKeyFile,String publicCertificateFile){    
        // The default allows TLSv1_1, TLSv1_2 and TLSv1_3 only. SSLv2, SSLv3 and TLSv1 are left
        // out.
        enableSecureConnection(privateKeyFile, publicCertificateFile, java.util.EnumSet.of(SecurityProtocols.TLSv1_1,SecurityProtocols.TLSv1_2, SecurityProtocols.TLSv1_3));
    }
    

/**
 * Secure connection setter.<br>
 * @param privateKeyFile path to the private key file.
 * @param publicCertificateFile path to the public certificate file.
 * @param proto the set of allowed protocol versions.
 * @exclude
 */
    public void enableSecureConnection(String privateKeyFile,String publicCertificateFile, java.util.EnumSet<SecurityProtocols> proto){    
        // Folds the allowed protocols into one int for the native call.
        enableSecureConnectionImpl(getNativeResourceHandle() ,privateKeyFile,publicCertificateFile,com.calnedor.inventor.IntegerValuedEnumHelper.valueOf(proto));
    }
    
    private static native  void enableSecureConnectionImpl(long objectHandle,String privateKeyFile,String publicCertificateFile,int proto);
}
