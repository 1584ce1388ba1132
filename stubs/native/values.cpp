// Stand-in for the native rendering service library: enum values and the value classes (settings,
// HTTP messages, URIs, encoders, frames, policies, hardware), over JNI.
#include "remoteviz.h"

#include <algorithm>
#include <chrono>
#include <cstring>

// ---- helpers --------------------------------------------------------------------------------

static JavaVM* vm = nullptr;

jint JNICALL JNI_OnLoad(JavaVM* javaVm, void*) {
    vm = javaVm;
    return JNI_VERSION_1_8;
}

JNIEnv* jenv() {
    JNIEnv* env = nullptr;
    vm->GetEnv((void**)&env, JNI_VERSION_1_8);
    return env;
}

string str(JNIEnv* env, jstring s) {
    if (!s) return string();
    const char* c = env->GetStringUTFChars(s, nullptr);
    string r(c);
    env->ReleaseStringUTFChars(s, c);
    return r;
}

jstring jstr(JNIEnv* env, const string& s) { return env->NewStringUTF(s.c_str()); }

vector<unsigned char> bytes(JNIEnv* env, jbyteArray a) {
    vector<unsigned char> r(a ? env->GetArrayLength(a) : 0);
    if (!r.empty()) env->GetByteArrayRegion(a, 0, (jsize)r.size(), (jbyte*)r.data());
    return r;
}

int64_t nowUs() {
    return std::chrono::duration_cast<std::chrono::microseconds>(
               std::chrono::steady_clock::now().time_since_epoch()).count();
}

bool sameText(const string& a, const string& b) {
    return a.size() == b.size() && std::equal(a.begin(), a.end(), b.begin(), [](char x, char y) {
               return tolower((unsigned char)x) == tolower((unsigned char)y);
           });
}

const string* Params::get(const string& k) const {
    for (auto& p : kv)
        if (p.first == k) return &p.second;
    return nullptr;
}

const string* Headers::first(const string& name) const {
    for (auto& p : items)
        if (sameText(p.first, name)) return &p.second;
    return nullptr;
}

// Copies the objects of a native list (an array of shared-pointer handles) into the targets.
template <class T> static void toArray(JNIEnv* env, jlong list, jlongArray targets) {
    jsize n = env->GetArrayLength(targets);
    vector<jlong> t(n);
    env->GetLongArrayRegion(targets, 0, n, t.data());
    for (jsize i = 0; i < n; i++) *P<T>(t[i]) = **((sp<T>*)list + i);
}

// ---- ServiceSettings ------------------------------------------------------------------------

ENUMV(ServiceSettings_00024SecurityProtocols, getSSLv2Native, 1)
ENUMV(ServiceSettings_00024SecurityProtocols, getSSLv3Native, 2)
ENUMV(ServiceSettings_00024SecurityProtocols, getTLSv1Native, 4)
ENUMV(ServiceSettings_00024SecurityProtocols, getTLSv11Native, 8)
ENUMV(ServiceSettings_00024SecurityProtocols, getTLSv12Native, 16)
ENUMV(ServiceSettings_00024SecurityProtocols, getTLSv13Native, 32)
#define EXT(name, bit) ENUMV(ServiceSettings_00024Extensions, get##name##Native, 1 << bit)
EXT(VOLUMEVIZ, 0) EXT(VOLUMEVIZLDM, 1) EXT(MESHVIZ, 2) EXT(MESHVIZXLM, 3) EXT(HARDCOPY, 4)
EXT(CATIA5READER, 5) EXT(CATIA6READER, 6) EXT(DWGREADER, 7) EXT(IGESREADER, 8) EXT(JTREADER, 9)
EXT(PROEREADER, 10) EXT(SOLIDEDGEREADER, 11) EXT(STEPREADER, 12) EXT(SOLIDWORKSREADER, 13)
EXT(UGREADER, 14) EXT(VDAREADER, 15) EXT(XMTREADER, 16)
ENUMV(ServiceSettings_00024RunModes, getINVENTORSERVICENative, 0)
ENUMV(ServiceSettings_00024RunModes, getINVENTORAPPLICATIONNative, 1)
ENUMV(ServiceSettings_00024RunModes, getINDEPENDENTSERVICENative, 2)

