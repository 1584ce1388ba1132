// Stand-in for the native rendering service library: the server. It listens on the settings' address
// (TLS through OpenSSL when secure), answers HTTP, speaks WebSocket with the clients, raises the
// listeners' events through their Java methods, and renders (a black frame: there is no renderer),
// encodes and streams frames. Everything runs inside dispatch() or the API call that causes it.
#include "remoteviz.h"

#include <algorithm>
#include <cstring>
#include <functional>
#include <sstream>

#include <arpa/inet.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <sys/socket.h>
#include <unistd.h>

#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/sha.h>

#define PKG "com/calnedor/remoteviz/rendering/"
#define RA "L" PKG "RenderArea;"
#define CO "L" PKG "Connection;"
#define CL "L" PKG "Client;"
#define CP "L" PKG "ConnectionParameters;"
#define NP "L" PKG "NetworkPerformance;"
#define FE "L" PKG "FrameEncoders;"
#define STR "Ljava/lang/String;"
#define IMAGE_CLASS "com/calnedor/inventor/image/SbRasterImage"

struct Peer {
    int fd = -1;
    SSL* ssl = nullptr;
    bool handshaken = true, ws = false, closing = false, dead = false;
    string in, out, message;
    int messageOp = 0;
    wp<Connection> conn;
    ~Peer() {
        if (ssl) SSL_free(ssl);
        if (fd >= 0) ::close(fd);
    }
};

// ---- Java calls -----------------------------------------------------------------------------

static bool failed(JNIEnv* env) {
    if (!env->ExceptionCheck()) return false;
    env->ExceptionDescribe();
    env->ExceptionClear();
    return true;
}

// The one Java wrapper of a native object, through the runtime's ObjectManager.
static jobject wrap(JNIEnv* env, const char* cls, jlong handle) {
    if (!handle) return nullptr;
    jclass manager = env->FindClass("com/calnedor/internal/ObjectManager");
    jmethodID get = env->GetStaticMethodID(manager, "getManagedObjectFor", "(Ljava/lang/Class;J)Lcom/calnedor/inventor/Inventor;");
    jobject r = env->CallStaticObjectMethod(manager, get, env->FindClass(cls), handle);
    return failed(env) ? nullptr : r;
}
template <class T> static jobject wrap(JNIEnv* env, const char* cls, const sp<T>& p) { return wrap(env, cls, H(p)); }
#define AREA(a) wrap(env, PKG "RenderArea", a)
#define CONN(c) wrap(env, PKG "Connection", c)

struct Votes {
    bool any = false, all = true;
};

// Calls name(sig) on each listener in order, with the arguments make() writes; a listener that no
// Java subclass is bound to runs its default (true for a boolean event, else `unbound`).
template <class L>
static Votes raise(const vector<sp<L>>& list, const char* name, const char* sig,
                   const std::function<void(JNIEnv*, jvalue*)>& make, bool stopOnFalse = false,
                   const std::function<void()>& unbound = nullptr) {
    Votes v;
    bool boolean = sig[strlen(sig) - 1] == 'Z';
    JNIEnv* env = jenv();
    for (auto& l : vector<sp<L>>(list)) {
        env->PushLocalFrame(32);
        jobject self = l->self ? env->NewLocalRef(l->self) : nullptr;
        bool yes = true;
        if (self) {
            jvalue a[8];
            make(env, a);
            jmethodID m = env->GetMethodID(env->GetObjectClass(self), name, sig);
            if (boolean)
                yes = env->CallBooleanMethodA(self, m, a);
            else
                env->CallVoidMethodA(self, m, a);
            if (failed(env)) yes = false;
        } else if (unbound) {
            unbound();
        }
        env->PopLocalFrame(nullptr);
        v.any = v.any || yes;
        v.all = v.all && yes;
        if (stopOnFalse && !yes) break;
    }
    return v;
}

static void metric(int type, const char* name, const char* sig, const std::function<void(JNIEnv*, jvalue*)>& make) {
    auto& s = service().settings;
    if (s && (s->monitoring->metrics & type)) raise(s->monitoring->listeners, name, sig, make);
}

static void counted(int type, const char* name, size_t n) {
    metric(type, name, "(I)V", [&](JNIEnv*, jvalue* a) { a[0].i = (jint)n; });
}

static size_t numConnections() {
    size_t n = 0;
    for (auto& c : service().clients) n += c->connections.size();
    return n;
}

// ServiceListener's private refRenderArea / unrefRenderArea, which keep areas reachable from Java.
static void refArea(const sp<RenderArea>& area, const char* method) {
    JNIEnv* env = jenv();
    jclass cls = env->FindClass(PKG "ServiceListener");
    jmethodID m = env->GetMethodID(cls, method, "(J)V");
    for (auto& l : vector<sp<ServiceListenerN>>(service().listeners)) {
        jobject self = l->self ? env->NewLocalRef(l->self) : nullptr;
        if (!self) continue;
        env->CallNonvirtualVoidMethod(self, cls, m, H(area));
        failed(env);
        env->DeleteLocalRef(self);
    }
}

// ---- sockets and WebSocket framing ----------------------------------------------------------

