/*
 * JUnit tests of HTTP on the service port and of the HTTP value classes the service uses. The
 * first test opens the service with three listeners and sends real requests, checking that a
 * listener returning its own response is answered and that a path no listener handles gets 404.
 * The other tests build Uri, HTTPHeaders, HTTPRequest and HTTPResponse directly and check parsing,
 * case-insensitive header lookup, copying and cloning, defaults and reason phrases, without a
 * running service.
 */
package com.calnedor.remoteviz.rendering;

import static org.junit.jupiter.api.Assertions.*;

import com.calnedor.remoteviz.rendering.HTTPResponse.HTTPStatus;
import java.net.URI;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.concurrent.CompletableFuture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 10: HTTP requests on the service port. */
class HttpTest
{
    @AfterEach
    void stop()
    {
        Harness.stop();
    }

    /**
     * sendAsync then pump, because the service answers only while this thread calls dispatch.
     */
    static java.net.http.HttpResponse<String> get(String path)
    {
        int port = Service.instance().getSettings().getPort();
        CompletableFuture<java.net.http.HttpResponse<String>> f = Harness.HTTP.sendAsync(
                java.net.http.HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(), BodyHandlers.ofString());
        Harness.pump(f::isDone);
        return f.join();
    }

    @Test
    void listenerAnswersRequestsAndTheRestGet404()
    {
        StringBuilder seen = new StringBuilder();
        // Three listeners are registered: the first answers /gone, the second keeps every default
        // and the third answers /hello; a listener falls back to super for other paths.
        Harness.open(new ServiceListener()
        {
            @Override
            public HTTPResponse onHTTPRequest(HTTPRequest request)
            {
                if (!request.getURI().getPath().equals("/gone"))
                    return super.onHTTPRequest(request);
                HTTPHeaders headers = new HTTPHeaders();
                headers.add("X-Gone", "yes");
                return new HTTPResponse(HTTPStatus.NOT_FOUND, "gone", "text/plain", 1, 1, headers);
            }
        }, new ServiceListener(), new ServiceListener()
        {
            @Override
            public HTTPResponse onHTTPRequest(HTTPRequest request)
            {
                if (!request.getURI().getPath().equals("/hello"))
                    return super.onHTTPRequest(request);
                // Records the method, the HTTP version and whether Host carries the test's address
                // and port, expected as "GET 1.1 true".
                seen.append(request.getMethod()).append(' ').append(request.getVersionMajor()).append('.')
                        .append(request.getVersionMinor()).append(' ').append(request.getHost().startsWith("127.0.0.1:"));
                HTTPHeaders headers = new HTTPHeaders();
                headers.add("X-Greeting", "hi");
                return new HTTPResponse(HTTPStatus.OK, "hello " + request.getURI().getQuery(), "text/plain", 1, 1, headers);
            }
        });
        java.net.http.HttpResponse<String> hello = get("/hello?name=x");
        assertEquals(200, hello.statusCode());
        assertEquals("hello name=x", hello.body());
        assertEquals("hi", hello.headers().firstValue("X-Greeting").orElse(null));
        assertEquals("text/plain", hello.headers().firstValue("Content-Type").orElse(null));
        assertEquals("GET 1.1 true", seen.toString());
        // The /hello answer comes from the third listener, so neither an earlier listener nor the
        // default one is expected to stop the search.
        assertEquals(404, get("/missing").statusCode());
        java.net.http.HttpResponse<String> gone = get("/gone");
        assertEquals(404, gone.statusCode());
        assertEquals("gone", gone.body());
        assertEquals("yes", gone.headers().firstValue("X-Gone").orElse(null));
    }

    @Test
    void uriParsesAbsoluteAndRelativeReferences()
    {
        Uri absolute = new Uri("https://user@example.com:8443/a/b?x=1&y=2#top");
        assertTrue(absolute.isAbsolute());
        assertEquals("https", absolute.getScheme());
        // The authority keeps the userinfo and the port, and the port is also given on its own as
        // a string.
        assertEquals("user@example.com:8443", absolute.getAuthority());
        assertEquals("8443", absolute.getPort());
        assertEquals("/a/b", absolute.getPath());
        assertEquals("x=1&y=2", absolute.getQuery());
        assertEquals("/a/b?x=1&y=2", absolute.getPathAndQuery());
        assertEquals("/a/b?x=1&y=2", ((Uri) absolute.clone()).getPathAndQuery());
        assertEquals("user@example.com:8443", new Uri(absolute).getAuthority());

        Uri relative = new Uri("/only/path");
        assertFalse(relative.isAbsolute());
        assertEquals("", relative.getScheme());
        assertEquals("", relative.getAuthority());
        assertEquals("", relative.getQuery());
        assertEquals("/only/path", relative.getPathAndQuery());
        // The colons of a bracketed IPv6 literal and of a userinfo password are not taken as a
        // port separator, so both give an empty port.
        assertEquals("", new Uri("http://[::1]/x").getPort());
        assertEquals("", new Uri("http://user:pw@host/x").getPort());
        assertEquals("81", new Uri("http://user:pw@host:81/x").getPort());
    }

