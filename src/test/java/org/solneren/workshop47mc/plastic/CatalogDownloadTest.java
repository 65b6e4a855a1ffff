/*
 * Runs the client's catalog download end to end against local servers. Each plastic_hello is fed
 * to the test host, and the test checks which URLs are fetched, what ends up at
 * ClientHooks.catalogPath, and when field_1755 holds a CatalogUpdatedScreen. One HTTPS server with
 * a throwaway self-signed certificate and one plain-HTTP server share a handler that counts
 * requests per path and answers each with the same catalog file. The default HttpsURLConnection
 * socket factory is swapped for one that trusts that certificate and is restored in finally. The
 * cases run in a fixed order: plain http, a hash mismatch, the real download, then repeats that
 * must not fetch again.
 */
package org.solneren.workshop47mc.plastic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.fabricmc.loader.impl.HostRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solneren.workshop47mc.TestHost;
import org.solneren.workshop47mc.plastic.BlockCatalogTest.Block;

/** A downloaded catalog stays "present" for the rest of the JVM, so the whole handshake is one test. */
class CatalogDownloadTest {
    /**
     * 64 hex characters, sent as aliasSeed in every hello.
     */
    private static final String SEED = "ab".repeat(32);

    @Test
    void helloWithAnotherCatalogDownloadsItOnceOverHttps(@TempDir Path dir) throws Exception {
        HostRun host = TestHost.host();
        host.client.method_1507(null);
        // Removes any catalog left by an earlier run, so the client starts with none present.
        Files.deleteIfExists(ClientHooks.catalogPath());
        assertFalse(ClientHooks.isCatalogPresent());
        // A one-block catalog with no properties and no logic table; its catalog hash and file
        // hash go into the hellos.
        List<Block> blocks = List.of(new Block(7, 70, "", -1));
        byte[] file = BlockCatalogTest.catalog(blocks, List.of());
        String catalogHash = BlockCatalogTest.hash(blocks);
        String fileHash = BlockCatalogTest.sha256(file);

        // contexts[0] serves with the generated key, and contexts[1] trusts only that certificate.
        SSLContext[] contexts = tlsFor127001(dir);
        // Kept so the JVM-wide default can be put back in finally, since it affects every later
        // HttpsURLConnection.
        SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
        HttpHandler serve = exchange -> {
            // Counts hits per request path in a concurrent map, because the handler runs on a
            // server thread while the test thread reads the counts.
            requests.computeIfAbsent(exchange.getRequestURI().getPath(), path -> new AtomicInteger()).incrementAndGet();
            exchange.sendResponseHeaders(200, file.length);
            exchange.getResponseBody().write(file);
            exchange.close();
        };
        // Port 0 lets the system pick a free loopback port; the actual port is read back through
        // getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", serve);
        // The same file over plain http, which must never be fetched.
        HttpServer plainServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plainServer.createContext("/", serve);
        plainServer.start();
        server.setHttpsConfigurator(new HttpsConfigurator(contexts[0]));
        server.start();
        // From here, a download made through HttpsURLConnection accepts the test certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(contexts[1].getSocketFactory());
        try {
            String https = "https://127.0.0.1:" + server.getAddress().getPort();
            // A plain-http URL is never fetched; the ack still goes out, with the local catalog.
            String plain = hello(host, catalogHash, fileHash, "http://127.0.0.1:" + plainServer.getAddress().getPort() + "/plain.bin");
            // Picks the ack by its challenge out of everything sent on workshop47mc:command, since
            // other messages may be there too.
            JsonObject ack = TestHost.sent("workshop47mc:command").stream()
                    .filter(json -> json.has("challenge") && json.get("challenge").getAsString().equals(plain)).findFirst().orElseThrow();
            assertEquals(3, ack.get("identityProtocol").getAsInt());
            // The ack reports the catalog the client already has, not the one the hello announced.
            assertEquals(ClientHooks.catalogHash(), ack.get("catalogHash").getAsString());

            // A file whose hash is not fileSha256 is fetched but neither stored nor applied.
            hello(host, catalogHash, BlockCatalogTest.sha256(new byte[1]), https + "/wrong.bin");
            // The fetch is not done when hello returns: wait up to 3 s until /wrong.bin was
            // requested and no .tmp file is left beside the catalog, then pause 150 ms more before
            // checking nothing was stored.
            waitFor(() -> requests.containsKey("/wrong.bin") && noTemporaryFile(), 3000);
            Thread.sleep(150);
            assertFalse(Files.exists(ClientHooks.catalogPath()));
            assertFalse(ClientHooks.isCatalogPresent());

            hello(host, catalogHash, fileHash, https + "/catalog.bin");
            // A second hello during or after the download starts no other.
            hello(host, catalogHash, fileHash, https + "/again.bin");
            // Ticks the host up to 60 times until field_1755 is set.
            for (int i = 0; i < 60 && host.client.field_1755 == null; i++) host.tick(1);
            assertEquals("CatalogUpdatedScreen", host.client.field_1755.getClass().getSimpleName());
            assertArrayEquals(file, Files.readAllBytes(ClientHooks.catalogPath()));
            assertTrue(ClientHooks.isCatalogPresent());
            // With the catalog now present, a hello for the same hash must fetch nothing.
            hello(host, catalogHash, fileHash, https + "/again.bin");
            Thread.sleep(150);
            // Only the first good HTTPS URL was fetched, once; /again.bin was never requested,
            // neither during the download nor after it.
            assertEquals(1, requests.get("/catalog.bin").get());
            assertNull(requests.get("/plain.bin"));
            assertNull(requests.get("/again.bin"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(previous);
            server.stop(0);
            plainServer.stop(0);
            // Leaves the host, the default socket factory and the catalog folder as they were
            // before, for later tests in the same JVM.
            host.client.method_1507(null);
            Files.deleteIfExists(ClientHooks.catalogPath());
        }
    }

    /** Sends a plastic_hello in identity mode with a new challenge and lets the client thread handle it. */
    private static String hello(HostRun host, String catalogHash, String fileHash, String url) {
        // A fresh random challenge per hello lets each ack be matched to its hello.
        String challenge = UUID.randomUUID().toString();
        JsonObject hello = new JsonObject();
        hello.addProperty("type", "plastic_hello");
        hello.addProperty("v", 1);
        hello.addProperty("challenge", challenge);
        hello.addProperty("catalogHash", catalogHash);
        // stateCount 1 matches the one-block catalog, and the ack is expected to carry
        // identityProtocol 3 back.
        hello.addProperty("stateCount", 1);
        hello.addProperty("identityProtocol", 3);
        hello.addProperty("aliasSeed", SEED);
        hello.addProperty("fileSha256", fileHash);
        hello.addProperty("catalogUrl", url);
        // Queued on workshop47mc:state; the one tick that follows lets the client thread handle
        // it.
        host.recvConfig("workshop47mc:state", hello.toString());
        host.tick(1);
        return challenge;
    }

    /**
     * True when the catalog folder holds no name ending in .tmp; a listing error counts as false,
     * so waitFor keeps polling.
     */
    private static boolean noTemporaryFile() {
        try (var files = Files.list(ClientHooks.catalogPath().getParent())) {
            return files.noneMatch(path -> path.getFileName().toString().endsWith(".tmp"));
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /**
     * Polls every 20 ms until the condition holds or the time is up, then asserts once more so a
     * timeout fails the test.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    /** A self-signed certificate for 127.0.0.1 made with keytool: the server's context and a client context that trusts it. */
    private static SSLContext[] tlsFor127001(Path dir) throws Exception {
        Path store = dir.resolve("server.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(),
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        // Drains keytool's merged output so it cannot stall on a full pipe before waitFor.
        keytool.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
        // Exit code 0 means the keystore was written.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store.toFile())) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext server = SSLContext.getInstance("TLS");
        // Server side: key managers from the keystore, with the default trust managers and source
        // of randomness.
        server.init(keyManagers.getKeyManagers(), null, null);
        Certificate certificate = keys.getCertificate("server");
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // load(null, null) starts an empty keystore that will hold only the server certificate.
        trusted.load(null, null);
        trusted.setCertificateEntry("server", certificate);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS");
        // Client side: no key of its own, and trust in that one certificate only.
        client.init(null, trustManagers.getTrustManagers(), null);
        return new SSLContext[] {server, client};
    }
}