static void flush(Peer& p) {
    while (!p.out.empty() && !p.dead) {
        int n;
        if (p.ssl) {
            n = SSL_write(p.ssl, p.out.data(), (int)std::min(p.out.size(), (size_t)1 << 20));
            if (n <= 0) {
                int e = SSL_get_error(p.ssl, n);
                if (e != SSL_ERROR_WANT_WRITE && e != SSL_ERROR_WANT_READ) p.dead = true;
                return;
            }
        } else {
            n = (int)::send(p.fd, p.out.data(), p.out.size(), MSG_NOSIGNAL);
            if (n < 0) {
                if (errno != EAGAIN && errno != EWOULDBLOCK && errno != EINTR) p.dead = true;
                return;
            }
        }
        p.out.erase(0, n);
    }
    if (p.closing && p.out.empty()) p.dead = true;
}

static void wsSend(Peer& p, int op, const char* data, size_t n) {
    string f(1, (char)(0x80 | op));
    if (n < 126) {
        f += (char)n;
    } else if (n < 65536) {
        f += (char)126;
        f += (char)(n >> 8);
        f += (char)n;
    } else {
        f += (char)127;
        for (int i = 7; i >= 0; i--) f += (char)(n >> (8 * i));
    }
    p.out += f;
    p.out.append(data, n);
    flush(p);
}

static void wsClose(Peer& p, int code, const string& reason) {
    string body{(char)(code >> 8), (char)code};
    body += reason.substr(0, 120);
    wsSend(p, 8, body.data(), body.size());
    p.closing = true;
    flush(p);
}

static bool send(Connection* c, int op, const char* data, size_t n) {
    if (!c || !c->open || !c->peer) return false;
    wsSend(*c->peer, op, data, n);
    if (auto client = c->client.lock()) client->windowBytes += n;
    return true;
}

bool sendText(Connection* c, const string& text) { return send(c, 1, text.data(), text.size()); }
bool sendBinary(Connection* c, const vector<unsigned char>& data) { return send(c, 2, (const char*)data.data(), data.size()); }

static void ping(Connection* c) {
    auto client = c->client.lock();
    if (!client || !c->peer) return;
    client->lastPing = nowUs();
    string stamp = std::to_string(client->lastPing);
    wsSend(*c->peer, 9, stamp.data(), stamp.size());
}

// ---- clients, connections and areas ---------------------------------------------------------

sp<RenderArea> findArea(const string& id) {
    for (auto& a : service().areas)
        if (a->id == id) return a;
    return nullptr;
}

sp<RenderArea> createArea(const string& id, int width, int height, const string& gpu, bool byClient) {
    Service& s = service();
    auto a = std::make_shared<RenderArea>();
    a->id = id;
    a->width = width;
    a->height = height;
    a->gpu = gpu;
    a->byClient = byClient;
    s.areas.push_back(a);
    counted(M_AREAS, "onChangedNumRenderAreas", s.areas.size());
    raise(s.listeners, "onInstantiatedRenderArea", "(" RA ")V", [&](JNIEnv* env, jvalue* v) { v[0].l = AREA(a); });
    refArea(a, "refRenderArea");
    return a;
}

static void dispose(const sp<RenderArea>& a) {
    Service& s = service();
    if (a->disposed) return;
    raise(s.listeners, "onDisposingRenderArea", "(" RA ")V", [&](JNIEnv* env, jvalue* v) { v[0].l = AREA(a); });
    a->disposed = true;
    s.areas.erase(std::remove(s.areas.begin(), s.areas.end(), a), s.areas.end());
    for (auto& l : a->listeners) l->unreg();
    a->listeners.clear();
    counted(M_AREAS, "onChangedNumRenderAreas", s.areas.size());
    raise(s.listeners, "onDisposedRenderArea", "(" STR ")V", [&](JNIEnv* env, jvalue* v) { v[0].l = jstr(env, ""); });
    refArea(a, "unrefRenderArea");
}

void resizeArea(RenderArea* a, int width, int height) {
    a->width = width;
    a->height = height;
    a->dirty = true;
    raise(a->listeners, "onResize", "(" RA "II)V", [&](JNIEnv* env, jvalue* v) {
        v[0].l = AREA(a->shared_from_this());
        v[1].i = width;
        v[2].i = height;
    });
}

static void removeClientIfIdle(const sp<Client>& client) {
    Service& s = service();
    if (!client->connections.empty()) return;
    auto it = std::find(s.clients.begin(), s.clients.end(), client);
    if (it == s.clients.end()) return;
    s.clients.erase(it);
    counted(M_CLIENTS, "onChangedNumClients", s.clients.size());
    raise(s.listeners, "onDisconnectedClient", "(" STR ")V", [&](JNIEnv* env, jvalue* v) { v[0].l = jstr(env, ""); });
}

