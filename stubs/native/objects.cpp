// Stand-in for the native rendering service library: the service's live objects (service, clients,
// connections, render areas, listeners, monitoring) over JNI.
#include "remoteviz.h"

#include <algorithm>

Bound::~Bound() {
    JNIEnv* env = jenv();
    if (!env) return;
    if (self) env->DeleteWeakGlobalRef(self);
    if (pin) env->DeleteGlobalRef(pin);
}

void Bound::reg() {
    if (registrations++ == 0 && self) pin = jenv()->NewGlobalRef(self);
}

void Bound::unreg() {
    if (registrations > 0 && --registrations == 0 && pin) {
        jenv()->DeleteGlobalRef(pin);
        pin = nullptr;
    }
}

template <class T> static void addTo(vector<sp<T>>& list, const sp<T>& l) {
    if (!l || std::find(list.begin(), list.end(), l) != list.end()) return;
    l->reg();
    list.push_back(l);
}

template <class T> static void removeFrom(vector<sp<T>>& list, T* l) {
    auto it = std::find_if(list.begin(), list.end(), [&](auto& x) { return x.get() == l; });
    if (it == list.end()) return;
    (*it)->unreg();
    list.erase(it);
}

template <class T> static void removeAll(vector<sp<T>>& list) {
    for (auto& l : list) l->unreg();
    list.clear();
}

template <class T> static jlong at(const vector<sp<T>>& list, jint i) {
    return i >= 0 && i < (jint)list.size() ? H(list[i]) : 0;
}

template <class T> static jlong byId(const vector<sp<T>>& list, const string& id) {
    for (auto& x : list)
        if (x->id == id) return H(x);
    return 0;
}

sp<Connection> connectionOf(jlong h) { return SP<Connection>(h); }

static vector<Connection*> excluded(JNIEnv* env, jlongArray handles) {
    vector<jlong> h(env->GetArrayLength(handles));
    env->GetLongArrayRegion(handles, 0, (jsize)h.size(), h.data());
    vector<Connection*> r;
    for (jlong x : h) r.push_back(P<Connection>(x));
    return r;
}

// Sends to each open connection of the list that isn't excluded; true when one was sent.
template <class Send> static bool sendAll(vector<sp<Connection>> list, const vector<Connection*>& skip, Send send) {
    bool sent = false;
    for (auto& c : list)
        if (c->open && std::find(skip.begin(), skip.end(), c.get()) == skip.end()) sent = send(c.get()) || sent;
    return sent;
}

// ---- Service --------------------------------------------------------------------------------

Service& service() {
    static Service* s = new Service();
    return *s;
}

RAW_HANDLE(Service, Service)
FN(jlong, Service, instanceImpl)) { return (jlong)&service(); }
FN(jboolean, Service, openImpl), jlong, jlong settings) { return settings && openService(SP<Settings>(settings)); }
FN(jboolean, Service, closeImpl), jlong) { return closeService(); }
FN(jboolean, Service, isRunningImpl), jlong) { return service().fd >= 0; }
FN(void, Service, dispatchImpl), jlong) { dispatch(); }
FN(jlong, Service, getSettingsImpl), jlong) { return H(service().settings); }
FN(void, Service, addListenerImpl), jlong, jlong l) { addTo(service().listeners, SP<ServiceListenerN>(l)); }
FN(void, Service, removeListenerImpl), jlong, jlong l) { removeFrom(service().listeners, P<ServiceListenerN>(l)); }
FN(void, Service, removeAllListenersImpl), jlong) { removeAll(service().listeners); }
FN(jint, Service, getNumListenersImpl), jlong) { return (jint)service().listeners.size(); }
FN(jint, Service, getNumClientsImpl), jlong) { return (jint)service().clients.size(); }
FN(jlong, Service, getClientImpl1), jlong, jint i) { return at(service().clients, i); }
FN(jlong, Service, getClientImpl), jlong, jstring id) { return byId(service().clients, str(env, id)); }
FN(jint, Service, getNumRenderAreasImpl), jlong) { return (jint)service().areas.size(); }
FN(jlong, Service, getRenderAreaImpl1), jlong, jint i) { return at(service().areas, i); }
FN(jlong, Service, getRenderAreaImpl), jlong, jstring id) { return byId(service().areas, str(env, id)); }
FN(void, Service, createRenderAreaImpl), jlong, jstring id, jint width, jint height, jlong hardware) {
    string key = str(env, id);
    if (!findArea(key)) createArea(key, width, height, hardware ? P<Hardware>(hardware)->gpu : string(), false);
}

