/*
 * Stand-in for the web sites the app reads (25-hd.com, zmdb.net, g.zmdb.net, stream037.com,
 * rongyok.com, www.watchlakorn.org): one HTTPS tunnel proxy on 127.0.0.1 that serves a folder.
 * A request for https://<host>/<path>?<query> gets the file <folder>/<host>/<path>?<query>, where
 * a path ending in / gets "index" added; a missing file is a 404. start() points the JVM's
 * https.proxyHost/https.proxyPort at it and trusts its certificate.
 */
package sites;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public final class SitesServer {
    private static final String[] HOSTS = {"25-hd.com", "www.25-hd.com", "zmdb.net", "g.zmdb.net",
        "stream037.com", "rongyok.com", "www.watchlakorn.org"};

    private SitesServer() {
    }

    public static MockWebServer start(File folder) throws IOException {
        HeldCertificate.Builder certificate = new HeldCertificate.Builder();
        // Only these names go into the certificate, so an HTTPS request tunnelled here for any
        // other host fails the client's hostname check instead of reaching a site.
        for (String host : HOSTS) {
            certificate.addSubjectAlternativeName(host);
        }
        HeldCertificate held = certificate.build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder().heldCertificate(held).build();
        HandshakeCertificates clientCertificates = new HandshakeCertificates.Builder().addTrustedCertificate(held.certificate()).build();
        MockWebServer server = new MockWebServer();
        server.useHttps(serverCertificates.sslSocketFactory(), true);
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if ("CONNECT".equals(request.getMethod())) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
                }
                String host = request.getHeader("Host").replaceFirst(":[0-9]+$", "");
                String path = request.getPath().substring(1);
                String query = "";
                int mark = path.indexOf('?');
                if (mark >= 0) {
                    query = path.substring(mark);
                    path = path.substring(0, mark);
                }
                if (path.isEmpty() || path.endsWith("/")) {
                    path += "index";
                }
                File file = new File(new File(folder, host), path + query);
                try {
                    return file.isFile()
                        ? new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())))
                        : new MockResponse().setResponseCode(404);
                } catch (IOException error) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // These properties are process-wide and nothing here clears them, so later HTTPS requests
        // in this JVM that use the default proxy selector also come here.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(clientCertificates.sslSocketFactory());
        return server;
    }
}