void closeConnection(const sp<Connection>& c, const string& reason, bool byClient) {
    if (!c || !c->open) return;
    c->open = false;
    if (c->peer) {
        if (!byClient) wsClose(*c->peer, 1000, reason);
        c->peer->closing = true;
        c->peer->conn.reset();
        c->peer.reset();
    }
    auto area = c->area.lock();
    auto client = c->client.lock();
    if (area) area->connections.erase(std::remove(area->connections.begin(), area->connections.end(), c), area->connections.end());
    if (client) client->connections.erase(std::remove(client->connections.begin(), client->connections.end(), c), client->connections.end());
    counted(M_CONNECTIONS, "onChangedNumConnections", numConnections());
    if (area)
        raise(area->listeners, "onClosedConnection", "(" RA STR "Z)V", [&](JNIEnv* env, jvalue* v) {
            v[0].l = AREA(area);
            v[1].l = jstr(env, reason);
            v[2].z = byClient;
        });
    if (client) removeClientIfIdle(client);
    if (area && area->byClient && area->connections.empty()) dispose(area);
}

void closeAndDispose(const sp<RenderArea>& area) {
    for (auto c : vector<sp<Connection>>(area->connections)) closeConnection(c, "render area disposed", false);
    dispose(area);
}

static void requestedSize(const sp<RenderArea>& a, const sp<Connection>& c, int width, int height) {
    raise(a->listeners, "onRequestedSize", "(" RA CO "II)V", [&](JNIEnv* env, jvalue* v) {
        v[0].l = AREA(a);
        v[1].l = CONN(c);
        v[2].i = width;
        v[3].i = height;
    }, false, [&] { resizeArea(a.get(), width, height); });
}

static string urlDecode(const string& s) {
    string r;
    for (size_t i = 0; i < s.size(); i++) {
        if (s[i] == '+') {
            r += ' ';
        } else if (s[i] == '%' && i + 2 < s.size() && isxdigit((unsigned char)s[i + 1]) && isxdigit((unsigned char)s[i + 2])) {
            r += (char)std::stoi(s.substr(i + 1, 2), nullptr, 16);
            i += 2;
        } else {
            r += s[i];
        }
    }
    return r;
}

static void refuse(const sp<Peer>& p, const sp<Client>& client, const string& reason) {
    wsClose(*p, 1008, reason);
    removeClientIfIdle(client);
}

// A WebSocket to /<renderAreaId>?<parameters>: the client, its area, then the connection.
static void connectClient(const sp<Peer>& p, const string& target) {
    Service& s = service();
    size_t q = target.find('?');
    string areaId = urlDecode(target.substr(1, q == string::npos ? string::npos : q - 1));
    auto params = std::make_shared<Params>();
    if (q != string::npos) {
        std::istringstream query(target.substr(q + 1));
        for (string item; std::getline(query, item, '&');) {
            if (item.empty()) continue;
            size_t eq = item.find('=');
            params->kv.emplace_back(urlDecode(item.substr(0, eq)), eq == string::npos ? string() : urlDecode(item.substr(eq + 1)));
        }
    }
    auto number = [&](const char* key) { const string* v = params->get(key); return v ? atoi(v->c_str()) : 0; };
    int width = number("width"), height = number("height");

    sp<Client> client;
    if (const string* id = params->get("clientId"))
        for (auto& c : s.clients)
            if (c->id == *id) client = c;
    if (!client) {
        client = std::make_shared<Client>();
        client->id = "client" + std::to_string(++s.counter);
        if (const string* v = params->get("environment")) client->environment = *v;
        if (const string* v = params->get("applicationName")) client->applicationName = *v;
        const string* enc = params->get("encoders");
        std::istringstream names(enc ? *enc : "JPEG,PNG");
        for (string name; std::getline(names, name, ',');)
            for (int e = ENC_JPEG; e <= ENC_VP9_VPX; e++)
                if (name == ENCODER_NAMES[e]) client->encoders |= 1 << e;
        client->windowStart = nowUs();
        s.clients.push_back(client);
        counted(M_CLIENTS, "onChangedNumClients", s.clients.size());
        raise(s.listeners, "onConnectedClient", "(" STR NP ")V", [&](JNIEnv* env, jvalue* v) {
            v[0].l = jstr(env, "");
            v[1].l = wrap(env, PKG "NetworkPerformance", client->perf);
        });
        raise(s.listeners, "onInitializedClient", "(" CL NP ")V", [&](JNIEnv* env, jvalue* v) {
            v[0].l = wrap(env, PKG "Client", client);
            v[1].l = wrap(env, PKG "NetworkPerformance", client->perf);
        });
        if (s.settings && s.settings->extensions)
            raise(s.listeners, "onMissingLicense", "(" STR CP ")V", [&](JNIEnv* env, jvalue* v) {
                v[0].l = jstr(env, "");
                v[1].l = wrap(env, PKG "ConnectionParameters", params);
            });
    }

    auto area = findArea(areaId);
    if (!area) {
        JNIEnv* env = jenv();
        env->PushLocalFrame(8);
        jintArray size = env->NewIntArray(2);
        jint wh[2] = {width > 0 ? width : 640, height > 0 ? height : 480};
        env->SetIntArrayRegion(size, 0, 2, wh);
        auto hardware = std::make_shared<Hardware>();
        bool accepted = raise(s.listeners, "onPendingCreateRenderArea", "(" STR "[IL" PKG "RenderAreaHardware;" CL CP ")Z",
                              [&](JNIEnv* env, jvalue* v) {
                                  v[0].l = jstr(env, "");
                                  v[1].l = size;
                                  v[2].l = wrap(env, PKG "RenderAreaHardware", hardware);
                                  v[3].l = wrap(env, PKG "Client", client);
                                  v[4].l = wrap(env, PKG "ConnectionParameters", params);
                              }, true).all;
        env->GetIntArrayRegion(size, 0, 2, wh);
        env->PopLocalFrame(nullptr);
        if (!accepted) return refuse(p, client, "render area creation refused");
        area = createArea(areaId, wh[0], wh[1], hardware->gpu, true);
    } else if (std::any_of(area->connections.begin(), area->connections.end(),
                           [&](auto& c) { return c->client.lock() != client; })) {
        bool accepted = raise(s.listeners, "onPendingShareRenderArea", "(" RA CL CP ")Z", [&](JNIEnv* env, jvalue* v) {
            v[0].l = AREA(area);
            v[1].l = wrap(env, PKG "Client", client);
            v[2].l = wrap(env, PKG "ConnectionParameters", params);
        }, true).all;
        if (!accepted) return refuse(p, client, "render area sharing refused");
    }

    auto c = std::make_shared<Connection>();
    c->id = "connection" + std::to_string(++s.counter);
    c->peer = p;
    c->client = client;
    c->area = area;
    c->params = params;
    c->settings->encoders->clientMask = client->encoders;
    c->requestedWidth = width;
    c->requestedHeight = height;
    c->lastHeard = nowUs();
    p->conn = c;
    area->connections.push_back(c);
    client->connections.push_back(c);
    counted(M_CONNECTIONS, "onChangedNumConnections", numConnections());
    ping(c.get());

    auto encoders = [&](JNIEnv* env, jvalue* v) {
        v[0].l = AREA(area);
        v[1].l = CONN(c);
        v[2].l = wrap(env, PKG "FrameEncoders", c->settings->encoders);
    };
    raise(area->listeners, "onOpenedConnection", "(" RA CO FE ")V", encoders);
    if (!c->open) return;
    Encoders& e = *c->settings->encoders;
    if (e.status(e.still) != ST_SUPPORTED || e.status(e.interactive) != ST_SUPPORTED) {
        raise(area->listeners, "onRefusedEncoder", "(" RA CO FE ")V", encoders);
        return closeConnection(c, "refused encoder", false);
    }
    c->initialized = true;
    raise(area->listeners, "onInitializedConnection", "(" RA CO FE ")V", encoders);
    if (c->open && (params->get("width") || params->get("height"))) requestedSize(area, c, width, height);
    area->dirty = true;
}