SP_HANDLE(ServiceSettings, Settings)
FN(jlong, ServiceSettings, ctorImpl)) { return H(std::make_shared<Settings>()); }
FN(jlong, ServiceSettings, ctorImpl1), jlong src) {
    auto s = std::make_shared<Settings>();
    if (src) s->assign(*P<Settings>(src));
    return H(s);
}
FN(jstring, ServiceSettings, getPrivateKeyFileImpl), jlong h) { return jstr(env, P<Settings>(h)->key); }
FN(jstring, ServiceSettings, getPublicCertificateFileImpl), jlong h) { return jstr(env, P<Settings>(h)->cert); }
FN(jint, ServiceSettings, getEnabledSecurityProtocolsImpl), jlong h) { return P<Settings>(h)->protocols; }
FN(jstring, ServiceSettings, getIPImpl), jlong h) { return jstr(env, P<Settings>(h)->ip); }
FN(jstring, ServiceSettings, getHostnameImpl), jlong h) { return jstr(env, P<Settings>(h)->ip); }
FN(jboolean, ServiceSettings, isSecureConnectionImpl), jlong h) { return P<Settings>(h)->secure; }
FN(jint, ServiceSettings, getPortImpl), jlong h) { return P<Settings>(h)->port; }
FN(jint, ServiceSettings, getRunModeImpl), jlong h) { return P<Settings>(h)->runMode; }
FN(jint, ServiceSettings, getOivUsedExtensionsImpl), jlong h) { return P<Settings>(h)->extensions; }
FN(jlong, ServiceSettings, getMonitoringImpl), jlong h) { return H(P<Settings>(h)->monitoring); }
FN(void, ServiceSettings, setPortImpl), jlong h, jint v) { P<Settings>(h)->port = v; }
FN(void, ServiceSettings, setRunModeImpl), jlong h, jint v) { P<Settings>(h)->runMode = v; }
FN(void, ServiceSettings, setOivUsedExtensionsImpl), jlong h, jint v) { P<Settings>(h)->extensions = v; }
FN(void, ServiceSettings, setIPImpl), jlong h, jstring v) { P<Settings>(h)->ip = str(env, v); }
FN(void, ServiceSettings, enableSecureConnectionImpl), jlong h, jstring key, jstring cert, jint protocols) {
    Settings* s = P<Settings>(h);
    s->secure = true;
    s->key = str(env, key);
    s->cert = str(env, cert);
    s->protocols = protocols;
}
FN(void, ServiceSettings, enableSecureConnectionImpl2), jlong h, jstring key, jstring cert, jint protocol) {
    Java_com_calnedor_remoteviz_rendering_ServiceSettings_enableSecureConnectionImpl(env, nullptr, h, key, cert, protocol);
}
FN(void, ServiceSettings, setValueImpl), jlong h, jlong v) { P<Settings>(h)->assign(*P<Settings>(v)); }
FN(void, ServiceSettings, toArrayImpl), jlong list, jlongArray targets) { toArray<Settings>(env, list, targets); }

// ---- RenderAreaHardware ---------------------------------------------------------------------

SP_HANDLE(RenderAreaHardware, Hardware)
FN(jlong, RenderAreaHardware, ctorImpl)) { return H(std::make_shared<Hardware>()); }
FN(jlong, RenderAreaHardware, ctorImpl1), jlong src) {
    return H(src ? std::make_shared<Hardware>(*P<Hardware>(src)) : std::make_shared<Hardware>());
}
FN(void, RenderAreaHardware, setValueImpl), jlong h, jlong v) { *P<Hardware>(h) = *P<Hardware>(v); }
FN(void, RenderAreaHardware, setGpuImpl), jlong h, jstring gpu) { P<Hardware>(h)->gpu = str(env, gpu); }
FN(void, RenderAreaHardware, toArrayImpl), jlong list, jlongArray targets) { toArray<Hardware>(env, list, targets); }

// ---- Uri ------------------------------------------------------------------------------------

void Uri::parse(const string& text) {
    *this = Uri();
    string s = text.substr(0, text.find('#'));
    size_t colon = s.find(':');
    if (colon != string::npos && colon > 0 && isalpha((unsigned char)s[0]) &&
        s.find_first_not_of("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+.-") == colon) {
        scheme = s.substr(0, colon);
        s = s.substr(colon + 1);
    }
    if (s.compare(0, 2, "//") == 0) {
        size_t end = s.find_first_of("/?", 2);
        authority = s.substr(2, end == string::npos ? string::npos : end - 2);
        s = end == string::npos ? string() : s.substr(end);
        size_t at = authority.rfind('@'), start = at == string::npos ? 0 : at + 1;
        size_t p = authority.rfind(':');
        if (p != string::npos && p >= start && authority.find(']', p) == string::npos) port = authority.substr(p + 1);
    }
    size_t q = s.find('?');
    path = s.substr(0, q);
    if (q != string::npos) query = s.substr(q + 1);
}