// ---- ServiceListener ------------------------------------------------------------------------

SP_HANDLE(ServiceListener, ServiceListenerN)
FN(jlong, ServiceListener, ctorImpl)) { return H(std::make_shared<ServiceListenerN>()); }
FN(jlong, ServiceListener, ctorImplCustom)) { return H(std::make_shared<ServiceListenerN>()); }
FN(void, ServiceListener, nativeDerivedClassInit)) {}
FN(void, ServiceListener, nativeDerivedClassInitCustom)) {}
FN(void, ServiceListener, initCustomClass), jlong h, jobject self) { P<Bound>(h)->self = env->NewWeakGlobalRef(self); }
FN(jboolean, ServiceListener, onPendingCreateRenderAreaImpl), jlong, jstring, jintArray, jlong, jlong, jlong) { return true; }
FN(jboolean, ServiceListener, onPendingShareRenderAreaImpl), jlong, jlong, jlong, jlong) { return true; }
FN(void, ServiceListener, onHTTPRequestImpl), jlong, jlong, jlong response) {
    if (!response) return;
    *(HttpResponse*)response = HttpResponse();
    ((HttpResponse*)response)->status = 404;
    ((HttpResponse*)response)->reason = reasonPhrase(404);
}
FN(jstring, ServiceListener, onRequestedPrivateKeyPassphraseImpl), jlong) { return jstr(env, ""); }
FN(void, ServiceListener, onConnectedClientImpl), jlong, jstring, jlong) {}
FN(void, ServiceListener, onDisconnectedClientImpl), jlong, jstring) {}
FN(void, ServiceListener, onDisposedRenderAreaImpl), jlong, jstring) {}
FN(void, ServiceListener, onMissingLicenseImpl), jlong, jstring, jlong) {}
FN(void, ServiceListener, onDisposingRenderAreaImpl), jlong, jlong) {}
FN(void, ServiceListener, onInstantiatedRenderAreaImpl), jlong, jlong) {}
FN(void, ServiceListener, onInitializedClientImpl), jlong, jlong, jlong) {}

// ---- Client ---------------------------------------------------------------------------------

static bool hasEncoder(Client* c, int from, int to) {
    for (int e = from; e <= to; e++)
        if (c->encoders & (1 << e)) return true;
    return false;
}

SP_HANDLE(Client, Client)
FN(void, Client, disconnectImpl), jlong h) {
    for (auto c : vector<sp<Connection>>(P<Client>(h)->connections)) closeConnection(c, "client disconnected", false);
}
FN(jlong, Client, getSettingsImpl), jlong h) { return H(P<Client>(h)->settings); }
FN(jboolean, Client, sendMessageImpl), jlong h, jstring text, jlongArray skip) {
    string t = str(env, text);
    return sendAll(P<Client>(h)->connections, excluded(env, skip), [&](Connection* c) { return sendText(c, t); });
}
FN(jboolean, Client, sendMessageImpl1), jlong h, jbyteArray data, jlongArray skip) {
    auto b = bytes(env, data);
    return sendAll(P<Client>(h)->connections, excluded(env, skip), [&](Connection* c) { return sendBinary(c, b); });
}
FN(jint, Client, getNumConnectionsImpl), jlong h) { return (jint)P<Client>(h)->connections.size(); }
FN(jlong, Client, getConnectionImpl1), jlong h, jint i) { return at(P<Client>(h)->connections, i); }
FN(jlong, Client, getConnectionImpl), jlong h, jstring id) { return byId(P<Client>(h)->connections, str(env, id)); }
FN(jstring, Client, getIdImpl), jlong h) { return jstr(env, P<Client>(h)->id); }
FN(jboolean, Client, isConnectedImpl), jlong h) {
    auto& list = P<Client>(h)->connections;
    return std::any_of(list.begin(), list.end(), [](auto& c) { return c->open; });
}
FN(jboolean, Client, isImageStreamingSupportedImpl), jlong h) { return hasEncoder(P<Client>(h), ENC_JPEG, ENC_PNG); }
FN(jboolean, Client, isVideoStreamingSupportedImpl), jlong h) {
    return hasEncoder(P<Client>(h), ENC_H264_NVENC, ENC_VP9_VPX);
}
FN(jstring, Client, getEnvironmentImpl), jlong h) { return jstr(env, P<Client>(h)->environment); }
FN(jstring, Client, getApplicationNameImpl), jlong h) { return jstr(env, P<Client>(h)->applicationName); }