// ---- client messages and input --------------------------------------------------------------

static jobject enumNamed(JNIEnv* env, const char* cls, const string& name) {
    jclass c = env->FindClass(cls);
    string sig = string("(" STR ")L") + cls + ";";
    jobject r = env->CallStaticObjectMethod(c, env->GetStaticMethodID(c, "valueOf", sig.c_str()), jstr(env, name));
    if (!env->ExceptionCheck()) return r;
    env->ExceptionClear();  // not a constant name: the event is ignored
    return nullptr;
}

static void inputEvent(const sp<Connection>& c, const sp<RenderArea>& a, const string& line) {
    std::istringstream in(line);
    string kind, name;
    int x = 0, y = 0;
    in >> kind >> x >> y;
    if (kind == "resize") {
        c->requestedWidth = x;
        c->requestedHeight = y;
        return requestedSize(a, c, x, y);
    }
    if (kind == "decoded")
        return metric(M_DECODING, "onMeasuredDecodingTime", "(I" CO ")V", [&](JNIEnv* env, jvalue* v) {
            v[0].i = x;
            v[1].l = CONN(c);
        });
    static const char* const names[][2] = {
        {"mousedown", "onMouseDown"}, {"mouseup", "onMouseUp"}, {"dblclick", "onMouseDoubleClick"},
        {"keydown", "onKeyDown"}, {"keyup", "onKeyUp"}, {"mousemove", "onMouseMove"},
        {"mouseenter", "onMouseEnter"}, {"mouseleave", "onMouseLeave"}, {"wheel", "onMouseWheel"},
        {"touchstart", "onTouchStart"}, {"touchmove", "onTouchMove"}, {"touchend", "onTouchEnd"}};
    int i = 0;
    while (i < 12 && kind != names[i][0]) i++;
    if (i == 12) return;
    const char* enumClass = i < 3 ? "com/calnedor/inventor/events/SoMouseButtonEvent$Buttons"
                          : i < 5 ? "com/calnedor/inventor/events/SoKeyboardEvent$Keys" : nullptr;
    string sig = "(" RA CO "II";
    sig += enumClass ? string("L") + enumClass + ";)Z" : i < 8 ? ")Z" : "I)Z";
    int number = 0;
    if (enumClass) {
        in >> name;
        JNIEnv* env = jenv();
        env->PushLocalFrame(4);
        bool known = enumNamed(env, enumClass, name) != nullptr;
        env->PopLocalFrame(nullptr);
        if (!known) return;
    } else {
        in >> number;
    }
    Votes v = raise(a->listeners, names[i][1], sig.c_str(), [&](JNIEnv* env, jvalue* v) {
        v[0].l = AREA(a);
        v[1].l = CONN(c);
        v[2].i = x;
        v[3].i = y;
        if (enumClass)
            v[4].l = enumNamed(env, enumClass, name);
        else
            v[4].i = number;
    });
    if (v.any) {
        a->dirty = a->interactive = a->stillPending = true;
        a->lastInput = nowUs();
    }
}