RAW_HANDLE(Uri, Uri)
FN(jlong, Uri, ctorImpl), jstring text) {
    Uri* u = new Uri();
    u->parse(str(env, text));
    return (jlong)u;
}
FN(jlong, Uri, ctorImpl1), jlong src) { return (jlong)(src ? new Uri(*(Uri*)src) : new Uri()); }
FN(jstring, Uri, getSchemeImpl), jlong h) { return jstr(env, ((Uri*)h)->scheme); }
FN(jstring, Uri, getAuthorityImpl), jlong h) { return jstr(env, ((Uri*)h)->authority); }
FN(jstring, Uri, getPortImpl), jlong h) { return jstr(env, ((Uri*)h)->port); }
FN(jstring, Uri, getPathImpl), jlong h) { return jstr(env, ((Uri*)h)->path); }
FN(jstring, Uri, getQueryImpl), jlong h) { return jstr(env, ((Uri*)h)->query); }
FN(jstring, Uri, getPathAndQueryImpl), jlong h) {
    Uri* u = (Uri*)h;
    return jstr(env, u->query.empty() ? u->path : u->path + "?" + u->query);
}
FN(jboolean, Uri, isAbsoluteImpl), jlong h) { return !((Uri*)h)->scheme.empty(); }

// ---- HTTPHeaders ----------------------------------------------------------------------------

RAW_HANDLE(HTTPHeaders, Headers)
FN(jlong, HTTPHeaders, ctorImpl)) { return (jlong) new Headers(); }
FN(jlong, HTTPHeaders, ctorImpl1), jlong src) { return (jlong)(src ? new Headers(*(Headers*)src) : new Headers()); }
FN(void, HTTPHeaders, addImpl), jlong h, jstring name, jstring value) {
    ((Headers*)h)->items.emplace_back(str(env, name), str(env, value));
}
FN(void, HTTPHeaders, removeImpl), jlong h, jstring name) {
    string n = str(env, name);
    auto& v = ((Headers*)h)->items;
    v.erase(std::remove_if(v.begin(), v.end(), [&](auto& p) { return sameText(p.first, n); }), v.end());
}
FN(jlong, HTTPHeaders, countImpl), jlong h) { return (jlong)((Headers*)h)->items.size(); }
FN(void, HTTPHeaders, clearImpl), jlong h) { ((Headers*)h)->items.clear(); }
FN(jboolean, HTTPHeaders, existsImpl), jlong h, jstring name) { return ((Headers*)h)->first(str(env, name)) != nullptr; }
// All the values of the name, joined by ", " as HTTP folds repeated headers; null when absent.
FN(jstring, HTTPHeaders, getValueImpl), jlong h, jstring name) {
    string n = str(env, name), joined;
    bool found = false;
    for (auto& p : ((Headers*)h)->items)
        if (sameText(p.first, n)) {
            joined += (found ? ", " : "") + p.second;
            found = true;
        }
    return found ? jstr(env, joined) : nullptr;
}
FN(jstring, HTTPHeaders, getNameAtImpl), jlong h, jlong i) {
    auto& v = ((Headers*)h)->items;
    return i >= 0 && i < (jlong)v.size() ? jstr(env, v[i].first) : nullptr;
}

// ---- HTTPRequest ----------------------------------------------------------------------------

static jlong newRequest(JNIEnv* env, jstring host, jstring path, jint major, jint minor, jlong headers) {
    auto r = std::make_shared<HttpRequest>();
    r->host = str(env, host);
    r->target = str(env, path);
    r->uri.parse(r->target);
    r->major = major;
    r->minor = minor;
    if (headers) r->headers = *(Headers*)headers;
    return H(r);
}