SP_HANDLE(ClientSettings, ClientSettings)
FN(void, ClientSettings, setBandwidthImpl), jlong h, jint v) { P<ClientSettings>(h)->bandwidth = v; }
FN(jint, ClientSettings, getBandwidthImpl), jlong h) { return P<ClientSettings>(h)->bandwidth; }

SP_HANDLE(NetworkPerformance, NetPerf)
FN(void, NetworkPerformance, enableCalibrationImpl), jlong h, jboolean v) { P<NetPerf>(h)->calibration = v; }
FN(jboolean, NetworkPerformance, isCalibrationEnabledImpl), jlong h) { return P<NetPerf>(h)->calibration; }
FN(jint, NetworkPerformance, getLatencyImpl), jlong h) { return P<NetPerf>(h)->latency; }
FN(jint, NetworkPerformance, getMaxCalibrationDurationImpl), jlong h) { return P<NetPerf>(h)->maxCalibration; }
FN(void, NetworkPerformance, setMaxCalibrationDurationImpl), jlong h, jint v) { P<NetPerf>(h)->maxCalibration = v; }
FN(jint, NetworkPerformance, getBandwidthImpl), jlong h) { return P<NetPerf>(h)->bandwidth; }

// ---- Connection -----------------------------------------------------------------------------

SP_HANDLE(Connection, Connection)
FN(void, Connection, closeImpl), jlong h) { closeConnection(SP<Connection>(h), "connection closed", false); }
FN(jlong, Connection, getRenderAreaImpl), jlong h) { return H(P<Connection>(h)->area.lock()); }
FN(jboolean, Connection, sendMessageImpl), jlong h, jstring text) { return sendText(P<Connection>(h), str(env, text)); }
FN(jboolean, Connection, sendMessageImpl1), jlong h, jbyteArray data) { return sendBinary(P<Connection>(h), bytes(env, data)); }
FN(jint, Connection, getRequestedWidthImpl), jlong h) { return P<Connection>(h)->requestedWidth; }
FN(jint, Connection, getRequestedHeightImpl), jlong h) { return P<Connection>(h)->requestedHeight; }
FN(jint, Connection, getContainerWidthImpl), jlong h) {
    auto a = P<Connection>(h)->area.lock();
    return a ? a->width : 0;
}
FN(jint, Connection, getContainerHeightImpl), jlong h) {
    auto a = P<Connection>(h)->area.lock();
    return a ? a->height : 0;
}
FN(jlong, Connection, getParametersImpl), jlong h) { return H(P<Connection>(h)->params); }
FN(jlong, Connection, getClientImpl), jlong h) { return H(P<Connection>(h)->client.lock()); }
FN(jboolean, Connection, isOpenImpl), jlong h) { return P<Connection>(h)->open; }
FN(jlong, Connection, getLastEncodedFrameImpl), jlong h) {
    auto& f = P<Connection>(h)->last;
    return f ? (jlong) new Frame(*f) : 0;
}
FN(jlong, Connection, getSettingsImpl), jlong h) { return H(P<Connection>(h)->settings); }
FN(jstring, Connection, getIdImpl), jlong h) { return jstr(env, P<Connection>(h)->id); }