static jobject byteList(JNIEnv* env, const string& data) {
    jclass list = env->FindClass("java/util/ArrayList"), byte = env->FindClass("java/lang/Byte");
    jobject r = env->NewObject(list, env->GetMethodID(list, "<init>", "(I)V"), (jint)data.size());
    jmethodID add = env->GetMethodID(list, "add", "(Ljava/lang/Object;)Z");
    jmethodID box = env->GetStaticMethodID(byte, "valueOf", "(B)Ljava/lang/Byte;");
    for (char ch : data) {
        jobject b = env->CallStaticObjectMethod(byte, box, (jbyte)ch);
        if (failed(env)) break;
        env->CallBooleanMethod(r, add, b);
        if (failed(env)) break;
        env->DeleteLocalRef(b);
    }
    return r;
}

static void message(const sp<Peer>& p, int op, const string& data) {
    auto c = p->conn.lock();
    if (c) c->lastHeard = nowUs();
    if (op == 8) {
        if (!p->closing) wsClose(*p, data.size() >= 2 ? ((unsigned char)data[0] << 8 | (unsigned char)data[1]) : 1000, "");
        p->closing = true;
        if (c) closeConnection(c, data.size() > 2 ? data.substr(2) : string("closed by client"), true);
    } else if (op == 9) {
        wsSend(*p, 10, data.data(), data.size());
    } else if (op == 10) {
        auto client = c ? c->client.lock() : nullptr;
        if (!client) return;
        client->perf->latency = (int)std::max<int64_t>(1, nowUs() - atoll(data.c_str()));
        metric(M_LATENCY, "onMeasuredNetworkLatency", "(I" CL ")V", [&](JNIEnv* env, jvalue* v) {
            v[0].i = client->perf->latency;
            v[1].l = wrap(env, PKG "Client", client);
        });
    } else if (c && c->open) {
        auto a = c->area.lock();
        if (!a) return;
        if (op == 1 && data.compare(0, 6, "event ") == 0) return inputEvent(c, a, data.substr(6));
        raise(a->listeners, "onReceivedMessage", op == 1 ? "(" RA CO STR ")V" : "(" RA CO "Ljava/util/Collection;)V",
              [&](JNIEnv* env, jvalue* v) {
                  v[0].l = AREA(a);
                  v[1].l = CONN(c);
                  v[2].l = op == 1 ? jstr(env, data) : byteList(env, data);
              });
    }
}

static void readFrames(const sp<Peer>& p) {
    string& in = p->in;
    while (in.size() >= 2 && !p->dead) {
        const unsigned char* b = (const unsigned char*)in.data();
        bool fin = b[0] & 0x80, masked = b[1] & 0x80;
        int op = b[0] & 0x0f;
        uint64_t n = b[1] & 0x7f;
        size_t head = 2;
        if (n >= 126) {
            size_t extra = n == 126 ? 2 : 8;
            if (in.size() < 2 + extra) return;
            n = 0;
            for (size_t i = 0; i < extra; i++) n = n << 8 | b[2 + i];
            head += extra;
        }
        size_t maskAt = head;
        if (masked) head += 4;
        if (in.size() < head + n) return;
        string data = in.substr(head, n);
        if (masked)
            for (size_t i = 0; i < n; i++) data[i] ^= in[maskAt + i % 4];
        in.erase(0, head + n);
        if (op >= 8) {
            message(p, op, data);
        } else {
            if (op) p->messageOp = op;
            p->message += data;
            if (fin) {
                string whole;
                whole.swap(p->message);
                message(p, p->messageOp, whole);
            }
        }
    }
}

// ---- HTTP -----------------------------------------------------------------------------------

static void respond(const sp<Peer>& p, const sp<HttpRequest>& req) {
    HttpResponse chosen;
    bool found = false, any = false;
    JNIEnv* env = jenv();
    for (auto& l : vector<sp<ServiceListenerN>>(service().listeners)) {
        env->PushLocalFrame(16);
        jobject self = l->self ? env->NewLocalRef(l->self) : nullptr;
        if (self) {
            jmethodID m = env->GetMethodID(env->GetObjectClass(self), "onHTTPRequest",
                                           "(L" PKG "HTTPRequest;)L" PKG "HTTPResponse;");
            jobject r = env->CallObjectMethod(self, m, wrap(env, PKG "HTTPRequest", req));
            if (!failed(env) && r) {
                jobject h = env->CallObjectMethod(r, env->GetMethodID(env->GetObjectClass(r), "getNativeResourceHandle", "()Ljava/lang/Long;"));
                jlong handle = failed(env) ? 0 : env->CallLongMethod(h, env->GetMethodID(env->FindClass("java/lang/Long"), "longValue", "()J"));
                if (!failed(env) && handle && (!any || ((HttpResponse*)handle)->status != 404)) {
                    chosen = *(HttpResponse*)handle;
                    found = chosen.status != 404;
                    any = true;
                }
            }
        }
        env->PopLocalFrame(nullptr);
        if (found) break;
    }
    if (!any) {
        chosen.status = 404;
        chosen.reason = reasonPhrase(404);
    }
    string out = "HTTP/" + std::to_string(chosen.major) + "." + std::to_string(chosen.minor) + " " +
                 std::to_string(chosen.status) + " " + (chosen.reason.empty() ? reasonPhrase(chosen.status) : chosen.reason) + "\r\n";
    for (auto& h : chosen.headers.items)
        if (!sameText(h.first, "Content-Length") && !sameText(h.first, "Connection")) out += h.first + ": " + h.second + "\r\n";
    if (!chosen.contentType.empty() && !chosen.headers.first("Content-Type")) out += "Content-Type: " + chosen.contentType + "\r\n";
    out += "Content-Length: " + std::to_string(chosen.body.size()) + "\r\nConnection: close\r\n\r\n" + chosen.body;
    p->out += out;
    p->closing = true;
    flush(*p);
}