SP_HANDLE(HTTPRequest, HttpRequest)
FN(jlong, HTTPRequest, ctorImpl)) { return H(std::make_shared<HttpRequest>()); }
FN(jlong, HTTPRequest, ctorImpl1), jstring host, jstring path, jint major, jint minor) {
    return newRequest(env, host, path, major, minor, 0);
}
FN(jlong, HTTPRequest, ctorImpl2), jstring host, jstring path, jint major, jint minor, jlong headers) {
    return newRequest(env, host, path, major, minor, headers);
}
FN(jlong, HTTPRequest, ctorImpl3), jlong src) {
    return H(src ? std::make_shared<HttpRequest>(*P<HttpRequest>(src)) : std::make_shared<HttpRequest>());
}
FN(jstring, HTTPRequest, getMethodImpl), jlong h) { return jstr(env, P<HttpRequest>(h)->method); }
FN(jstring, HTTPRequest, getHostImpl), jlong h) { return jstr(env, P<HttpRequest>(h)->host); }
FN(jstring, HTTPRequest, getVersionImpl), jlong h) {
    HttpRequest* r = P<HttpRequest>(h);
    return jstr(env, "HTTP/" + std::to_string(r->major) + "." + std::to_string(r->minor));
}
FN(jint, HTTPRequest, getVersionMajorImpl), jlong h) { return P<HttpRequest>(h)->major; }
FN(jint, HTTPRequest, getVersionMinorImpl), jlong h) { return P<HttpRequest>(h)->minor; }
FN(jstring, HTTPRequest, getContentTypeImpl), jlong h) {
    const string* v = P<HttpRequest>(h)->headers.first("Content-Type");
    return jstr(env, v ? *v : string());
}
FN(jlong, HTTPRequest, getContentLengthImpl), jlong h) {
    const string* v = P<HttpRequest>(h)->headers.first("Content-Length");
    return v ? atoll(v->c_str()) : 0;
}
FN(jlong, HTTPRequest, getHeadersImpl), jlong h) { return (jlong)&P<HttpRequest>(h)->headers; }
FN(jlong, HTTPRequest, getURIImpl), jlong h) { return (jlong)&P<HttpRequest>(h)->uri; }
FN(void, HTTPRequest, setValueImpl), jlong h, jlong v) { *P<HttpRequest>(h) = *P<HttpRequest>(v); }
FN(void, HTTPRequest, toArrayImpl), jlong list, jlongArray targets) { toArray<HttpRequest>(env, list, targets); }

// ---- HTTPResponse ---------------------------------------------------------------------------