SP_HANDLE(ConnectionParameters, Params)
FN(jstring, ConnectionParameters, getValueImpl1), jlong h, jstring key) {
    const string* v = P<Params>(h)->get(str(env, key));
    return v ? jstr(env, *v) : nullptr;
}
FN(jstring, ConnectionParameters, getValueImpl), jlong h, jint i) {
    auto& kv = P<Params>(h)->kv;
    return i >= 0 && i < (jint)kv.size() ? jstr(env, kv[i].second) : nullptr;
}
FN(jstring, ConnectionParameters, getKeyImpl), jlong h, jint i) {
    auto& kv = P<Params>(h)->kv;
    return i >= 0 && i < (jint)kv.size() ? jstr(env, kv[i].first) : nullptr;
}
FN(jint, ConnectionParameters, getIndexImpl), jlong h, jstring key) {
    auto& kv = P<Params>(h)->kv;
    string k = str(env, key);
    for (size_t i = 0; i < kv.size(); i++)
        if (kv[i].first == k) return (jint)i;
    return -1;
}
FN(jint, ConnectionParameters, getNumParametersImpl), jlong h) { return (jint)P<Params>(h)->kv.size(); }

SP_HANDLE(ConnectionSettings, ConnSettings)
FN(void, ConnectionSettings, setMaxFPSImpl), jlong h, jint v) { P<ConnSettings>(h)->maxFPS = v; }
FN(jint, ConnectionSettings, getMaxFPSImpl), jlong h) { return P<ConnSettings>(h)->maxFPS; }
FN(jint, ConnectionSettings, getKeepAliveTimeOutImpl), jlong h) { return P<ConnSettings>(h)->keepAlive; }
FN(void, ConnectionSettings, setKeepAliveTimeOutImpl), jlong h, jint v) { P<ConnSettings>(h)->keepAlive = v; }
FN(jlong, ConnectionSettings, getFrameEncodersImpl), jlong h) { return H(P<ConnSettings>(h)->encoders); }
// Judged against what this connection's client decodes.
FN(jboolean, ConnectionSettings, isSupportedEncodersImpl), jlong h, jlong encoders) {
    if (!encoders) return false;
    Encoders e = *P<Encoders>(encoders);
    e.clientMask = P<ConnSettings>(h)->encoders->clientMask;
    return e.status(e.still) == ST_SUPPORTED && e.status(e.interactive) == ST_SUPPORTED;
}
FN(void, ConnectionSettings, setFrameEncodingPolicyImpl), jlong h, jlong policy) {
    P<ConnSettings>(h)->policy = policy ? SP<Policy>(policy) : std::make_shared<Policy>();
}

// ---- RenderArea -----------------------------------------------------------------------------