static void readHttp(const sp<Peer>& p) {
    size_t end = p->in.find("\r\n\r\n");
    if (end == string::npos) {
        if (p->in.size() > 65536) p->dead = true;
        return;
    }
    auto req = std::make_shared<HttpRequest>();
    std::istringstream head(p->in.substr(0, end));
    string line, version;
    std::getline(head, line);
    std::istringstream(line) >> req->method >> req->target >> version;
    if (sscanf(version.c_str(), "HTTP/%d.%d", &req->major, &req->minor) != 2) req->major = 1, req->minor = 0;
    while (std::getline(head, line)) {
        if (!line.empty() && line.back() == '\r') line.pop_back();
        size_t colon = line.find(':');
        if (colon == string::npos) continue;
        size_t v = line.find_first_not_of(' ', colon + 1);
        req->headers.items.emplace_back(line.substr(0, colon), v == string::npos ? string() : line.substr(v));
    }
    const string* length = req->headers.first("Content-Length");
    size_t total = end + 4 + (length ? std::stoul("0" + *length) : 0);
    if (p->in.size() < total) return;
    p->in.erase(0, total);
    if (const string* host = req->headers.first("Host")) req->host = *host;
    req->uri.parse(req->target);
    const string* upgrade = req->headers.first("Upgrade");
    const string* key = req->headers.first("Sec-WebSocket-Key");
    if (!upgrade || !sameText(*upgrade, "websocket") || !key) return respond(p, req);

    string accept = *key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    unsigned char digest[SHA_DIGEST_LENGTH], encoded[64];
    SHA1((const unsigned char*)accept.data(), accept.size(), digest);
    EVP_EncodeBlock(encoded, digest, SHA_DIGEST_LENGTH);
    p->out += "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " +
              string((char*)encoded) + "\r\n\r\n";
    p->ws = true;
    flush(*p);
    connectClient(p, req->target);
}

static void readPeer(const sp<Peer>& p) {
    if (!p->handshaken) {
        int r = SSL_accept(p->ssl);
        if (r != 1) {
            int e = SSL_get_error(p->ssl, r);
            if (e != SSL_ERROR_WANT_READ && e != SSL_ERROR_WANT_WRITE) p->dead = true;
            ERR_clear_error();
            return;
        }
        p->handshaken = true;
    }
    char buf[65536];
    for (;;) {
        int n;
        if (p->ssl) {
            n = SSL_read(p->ssl, buf, sizeof buf);
            if (n <= 0) {
                int e = SSL_get_error(p->ssl, n);
                if (e != SSL_ERROR_WANT_READ && e != SSL_ERROR_WANT_WRITE) p->dead = true;
                ERR_clear_error();
                break;
            }
        } else {
            n = (int)recv(p->fd, buf, sizeof buf, 0);
            if (n < 0 && errno == EINTR) continue;
            if (n <= 0) {
                if (n == 0 || (errno != EAGAIN && errno != EWOULDBLOCK)) p->dead = true;
                break;
            }
        }
        p->in.append(buf, n);
    }
    if (!p->ws && !p->closing) readHttp(p);
    if (p->ws) readFrames(p);
}

// ---- frames ---------------------------------------------------------------------------------

static void render(const sp<RenderArea>& a) {
    a->dirty = false;
    int64_t start = nowUs();
    JNIEnv* env = jenv();
    for (auto& l : vector<sp<AreaListenerN>>(a->listeners)) {
        env->PushLocalFrame(16);
        jobject self = l->self ? env->NewLocalRef(l->self) : nullptr;
        bool skip = false, propagate = true;
        if (self) {
            jmethodID m = env->GetMethodID(env->GetObjectClass(self), "onPreRender", "(" RA "ZZ)[Z");
            jbooleanArray r = (jbooleanArray)env->CallObjectMethod(self, m, AREA(a), JNI_TRUE, JNI_FALSE);
            jboolean values[2] = {JNI_TRUE, JNI_FALSE};
            if (failed(env) || !r)
                skip = true;
            else
                env->GetBooleanArrayRegion(r, 0, 1, values);
            propagate = values[0];
        }
        env->PopLocalFrame(nullptr);
        if (skip) return;
        if (!propagate) break;
    }
    raise(a->listeners, "onPostRender", "(" RA ")V", [&](JNIEnv* env, jvalue* v) { v[0].l = AREA(a); });
    jint renderMs = (jint)((nowUs() - start) / 1000);
    metric(M_RENDERING, "onMeasuredRenderingTime", "(I" RA ")V", [&](JNIEnv* env, jvalue* v) {
        v[0].i = renderMs;
        v[1].l = AREA(a);
    });
    for (auto& c : a->connections)
        if (c->open && c->initialized) c->due = true;
}

