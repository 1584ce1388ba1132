// Stand-in for the native rendering service library: the objects shared by its JNI entry points.
// Handles: a shared-pointer class's handle is `new std::shared_ptr<T>`, a deletable class's `new T`.
#pragma once
#include <jni.h>
#include <openssl/ssl.h>

#include <algorithm>
#include <cstdint>
#include <memory>
#include <string>
#include <utility>
#include <vector>

using std::string;
using std::vector;
template <class T> using sp = std::shared_ptr<T>;
template <class T> using wp = std::weak_ptr<T>;

#define FN(ret, cls, name) ret JNICALL Java_com_calnedor_remoteviz_rendering_##cls##_##name(JNIEnv* env, jclass
#define ENUMV(cls, name, value) FN(jint, cls, name)) { return value; }
// The two natives of a shared-pointer class's handle, and the one of a deletable class's handle.
#define SP_HANDLE(cls, T) \
    FN(void, cls##_00024NativeResourceHandle, deleteNativeHandleImpl), jlong h) { delete (sp<T>*)h; } \
    FN(jlong, cls##_00024NativeResourceHandle, getNativeObjectHandleImpl), jlong h) { return (jlong)((sp<T>*)h)->get(); }
#define RAW_HANDLE(cls, T) \
    FN(void, cls##_00024NativeResourceHandle, deleteNativeHandleImpl), jlong h) { delete (T*)h; }

template <class T> T* P(jlong h) { return h ? ((sp<T>*)h)->get() : nullptr; }
template <class T> sp<T> SP(jlong h) { return h ? *(sp<T>*)h : sp<T>(); }
template <class T> jlong H(const sp<T>& p) { return p ? (jlong) new sp<T>(p) : 0; }

JNIEnv* jenv();
string str(JNIEnv* env, jstring s);
jstring jstr(JNIEnv* env, const string& s);
vector<unsigned char> bytes(JNIEnv* env, jbyteArray a);
int64_t nowUs();
bool sameText(const string& a, const string& b);  // ASCII case-insensitive

enum Encoder { ENC_NONE, ENC_JPEG, ENC_PNG, ENC_H264_NVENC, ENC_H264_OPENH264, ENC_VP9_VPX };
enum EncoderStatus { ST_SUPPORTED, ST_UNSUPPORTED, ST_INCOMPATIBLE, ST_CLIENT_UNSUPPORTED };
enum Format { FMT_JPEG, FMT_PNG, FMT_H264, FMT_VP9 };
enum Metric { M_LATENCY = 1, M_DECODING = 2, M_RENDERING = 4, M_ENCODING = 8, M_CLIENTS = 16, M_CONNECTIONS = 32, M_AREAS = 64 };
const char* const ENCODER_NAMES[] = {"NONE", "JPEG", "PNG", "H264_NVENC", "H264_OPENH264", "VP9_VPX"};

// A native listener bound to its Java object (a subclass) by initCustomClass; the Java object is
// kept alive while the listener is registered somewhere.
struct Bound {
    jweak self = nullptr;
    jobject pin = nullptr;
    int registrations = 0;
    ~Bound();
    void reg();
    void unreg();
};
struct ServiceListenerN : Bound {};
struct AreaListenerN : Bound {};
struct MetricsListenerN : Bound {};

struct Monitoring {
    int metrics = 0;
    vector<sp<MetricsListenerN>> listeners;
    ~Monitoring() {
        for (auto& l : listeners) l->unreg();
    }
};

struct Settings {
    string ip = "127.0.0.1", key, cert;
    int port = 8080, runMode = 0, extensions = 0, protocols = 0;
    bool secure = false;
    sp<Monitoring> monitoring = std::make_shared<Monitoring>();
    void assign(const Settings& o) {
        ip = o.ip; key = o.key; cert = o.cert; port = o.port; runMode = o.runMode;
        extensions = o.extensions; protocols = o.protocols; secure = o.secure;
    }
};

struct Hardware { string gpu; };
struct Params { vector<std::pair<string, string>> kv; const string* get(const string& k) const; };

struct Headers {
    vector<std::pair<string, string>> items;
    const string* first(const string& name) const;
};

struct Uri {
    string scheme, authority, port, path, query;
    void parse(const string& text);
};

struct HttpRequest {
    string method = "GET", host, target;
    int major = 1, minor = 1;
    Headers headers;
    Uri uri;
};

struct HttpResponse {
    int status = 200;
    string reason, body, contentType;
    int major = 1, minor = 1;
    Headers headers;
};
string reasonPhrase(int status);

struct Encoders {
    int still = ENC_PNG, interactive = ENC_JPEG;
    int clientMask = (1 << ENC_JPEG) | (1 << ENC_PNG);  // encoders the client decodes
    int status(int encoder) const;
};

struct Connection;
struct Policy {
    bool keepQuality = false;
    float quality = 0.9f, minQuality = 0.3f, maxQuality = 0.9f;
    int fps = 30;
    void update(Connection* c);
};

struct Frame {
    long long id = 0, size = 0;
    int format = FMT_PNG;
    bool lossless = false, interactive = false;
    string message;
};

struct ConnSettings {
    int keepAlive = 30, maxFPS = 30;
    sp<Encoders> encoders = std::make_shared<Encoders>();
    sp<Policy> policy = std::make_shared<Policy>();
    int capped(int fps) const { return maxFPS > 0 ? std::min(fps, maxFPS) : fps; }  // the rate a connection sends at
};

struct ClientSettings { int bandwidth = 0; };  // bits per second, 0 for no limit
struct NetPerf { bool calibration = false; int maxCalibration = 1000, latency = 0, bandwidth = 0; };
struct Image { int width = 0, height = 0; vector<unsigned char> rgb; };
struct Opaque { char unused = 0; };  // the renderer stand-in's scene manager, GL context, touch manager

struct Peer;
struct Client;
struct RenderArea;

struct Connection {
    string id;
    sp<Peer> peer;
    wp<Client> client;
    wp<RenderArea> area;
    sp<Params> params = std::make_shared<Params>();
    sp<ConnSettings> settings = std::make_shared<ConnSettings>();
    int requestedWidth = 0, requestedHeight = 0;
    bool open = true, initialized = false, due = false;
    int64_t lastSend = 0, lastHeard = 0;
    long long nextFrameId = 1;
    sp<Frame> last;
};

struct Client {
    string id, environment, applicationName;
    int encoders = 0;
    vector<sp<Connection>> connections;
    sp<ClientSettings> settings = std::make_shared<ClientSettings>();
    sp<NetPerf> perf = std::make_shared<NetPerf>();
    int64_t windowStart = 0, lastPing = 0;
    long long windowBytes = 0;  // bytes sent in the current one-second window
};

struct RenderArea : std::enable_shared_from_this<RenderArea> {
    string id, gpu, frameMessage;
    int width = 0, height = 0;
    bool byClient = false, disposed = false, dirty = false, interactive = false, stillPending = false;
    int64_t lastInput = 0;
    vector<sp<Connection>> connections;
    vector<sp<AreaListenerN>> listeners;
    sp<Opaque> sceneManager = std::make_shared<Opaque>(), glContext = std::make_shared<Opaque>(),
               touchManager = std::make_shared<Opaque>();
};

struct Service {
    sp<Settings> settings;  // null while not running
    vector<sp<ServiceListenerN>> listeners;
    vector<sp<Client>> clients;
    vector<sp<RenderArea>> areas;
    vector<sp<Peer>> peers;
    int fd = -1;
    SSL_CTX* tls = nullptr;
    long long counter = 0;
};
Service& service();

bool openService(const sp<Settings>& settings);
bool closeService();
void dispatch();
sp<RenderArea> findArea(const string& id);
sp<RenderArea> createArea(const string& id, int width, int height, const string& gpu, bool byClient);
void resizeArea(RenderArea* area, int width, int height);
void closeConnection(const sp<Connection>& c, const string& reason, bool byClient);
void closeAndDispose(const sp<RenderArea>& area);
bool sendText(Connection* c, const string& text);
bool sendBinary(Connection* c, const vector<unsigned char>& data);
sp<Connection> connectionOf(jlong handle);  // from a Connection handle, null for 0
vector<unsigned char> encodeJpeg(const Image& img, int quality);
vector<unsigned char> encodePng(const Image& img);