SP_HANDLE(RenderArea, RenderArea)
FN(jint, RenderArea, getNumConnectionsImpl), jlong h) { return (jint)P<RenderArea>(h)->connections.size(); }
FN(jlong, RenderArea, getConnectionImpl), jlong h, jstring id) { return byId(P<RenderArea>(h)->connections, str(env, id)); }
FN(jlong, RenderArea, getConnectionImpl1), jlong h, jint i) { return at(P<RenderArea>(h)->connections, i); }
FN(jstring, RenderArea, getIdImpl), jlong h) { return jstr(env, P<RenderArea>(h)->id); }
FN(jboolean, RenderArea, isDisposedImpl), jlong h) { return P<RenderArea>(h)->disposed; }
FN(jint, RenderArea, getNumListenersImpl), jlong h) { return (jint)P<RenderArea>(h)->listeners.size(); }
FN(jlong, RenderArea, getSceneManagerImpl), jlong h) { return (jlong)P<RenderArea>(h)->sceneManager.get(); }
FN(jlong, RenderArea, getGLContextImpl), jlong h) { return (jlong)P<RenderArea>(h)->glContext.get(); }
FN(jlong, RenderArea, getTouchManagerImpl), jlong h) { return (jlong)P<RenderArea>(h)->touchManager.get(); }
FN(jboolean, RenderArea, sendMessageImpl), jlong h, jstring text, jlongArray skip) {
    string t = str(env, text);
    return sendAll(P<RenderArea>(h)->connections, excluded(env, skip), [&](Connection* c) { return sendText(c, t); });
}
FN(jboolean, RenderArea, sendMessageImpl1), jlong h, jbyteArray data, jlongArray skip) {
    auto b = bytes(env, data);
    return sendAll(P<RenderArea>(h)->connections, excluded(env, skip), [&](Connection* c) { return sendBinary(c, b); });
}
FN(void, RenderArea, addListenerImpl), jlong h, jlong l) { addTo(P<RenderArea>(h)->listeners, SP<AreaListenerN>(l)); }
FN(void, RenderArea, removeListenerImpl), jlong h, jlong l) { removeFrom(P<RenderArea>(h)->listeners, P<AreaListenerN>(l)); }
FN(void, RenderArea, removeAllListenersImpl), jlong h) { removeAll(P<RenderArea>(h)->listeners); }
FN(jstring, RenderArea, getGpuImpl), jlong h) { return jstr(env, P<RenderArea>(h)->gpu); }
FN(void, RenderArea, resizeImpl), jlong h, jint width, jint height) { resizeArea(P<RenderArea>(h), width, height); }
FN(void, RenderArea, setFrameMessageImpl), jlong h, jstring text) {
    P<RenderArea>(h)->frameMessage = str(env, text);
    P<RenderArea>(h)->dirty = true;
}
FN(jint, RenderArea, getWidthImpl), jlong h) { return P<RenderArea>(h)->width; }
FN(jint, RenderArea, getHeightImpl), jlong h) { return P<RenderArea>(h)->height; }
FN(void, RenderArea, closeConnectionsAndDisposeImpl), jlong h) { closeAndDispose(SP<RenderArea>(h)); }

// ---- RenderAreaListener: the defaults that the base Java methods run ------------------------

SP_HANDLE(RenderAreaListener, AreaListenerN)
FN(jlong, RenderAreaListener, ctorImpl)) { return H(std::make_shared<AreaListenerN>()); }
FN(jlong, RenderAreaListener, ctorImplCustom)) { return H(std::make_shared<AreaListenerN>()); }
FN(void, RenderAreaListener, nativeDerivedClassInit)) {}
FN(void, RenderAreaListener, initCustomClass), jlong h, jobject self) { P<Bound>(h)->self = env->NewWeakGlobalRef(self); }
FN(void, RenderAreaListener, onRequestedSizeImpl), jlong, jlong area, jlong, jint width, jint height) {
    if (area) resizeArea(P<RenderArea>(area), width, height);
}
FN(jboolean, RenderAreaListener, onPreRenderImpl), jlong, jlong, jbooleanArray, jbooleanArray) { return true; }
FN(void, RenderAreaListener, onPostRenderImpl), jlong, jlong) {}
FN(void, RenderAreaListener, onRequestedFrameImpl), jlong, jlong, jlong, jlong, jbooleanArray) {}
FN(void, RenderAreaListener, onSendingFrameImpl), jlong, jlong, jlong, jobjectArray) {}
FN(void, RenderAreaListener, onOpenedConnectionImpl), jlong, jlong, jlong, jlong) {}
FN(void, RenderAreaListener, onInitializedConnectionImpl), jlong, jlong, jlong, jlong) {}
FN(void, RenderAreaListener, onRefusedEncoderImpl), jlong, jlong, jlong, jlong) {}
FN(void, RenderAreaListener, onClosedConnectionImpl), jlong, jlong, jstring, jboolean) {}
FN(void, RenderAreaListener, onResizeImpl), jlong, jlong, jint, jint) {}
FN(void, RenderAreaListener, onReceivedMessageImpl), jlong, jlong, jlong, jstring) {}
FN(void, RenderAreaListener, onReceivedMessageImpl1), jlong, jlong, jlong, jbyteArray) {}
#define INPUT5(name) FN(jboolean, RenderAreaListener, name), jlong, jlong, jlong, jint, jint) { return true; }
#define INPUT6(name) FN(jboolean, RenderAreaListener, name), jlong, jlong, jlong, jint, jint, jint) { return true; }
INPUT5(onMouseEnterImpl) INPUT5(onMouseLeaveImpl) INPUT5(onMouseMoveImpl)
INPUT6(onMouseDownImpl) INPUT6(onMouseUpImpl) INPUT6(onMouseDoubleClickImpl) INPUT6(onMouseWheelImpl)
INPUT6(onKeyDownImpl) INPUT6(onKeyUpImpl) INPUT6(onTouchStartImpl) INPUT6(onTouchMoveImpl) INPUT6(onTouchEndImpl)