// Sends the due frame of a connection once its frame rate and its client's bandwidth allow it.
static void sendFrame(const sp<RenderArea>& a, const sp<Connection>& c) {
    auto client = c->client.lock();
    ConnSettings& cs = *c->settings;
    cs.policy->update(c.get());
    int fps = cs.capped(cs.policy->fps);
    int64_t now = nowUs();
    if (!client || now - c->lastSend < 1000000 / std::max(fps, 1)) return;
    if (client->settings->bandwidth > 0 && client->windowBytes * 8 >= client->settings->bandwidth) return;
    c->due = false;
    c->lastSend = now;

    auto img = std::make_shared<Image>();
    JNIEnv* env = jenv();
    bool claimed = false;
    for (auto& l : vector<sp<AreaListenerN>>(a->listeners)) {
        env->PushLocalFrame(16);
        jobject self = l->self ? env->NewLocalRef(l->self) : nullptr;
        if (self) {
            jmethodID m = env->GetMethodID(env->GetObjectClass(self), "onRequestedFrame", "(" RA CO "L" IMAGE_CLASS ";)Z");
            claimed = env->CallBooleanMethod(self, m, AREA(a), CONN(c), wrap(env, IMAGE_CLASS, (jlong)img.get()));
            claimed = !failed(env) && claimed && img->width > 0;
        }
        env->PopLocalFrame(nullptr);
        if (claimed) break;
    }
    if (!claimed) {
        img->width = a->width;
        img->height = a->height;
        img->rgb.assign((size_t)std::max(a->width, 0) * std::max(a->height, 0) * 3, 0);
    }
    bool interactive = a->interactive;
    int encoder = interactive ? cs.encoders->interactive : cs.encoders->still;
    int64_t start = nowUs();
    auto data = encoder == ENC_JPEG ? encodeJpeg(*img, (int)(cs.policy->quality * 100)) : encodePng(*img);
    if (data.empty()) return;
    jint encodeUs = (jint)(nowUs() - start);
    metric(M_ENCODING, "onMeasuredEncodingTime", "(I" CO ")V", [&](JNIEnv* env, jvalue* v) {
        v[0].i = encodeUs;
        v[1].l = CONN(c);
    });

    string payload = a->frameMessage;
    bool given = false;
    for (auto& l : vector<sp<AreaListenerN>>(a->listeners)) {
        env->PushLocalFrame(16);
        jobject self = l->self ? env->NewLocalRef(l->self) : nullptr;
        if (self) {
            jmethodID m = env->GetMethodID(env->GetObjectClass(self), "onSendingFrame", "(" RA CO ")" STR);
            jstring s = (jstring)env->CallObjectMethod(self, m, AREA(a), CONN(c));
            if (!failed(env) && s && !given) {
                payload = str(env, s);
                given = true;
            }
        }
        env->PopLocalFrame(nullptr);
    }
    auto f = std::make_shared<Frame>();
    f->id = c->nextFrameId++;
    f->size = (long long)data.size();
    f->format = encoder == ENC_JPEG ? FMT_JPEG : FMT_PNG;
    f->lossless = encoder != ENC_JPEG;
    f->interactive = interactive;
    f->message = payload;
    c->last = f;
    string line = "frame " + std::to_string(f->id) + (encoder == ENC_JPEG ? " JPEG " : " PNG ") +
                  std::to_string(img->width) + " " + std::to_string(img->height) + (payload.empty() ? "" : " " + payload);
    sendText(c.get(), line);
    sendBinary(c.get(), data);
}

// Bandwidth windows, calibration pings and keep-alive time-outs.
static void timers() {
    int64_t now = nowUs();
    for (auto client : vector<sp<Client>>(service().clients)) {
        if (now - client->windowStart >= 1000000) {
            client->perf->bandwidth = (int)std::min<int64_t>(client->windowBytes * 8 * 1000000 / (now - client->windowStart), INT32_MAX);
            client->windowBytes = 0;
            client->windowStart = now;
        }
        if (client->perf->calibration && !client->connections.empty() &&
            now - client->lastPing >= (int64_t)client->perf->maxCalibration * 1000)
            ping(client->connections[0].get());
        for (auto c : vector<sp<Connection>>(client->connections))
            if (c->settings->keepAlive > 0 && now - c->lastHeard > (int64_t)c->settings->keepAlive * 1000000)
                closeConnection(c, "keep-alive time-out", false);
    }
}

// ---- the service ----------------------------------------------------------------------------

