package com.tm.datamanager.webservicesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tm.datamanager.webservicesmanager.certifieds.BaseCertified;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class ConnectionTest extends ServerTestBase {

    /**
     * Captured at construction, before any test body runs, so that restoreDefaults can undo
     * BaseCertified.
     */
    private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    private HttpsServer httpsServer;

    @After
    public void restoreDefaults() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        HttpsURLConnection.setDefaultHostnameVerifier(defaultVerifier);
        if (httpsServer != null) {
            // Only the https tests start this server. The plain server is stopped by
            // ServerTestBase.
            httpsServer.stop(0);
        }
    }

    // An https server whose self-signed certificate names another host
    private String startHttpsServer() throws Exception {
        // A fresh .p12 path beside a temp file, so that keytool creates a new keystore there.
        File keyStoreFile = new File(File.createTempFile("server", "").getPath() + ".p12");
        // Runs the JDK's keytool to make an RSA key pair with a certificate for elsewhere.invalid.
        // waitFor blocks until keytool ends, so the file exists before it is loaded.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                "-keyalg", "RSA", "-dname", "CN=elsewhere.invalid", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", "secret1").inheritIO().start().waitFor();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(keyStoreFile), "secret1".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "secret1".toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the defaults, since the server only
        // needs its own key.
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 picks a free port, which is read back for the returned URL.
        httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        httpsServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange, 200, "secure".getBytes());
            }
        });
        httpsServer.start();
        return "https://127.0.0.1:" + httpsServer.getAddress().getPort();
    }

    @Test
    public void certifiedFromConfigurationAcceptsAnyCertificate() throws Exception {
        WebServicesManager manager = new WebServicesManager(context, new TestConfiguration(startHttpsServer()) {{
            certified = new BaseCertified();
        }}, null);
        assertEquals("secure", get(manager, "/").response);
    }

    @Test
    public void setCertifiedAcceptsAnyCertificate() throws Exception {
        WebServicesManager manager = new WebServicesManager(context, new TestConfiguration(startHttpsServer()), null);
        // Without a certified, the default checks reject the self-signed server, so the first call
        // returns an error.
        assertNotNull(get(manager, "/").error);
        manager.setCertified(new BaseCertified());
        assertEquals("secure", get(manager, "/").response);
    }

    @Test
    public void savedCookieIsSentWithTheNextRequest() throws Exception {
        server.createContext("/login", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
                respond(exchange, 200, "in".getBytes());
            }
        });
        WebServicesManager manager = new WebServicesManager(context, new TestConfiguration(url) {{
            SAVECOOKIES = true;
        }}, null);
        get(manager, "/login");
        get(manager, "/profile");
        // The /login handler records nothing, so the only request in received is /profile.
        assertEquals("session=abc", received.take().headers.getFirst("Cookie"));
    }
}