// ---- Monitoring and MetricsListener ---------------------------------------------------------

SP_HANDLE(Monitoring, Monitoring)
FN(jboolean, Monitoring, isMetricEnabledImpl), jlong h, jint type) {
    int m = P<Monitoring>(h)->metrics;
    return type == 0 ? m == 0 : (m & type) == type;
}
FN(void, Monitoring, enableMetricsImpl), jlong h, jint metrics) { P<Monitoring>(h)->metrics = metrics; }
FN(void, Monitoring, addListenerImpl), jlong h, jlong l) { addTo(P<Monitoring>(h)->listeners, SP<MetricsListenerN>(l)); }
FN(void, Monitoring, removeListenerImpl), jlong h, jlong l) { removeFrom(P<Monitoring>(h)->listeners, P<MetricsListenerN>(l)); }
FN(jint, Monitoring, getNumListenersImpl), jlong h) { return (jint)P<Monitoring>(h)->listeners.size(); }

SP_HANDLE(MetricsListener, MetricsListenerN)
FN(jlong, MetricsListener, ctorImpl)) { return H(std::make_shared<MetricsListenerN>()); }
FN(jlong, MetricsListener, ctorImplCustom)) { return H(std::make_shared<MetricsListenerN>()); }
FN(void, MetricsListener, nativeDerivedClassInit)) {}
FN(void, MetricsListener, initCustomClass), jlong h, jobject self) { P<Bound>(h)->self = env->NewWeakGlobalRef(self); }
FN(void, MetricsListener, onMeasuredNetworkLatencyImpl), jlong, jint, jlong) {}
FN(void, MetricsListener, onMeasuredDecodingTimeImpl), jlong, jint, jlong) {}
FN(void, MetricsListener, onMeasuredRenderingTimeImpl), jlong, jint, jlong) {}
FN(void, MetricsListener, onMeasuredEncodingTimeImpl), jlong, jint, jlong) {}
FN(void, MetricsListener, onChangedNumRenderAreasImpl), jlong, jint) {}
FN(void, MetricsListener, onChangedNumConnectionsImpl), jlong, jint) {}
FN(void, MetricsListener, onChangedNumClientsImpl), jlong, jint) {}

// ---- SbRasterImage (runtime stand-in) -------------------------------------------------------

JNIEXPORT void JNICALL Java_com_calnedor_inventor_image_SbRasterImage_setPixelsImpl(JNIEnv* env, jclass, jlong h,
                                                                                   jint width, jint height, jbyteArray rgb) {
    auto pixels = bytes(env, rgb);
    if (width <= 0 || height <= 0 || pixels.size() != (size_t)width * height * 3) {
        env->ThrowNew(env->FindClass("java/lang/IllegalArgumentException"), "rgb must hold width * height * 3 bytes");
        return;
    }
    Image* img = (Image*)h;
    img->width = width;
    img->height = height;
    img->rgb = std::move(pixels);
}