static int passphrase(char* buf, int size, int, void*) {
    string pass;
    JNIEnv* env = jenv();
    for (auto& l : vector<sp<ServiceListenerN>>(service().listeners)) {
        jobject self = l->self ? env->NewLocalRef(l->self) : nullptr;
        if (!self) continue;
        jmethodID m = env->GetMethodID(env->GetObjectClass(self), "onRequestedPrivateKeyPassphrase", "()" STR);
        jstring s = (jstring)env->CallObjectMethod(self, m);
        if (!failed(env)) pass = str(env, s);
        env->DeleteLocalRef(self);
        if (!pass.empty()) break;
    }
    int n = (int)std::min<size_t>(pass.size(), size);
    memcpy(buf, pass.data(), n);
    return n;
}

bool openService(const sp<Settings>& settings) {
    Service& s = service();
    if (s.fd >= 0) return false;
    SSL_CTX* tls = nullptr;
    if (settings->secure) {
        tls = SSL_CTX_new(TLS_server_method());
        SSL_CTX_set_default_passwd_cb(tls, passphrase);
        const long off[] = {0, SSL_OP_NO_SSLv3, SSL_OP_NO_TLSv1, SSL_OP_NO_TLSv1_1, SSL_OP_NO_TLSv1_2, SSL_OP_NO_TLSv1_3};
        for (int bit = 1; bit < 6; bit++)
            if (!(settings->protocols & (1 << bit))) SSL_CTX_set_options(tls, off[bit]);
        bool ok = SSL_CTX_use_certificate_chain_file(tls, settings->cert.c_str()) == 1 &&
                  SSL_CTX_use_PrivateKey_file(tls, settings->key.c_str(), SSL_FILETYPE_PEM) == 1 &&
                  SSL_CTX_check_private_key(tls) == 1;
        ERR_clear_error();
        if (!ok) {
            SSL_CTX_free(tls);
            return false;
        }
    }
    addrinfo hints{}, *found = nullptr;
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    hints.ai_flags = AI_PASSIVE;
    int fd = -1;
    if (getaddrinfo(settings->ip.c_str(), std::to_string(settings->port).c_str(), &hints, &found) == 0) {
        fd = socket(found->ai_family, SOCK_STREAM | SOCK_NONBLOCK | SOCK_CLOEXEC, 0);
        int one = 1;
        setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
        if (fd >= 0 && (bind(fd, found->ai_addr, found->ai_addrlen) != 0 || listen(fd, 64) != 0)) {
            ::close(fd);
            fd = -1;
        }
        freeaddrinfo(found);
    }
    if (fd < 0) {
        if (tls) SSL_CTX_free(tls);
        return false;
    }
    s.fd = fd;
    s.tls = tls;
    s.settings = settings;
    return true;
}

bool closeService() {
    Service& s = service();
    if (s.fd < 0) return false;
    for (auto a : vector<sp<RenderArea>>(s.areas)) closeAndDispose(a);
    for (auto c : vector<sp<Client>>(s.clients)) removeClientIfIdle(c);
    s.peers.clear();
    ::close(s.fd);
    s.fd = -1;
    if (s.tls) SSL_CTX_free(s.tls);
    s.tls = nullptr;
    s.settings.reset();
    return true;
}

void dispatch() {
    Service& s = service();
    if (s.fd < 0) return;
    vector<sp<Peer>> peers = s.peers;
    vector<pollfd> fds{{s.fd, POLLIN, 0}};
    for (auto& p : peers) fds.push_back({p->fd, (short)(POLLIN | (p->out.empty() ? 0 : POLLOUT)), 0});
    poll(fds.data(), fds.size(), 5);
    if (fds[0].revents & POLLIN)
        for (int fd; (fd = accept4(s.fd, nullptr, nullptr, SOCK_NONBLOCK | SOCK_CLOEXEC)) >= 0;) {
            int one = 1;
            setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
            auto p = std::make_shared<Peer>();
            p->fd = fd;
            if (s.tls) {
                p->ssl = SSL_new(s.tls);
                SSL_set_fd(p->ssl, fd);
                p->handshaken = false;
            }
            s.peers.push_back(p);
        }
    for (size_t i = 0; i < peers.size() && s.fd >= 0; i++) {
        if (fds[i + 1].revents & (POLLIN | POLLHUP | POLLERR)) readPeer(peers[i]);
        if (fds[i + 1].revents & POLLOUT) flush(*peers[i]);
    }
    if (s.fd < 0) return;
    timers();
    int64_t now = nowUs();
    for (auto a : vector<sp<RenderArea>>(s.areas)) {
        if (!a->dirty && a->stillPending && now - a->lastInput > 150000) {
            a->dirty = true;
            a->interactive = a->stillPending = false;
        }
        bool ready = std::any_of(a->connections.begin(), a->connections.end(), [](auto& c) { return c->open && c->initialized; });
        if (a->dirty && ready) render(a);
        for (auto c : vector<sp<Connection>>(a->connections))
            if (c->due && c->open) sendFrame(a, c);
    }
    for (auto p : vector<sp<Peer>>(s.peers)) {
        flush(*p);
        if (!p->dead) continue;
        auto c = p->conn.lock();
        if (c) closeConnection(c, "connection lost", true);
        s.peers.erase(std::remove(s.peers.begin(), s.peers.end(), p), s.peers.end());
    }
}