#define HTTP_STATUSES(X) \
    X(UNKNOWN, 0, "Unknown") X(CONTINUE, 100, "Continue") X(SWITCHINGPROTOCOLS, 101, "Switching Protocols") \
    X(PROCESSING, 102, "Processing") X(EARLYHINTS, 103, "Early Hints") X(OK, 200, "OK") \
    X(CREATED, 201, "Created") X(ACCEPTED, 202, "Accepted") \
    X(NONAUTHORITATIVEINFORMATION, 203, "Non-Authoritative Information") X(NOCONTENT, 204, "No Content") \
    X(RESETCONTENT, 205, "Reset Content") X(PARTIALCONTENT, 206, "Partial Content") \
    X(MULTISTATUS, 207, "Multi-Status") X(ALREADYREPORTED, 208, "Already Reported") X(IMUSED, 226, "IM Used") \
    X(MULTIPLECHOICES, 300, "Multiple Choices") X(MOVEDPERMANENTLY, 301, "Moved Permanently") \
    X(FOUND, 302, "Found") X(SEEOTHER, 303, "See Other") X(NOTMODIFIED, 304, "Not Modified") \
    X(USEPROXY, 305, "Use Proxy") X(TEMPORARYREDIRECT, 307, "Temporary Redirect") \
    X(PERMANENTREDIRECT, 308, "Permanent Redirect") X(BADREQUEST, 400, "Bad Request") \
    X(UNAUTHORIZED, 401, "Unauthorized") X(PAYMENTREQUIRED, 402, "Payment Required") \
    X(FORBIDDEN, 403, "Forbidden") X(NOTFOUND, 404, "Not Found") X(METHODNOTALLOWED, 405, "Method Not Allowed") \
    X(NOTACCEPTABLE, 406, "Not Acceptable") X(PROXYAUTHENTICATIONREQUIRED, 407, "Proxy Authentication Required") \
    X(REQUESTTIMEOUT, 408, "Request Timeout") X(CONFLICT, 409, "Conflict") X(GONE, 410, "Gone") \
    X(LENGTHREQUIRED, 411, "Length Required") X(PRECONDITIONFAILED, 412, "Precondition Failed") \
    X(PAYLOADTOOLARGE, 413, "Payload Too Large") X(URITOOLONG, 414, "URI Too Long") \
    X(UNSUPPORTEDMEDIATYPE, 415, "Unsupported Media Type") X(RANGENOTSATISFIABLE, 416, "Range Not Satisfiable") \
    X(EXPECTATIONFAILED, 417, "Expectation Failed") X(MISDIRECTEDREQUEST, 421, "Misdirected Request") \
    X(UNPROCESSABLEENTITY, 422, "Unprocessable Entity") X(LOCKED, 423, "Locked") \
    X(FAILEDDEPENDENCY, 424, "Failed Dependency") X(UPGRADEREQUIRED, 426, "Upgrade Required") \
    X(PRECONDITIONREQUIRED, 428, "Precondition Required") X(TOOMANYREQUESTS, 429, "Too Many Requests") \
    X(REQUESTHEADERFIELDSTOOLARGE, 431, "Request Header Fields Too Large") \
    X(CONNECTIONCLOSEDWITHOUTRESPONSE, 444, "Connection Closed Without Response") \
    X(UNAVAILABLEFORLEGALREASONS, 451, "Unavailable For Legal Reasons") \
    X(CLIENTCLOSEDREQUEST, 499, "Client Closed Request") X(INTERNALSERVERERROR, 500, "Internal Server Error") \
    X(NOTIMPLEMENTED, 501, "Not Implemented") X(BADGATEWAY, 502, "Bad Gateway") \
    X(SERVICEUNAVAILABLE, 503, "Service Unavailable") X(GATEWAYTIMEOUT, 504, "Gateway Timeout") \
    X(HTTPVERSIONNOTSUPPORTED, 505, "HTTP Version Not Supported") \
    X(VARIANTALSONEGOTIATES, 506, "Variant Also Negotiates") X(INSUFFICIENTSTORAGE, 507, "Insufficient Storage") \
    X(LOOPDETECTED, 508, "Loop Detected") X(NOTEXTENDED, 510, "Not Extended") \
    X(NETWORKAUTHENTICATIONREQUIRED, 511, "Network Authentication Required") \
    X(NETWORKCONNECTTIMEOUTERROR, 599, "Network Connect Timeout Error")

#define STATUS_VALUE(name, code, phrase) ENUMV(HTTPResponse_00024HTTPStatus, get##name##Native, code)
HTTP_STATUSES(STATUS_VALUE)

string reasonPhrase(int status) {
#define STATUS_CASE(name, code, phrase) \
    case code: return phrase;
    switch (status) { HTTP_STATUSES(STATUS_CASE) }
    return string();
}

static jlong newResponse(JNIEnv* env, int status, jstring reason, jstring body, jstring type) {
    HttpResponse* r = new HttpResponse();
    r->status = status;
    r->reason = reason ? str(env, reason) : reasonPhrase(status);
    r->body = str(env, body);
    r->contentType = str(env, type);
    return (jlong)r;
}