    @Test
    void headersKeepEveryValueAndCompareNamesWithoutCase()
    {
        HTTPHeaders headers = new HTTPHeaders();
        headers.add("Accept", "text/html");
        headers.add("accept", "image/png");
        headers.add("Host", "h");
        assertEquals(3, headers.count());
        // Lookup ignores case and joins the values of every matching name with ", "; getNameAt
        // keeps each name as it was added.
        assertEquals("text/html, image/png", headers.getValue("ACCEPT"));
        assertEquals("accept", headers.getNameAt(1));
        // Out-of-range indexes and absent names give null rather than throwing.
        assertNull(headers.getNameAt(3));
        assertNull(headers.getValue("Missing"));
        HTTPHeaders copy = (HTTPHeaders) headers.clone();
        // remove ignores case too, so both Accept entries go, while the clone made before still
        // counts 3.
        headers.remove("Accept");
        assertFalse(headers.exists("accept"));
        assertTrue(headers.exists("host"));
        assertEquals(3, copy.count());
        headers.clear();
        assertEquals(0, headers.count());
    }

    @Test
    void requestsTakeContentFromTheirHeaders()
    {
        HTTPHeaders headers = new HTTPHeaders();
        headers.add("Content-Type", "application/json");
        headers.add("content-length", "42");
        // The arguments are host, request target, major and minor version, and headers; the
        // content type and a length of 42 are read from the headers whatever their case.
        HTTPRequest request = new HTTPRequest("example.com", "/p?q=1", 1, 0, headers);
        assertEquals("application/json", request.getContentType());
        assertEquals(42, request.getContentLength());
        assertEquals("HTTP/1.0", request.getVersion());
        assertEquals("q=1", request.getURI().getQuery());
        assertEquals("42", request.getHeaders().getValue("Content-Length"));
        HTTPRequest plain = new HTTPRequest("h", "/", 1, 1);
        // Without headers the content length is 0 and the content type is an empty string.
        assertEquals(0, plain.getContentLength());
        assertEquals("", plain.getContentType());
        HTTPRequest copy = new HTTPRequest(request);
        // setValue copies the fields of another request into this one.
        plain.setValue(request);
        assertEquals("example.com", plain.getHost());
        // The array built from the copy's native handle is expected to hold one request with the
        // same path.
        assertEquals("/p", HTTPRequest.toArray(copy.getNativeResourceHandle(), 1)[0].getURI().getPath());
        // A request built without a method reports GET.
        assertEquals("GET", ((HTTPRequest) copy.clone()).getMethod());
    }

    @Test
    void responsesCarryStatusReasonAndBody()
    {
        assertEquals(200, HTTPStatus.OK.getValue());
        assertEquals(0, HTTPStatus.UNKNOWN.getValue());
        // This valueOf takes the numeric status code, unlike the enum's name-based
        // valueOf(String).
        assertEquals(HTTPStatus.NOT_FOUND, HTTPStatus.valueOf(404));
        assertEquals(599, HTTPStatus.NETWORK_CONNECT_TIMEOUT_ERROR.getValue());
        for (HTTPStatus status : HTTPStatus.values())
            assertFalse(HTTPResponse.getReasonPhrase(status).isEmpty(), status.name());
        // The second argument of this constructor is the reason phrase, not the body.
        assertEquals("I'm here", new HTTPResponse(HTTPStatus.OK, "I'm here").getReason());
        HTTPResponse created = new HTTPResponse(HTTPStatus.CREATED);
        assertEquals("Created", created.getReason());
        assertEquals(HTTPStatus.CREATED, created.getStatusCode());
        HTTPResponse body = new HTTPResponse(HTTPStatus.OK, "four", "text/plain");
        // The content length comes from the body: "four" is 4 characters.
        assertEquals(4, body.getContentLength());
        assertEquals("HTTP/1.1", body.getVersion());
        HTTPResponse copy = (HTTPResponse) body.clone();
        assertEquals("four", copy.getBody());
        assertEquals(0, copy.getHeaders().count());
        // A response built with no arguments defaults to status OK.
        assertEquals(HTTPStatus.OK, new HTTPResponse().getStatusCode());
    }
}
