/*
 * Stand-in for the servers the app calls over HTTPS: the IBC service's REST API (IbcServiceHandler),
 * the app-version query (AppVersionHandler) and a website offering scan login (its two contexts here).
 * One JDK HttpsServer on 127.0.0.1 and a random port, with a self-signed certificate (127.0.0.1,
 * localhost) made at start; start() also makes this JVM's HttpsURLConnection trust that certificate,
 * as a phone would once the site's CA is installed.
 *
 * The website: GET SITE_QRCODE_PATH issues a scan-login text with a fresh rand and the site's own
 * login urls; POST SITE_LOGIN_PATH takes the app's ScanAfterBean JSON and accepts it only for a rand
 * it issued and not yet used, signed by the identity named in sid (checked with the key service
 * through the SDK's verifySignData) and with didhash matching did. It answers
 * {"code":0|1,"message":...}; siteLog() holds what the site saw.
 */
package com.velrolor.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.velrolor.Olym_UnionSign_SecurityEngine;
import com.velrolor.SecurityEngineException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StandInServer {
    public static final String SITE_QRCODE_PATH = "/site/qrcode";
    public static final String SITE_LOGIN_PATH = "/site/login";

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final Set<String> issuedRands = ConcurrentHashMap.newKeySet();
    private final List<String> siteLog = Collections.synchronizedList(new ArrayList<String>());

    private StandInServer() throws Exception {
        KeyPair keyPair = KeyPairGenerator.getInstance("EC").generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, new BigInteger(64, random),
                new Date(now - 60000), new Date(now + 86400000L), name, keyPair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", keyPair.getPrivate(), new char[0], new X509Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, new char[0]);
        SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(kmf.getKeyManagers(), null, random);

        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("server", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trustStore);
        SSLContext clientContext = SSLContext.getInstance("TLS", "SunJSSE");
        clientContext.init(null, tmf.getTrustManagers(), random);
        // The JVM-wide default socket factory for HttpsURLConnection now trusts only this one
        // certificate. A phone with the site's CA installed still trusts its system CAs, but here
        // an HttpsURLConnection to any other HTTPS host fails its handshake unless that connection
        // sets its own socket factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.setExecutor(executor);
        server.createContext(IbcServiceHandler.PATH, new IbcServiceHandler());
        server.createContext(AppVersionHandler.PATH, new AppVersionHandler());
        server.createContext(SITE_QRCODE_PATH, this::issueLoginText);
        server.createContext(SITE_LOGIN_PATH, this::checkAnswer);
        server.start();
    }

    public static StandInServer start() {
        try {
            return new StandInServer();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** what the website saw, one line per request */
    public List<String> siteLog() {
        return new ArrayList<>(siteLog);
    }

    private void issueLoginText(HttpExchange exchange) throws IOException {
        byte[] r = new byte[16];
        random.nextBytes(r);
        String rand = new BigInteger(1, r).toString(16);
        issuedRands.add(rand);
        String urls = "https://localhost:" + server.getAddress().getPort() + SITE_LOGIN_PATH + ","
                + baseUrl() + SITE_LOGIN_PATH;
        String text = "velrolorauth://scan?ver=1&url=" + URLEncoder.encode(urls, "UTF-8") + "&rand=" + rand
                + "&hashtype=SM3";
        siteLog.add("issued " + rand);
        reply(exchange, 200, "text/plain", text);
    }

    private void checkAnswer(HttpExchange exchange) throws IOException {
        String reason = null;
        String sid = null;
        String rand = null;
        try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject answer = JsonParser.parseReader(in).getAsJsonObject();
            sid = answer.get("sid").getAsString();
            rand = answer.get("rand").getAsString();
            byte[] did = answer.get("did").getAsString().getBytes(StandardCharsets.UTF_8);
            SM3Digest sm3 = new SM3Digest();
            sm3.update(did, 0, did.length);
            byte[] didHash = new byte[32];
            sm3.doFinal(didHash, 0);
            byte[] data = rand.getBytes(StandardCharsets.UTF_8);
            byte[] sig = Base64.getDecoder().decode(answer.get("resp").getAsString());
            if (!issuedRands.contains(rand)) {
                reason = "登录请求已失效，请刷新二维码";
            } else if (!Base64.getEncoder().encodeToString(didHash).equals(answer.get("didhash").getAsString())) {
                reason = "设备标识校验失败";
            } else {
                try {
                    Olym_UnionSign_SecurityEngine.getInstance().verifySignData(data, data.length, sig, sig.length, sid);
                    issuedRands.remove(rand);
                } catch (SecurityEngineException e) {
                    reason = "签名验证失败";
                }
            }
        } catch (RuntimeException e) {
            reason = "请求格式错误";
        }
        siteLog.add((reason == null ? "accepted " : "refused ") + sid + " " + rand + (reason == null ? "" : " " + reason));
        JsonObject result = new JsonObject();
        result.addProperty("code", reason == null ? 0 : 1);
        result.addProperty("message", reason == null ? "登录成功" : reason);
        reply(exchange, 200, "application/json; charset=utf-8", result.toString());
    }

    static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
