/*
 * Checks that the service answers over TLS when a ServiceListener supplies the private key's
 * passphrase. It also checks that open fails when the passphrase is absent or wrong, or when a
 * file is missing. secure() builds settings from the key and certificate resources, and
 * passphrase() makes the listener that answers the request. Listeners are added to the service
 * before open, and each test stops the service afterwards.
 */
package com.calnedor.remoteviz.rendering;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.concurrent.CompletableFuture;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 13: TLS with a key encrypted under a passphrase. */
class SecureConnectionTest
{
    static String file(String name) throws Exception
    {
        // Path.of needs a file URI, so these resources must lie in a directory on the class path,
        // not inside a jar.
        return Path.of(SecureConnectionTest.class.getResource("/tls/" + name).toURI()).toString();
    }

    static ServiceSettings secure() throws Exception
    {
        ServiceSettings settings = Harness.settings();
        settings.enableSecureConnection(file("key.pem"), file("cert.pem"));
        return settings;
    }

    static ServiceListener passphrase(String passphrase)
    {
        return new ServiceListener()
        {
            @Override
            public String onRequestedPrivateKeyPassphrase()
            {
                return passphrase;
            }
        };
    }

    @AfterEach
    void stop()
    {
        Harness.stop();
    }

    @Test
    void serviceAnswersOverTlsWithTheRightPassphrase() throws Exception
    {
        Service.instance().addListener(passphrase("secret"));
        ServiceSettings settings = secure();
        assertTrue(Service.instance().open(settings));

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading null makes an empty store. It then trusts only the service's certificate, which
        // the trust managers built from it accept in the handshake.
        trusted.load(null);
        try (InputStream cert = getClass().getResourceAsStream("/tls/cert.pem"))
        {
            trusted.setCertificateEntry("service", CertificateFactory.getInstance("X.509").generateCertificate(cert));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        HttpClient client = HttpClient.newBuilder().sslContext(tls).build();
        // The request is sent asynchronously, so this thread is free to run Harness.pump until the
        // answer arrives. A 404 for the unknown path shows that both the handshake and the HTTP
        // exchange worked.
        CompletableFuture<HttpResponse<String>> response = client.sendAsync(
                HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + settings.getPort() + "/x")).build(),
                HttpResponse.BodyHandlers.ofString());
        Harness.pump(response::isDone);
        assertEquals(404, response.join().statusCode());
    }

    @Test
    void openFailsWhenKeyCertificateOrPassphraseDoNotDo() throws Exception
    {
        assertFalse(Service.instance().open(secure()), "no listener gives the passphrase");
        Service.instance().addListener(passphrase("wrong"));
        assertFalse(Service.instance().open(secure()));
        // The wrong-passphrase listener is removed so that only the right passphrase is offered.
        // The missing certificate file alone must then make open fail.
        Service.instance().removeAllListeners();
        Service.instance().addListener(passphrase("secret"));
        ServiceSettings missing = Harness.settings();
        missing.enableSecureConnection(file("key.pem"), file("key.pem") + ".missing");
        assertFalse(Service.instance().open(missing));
        assertFalse(Service.instance().isRunning());
    }
}