RAW_HANDLE(HTTPResponse, HttpResponse)
FN(jlong, HTTPResponse, ctorImpl)) { return newResponse(env, 200, nullptr, nullptr, nullptr); }
FN(jlong, HTTPResponse, ctorImpl1), jint status) { return newResponse(env, status, nullptr, nullptr, nullptr); }
FN(jlong, HTTPResponse, ctorImpl2), jint status, jstring reason) { return newResponse(env, status, reason, nullptr, nullptr); }
FN(jlong, HTTPResponse, ctorImpl3), jint status, jstring body, jstring type) {
    return newResponse(env, status, nullptr, body, type);
}
FN(jlong, HTTPResponse, ctorImpl4), jint status, jstring body, jstring type, jint major, jint minor, jlong headers) {
    HttpResponse* r = (HttpResponse*)newResponse(env, status, nullptr, body, type);
    r->major = major;
    r->minor = minor;
    if (headers) r->headers = *(Headers*)headers;
    return (jlong)r;
}
FN(jlong, HTTPResponse, ctorImpl5), jlong src) {
    return (jlong)(src ? new HttpResponse(*(HttpResponse*)src) : new HttpResponse());
}
FN(jint, HTTPResponse, getStatusCodeImpl), jlong h) { return ((HttpResponse*)h)->status; }
FN(jstring, HTTPResponse, getReasonImpl), jlong h) { return jstr(env, ((HttpResponse*)h)->reason); }
FN(jstring, HTTPResponse, getBodyImpl), jlong h) { return jstr(env, ((HttpResponse*)h)->body); }
FN(jstring, HTTPResponse, getVersionImpl), jlong h) {
    HttpResponse* r = (HttpResponse*)h;
    return jstr(env, "HTTP/" + std::to_string(r->major) + "." + std::to_string(r->minor));
}
FN(jint, HTTPResponse, getVersionMajorImpl), jlong h) { return ((HttpResponse*)h)->major; }
FN(jint, HTTPResponse, getVersionMinorImpl), jlong h) { return ((HttpResponse*)h)->minor; }
FN(jlong, HTTPResponse, getContentLengthImpl), jlong h) { return (jlong)((HttpResponse*)h)->body.size(); }
FN(jlong, HTTPResponse, getHeadersImpl), jlong h) { return (jlong)&((HttpResponse*)h)->headers; }
FN(jstring, HTTPResponse, getReasonPhraseImpl), jint status) { return jstr(env, reasonPhrase(status)); }

// ---- FrameEncoders --------------------------------------------------------------------------

int Encoders::status(int encoder) const {
    if (encoder != ENC_JPEG && encoder != ENC_PNG) return ST_UNSUPPORTED;  // no video encoder here
    return clientMask & (1 << encoder) ? ST_SUPPORTED : ST_CLIENT_UNSUPPORTED;
}

ENUMV(FrameEncoders_00024Encoders, getNONENative, ENC_NONE)
ENUMV(FrameEncoders_00024Encoders, getJPEGNative, ENC_JPEG)
ENUMV(FrameEncoders_00024Encoders, getPNGNative, ENC_PNG)
ENUMV(FrameEncoders_00024Encoders, getH264NVENCNative, ENC_H264_NVENC)
ENUMV(FrameEncoders_00024Encoders, getH264OPENH264Native, ENC_H264_OPENH264)
ENUMV(FrameEncoders_00024Encoders, getVP9VPXNative, ENC_VP9_VPX)
ENUMV(FrameEncoders_00024Status, getSUPPORTEDNative, ST_SUPPORTED)
ENUMV(FrameEncoders_00024Status, getUNSUPPORTEDNative, ST_UNSUPPORTED)
ENUMV(FrameEncoders_00024Status, getINCOMPATIBLENative, ST_INCOMPATIBLE)
ENUMV(FrameEncoders_00024Status, getCLIENTUNSUPPORTEDNative, ST_CLIENT_UNSUPPORTED)

SP_HANDLE(FrameEncoders, Encoders)
FN(jlong, FrameEncoders, ctorImpl)) { return H(std::make_shared<Encoders>()); }
FN(jlong, FrameEncoders, ctorImpl1), jlong src) {
    return H(src ? std::make_shared<Encoders>(*P<Encoders>(src)) : std::make_shared<Encoders>());
}
FN(jint, FrameEncoders, getStillEncoderImpl), jlong h) { return P<Encoders>(h)->still; }
FN(jint, FrameEncoders, getInteractiveEncoderImpl), jlong h) { return P<Encoders>(h)->interactive; }
FN(void, FrameEncoders, setStillEncoderImpl), jlong h, jint e) { P<Encoders>(h)->still = e; }
FN(void, FrameEncoders, setInteractiveEncoderImpl), jlong h, jint e) { P<Encoders>(h)->interactive = e; }
FN(jint, FrameEncoders, getStillEncoderStatusImpl), jlong h) { return P<Encoders>(h)->status(P<Encoders>(h)->still); }
FN(jint, FrameEncoders, getInteractiveEncoderStatusImpl), jlong h) {
    return P<Encoders>(h)->status(P<Encoders>(h)->interactive);
}

// ---- EncodedFrame ---------------------------------------------------------------------------

ENUMV(EncodedFrame_00024EncodingFormats, getJPEGNative, FMT_JPEG)
ENUMV(EncodedFrame_00024EncodingFormats, getPNGNative, FMT_PNG)
ENUMV(EncodedFrame_00024EncodingFormats, getH264Native, FMT_H264)
ENUMV(EncodedFrame_00024EncodingFormats, getVP9Native, FMT_VP9)

RAW_HANDLE(EncodedFrame, Frame)
FN(jlong, EncodedFrame, ctorImpl)) { return (jlong) new Frame(); }
FN(jlong, EncodedFrame, ctorImpl1), jlong src) { return (jlong)(src ? new Frame(*(Frame*)src) : new Frame()); }
FN(jlong, EncodedFrame, getBufferSizeImpl), jlong h) { return ((Frame*)h)->size; }
FN(jlong, EncodedFrame, getIdImpl), jlong h) { return ((Frame*)h)->id; }
FN(jboolean, EncodedFrame, isLosslessImpl), jlong h) { return ((Frame*)h)->lossless; }
FN(jboolean, EncodedFrame, isInteractiveImpl), jlong h) { return ((Frame*)h)->interactive; }
FN(jint, EncodedFrame, getEncodingFormatImpl), jlong h) { return ((Frame*)h)->format; }
FN(jstring, EncodedFrame, getMessageImpl), jlong h) { return jstr(env, ((Frame*)h)->message); }

// ---- Frame encoding policies ----------------------------------------------------------------

// The target bits per second: the client's bandwidth limit, else its measured bandwidth.
void Policy::update(Connection* c) {
    sp<Client> client = c ? c->client.lock() : nullptr;
    if (!client || !c->last || c->last->size <= 0) return;
    double bits = client->settings->bandwidth > 0 ? client->settings->bandwidth : client->perf->bandwidth;
    if (bits <= 0) return;
    double bytesPerSecond = bits / 8;
    if (keepQuality)
        fps = std::clamp((int)(bytesPerSecond / c->last->size), 1, 60);
    else
        quality = std::clamp((float)(quality * bytesPerSecond / c->settings->capped(fps) / c->last->size), minQuality, maxQuality);
}

SP_HANDLE(IFrameEncodingPolicy, Policy)
FN(void, IFrameEncodingPolicy, updateImpl), jlong h, jlong connection) { P<Policy>(h)->update(connectionOf(connection).get()); }
FN(jfloat, IFrameEncodingPolicy, getFrameQualityImpl), jlong h) { return P<Policy>(h)->quality; }
FN(jint, IFrameEncodingPolicy, getFramesPerSecondImpl), jlong h) { return P<Policy>(h)->fps; }

FN(jlong, KeepFramesPerSecondPolicy, ctorImpl)) { return H(std::make_shared<Policy>()); }
FN(jlong, KeepFramesPerSecondPolicy, ctorImpl1), jint fps, jfloat minQuality, jfloat maxQuality) {
    auto p = std::make_shared<Policy>();
    p->fps = fps;
    p->minQuality = minQuality;
    p->quality = p->maxQuality = maxQuality;
    return H(p);
}
FN(jlong, KeepFrameQualityPolicy, ctorImpl)) {
    auto p = std::make_shared<Policy>();
    p->keepQuality = true;
    return H(p);
}
// Frames are never scaled down here, so the minimum size has nothing to bound.
FN(jlong, KeepFrameQualityPolicy, ctorImpl1), jfloat quality, jint, jint) {
    auto p = std::make_shared<Policy>();
    p->keepQuality = true;
    p->quality = p->minQuality = p->maxQuality = quality;
    return H(p);
}

// ---- Monitoring enum ------------------------------------------------------------------------

ENUMV(Monitoring_00024MetricTypes, getNONENative, 0)
ENUMV(Monitoring_00024MetricTypes, getNETWORKLATENCYNative, M_LATENCY)
ENUMV(Monitoring_00024MetricTypes, getDECODINGTIMENative, M_DECODING)
ENUMV(Monitoring_00024MetricTypes, getRENDERINGTIMENative, M_RENDERING)
ENUMV(Monitoring_00024MetricTypes, getENCODINGTIMENative, M_ENCODING)
ENUMV(Monitoring_00024MetricTypes, getNUMCLIENTSNative, M_CLIENTS)
ENUMV(Monitoring_00024MetricTypes, getNUMCONNECTIONSNative, M_CONNECTIONS)
ENUMV(Monitoring_00024MetricTypes, getNUMRENDERAREASNative, M_AREAS)
ENUMV(Monitoring_00024MetricTypes, getALLNative, 127)
